/*
 * File operations: path, text or byte read, whole or ranged save, delete, existence and
 * modification time.
 */
package com.branevel.core.io;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface IFile {
    String filePath();

    String read();

    byte[] readBytes() throws FileNotFoundException;

    void save(String content);

    void save(byte[] content, int offset, int length);

    void deleteFile() throws IOException;

    boolean exists();

    long lastModified();
}
