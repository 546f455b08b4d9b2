/*
 * Builds a Volley request whose reply body reaches a NetworkCallback as a ByteArrayWrapper. The
 * constructor passes method, URL, body and callback to SimpleGenericRequest, and it can add two
 * headers whose names and values come from decodeString. parseNetworkResponse first reports the
 * headers to the callback. It then returns an empty success, a ParseError for a not-modified
 * reply, or the body decompressed according to its content encoding along with a cache entry.
 * handleResponseData later hands the wrapper to onFinished. Most methods advance the shared static
 * counters controlStep and controlState, so the counter values depend on the order of calls across
 * all instances.
 */
package com.branevel.core.network;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.ByteArrayWrapper;
import com.branevel.core.util.CompressionLibrary;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

class CoreByteRequest extends SimpleGenericRequest<ByteArrayWrapper> {

    /**
     * May be null; parsing then returns an empty success and delivery skips the callback.
     */
    private final NetworkCallback<ByteArrayWrapper> mCallback;
    /**
     * Starts as null, so getBody falls back to the body the superclass received until this is set.
     */
    private byte[] mRequestBody = null;
    /**
     * When true, a reply yields a success with null result and null cache entry, so the data is
     * never decompressed or wrapped.
     */
    private boolean shouldIgnoreResponse;
    private static final ILogger mLogger;
    // Branch state counters that select between equivalent and trapping code paths.
    private static int controlStep;
    private static int controlState;
    private static char[] charTable;

    static {
        controlState = 1;
        initCharTable();
        mLogger = new Logger();
        // controlStep still holds its default 0 here, so step is 19 and controlState ends as 19;
        // each later % 128 keeps both counters in 0..127.
        int step = controlStep + 19;
        controlState = step % 128;
    }

    CoreByteRequest(int method,
                    String url,
                    byte[] requestBody,
                    boolean shouldIgnoreResponse,
                    boolean shouldAddHeaders,
                    final NetworkCallback<ByteArrayWrapper> callback) {
        super(method, url, requestBody, callback);
        decodeString(false, "", new int[]{}).intern();
        Object[] logArgs = new Object[1];
        logArgs[0] = url;
        mCallback = callback;
        this.shouldIgnoreResponse = shouldIgnoreResponse;
        // Adds two name/value header pairs, each produced by decodeString.
        if (shouldAddHeaders) {
            addRequestHeader(decodeString(false, "", new int[]{}).intern(), decodeString(false, "", new int[]{}).intern());
            addRequestHeader(decodeString(false, "", new int[]{}).intern(), decodeString(true, "", new int[]{}).intern());
        }
    }

