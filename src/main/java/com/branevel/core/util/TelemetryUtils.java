/*
 * Stores telemetry records (job info and exception info) as newline-separated entries in files
 * under the app's internal files directory, and reads them back. setInternalStoragePath must run
 * first to set the static storagePath and appFolderName; until then the file getters return null,
 * the persistence factories return null, and the save methods store nothing. Saves cap a file at 1
 * MiB by deleting it before appending, and reads can delete the file after reading. Path pieces
 * and format strings come from decodeString, which maps values through static table state that
 * initCipherState sets in the static initializer.
 */
package com.branevel.core.util;

import android.content.Context;

import com.branevel.core.Exceptions.TelemetryExceptionInfo;
import com.branevel.core.io.AppendableFile;
import com.branevel.core.log.Logger;
import com.branevel.core.storage.AppendableFilePersistence;
import com.branevel.core.storage.IAppendablePersistence;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Utility class to read/write telemetry data (events/jobs info)
 */
public class TelemetryUtils {

    /**
     * Stays null until setInternalStoragePath runs; both file getters check it before building a
     * path.
     */
    private static String storagePath;
    private static String appFolderName;

    static {
        initCipherState();
        new Logger();
    }

    /**
     * The folder name is the second element of pkgName split on '.', so "com.example.app" gives
     * "example"; with fewer than two elements the decoded default is kept.
     */
    public static void setInternalStoragePath(Context context, String pkgName)
    {
        String[] pkgParts = Utility.fastSplit(pkgName, '.');
        String folderName = decodeString(null, 127, null, "").intern();
        if (pkgParts.length > 1)
            folderName = pkgParts[1];
        appFolderName = folderName;
        storagePath = context.getFilesDir().getAbsolutePath() + decodeString(null, 127, null, "").intern() +
                folderName;
    }

    /**
     * Returns null before setInternalStoragePath; otherwise joins storagePath, a decoded piece,
     * appFolderName and a decoded suffix.
     */
    public static File getJobInfoEventFile()
    {
        return (storagePath != null) ?
                new File(storagePath + decodeString(null, 127, null, "").intern() + appFolderName +
                        decodeString(null, 127, null, "").intern()) : null;
    }
    /**
     * Built the same way as getJobInfoEventFile, from storagePath and appFolderName.
     */
    public static File getExceptionsInfoEventFile()
    {
        return (storagePath != null) ?
                new File(storagePath + decodeString(null, 127, null, "").intern() + appFolderName +
                        decodeString(null, 127, null, "").intern()) : null;
    }

    /**
     * Wraps the file with a serializer that delegates to TelemetryJobInfo and separates records
     * with character 10, a newline; a null file gives null, which the read and save methods treat
     * as nothing to do.
     */
    public static AppendableFilePersistence<TelemetryJobInfo> getTelemetryJobInfoPersistence(File file)
    {
        return (file != null) ?
                new AppendableFilePersistence<TelemetryJobInfo>(new AppendableFile(file),
                        new ISerialize() {
                            @Override
                            public final byte[] toBytes(Object o) {
                                // The cast assumes only TelemetryJobInfo objects reach this
                                // serializer; any other type throws ClassCastException.
                                TelemetryJobInfo telemetryJobInfo = (TelemetryJobInfo) o;
                                return telemetryJobInfo.toBytes(telemetryJobInfo);
                            }

                            @Override
                            public final Object fromBytes(byte[] bytes) {
                                return new TelemetryJobInfo(bytes);
                            }
                        }, (char)10)
                : null;
    }

    /**
     * Same construction as getTelemetryJobInfoPersistence, but for TelemetryExceptionInfo records.
     */
    public static AppendableFilePersistence<TelemetryExceptionInfo> getTelemetryExceptionInfoPersistence(File file)
    {
        return (file != null) ?
                new AppendableFilePersistence<TelemetryExceptionInfo>(new AppendableFile(file),
                        new ISerialize() {
                            @Override
                            public final byte[] toBytes(Object o) {
                                TelemetryExceptionInfo exceptionInfo = (TelemetryExceptionInfo) o;
                                return exceptionInfo.toBytes(exceptionInfo);
                            }

                            @Override
                            public final Object fromBytes(byte[] bytes) {
                                return new TelemetryExceptionInfo(bytes);
                            }
                        }, (char)10)
                : null;
    }

    /**
     * Returns null for a null persistence, else whatever read returns; with remove set the file is
     * deleted right after, and being synchronized on the class keeps saves made through this class
     * from appending between the read and the delete.
     */
    public static synchronized List<TelemetryJobInfo> readCollectedJobs(IAppendablePersistence<TelemetryJobInfo> persistence, boolean remove)
    {
        List<TelemetryJobInfo> jobInfos = null;
        if (persistence != null)
        {
            jobInfos = persistence.read();
            if (remove)
                persistence.delete();
        }
        return jobInfos;
    }

    public static synchronized List<TelemetryExceptionInfo> readCollectedExceptions(IAppendablePersistence<TelemetryExceptionInfo> persistence, boolean remove)
    {
        List<TelemetryExceptionInfo> exceptionInfos = null;
        if (persistence != null)
        {
            exceptionInfos = persistence.read();
            if (remove == true)
                persistence.delete();
        }
        return exceptionInfos;
    }

