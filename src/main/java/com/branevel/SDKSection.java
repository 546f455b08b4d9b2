package com.branevel;

/** The part of the SDK an error is reported from. */
enum SDKSection {
    A, DC, J;

    int getValue() {
        return ordinal();
    }
}