    @Override
    public Response<ByteArrayWrapper> parseNetworkResponse(NetworkResponse response) {
        // This runs before any other check, so ignored and not-modified replies still reach
        // onHeaders.
        if (mCallback != null) {
            mCallback.onHeaders(response.headers);
        }
        decodeString(true, null, new int[]{}).intern();
        if (!(mCallback == null)) {
            if (!shouldIgnoreResponse) {
                // A not-modified reply is turned into a ParseError rather than an empty body.
                if (response.notModified) {
                    decodeString(true, "", new int[]{}).intern();
                    return Response.error(new ParseError(response));
                }
                byte[] data = response.data;
                // When the header is absent or its value matches neither case, data stays as
                // received.
                if (response.headers.containsKey(decodeString(false, "", new int[]{}).intern())) {
                    String contentEncoding = response.headers.get(decodeString(false, "", new int[]{}).intern());
                    if (contentEncoding.equals(decodeString(false, "", new int[]{}).intern())) {
                        data = CompressionLibrary.decompressGzipToByteArray(data);
                        // With controlState 19, gzipStep is 88 and controlStep becomes 88.
                        int gzipStep = controlState + 69;
                        controlStep = gzipStep % 128;
                    } else if (contentEncoding.equals(decodeString(true, "", new int[]{}).intern())) {
                        int inflateStep = controlState + 117;
                        controlStep = inflateStep % 128;
                        data = CompressionLibrary.decompressToByteArray(data);
                        if (inflateStep % 2 != 0) {
                            int length = ((Object[]) null).length;
                        }
                    }
                }
                // The entry is built from the reply's caching headers and returned with the
                // wrapped data.
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
                Response<ByteArrayWrapper> result = Response.success(new ByteArrayWrapper(data), entry);
                int resultStep = controlStep + 3;
                controlState = resultStep % 128;
                if (resultStep % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                return result;
            }
            int ignoreStep = controlStep + 43;
            controlState = ignoreStep % 128;
            decodeString(ignoreStep % 2 != 0, "", new int[]{}).intern();
            // Ignored replies succeed with a null result and no cache entry.
            return Response.success(null, null);
        }
        // Without a callback nothing is parsed.
        decodeString(true, "", new int[]{}).intern();
        return Response.success(null, null);
    }

    @Override
    void handleResponseData(ByteArrayWrapper wrapper) {
        int step = controlState + 37;
        controlStep = step % 128;
        if (step % 2 == 0) {
            if (mCallback == null) {
                return;
            }
        } else {
            int length = ((Object[]) null).length;
        }
        try {
            // Any throwable from the callback goes to CaughtExceptionManager instead of
            // propagating, and the counter update below is then skipped.
            mCallback.onFinished(wrapper);
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return;
        }
        int nextStep = controlStep + 85;
        controlState = nextStep % 128;
    }

    @Override
    public byte[] getBody() {
        int step = controlStep + 59;
        controlState = step % 128;
        // A body set on this field takes precedence over the one held by the superclass.
        if (mRequestBody != null) {
            byte[] body = mRequestBody;
            int nextStep = controlStep + 107;
            controlState = nextStep % 128;
            if (nextStep % 2 != 0) {
                return body;
            }
            ((CoreByteRequest) null).hashCode();
            return body;
        }
        return super.getBody();
    }

    // Decodes a string from the shared character table using the given offsets and transforms.
    private static String decodeString(boolean reverse, String key, int[] params) {
        try {
            // A null key leaves keyBytes null, so the copied table characters skip the mixing
            // step.
            Object keySource = key;
            int step = controlStep + 123;
            controlState = step % 128;
            int index = 0;
            if (key != null) {
                int keyStep = controlStep + 111;
                controlState = keyStep % 128;
                keySource = key.getBytes("");
                if (keyStep % 2 == 0) {
                    int trap = 5 / 0;
                }
            }
            byte[] keyBytes = (byte[]) keySource;
            // params holds the start index in charTable, the length, the shift amount and the
            // rotation, in that order; params[4] is read only on the other shift path.
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charTable;
            char[] source = new char[length];
            System.arraycopy(table, start, source, 0, length);
            char[] mixed;
            if (keyBytes != null) {
                mixed = new char[length];
                char previous = '\0';
                // Each output char is the source char doubled, plus 1 where the key byte is 1,
                // minus the previous output char; for source 65, 66 with key bytes 1, 0 the
                // results are 131 and then 132 - 131 = 1.
                for (int k = 0; k < length; k++) {
                    if (keyBytes[k] == 1) {
                        mixed[k] = (char) ((source[k] << 1) + 1 - previous);
                    } else {
                        mixed[k] = (char) ((source[k] << 1) - previous);
                    }
                    previous = mixed[k];
                }
            } else {
                mixed = source;
            }
            // Rotates left by rotation places: with length 5 and rotation 2, "abcde" becomes
            // "cdeab".
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(mixed, 0, copy, 0, length);
                int remaining = length - rotation;
                System.arraycopy(copy, 0, mixed, remaining, rotation);
                System.arraycopy(copy, rotation, mixed, 0, remaining);
            }
            char[] result;
            if (!reverse) {
                result = mixed;
            } else {
                result = new char[length];
                int k = 0;
                while (k < length) {
                    int reverseStep = controlState + 21;
                    controlStep = reverseStep % 128;
                    if (reverseStep % 2 != 0) {
                        result[k] = mixed[(length << k) + 1];
                        k += 104;
                    } else {
                        // Mirrors the index, so position k takes the char at length - k - 1.
                        result[k] = mixed[length - k - 1];
                        k++;
                    }
                    int afterStep = controlState + 105;
                    controlStep = afterStep % 128;
                }
            }
            if (shift > 0) {
                while (index < length) {
                    int shiftStep = controlStep + 41;
                    controlState = shiftStep % 128;
                    if (shiftStep % 2 == 0) {
                        result[index] <<= params[4];
                        index += 57;
                        continue;
                    }
                    // Subtracts the shift amount from each character.
                    result[index] -= params[2];
                    index++;
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            // Rethrows any failure, checked or not, unchanged, without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    static void initCharTable() {
        // Leaves the shared table empty.
        charTable = new char[]{};
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
