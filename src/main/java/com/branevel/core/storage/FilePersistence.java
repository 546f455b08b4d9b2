/*
 * Persists one object of type T in a single file through a serializer. save turns the object into
 * bytes and writes them, read checks that the file exists and turns its bytes back into an object,
 * delete removes the file if present, and lastSavedTimestamp reports the file's modification time.
 */
package com.branevel.core.storage;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.io.IFile;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.ISerialize;

import java.io.FileNotFoundException;
import java.io.IOException;

class FilePersistence<T> implements IPersistence<T> {

    protected static final ILogger logger = new Logger();
    protected IFile file;
    protected ISerialize<T> serializer;

    /**
     * Both arguments are required, so a null one fails here rather than on the first save or read.
     */
    FilePersistence(IFile file, ISerialize<T> serializer) {
        if (file == null || serializer == null)
            throw new NullPointerException("can't pass Null input");
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public void save(final T object) {
        logger.d("save() - %s", file.filePath());
        if (object == null)
            throw new NullPointerException("can't save Null object");
        final byte[] fileBuffer = serializer.toBytes(object);
        // A null byte array from the serializer is skipped, leaving any earlier file contents in
        // place.
        if (fileBuffer != null) {
            file.save(fileBuffer, 0, fileBuffer.length);
        }
    }

    @Override
    public T read() {
        try {
            logger.d("read() - %s", file.filePath());
            // The checked FileNotFoundException reaches the caller unchanged through sneakyThrow,
            // although read declares no checked exceptions.
            if (!file.exists())
                throw new FileNotFoundException("read() - file does not exist: " + file.filePath());

            byte[] data = file.readBytes();
            if (data != null) {
                return serializer.fromBytes(data);
            } else {
                // Null bytes yield a null result without calling the serializer.
                logger.d("read() - file is empty. %s", file.filePath());
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void delete() {
        if (file.exists()) {
            try {
                logger.d("delete: deleting file: %s", file.filePath());
                file.deleteFile();
            } catch (IOException e) {
                // Delete failures are reported and logged but not rethrown.
                CaughtExceptionManager.handleException(e);
                logger.e(e, "delete: can't delete file: %s", file.filePath());
            }
        }
    }

    @Override
    public long lastSavedTimestamp() {
        return file.lastModified();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
