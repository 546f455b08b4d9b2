/*
 * Gives a yes-or-no answer for one key and value string pair.
 */
package com.branevel;

interface ListOrderChecker {
    boolean resolveEntry(String key, String value);
}
