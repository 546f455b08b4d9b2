/*
 * Declares a single-method predicate saying whether a value of type T is accepted.
 */
package com.branevel;

interface Filter<T> {
    boolean accepts(T value);
}
