package com.zennovia.common.util;

/**
 * Float comparisons with a tolerance, for values built by float arithmetic (e.g. i / 10f).
 */
public class FloatUtils {
    private static final float EPSILON = 0.000001f;
    private static final float CLOSE = 0.01f;

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isClose(float a, float b) {
        return Math.abs(a - b) < CLOSE;
    }

    public static boolean isLessOrEqual(float a, float b) {
        return a < b || isEqual(a, b);
    }

    public static boolean isGreaterOrEqual(float a, float b) {
        return a > b || isEqual(a, b);
    }
}
