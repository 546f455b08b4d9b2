/*
 * Fetches a resource as raw bytes through Volley, reports the response headers to a
 * NetworkCallback, and wraps the body in a ByteArrayWrapper after optional decompression.
 * parseNetworkResponse runs first. It hands the headers on, then returns an empty success when
 * there is no callback or skipParse is set, and an error for a not-modified response. Otherwise it
 * returns the body, gzip-decompressed or passed through the other CompressionLibrary decompressor
 * according to an encoding header, with cache metadata attached. deliverResponse then passes the
 * wrapper to onFinished. The static counters stateA and stateB are shared by all instances and
 * rewritten modulo 128 as methods run, and their parity picks between branches.
 */
package com.branevel.core.network;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.Logger;
import com.branevel.core.util.ByteArrayWrapper;
import com.branevel.core.util.CompressionLibrary;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.strings.codec.CharCipher;

final class DecompressingByteRequest extends SimpleGenericRequest {
    /**
     * Stays within 0..127 because every assignment takes a non-negative sum modulo 128; it is read
     * and rewritten together with stateB.
     */
    private static int stateA;
    /**
     * Key given to CharCipher.decode and mixed into each character in decodeString; it is set by
     * initKey from the static initializer before any string is decoded.
     */
    private static long xorKey;
    private static int stateB;
    private byte[] responseBody = null;
    /**
     * May be null; every call on it sits behind a null check.
     */
    private final NetworkCallback<ByteArrayWrapper> callback;
    /**
     * When true, the headers are still reported, but the body is neither decompressed nor
     * returned.
     */
    private boolean skipParse;

    static {
        // initKey must run before the first decodeString call because decoding reads xorKey; with
        // stateA at its default 0, stateB ends this block at 91.
        stateB = 1;
        initKey();
        new Logger();
        int i = stateA + 91;
        stateB = i % 128;
        int i1 = i % 2;
    }

