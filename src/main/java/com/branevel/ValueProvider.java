/*
 * Declares two accessors, a String label and a ConfigNode source.
 */
package com.branevel;

interface ValueProvider {
    String getLabel();

    ConfigNode getSource();
}
