/*
 * Holds one key string and one value string together, both final.
 */
package com.branevel;

final class KeyValuePair {
    final String key;
    final String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
