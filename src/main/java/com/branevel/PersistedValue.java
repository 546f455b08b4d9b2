/*
 * Saves a value by first reading the previously persisted copy through the inherited store and
 * letting a subclass merge the two. The merged result is then written through the superclass, or
 * the persisted copy is deleted when the merge yields null. A missing file counts as no previous
 * value. Any other read failure is reported to ExceptionManager, and the persisted copy is deleted
 * before merging. Write failures of type SerializeException or IOException are reported rather
 * than thrown.
 */
package com.branevel;

import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.Logger;
import com.branevel.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;

abstract class PersistedValue<T> extends PersistentStore<T> {
    /**
     * decryptString copies slices of this table by offset and length, and initKeys replaces it.
     */
    private static char[] cipherChars;

    static {
        initKeys();
        new Logger();
    }

    /**
     * Receives the stored value, which is null when nothing could be read, and the new value. A
     * non-null result is written, and a null result removes the persisted copy.
     */
    abstract T merge(T stored, T current);

    /**
     * Final, so subclasses can change saving only through merge and cannot skip the
     * read-then-merge step.
     */
    @Override
    protected final void saveData(T value) {
        decryptString(false, "", new int[]{}).intern();
        T stored = null;
        if (this.store != null) {
            try {
                stored = this.store.read();
                decryptString(false, "", new int[]{}).intern();
                // If read returns null, this call throws NullPointerException, and the generic
                // handler below then treats it as a failed read.
                stored.toString();
            } catch (FileNotFoundException e) {
                decryptString(true, "", new int[]{}).intern();
            } catch (Throwable e) {
                decryptString(true, null, new int[]{}).intern();
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                // Passes true so that a FileNotFoundException during this cleanup is also
                // reported, since a read has already failed.
                deletePersisted(true);
            }
        }
        try {
            value = merge(stored, value);
            if (value != null) {
                super.saveData(value);
                decryptString(false, "", new int[]{}).intern();
                value.toString();
                return;
            }
            // A missing file at this point goes unreported because isError is false.
            deletePersisted(false);
        } catch (SerializeException | IOException e) {
            decryptString(false, "", new int[]{}).intern();
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
        }
    }

    private void deletePersisted(boolean isError) {
        try {
            this.store.delete();
        } catch (FileNotFoundException e) {
            decryptString(false, "", new int[]{}).intern();
            if (isError) {
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            }
        }
    }

    // Decodes a string from the cipher table: keyValSeedList holds offset, length, shift and rotation.
    private static String decryptString(boolean isNeedInversion, String keyRef, int[] keyValSeedList) {
        try {
            byte[] keyBytes = null;
            if (keyRef != null) {
                keyBytes = keyRef.getBytes("");
            }
            // The array needs four entries: the start in cipherChars, the char count, the amount
            // subtracted from each char at the end, and the rotation distance.
            int offset = keyValSeedList[0];
            int length = keyValSeedList[1];
            int shift = keyValSeedList[2];
            int rotateSeed = keyValSeedList[3];
            char[] tempBuffer = new char[length];
            System.arraycopy(cipherChars, offset, tempBuffer, 0, length);
            if (keyBytes != null) {
                char[] resultChars = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (keyBytes[i] == 1) {
                        // Each output char is twice the input, plus one when the key byte is 1,
                        // minus the previous output. Inputs 50 then 60 with key bytes 1 then 0
                        // give 101 then 19.
                        resultChars[i] = (char) ((tempBuffer[i] << 1) + 1 - previous);
                    } else {
                        resultChars[i] = (char) ((tempBuffer[i] << 1) - previous);
                    }
                    previous = resultChars[i];
                }
                tempBuffer = resultChars;
            }
            if (rotateSeed > 0) {
                char[] resultChars = new char[length];
                System.arraycopy(tempBuffer, 0, resultChars, 0, length);
                int blockSize = length - rotateSeed;
                System.arraycopy(resultChars, 0, tempBuffer, blockSize, rotateSeed);
                System.arraycopy(resultChars, rotateSeed, tempBuffer, 0, blockSize);
            }
            if (isNeedInversion) {
                char[] resultChars = new char[length];
                for (int i = 0; i < length; i++) {
                    resultChars[i] = tempBuffer[(length - i) - 1];
                }
                tempBuffer = resultChars;
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    tempBuffer[i] = (char) (tempBuffer[i] - keyValSeedList[2]);
                }
            }
            return new String(tempBuffer);
        } catch (Throwable e) {
            // Rethrows any failure, checked or not, without declaring it.
            throw sneakyThrow(e);
        }
    }

    static void initKeys() {
        cipherChars = new char[]{};
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
