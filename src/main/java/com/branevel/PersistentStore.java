/*
 * Runs as a job that fetches a value of type T from a subclass and writes it to file-backed
 * storage under the subclass's directory and file name. runJobCode creates a
 * SecuredFilePersistence when the store field is null, then calls loadData, which calls fetchData
 * and passes a non-null result to saveData. A failure while creating the store or loading is
 * handed to ExceptionManager and reported as FAILURE; otherwise SUCCESS is returned. Subclasses
 * supply fetchData, getFileName and getDirectory, and may override saveData.
 */
package com.branevel;

import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.Logger;
import com.branevel.core.storage.IPersistence;
import com.branevel.core.storage.SecuredFilePersistence;
import com.branevel.core.util.SerializeException;

import java.io.IOException;

/**
 * The store field is shared with subclasses and stays null until the first run creates it.
 */
abstract class PersistentStore<T> extends ObfuscatedJob {
    /**
     * Subtracted from every decoded char; it is set only by initShift, which the static block
     * calls before any decode.
     */
    private static int charShift;
    /**
     * Static counters updated throughout the class; every write reduces them modulo 128, so they
     * stay within 0 to 127.
     */
    private static int branchState;
    private static int branchSeed;
    protected IPersistence<T> store;

    static {
        branchSeed = 1;
        // Must run here so charShift is set before decode is first used.
        initShift();
        new Logger();
        int i = branchState + 41;
        branchSeed = i % 128;
        if (i % 2 == 0) {
            int trap = 67 / 0;
        }
    }

    @Override
    protected final int runJobCode() {
        // The store is created before loadData is tried, so a failure constructing
        // SecuredFilePersistence is reported apart from a failure during fetch or save; both paths
        // return FAILURE.
        int a = branchState + 97;
        branchSeed = a % 128;
        int parity = a % 2;
        try {
            IPersistence<T> current = this.store;
            if (parity == 0) {
                int length = ((Object[]) null).length;
            }
            // The store is created only once; later runs reuse the same instance.
            if (current == null) {
                this.store = new SecuredFilePersistence<>(getDirectory(), getFileName());
                int a2 = branchSeed + 49;
                branchState = a2 % 128;
            }
        } catch (Throwable t) {
            ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
            decode(22, false, 5, "", 178).intern();
            return ObfuscatedJob.ResultCode.FAILURE;
        }
        try {
            // The return value is ignored, so a null fetch or a save error already caught inside
            // loadData still yields SUCCESS.
            loadData();
            return ObfuscatedJob.ResultCode.SUCCESS;
        } catch (Throwable t) {
            ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
            decode(22, false, 5, "", 178).intern();
            return ObfuscatedJob.ResultCode.FAILURE;
        }
    }

    /**
     * Returns the fetched value after saving it, or null when fetchData yields null or saving
     * throws SerializeException or IOException; other exceptions propagate to runJobCode.
     */
    private T loadData() {
        int a = branchState + 73;
        branchSeed = a % 128;
        // Repeats the lazy creation so loadData has a store even if runJobCode did not create one.
        if (this.store == null) {
            this.store = new SecuredFilePersistence<>(getDirectory(), getFileName());
        }
        T result = fetchData();
        // A null fetch writes nothing to the store.
        if (result == null) {
            int a2 = branchSeed + 117;
            branchState = a2 % 128;
            return null;
        }
        try {
            if (this.store != null) {
                saveData(result);
            }
        } catch (SerializeException | IOException e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decode(22, false, 5, "", 178).intern();
            return null;
        }
        int a3 = branchState + 79;
        branchSeed = a3 % 128;
        return result;
    }

    /**
     * Writes through the store, which must be non-null; loadData checks this before calling, and
     * exceptions from save propagate to the caller.
     */
    protected void saveData(T data) throws SerializeException, IOException {
        int a = branchState + 29;
        branchSeed = a % 128;
        (a % 2 != 0 ? decode(10, false, 1, "", 181)
                : decode(18, true, 1, "", 31580)).intern();
        this.store.save(data);
        int a2 = branchState + 57;
        branchSeed = a2 % 128;
        if (a2 % 2 == 0) {
            int trap = 91 / 0;
        }
    }

    // Decodes an obfuscated string literal: shifts each char, rotates left, optionally reverses
    private static String decode(int length, boolean reverse, int rotation, String s, int offset) {
        int a = branchSeed + 91;
        branchState = a % 128;
        if (a % 2 != 0) {
            int nullLength = ((Object[]) null).length;
        }
        // s must hold at least length chars, because the loop reads source[pos] for each position
        // below length.
        char[] source = s != null ? s.toCharArray() : null;
        char[] decoded = new char[length];
        for (int pos = 0; pos < length; pos++) {
            int step = branchState + 101;
            branchSeed = step % 128;
            // Each output char is the input char plus offset minus charShift, kept to 16 bits by
            // the char cast; with offset 178 and charShift 92, each char rises by 86.
            decoded[pos] = (char) (source[pos] + offset);
            decoded[pos] -= charShift;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            // Rotates left by rotation, which must not exceed length: with length 5 and rotation
            // 2, abcde becomes cdeab.
            int split = length - rotation;
            System.arraycopy(copy, 0, decoded, split, rotation);
            System.arraycopy(copy, rotation, decoded, 0, split);
        }
        // Reversal is applied after rotation, so swapping the two steps would change the result.
        if (reverse) {
            char[] reversed = new char[length];
            for (int pos = 0; pos < length; pos++) {
                reversed[pos] = decoded[length - pos - 1];
            }
            int step = branchSeed + 29;
            branchState = step % 128;
            decoded = reversed;
        }
        String result = new String(decoded);
        int step = branchState + 5;
        branchSeed = step % 128;
        return result;
    }

    static void initShift() {
        charShift = 92;
    }

    /**
     * Supplies the value to persist; returning null skips the save.
     */
    abstract T fetchData();

    /**
     * Together with getDirectory, passed to the SecuredFilePersistence constructor when the store
     * is created.
     */
    protected abstract String getFileName();

    protected abstract String getDirectory();
}
