/*
 * Single-method test deciding whether a value passes a filter.
 */
package com.branevel;

interface FilterPredicate<T> {
    boolean test(T t);
}
