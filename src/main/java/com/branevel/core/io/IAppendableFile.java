/*
 * A file that can also be appended to and report its size.
 */
package com.branevel.core.io;

public interface IAppendableFile extends IFile {
    void append(String contents);

    void append(byte[] bytes, byte separator);

    void append(byte b);

    long getFileSize();
}
