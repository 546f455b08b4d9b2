/*
 * Persists objects of type T to an appendable file: each object is serialized by the ISerialize
 * and written with the delimiter byte after it, and read() splits the whole file on that byte and
 * deserializes each segment. append(List) sends each element through append(T). delete() and
 * getFileSize() first check that the file exists, and lastSavedTimestamp() delegates to the file.
 */
package com.branevel.core.storage;

import com.cipher.text.CharCipher;
import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.io.IAppendableFile;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.ISerialize;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * An implementation of {@link IAppendablePersistence}.<br>
 *
 * This implementation uses a {@link IAppendableFile} and
 * an {@link ISerialize} to provide methods to persist objects
 * to an appendable file.<br>
 */
public class AppendableFilePersistence<T> implements IAppendablePersistence<T> {

    protected final static ILogger logger = new Logger();
    
    /**
     * The same value marks the end of a record on write and splits records on read, so serialized
     * output must not contain this byte.
     */
    final protected char delimeter;
    protected IAppendableFile file;
    protected ISerialize<T> serializer;

    /**
     * Creates an instance of {@link AppendableFilePersistence} bound to the
     * {@link IAppendableFile} and the {@link ISerialize}.<br>
     *
     * @param file
     * @param serializer
     * @throws NullPointerException - thrown when file or serializer are null
     */
    public AppendableFilePersistence(IAppendableFile file, ISerialize<T> serializer, char delimeter) {
        // Both are checked before any field is set, so a failed construction never leaves a
        // half-built instance.
        if ((file == null) || (serializer == null)) {
            throw new NullPointerException(decodeText("").intern());
        }

        this.file = file;
        this.serializer = serializer;
        this.delimeter = delimeter;
    }

    @Override
    public void append(List<T> value) {
        decodeText("").intern();
        file.filePath();

        if (value == null) {
            throw new NullPointerException(decodeText("").intern());
        }

        // A null element throws only when it is reached, after the earlier elements have already
        // been written.
        for (int i = 0; i < value.size(); i++) {
            append(value.get(i));
        }
    }

    @Override
    public void append(T value) {
        decodeText("").intern();
        file.filePath();

        if (value == null) {
            throw new NullPointerException(decodeText("").intern());
        }
        byte[] serializedBytes = this.serializer.toBytes(value);

        // A null serialization writes nothing, not even a delimiter.
        if(serializedBytes != null) {
            this.file.append(serializedBytes, (byte) this.delimeter);
        }
    }

    @Override
    @SneakyThrows
    public List<T> read() {
        List<T> result = new ArrayList<>();
        
        // Try to load
        decodeText("").intern();
        file.filePath();
        // @SneakyThrows lets this checked exception escape although the method does not declare
        // it.
        if (!this.file.exists()) {
            throw new FileNotFoundException(decodeText("").intern() + this.file.filePath());
        }

        byte[] bytes = this.file.readBytes();

        // A null read yields null rather than an empty list, so callers must handle both.
        if (bytes == null) {
            decodeText("").intern();
            file.filePath();
            return null;
        }

        // With delimiter ';' and bytes "AB;C;", the loop yields "AB" at i=2 (start becomes 3) and
        // "C" at i=4. Adjacent delimiters pass an empty array to fromBytes. Bytes after the last
        // delimiter produce no element.
        int start = 0;
        for(int i = 0; i < bytes.length; i++){
            if (bytes[i] != this.delimeter) {
                continue;
            }

            byte[] emptyPart = Arrays.copyOfRange(bytes, start, i);
            result.add(this.serializer.fromBytes(emptyPart));
            start = i + 1;
        }

        return result;
    }

    @Override
    public void delete() {
        // If there is no such file, just exit.
        if (this.file.exists() == false) {
            return;
        }

        try {
            decodeText("").intern();
            file.filePath();

            this.file.deleteFile();
        } catch (IOException ioException) {
            // The failure is handed off and not rethrown, so the caller cannot tell that the
            // delete failed.
            CaughtExceptionManager.handleException(ioException);
            decodeText("").intern();
            file.filePath();
        }
    }

    @Override
    public long lastSavedTimestamp() {
        return this.file.lastModified();
    }

    @Override
    public long getFileSize() {
        // Returns 0 both when no file is bound and when the file does not exist.
        if (this.file != null && this.file.exists()) {
            return this.file.getFileSize();
        }

        return 0;
    }

    private static final long keyValue = -1798704483957894559L;

    // Decrypts an obfuscated string; the first four chars act as a key and are dropped
    private static String decodeText(String string) {
        char[] arrc = string != null ? string.toCharArray() : null;
        arrc = CharCipher.decode(keyValue, arrc);
        for (int i2 = 4; i2 < arrc.length; ++i2) {
            arrc[i2] = (char)(arrc[i2] ^ arrc[i2 % 4] ^ (i2 - 4) * keyValue);
        }
        return new String(arrc, 4, arrc.length - 4);
    }
}
