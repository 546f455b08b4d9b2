/*
 * Turns one stored report into a queued upload each time the job runs. The stored object's map is
 * merged with the error reporter's extended info, the report type and any extra parameters from a
 * subclass. The result becomes a JSON body, which is stored with a URL in a RequestCache rather
 * than sent here. Persistence is built lazily from the subclass file path and name. The stored
 * file is deleted after every attempt, so each report gets one attempt.
 */
package com.branevel;

import com.branevel.core.Exceptions.ExceptionManager;
import org.json.JSONException;
import org.json.JSONObject;
import com.branevel.core.log.Logger;
import com.branevel.core.network.INetworkManager;
import com.branevel.core.network.NetworkCallback;
import com.branevel.core.storage.IPersistence;
import com.branevel.core.storage.SecuredFilePersistence;
import com.branevel.core.util.ReportHelper;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Map;

abstract class ReportUploadTask<T extends MapProvider> extends ObfuscatedJob {

    /**
     * Character table read by decode; initStrings fills it once from the static block, before any
     * decode call.
     */
    private static char[] encodedChars;
    private static long decodeKey;
    protected INetworkManager networkManager;
    protected IPersistence<T> persistence = null;
    protected ConfigSnapshot deviceInfo = null;
    private final NetworkCallback<JSONObject> networkCallback = null;

    static {
        initStrings();
        new Logger();
    }

    /**
     * Returns SUCCESS whenever sendReports returns, even if nothing was queued, because
     * sendReports handles its own failures; FAILURE comes only from throws during setup or from
     * deletePersisted.
     */
    @Override
    protected int runJobCode() {
        try {
            // A null file path leaves persistence null, so loadPendingReport yields nothing and
            // deletePersisted does nothing.
            if (persistence == null) {
                if (getFilePath() != null) {
                    persistence = new SecuredFilePersistence<T>(getFilePath(), getFileName());
                }
            }
            // deviceInfo is fetched once per task and must be set before getUrl reads it.
            if (deviceInfo == null) {
                deviceInfo = DeviceInfoFactory.getJobStore(getContext());
            }
            sendReports();
            return ResultCode.SUCCESS;
        } catch (Throwable t) {
            ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
            decode(26, '\ucec9', 0).intern();
            Integer.valueOf(getReportType()).toString();
        }
        return ResultCode.FAILURE;
    }

    /**
     * May be called without runJobCode, so it repeats the lazy persistence setup.
     */
    public void sendReports() {
        if (persistence == null) {
            if (getFilePath() != null) {
                persistence = new SecuredFilePersistence<T>(getFilePath(), getFileName());
            }
        }
        // The finally block deletes the stored file whether the entry was queued, failed or
        // absent.
        try {
            Map<String, Object> deviceReport = loadPendingReport();
            if (deviceReport != null) {
                try {
                    String url = getUrl();
                    String jsonBody = buildRequestBody(deviceReport);
                    decode(33, '\u2964', 75).intern();
                    Integer.valueOf(getReportType()).toString();
                    try {
                        // Queuing defers the network send; a failure here is handled and the file
                        // is still deleted.
                        RequestCache queue = new RequestCache(getContext(), decode(3, '\0', 108).intern());
                        queue.storeEntry(jsonBody, url);
                    } catch (Throwable t) {
                        ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
                        decode(11, '\0', 111).intern();
                    }
                } catch (Throwable t) {
                    ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
                    decode(26, '\ucec9', 0).intern();
                    Integer.valueOf(getReportType()).toString();
                }
            } else {
                decode(49, '\u1d1c', 26).intern();
                Integer.valueOf(getReportType()).toString();
            }
        } finally {
            deletePersisted();
        }
    }

    /**
     * Subclasses may override to target another address than the device info label.
     */
    protected String getUrl() {
        return deviceInfo.getLabel();
    }

    /**
     * Hook for subclass fields; null adds nothing.
     */
    protected Map<String, Object> getExtraParams() {
        return null;
    }

