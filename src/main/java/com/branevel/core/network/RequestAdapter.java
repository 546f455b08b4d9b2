/*
 * Adapts a Volley Request to the IRequest interface by forwarding each call to the wrapped
 * request. The constructor checks the URL once, and after that each getter or setter reads or
 * changes state on the Volley request itself. Checked AuthFailureError from the body and header
 * getters is passed to CaughtExceptionManager instead of being thrown. Retry policies are wrapped
 * in RetryPolicyDelegate on the way out and unwrapped on the way in. A private table-lookup helper
 * builds the constructor's exception messages.
 */
package com.branevel.core.network;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.Map;

class RequestAdapter<T> implements IRequest {

    // Lookup state used by decodeString
    private static boolean useByteInput = true;
    /**
     * Only checked when useByteInput is false; when both flags are false the int array input is
     * used.
     */
    private static boolean useCharInput = true;
    private static char[] decodeTable = {};
    /**
     * Subtracted from every table entry read, so each output char is table value minus this shift.
     */
    private static int decodeShift = 48;

    /**
     * The single wrapped request; every IRequest method reads or changes this instance.
     */
    private final Request<T> request;

    /**
     * A null URL gives NullPointerException and an empty one gives IllegalArgumentException, so
     * later calls can assume a non-empty URL.
     */
    RequestAdapter(Request<T> request) {
        this.request = request;
        if (request.getUrl() == null) {
            throw new NullPointerException(decodeString(null, 127, null, "").intern());
        }
        if (request.getUrl().length() == 0) {
            throw new IllegalArgumentException(decodeString(null, 127, null, "").intern());
        }
    }

    @Override
    public Request<T> getRequest() {
        return this.request;
    }

    /**
     * When Volley throws AuthFailureError, the error goes to CaughtExceptionManager and null is
     * returned, so callers must handle a null body.
     */
    @Override
    public byte[] getRequestBody() {
        byte[] returnValue = null;
        try {
            returnValue = request.getBody();
        } catch (AuthFailureError e) {
            CaughtExceptionManager.handleException(e);
        }
        return returnValue;
    }

    /**
     * Each call builds a new RetryPolicyDelegate around the current Volley policy, so two calls
     * return distinct wrapper objects.
     */
    @Override
    public IRetryPolicy getRetryPolicy() {
        return new RetryPolicyDelegate(request.getRetryPolicy());
    }

    @Override
    public String getRequestBodyContentType() {
        return request.getBodyContentType();
    }

    /**
     * As with the body, AuthFailureError is handled here and null is returned in its place.
     */
    @Override
    public Map<String, String> getRequestHeaders() {
        Map<String, String> returnValue = null;
        try {
            returnValue = request.getHeaders();
        } catch (AuthFailureError e) {
            CaughtExceptionManager.handleException(e);
        }
        return returnValue;
    }

    @Override
    public boolean isRequestCanceled() {
        return request.isCanceled();
    }

    @Override
    public void cancelRequest() {
        request.cancel();
    }

    @Override
    public String getRequestCacheKey() {
        return request.getCacheKey();
    }

    @Override
    public int getRequestSequence() {
        return request.getSequence();
    }

    /**
     * Returns this adapter, not the Volley request, so setters can be chained.
     */
    @Override
    public IRequest<?, ?> setRequestSequence(int sequence) {
        request.setSequence(sequence);
        return this;
    }

    @Override
    public int getRequestTrafficStatsTag() {
        return request.getTrafficStatsTag();
    }

    @Override
    public Object getRequestTag() {
        return request.getTag();
    }

    @Override
    public IRequest<?, ?> setRequestTag(Object tag) {
        request.setTag(tag);
        return this;
    }

    /**
     * A null newPolicy throws NullPointerException before the Volley request is changed.
     */
    @Override
    public IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy newPolicy) {
        request.setRetryPolicy(newPolicy.getPolicy());//Unwrap the policy
        return this;
    }

    @Override
    public IRequest<?, ?> setRequestShouldCache(boolean shouldCache) {
        request.setShouldCache(shouldCache);
        return this;
    }

    @Override
    public boolean shouldCache() {
        return request.shouldCache();
    }

    /**
     * Only SimpleGenericRequest can take a callback; for any other request type the callback is
     * dropped without notice.
     */
    @Override
    public void setErrorCallback(ICallback errorCallback) {
        if (request instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) request).setErrorCallback(errorCallback);
        }
    }

    @Override
    public int getTimeoutMs() {
        return request.getTimeoutMs();
    }

    // Maps each input value (read back to front) through the lookup table
    private static String decodeString(int[] codes, int offset, String chars, String bytesSource) {
        // Any failure, including a checked encoding exception, is rethrown unchanged through
        // sneakyThrow.
        try {
            byte[] bytes = null;
            if (bytesSource != null) {
                bytes = bytesSource.getBytes("ISO-8859-1");
            }
            char[] charInput = null;
            if (chars != null) {
                charInput = chars.toCharArray();
            }
            char[] table = decodeTable;
            int shift = decodeShift;
            // Byte input wins when its flag is set; each byte is read from the end, added to
            // offset and used as a table index, so output is reversed.
            if (useByteInput) {
                int length = bytes.length;
                char[] result = new char[length];
                for (int index = 0; index < length; index++) {
                    result[index] = (char) (table[bytes[length - 1 - index] + offset] - shift);
                }
                return new String(result);
            }
            if (useCharInput) {
                int length = charInput.length;
                char[] result = new char[length];
                for (int index = 0; index < length; index++) {
                    // Char and int inputs subtract offset instead of adding it before the lookup.
                    result[index] = (char) (table[charInput[length - 1 - index] - offset] - shift);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
