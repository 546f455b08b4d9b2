package com.zennovia.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding for values shown in labels.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Rounds half up to the given decimal places, as the value is written: round(0.15, 1) is 0.2
     * and round(-1.25, 1) is -1.3.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
