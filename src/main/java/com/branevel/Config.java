/*
 * Turns one URI string into another; implementations decide the mapping.
 */
package com.branevel;

interface Config {
    String resolveUri(String uri);
}
