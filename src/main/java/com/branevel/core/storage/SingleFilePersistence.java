package com.branevel.core.storage;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.io.IFile;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.ISerialize;

import java.io.FileNotFoundException;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * An implementation of {@link IPersistence} interface.<br>
 *
 * This implementation uses a {@link IFile} and
 * an {@link ISerialize} to provide methods to persist objects
 * to a single file.<br>
 */
class SingleFilePersistence<T> implements IPersistence<T> {

    protected final static ILogger logger = new Logger();
    protected IFile file;
    protected ISerialize<T> serializer;

    /**
     * Creates an instance of {@link SingleFilePersistence} bound to the
     * {@link IFile} and the {@link ISerialize}.<br>
     *
     * @param file
     * @param serializer
     */
    SingleFilePersistence(IFile file, ISerialize<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public void save(T value) {
        decodeText(new int[]{}, false, "").intern();
        file.filePath();

        if (value == null) {
            throw new NullPointerException(decodeText(new int[]{}, true, "").intern());
        }
        byte[] serializedBytes = serializer.toBytes(value);
        if (serializedBytes != null) {
            file.save(serializedBytes, 0, serializedBytes.length);
        }
    }

    @Override
    @SneakyThrows
    public T read() {
        // Try to load
        decodeText(new int[]{}, true, "").intern();
        file.filePath();
        if (!file.exists()) {
            throw new FileNotFoundException(decodeText(new int[]{}, true, "").intern() + file.filePath());
        }

        byte[] bytes = file.readBytes();
        if (bytes == null) {
            decodeText(new int[]{}, false, "").intern();
            file.filePath();
            return null;
        }

        // Deserialize the stored bytes
        return serializer.fromBytes(bytes);
    }

    @Override
    public void delete() {
        // If there is no such file, just exit.
        if (!file.exists()) {
            return;
        }

        try {
            decodeText(new int[]{}, true, "").intern();
            file.filePath();

            file.deleteFile();
        } catch (IOException ioException) {
            CaughtExceptionManager.handleException(ioException);
            decodeText(new int[]{}, true, "").intern();
            file.filePath();
        }
    }

    @Override
    public long lastSavedTimestamp() {
        return file.lastModified();
    }

    private static char[] keyChars;

    // Decrypts an obfuscated string from a slice of keyChars: optional bit-flag expansion,
    // rotation, reversal and a constant shift
    @SneakyThrows
    private static String decodeText(int[] layout, boolean reverse, String flags) {
        byte[] flagBytes = flags != null ? flags.getBytes("") : null;
        int offset = layout[0];
        int length = layout[1];
        int shift = layout[2];
        int rotation = layout[3];
        char[] chars = new char[length];
        System.arraycopy(keyChars, offset, chars, 0, length);
        if (flagBytes != null) {
            char[] decoded = new char[length];
            char previous = '\u0000';
            for (int i = 0; i < length; i++) {
                if (flagBytes[i] == 1) {
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
            chars = decoded;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int tail = length - rotation;
            System.arraycopy(copy, 0, chars, tail, rotation);
            System.arraycopy(copy, rotation, chars, 0, tail);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = chars[length - i - 1];
            }
            chars = reversed;
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                chars[i] -= layout[2];
            }
        }
        return new String(chars);
    }

    private static void initKeyChars() {
        keyChars = new char[]{};
    }

    static {
        SingleFilePersistence.initKeyChars();
    }
}
