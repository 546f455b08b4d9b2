/*
 * Receives a line of text, one string per call.
 */
package com.branevel.core.io;

public interface IOnLineListener {
    void onLine(String line);
}