    /**
     * Merge order decides which value wins on shared keys. The report type goes first, the device
     * report can overwrite it, and extra parameters overwrite both. Returns null if JSON
     * conversion throws JSONException or runs out of memory.
     */
    private String buildRequestBody(Map<String, Object> deviceReport) {
        Map<String, Object> extraReport = ErrorReporter.getInstance().getExtendedInfo();
        extraReport.put(decode(1, '\u8a27', 122).intern(), getReportType());
        if (deviceReport != null) {
            extraReport.putAll(deviceReport);
        } else {
            decode(65, '\0', 123).intern();
            Integer.valueOf(getReportType()).toString();
        }

        Map<String, Object> extraParams = getExtraParams();
        if (extraParams != null) {
            decode(56, '\u2bab', 188).intern();
            Integer.valueOf(getReportType()).toString();
            extraReport.putAll(extraParams);
        }
        JSONObject requestJson;
        try {
            requestJson = ReportHelper.to(extraReport);
        } catch (JSONException f) {
            ExceptionManager.handleCaughtException(f, SDKSection.DC.getValue());
            decode(45, '\0', 244).intern();
            Integer.valueOf(getReportType()).toString();
            return null;
        } catch (OutOfMemoryError e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decode(45, '\0', 244).intern();
            Integer.valueOf(getReportType()).toString();
            return null;
        }
        return requestJson.toString();
    }


    /**
     * Yields null when there is no persistence, no file, a null read or a failed read.
     */
    protected Map<String, Object> loadPendingReport() {
        Map<String, Object> deviceReport = null;
        if (persistence != null) {
            try {
                T result = persistence.read();
                if (result != null) {
                    deviceReport = result.asMap();
                } else {
                    decode(59, '\0', 353).intern();
                    Integer.valueOf(getReportType()).toString();
                }
            } catch (FileNotFoundException f) {
                // nothing has been persisted yet
            } catch (Throwable t) {
                decode(59, '\0', 412).intern();
                Integer.valueOf(getReportType()).toString();
                ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
                //delete corrupt file
                try {
                    persistence.delete();
                } catch (Throwable t1) {
                    decode(56, '\0', 471).intern();
                }
            }
        } else {
            decode(49, '\uf146', 304).intern();
            Integer.valueOf(getReportType()).toString();
        }
        return deviceReport;
    }

    /**
     * Only FileNotFoundException is handled here; other throwables escape through sendReports'
     * finally to runJobCode, which then returns FAILURE.
     */
    protected void deletePersisted() {
        if (persistence != null) {
            decode(58, '\0', 527).intern();
            String.valueOf(getReportType());
            try {
                persistence.delete();
            } catch (FileNotFoundException f) {
                ExceptionManager.handleCaughtException(f, SDKSection.DC.getValue());
                decode(62, '\uf553', 585).intern();
                Integer.valueOf(getReportType()).toString();
            }
        }
    }

    // Decodes a string of the given length from the shared table, starting at offset.
    private static String decode(int length, char key, int offset) {
        // Each output char is table[offset+index] XOR index*decodeKey XOR key, cut to 16 bits; at
        // index 0 the middle term is 0. offset+length must stay within 647: the last call, 585+62,
        // reaches exactly 647.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Bytes are read as big-endian chars, two per char, so 647 chars need 1294 bytes; a shorter
     * source makes get throw BufferUnderflowException, which rethrow passes on.
     */
    static void initStrings() {
        try {
            decodeKey = -5307962949197035497L;
            char[] chars = new char[647];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 647);
            encodedChars = chars;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Paired with getFilePath to name the persisted file.
     */
    protected abstract String getFileName();

    /**
     * Returning null disables persistence.
     */
    protected abstract String getFilePath();

    /**
     * Added to every request body.
     */
    abstract int getReportType();

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The RuntimeException return type lets callers write throw rethrow(t), so the compiler
        // sees the branch end.
        throw (E) thrown;
    }
}
