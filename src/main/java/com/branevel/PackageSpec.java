package com.branevel;

import java.io.Serializable;

/** One entry of a {@link PackageIndex}: the locale it starts at and the orientation it is for (-1: any). */
final class PackageSpec implements Serializable {
    private final String locale;
    private final Integer orientation;

    PackageSpec(String locale, Integer orientation) {
        this.locale = locale;
        this.orientation = orientation;
    }

    final boolean isAtOrAfter(String locale) {
        return this.locale.compareTo(locale) >= 0;
    }

    final Integer getOrientation() {
        return orientation;
    }
}