    /**
     * The whole file is deleted once it reaches 1048576 bytes, so older records are dropped rather
     * than trimmed, and the new record is then appended to a fresh file.
     */
    public static synchronized void saveJobInfoEvent(IAppendablePersistence<TelemetryJobInfo> persistence, TelemetryJobInfo jobInfo)
    {
        if (persistence != null && jobInfo != null)
        {
            // Limit of 1 Mb
            if (persistence.getFileSize() >= 1024 * 1024)
            {
                persistence.delete();
            }
            persistence.append(jobInfo);
            // results are unused
            decodeString(null, 127, null, "").intern();
            jobInfo.getDataObject();
        }
    }

    public static synchronized void saveExceptionInfoEvent(IAppendablePersistence<TelemetryExceptionInfo> persistence, TelemetryExceptionInfo exceptionInfo)
    {
        if (persistence != null && exceptionInfo != null)
        {
            // Limit of 1 Mb
            if (persistence.getFileSize() >= 1024 * 1024)
            {
                persistence.delete();
            }
            persistence.append(exceptionInfo);
            // results are unused
            decodeString(null, 127, null, "").intern();
            exceptionInfo.getDataObject();
        }
    }

    /**
     * Each overload builds a persistence for the current exception file per call; before
     * setInternalStoragePath that file is null, so nothing is stored.
     */
    public static synchronized void saveExceptionInfoEvent(int id, String message, String methodAndLine, String type, String deviceInfo)
    {
        saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()),
                new TelemetryExceptionInfo(id, message, methodAndLine, type, deviceInfo));
    }

    /**
     * The message doubles as the text searched for in stack class names to fill methodAndLine.
     */
    public static synchronized void saveExceptionInfoEvent(int id, String message, String type, String deviceInfo)
    {
        saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()),
                new TelemetryExceptionInfo(id, message, getMethodAndLineFromStacktrace(message), type, deviceInfo));
    }

    /**
     * Uses the four-argument TelemetryExceptionInfo constructor, which takes no device info.
     */
    public static synchronized void saveExceptionInfoEvent(int id, String message, String type)
    {
        saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()),
                new TelemetryExceptionInfo(id, message, getMethodAndLineFromStacktrace(message), type));
    }

    /**
     * Walks the current thread's stack from the top and formats the method name and line number of
     * the first frame whose class name contains the argument; returns null for a null argument or
     * when no frame matches.
     */
    public static synchronized String getMethodAndLineFromStacktrace(String storage_name)
    {
        String method = null;
        if (storage_name != null)
        {
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace())
            {
                if (stackTraceElement.getClassName().contains(storage_name))
                {
                    method = String.format(decodeString(null, 127, null,
                            "").intern(),
                            stackTraceElement.getMethodName(), Integer.valueOf(stackTraceElement.getLineNumber()));
                    break;
                }
            }
        }
        return method;
    }


    // Cipher String obfuscation algorithm

    private static String decodeString(int[] from, int addOffset, String str, String initTableStr) {
        // Builds the output in reverse order: position i reads input element length-1-i, shifts it
        // by addOffset, looks it up in cipherTable and subtracts cipherOffset; for a three-element
        // input, out[0] comes from element 2.
        byte[] initTable;
        try {
            initTable = initTableStr != null ? initTableStr.getBytes("") : null;
        } catch (UnsupportedEncodingException e) {
            // rethrow lets the checked exception escape although this method declares none.
            throw rethrow(e);
        }
        char[] chars = str != null ? str.toCharArray() : null;
        // Copies the static state set by initCipherState into locals before choosing a branch.
        char[] table = cipherTable;
        int cOffset = cipherOffset;
        boolean useBytes = cipherUseBytes;
        boolean useAltTable = cipherUseAltTable;

        // useBytes is checked before useAltTable, and as initCipherState sets both to true, this
        // byte branch is the one taken, leaving from and str unused.
        if (useBytes) {
            char[] out = new char[initTable.length];
            for (int i = 0; i < out.length; i++)
            {
                // Here addOffset is added to the signed byte value, while the other two branches
                // subtract it from the element.
                out[i] = (char) (table[initTable[out.length - 1 - i] + addOffset] - cOffset);
            }
            return new String(out);
        }
        else if (useAltTable) {
            char[] out = new char[chars.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = (char)(table[ chars[ out.length - 1 - i ] - addOffset ] - cOffset);
            }
            return new String(out);
        }
        else {
            char[] out = new char[from.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = (char)(table[ from[ out.length - 1 - i ] - addOffset ] - cOffset);
            }
            return new String(out);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * These fields have no initializers, so the values assigned by the earlier static block are
     * not reset when these declarations are reached; adding an initializer here would overwrite
     * them.
     */
    private static int cipherOffset;
    private static boolean cipherUseAltTable;
    private static boolean cipherUseBytes;
    private static char[] cipherTable;

    /**
     * Runs from the static initializer before Logger is created, so the table state is in place
     * before any static method calls decodeString.
     */
    static void initCipherState() {
        cipherUseAltTable = true;
        cipherUseBytes = true;
        cipherTable = new char[]{};
        cipherOffset = 85;
    }

}
