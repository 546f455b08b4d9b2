/*
 * A single-method contract that maps one string to another.
 */
package com.branevel;

interface NameResolver {
    String resolve(String str);
}