    @Override
    protected final void deliverResponse(Object o) {
        ByteArrayWrapper wrapper = (ByteArrayWrapper) o;
        NetworkCallback<ByteArrayWrapper> callback = this.callback;
        int i = 0;
        if ((callback != null ? 0 : 1) != 1) {
            int i1 = stateB + 123;
            stateA = i1 % 128;
            int i2 = i1 % 2;
            try {
                if (i2 != 0) {
                    this.callback.onFinished(wrapper);
                    int i3 = 14 / 0;
                    return;
                }
                this.callback.onFinished(wrapper);
                return;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
            }
        }
        int i1 = stateA + 77;
        stateB = i1 % 128;
        if ((i1 % 2 != 0 ? 1 : i) != 1) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    DecompressingByteRequest(String url, boolean skipParse, NetworkCallback<ByteArrayWrapper> callback) {
        super(0, url, null, callback);
        decodeString("")
                .intern();
        // The callback is kept here as well as passed to SimpleGenericRequest, because
        // deliverResponse and parseNetworkResponse call it directly.
        this.callback = callback;
        this.skipParse = skipParse;
    }

    @Override
    public final Response<ByteArrayWrapper> parseNetworkResponse(NetworkResponse response) {
        int i = stateA + 43;
        stateB = i % 128;
        if ((i % 2 == 0 ? 82 : 22) != 22) {
            NetworkCallback<ByteArrayWrapper> callback = this.callback;
            try {
                ((DecompressingByteRequest) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
            if (callback != null) {
                // Headers are reported before any other check, so a callback sees them even for
                // skipped or not-modified responses.
                this.callback.onHeaders(response.headers);
            }
        } else if (this.callback != null) {
            this.callback.onHeaders(response.headers);
        }
        decodeString("")
                .intern();
        if (this.callback == null) {
            decodeString("")
                    .intern();
            // With nobody to deliver to, an empty success with no cache entry is returned and the
            // body is never read.
            return Response.success(null, null);
        }
        if (skipParse) {
            int i1 = stateA + 125;
            stateB = i1 % 128;
            Response result;
            if ((i1 % 2 == 0 ? 1 : 0) != 0) {
                decodeString("")
                        .intern();
                result = Response.success(null, null);
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                decodeString("")
                        .intern();
                result = Response.success(null, null);
            }
            return result;
        }
        // A not-modified response becomes a ParseError rather than an empty or cached success.
        if (response.notModified) {
            decodeString("")
                    .intern();
            return Response.error(new ParseError(response));
        }
        // data starts as the raw body and is replaced only when the encoding header matches one of
        // the two compression names; a missing or unknown encoding leaves it as received.
        byte[] data = response.data;
        // Decompress the payload according to its encoding header
        decompress: {
            if (response.headers.containsKey(decodeString("")
                    .intern())) {
                int i1 = stateA + 49;
                stateB = i1 % 128;
                String encoding;
                if (i1 % 2 == 0) {
                    encoding = response.headers.get(decodeString("")
                            .intern());
                    boolean equals = encoding.equals(decodeString("").intern());
                    int i2;
                    try {
                        int length = ((Object[]) null).length;
                        i2 = equals ? 30 : 96;
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (i2 != 96) {
                        data = CompressionLibrary.decompressGzipToByteArray(data);
                        break decompress;
                    }
                } else {
                    encoding = response.headers.get(decodeString("")
                            .intern());
                    if (encoding.equals(decodeString("").intern())) {
                        data = CompressionLibrary.decompressGzipToByteArray(data);
                        break decompress;
                    }
                }
                // Reached when the gzip comparison did not match; a match here uses
                // CompressionLibrary's non-gzip decompressor.
                if (encoding.equals(decodeString("").intern())) {
                    data = CompressionLibrary.decompressToByteArray(data);
                }
            }
        }
        // Cache metadata is parsed from the original response headers and returned alongside the
        // possibly decompressed bytes.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(new ByteArrayWrapper(data), entry);
    }

    @Override
    public final byte[] getBody() {
        // Both branches return the body built by SimpleGenericRequest; the override itself only
        // advances stateA.
        int i = stateB + 113;
        stateA = i % 128;
        byte[] body;
        if ((i % 2 != 0 ? 21 : 81) != 81) {
            body = super.getBody();
            try {
                int i1 = 3 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            body = super.getBody();
        }
        return body;
    }

    // Decodes an obfuscated string constant; the first four chars of the decoded buffer are skipped
    private static String decodeString(String s) {
        // The characters first go through CharCipher.decode with xorKey. Then each character from
        // index 4 onward is XORed with one of the first four characters (index % 4) and with
        // (index - 4) * xorKey, truncated to a char.
        Object o = s;
        if ((s != null ? 1 : 0) == 1) {
            int i = stateB + 63;
            stateA = i % 128;
            if (i % 2 != 0) {
                o = s.toCharArray();
                try {
                    ((DecompressingByteRequest) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                o = s.toCharArray();
            }
        }
        char[] chars = (char[]) o;
        char[] decoded = CharCipher.decode(xorKey, chars);
        int i = 4;
        while ((i < decoded.length ? 93 : 41) != 41) {
            int i1 = stateA + 91;
            stateB = i1 % 128;
            if (i1 % 2 == 0) {
                int i2 = i % 4;
                decoded[i] = (char) (int) ((decoded[i] ^ decoded[i << 3]) - (i2 | xorKey));
                i += 99;
                continue;
            }
            // For index 6, the character is XORed with decoded[2] and with 2 * xorKey.
            decoded[i] = (char) (int) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * xorKey);
            i++;
        }
        // Offset 4 and length minus 4 drop the prefix, so a 10-character buffer yields 6
        // characters; a buffer shorter than four characters makes the length negative and this
        // constructor throws.
        String result = new String(decoded, 4, decoded.length - 4);
        int i1 = stateB + 121;
        stateA = i1 % 128;
        if (i1 % 2 != 0) {
            try {
                int i2 = 10 / 0;
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }
        return result;
    }

    static void initKey() {
        xorKey = 5693904765188475376L;
    }

    private int superHashCode() {
        // Calls the inherited hashCode directly, skipping any override in this class.
        return super.hashCode();
    }
}
