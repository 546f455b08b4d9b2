/*
 * Turns a response into a JSONObject and sends the headers, then the parsed object, to a
 * NetworkCallback. Volley calls parseNetworkResponse, which may decompress the body depending on a
 * response header, and deliverResponse then passes the result on. Header names and values are
 * built at runtime by decodeString from a static character table and XOR key, which the static
 * initializer sets before any instance exists.
 */
package com.branevel.core.network;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import org.json.JSONObject;
import org.json.JSONException;
import com.branevel.core.log.Logger;
import com.branevel.core.util.CompressionLibrary;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

final class JsonRequest extends SimpleGenericRequest
{
    private static long xorKey;
    private static char[] encodedChars;

    static
    {
        // The table must be set before decodeString runs. Both the constructor and parsing call
        // decodeString, and class initialization always finishes before either can run.
        initDecodeTables();
        new Logger();
    }

    static void initDecodeTables()
    {
        xorKey = 3620307315967223891L;
        encodedChars = "".toCharArray();
    }

    // Decodes an obfuscated string from the shared character table.
    private static String decodeString(final int length, final char mask, final int offset)
    {
        final char[] decoded = new char[length];
        for (int index = 0; index < length; index++)
        {
            // Each char is table[offset + index], XORed with the low 16 bits of index * xorKey and
            // with mask. At index 0 the key term is zero, so only mask applies.
            decoded[index] = (char)(encodedChars[offset + index] ^ (index * xorKey) ^ mask);
        }
        return new String(decoded);
    }

    private final NetworkCallback<JSONObject> callback;

    /**
     * When true, parseNetworkResponse returns a null result without reading the body.
     */
    private boolean active;
    private byte[] cachedBody = null;

    @Override
    protected final void deliverResponse(Object result)
    {
        JSONObject response = (JSONObject) result;
        if (callback != null)
        {
            // Any Throwable the callback throws goes to CaughtExceptionManager instead of leaving
            // deliverResponse.
            try
            {
                callback.onFinished(response);
            }
            catch (Throwable exceptionHandler)
            {
                CaughtExceptionManager.handleException(exceptionHandler);
            }
        }
    }

    JsonRequest(int method, String urlString, byte[] body, boolean active, boolean gzipEncoding, NetworkCallback<JSONObject> callback)
    {
        super(method, urlString, body, callback);

        decodeString(27, '\0', 0).intern();
        this.callback = callback;
        this.active = active;
        // Only with gzipEncoding, two headers are added under the same table-built name. The
        // 16-character string at offset 31 also serves as the response header name looked up
        // during parsing.
        if (gzipEncoding)
        {
            addRequestHeader(decodeString(4, '\0', 27).intern(), decodeString(16, '\0', 31).intern());
            addRequestHeader(decodeString(4, '\0', 27).intern(), decodeString(15, '\0', 47).intern());
        }
    }

    @Override
    public final Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        if (callback != null)
        {
            // Headers reach the callback before any check below, so onHeaders runs even when the
            // result is null or an error.
            callback.onHeaders(response.headers);
        }

        try {
            decodeString(30, '\u86d7', 62).intern();
            boolean disabled = callback == null;
            if (disabled) {
                decodeString(36, '\0', 92).intern();
                return Response.success(null, null);
            }

            // The null-callback and active cases succeed with no cache entry. With active, the
            // callback's onFinished then receives null.
            if (this.active) {
                decodeString(47, '\u6cbb', 128).intern();
                return Response.success(null, null);
            }

            // A not-modified response becomes a ParseError, which the inherited deliverError
            // passes to the callbacks as a BaseNetworkError.
            if (response.notModified) {
                decodeString(58, '\u09ae', 175).intern();
                return Response.error(new ParseError(response));
            }

            byte[] data = response.data;

            // The body is decompressed only when this header is present and its value matches one
            // of two table strings. One value selects gzip and the other the library's second
            // decompressor; any other value leaves the data as received.
            if (response.headers.containsKey(decodeString(16, '\0', 31).intern()))
            {
                String transferEncoding = response.headers.get(decodeString(16, '\0', 31).intern());
                if (transferEncoding.equals(decodeString(4, '\0', 27).intern()))
                {
                    data = CompressionLibrary.decompressGzipToByteArray(data);
                }
                else if (transferEncoding.equals(decodeString(7, '\u1f94', 233).intern()))
                {
                    data = CompressionLibrary.decompressToByteArray(data);
                }
            }
            // The charset comes from the Content-Type header; HttpHeaderParser falls back to
            // ISO-8859-1 when none is given.
            String parsed = new String(data, HttpHeaderParser.parseCharset(response.headers));
            // An empty body succeeds with a null result instead of failing in JSON parsing.
            if (parsed.equals(""))
            {
                decodeString(30, '\u86d7', 62).intern();
                return Response.success(null, null);
            }
            else
            {
                decodeString(32, '\u844c', 240).intern();
                JSONObject report = new JSONObject(parsed);
                // Only a parsed object gets cache metadata taken from the response headers.
                return Response.success(report, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding and JSON failures are reported, then returned as a ParseError. Other
            // exceptions are not caught here.
            CaughtExceptionManager.handleException(e);
            decodeString(64, '\u4730', 272).intern();
            return Response.error(new ParseError(response));
        } catch (JSONException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(62, '\u791b', 336).intern();
            return Response.error(new ParseError(response));
        }
    }

    @Override
    public final byte[] getBody()
    {
        return super.getBody();
    }
}
