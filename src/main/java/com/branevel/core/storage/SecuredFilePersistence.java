package com.branevel.core.storage;

import com.branevel.core.io.SecuredFile;
import com.branevel.core.util.SerializeUtility;

import java.io.File;

/**
 * Persists one serialized object in an encrypted file, keyed by the file's name.
 */
public class SecuredFilePersistence<T> extends FilePersistence<T> {
    public SecuredFilePersistence(String directory, String fileName) {
        super(new SecuredFile(new File(directory, fileName).getPath(), fileName), new SerializeUtility<T>());
        new File(directory).mkdirs();
    }
}
