/*
 * Lets an object report its own size as an int.
 */
package com.branevel.core.util;

public interface ISizable {
    int sizeOf();
}
