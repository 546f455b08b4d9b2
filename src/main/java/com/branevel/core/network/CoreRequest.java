/*
 * Builds a Volley request whose parsed result is a JSONObject and hands headers and the parsed
 * body to a NetworkCallback. parseNetworkResponse first forwards the response headers to the
 * callback, then decides between an empty success, an error or a parsed body. When parsing, it
 * optionally decompresses the bytes according to a response header, decodes them with the header
 * charset and builds a JSONObject plus a cache entry. handleResponseData later delivers that
 * object to the callback. Two static counters are updated on most calls and shared by every
 * instance, and the decoding tables are filled in the static initializer before any method runs.
 */
package com.branevel.core.network;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import org.json.JSONObject;
import org.json.JSONException;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.CompressionLibrary;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

class CoreRequest extends SimpleGenericRequest {
	/**
	 * Receives the headers first and the parsed object later; when it is null, parsing is skipped
	 * entirely.
	 */
	private final NetworkCallback<JSONObject> mCallback;
	private boolean shouldIgnoreResponse;  // when set, the response body is not parsed
	private static final ILogger mLogger = new Logger();
	private byte[] mRequestBody = null;

	 /**
	  * Make a request with the given parameters.
	  * @param method the HTTP method to use
	  * @param url URL to fetch the resource at
	  * @param requestBody body bytes to send
	  * @param shouldIgnoreResponse whether to skip parsing the response
	  * @param useDefaultHeaders whether to add the default request headers
	  * @param callback Callback to be called after the request is done
	  */
	CoreRequest(int method, String url, byte[] requestBody, boolean shouldIgnoreResponse,
				boolean useDefaultHeaders, NetworkCallback<JSONObject> callback) {
		super(method, url, requestBody, callback);
		decodeString('\0', 0, 27).intern();

		Object[] arrayOfObject = new Object[1];
		arrayOfObject[0] = url;

		mCallback = callback;
		this.shouldIgnoreResponse = shouldIgnoreResponse;

		// Both calls pass the same name slice with different value slices, so whether the second
		// replaces the first depends on addRequestHeader.
		if (useDefaultHeaders) {
			addRequestHeader(decodeString('\u298c', 27, 4).intern(), decodeString('\0', 31, 16).intern());
			addRequestHeader(decodeString('\u298c', 27, 4).intern(), decodeString('\0', 47, 15).intern());
		} 
	}

	@Override
	void handleResponseData(Object response) {
		int i = opaqueState + 19;
		opaqueCounter = i % 128;
		// The cast sends the value to the typed overload; a response that is not a JSONObject
		// throws ClassCastException here.
		handleResponseData((JSONObject)response);  
		if (i % 2 != 0) {
			((CoreRequest) null).superHashCode();
		}
	}

	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Headers are forwarded before any body check, so the callback sees them even when the
		// response later becomes an error or an empty success.
		if (mCallback != null) {
			mCallback.onHeaders(response.headers);
		}

		String jsonString = null;
		String charset = null;
		try {
			decodeString('\u09cb', 62, 30).intern();
			// With no callback nothing would consume the result, so a success with a null value
			// and no cache entry is returned without reading the body.
			if (mCallback == null) {
				decodeString('\0', 92, 36).intern();
				Response<JSONObject> result = Response.success(null, null);
				int i1 = opaqueState + 43;
				opaqueCounter = i1 % 128;
				if (i1 % 2 != 0) {
					int i2 = 23 / 0;
				}
				return result;
			}

			if (!shouldIgnoreResponse) {
				// A not-modified response is reported as a ParseError rather than served from the
				// cache.
				if (response.notModified) {
					decodeString('\0', 175, 58).intern();
					Response<JSONObject> result = Response.error(new ParseError(response));
					int i1 = opaqueCounter + 1;
					opaqueState = i1 % 128;
					if (i1 % 2 == 0) {
						int i2 = 28 / 0;
					}
					return result;
				}

				byte[] tempBuffer = response.data;
				// The value of this header picks gzip decompression, the other decompressor or
				// none; any other value leaves the bytes unchanged.
				if (response.headers.containsKey(decodeString('\0', 31, 16).intern())) {
					int i1 = opaqueCounter + 43;
					opaqueState = i1 % 128;
					String headerValue = response.headers.get(decodeString('\0', 31, 16).intern());
					if (headerValue.equals(decodeString('\u298c', 27, 4).intern())) {
						int i3 = opaqueState + 45;
						opaqueCounter = i3 % 128;
						tempBuffer = CompressionLibrary.decompressGzipToByteArray(tempBuffer);
						if (i3 % 2 != 0) {
							((CoreRequest) null).superHashCode();
						}
					} else if (headerValue.equals(decodeString('\0', 233, 7).intern())) {
						int i3 = opaqueState + 83;
						opaqueCounter = i3 % 128;
						tempBuffer = CompressionLibrary.decompressToByteArray(tempBuffer);
						if (i3 % 2 != 0) {
							int length = ((Object[]) null).length;
						}
					}
				}

				// parseCharset falls back to Volley's default charset when the headers name none.
				charset = HttpHeaderParser.parseCharset(response.headers);

				jsonString = new String(tempBuffer, charset);
				// An empty body yields a success with a null value, so the callback gets null
				// instead of a parse error.
				if (jsonString.equals("")) {
					decodeString('\u09cb', 62, 30).intern();

					return Response.success(null, null);
				}
				decodeString('\u02e6', 240, 32).intern();

				Object[] arrayOfObject = new Object[1];
				arrayOfObject[0] = jsonString;

				// The cache entry is derived from the response headers so that Volley can store
				// the parsed result.
				Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

				JSONObject json = new JSONObject(jsonString);

				return Response.success(json, cacheEntry);
			} else {
				int i1 = opaqueState + 91;
				opaqueCounter = i1 % 128;
				if (i1 % 2 != 0) {
					decodeString('\u3be2', 9734, 123).intern();
					return Response.success(null, null);
				}
				decodeString('\u3be2', 128, 47).intern();

				return Response.success(null, null);
			}
		} catch (JSONException e) {
			// Malformed JSON is reported, then turned into a ParseError for the error path.
			CaughtExceptionManager.handleException(e);

			decodeString('\0', 336, 62).intern();

			Object[] arrayOfObject = new Object[2];
			arrayOfObject[0] = charset;
			arrayOfObject[1] = jsonString;

			return Response.error(new ParseError(response));
		} catch (UnsupportedEncodingException e) {
			// Raised by new String when the charset name from the headers is not supported.
			CaughtExceptionManager.handleException(e);

			decodeString('\0', 272, 64).intern();

			Object[] arrayOfObject = new Object[1];
			arrayOfObject[0] = charset;

			return Response.error(new ParseError(response));
		}
	}

	void handleResponseData(JSONObject response) {
		int i = opaqueState + 125;
		opaqueCounter = i % 128;
		if (i % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		if (mCallback != null) {
			int i3 = opaqueCounter + 121;
			opaqueState = i3 % 128;
			// Any Throwable from the callback is reported and swallowed, so a failing callback
			// does not propagate out of delivery.
			try {
				mCallback.onFinished(response);
				return;
			} catch (Throwable e) {
				CaughtExceptionManager.handleException(e);
			}
		}
		int i3 = opaqueState + 73;
		opaqueCounter = i3 % 128;
		if (i3 % 2 != 0) {
			int i4 = 49 / 0;
		}
	}

	@Override
	public byte[] getBody() {
		int i = opaqueCounter + 91;
		opaqueState = i % 128;
		if (i % 2 == 0) {
			int length = ((Object[]) null).length;
		}

		// A stored body takes precedence; otherwise the superclass builds the body from the
		// constructor's bytes.
		if (mRequestBody == null) {
			return super.getBody();
		} else {
			byte[] body = mRequestBody;
			int i1 = opaqueState + 121;
			opaqueCounter = i1 % 128;
			if (i1 % 2 != 0) {
				int i2 = 83 / 0;
			}
			return body;
		}
	}

	// Rolling counters that steer the integrity checks in this class.
	private static int opaqueCounter;
	/**
	 * Static and therefore shared across instances; each update takes a small positive sum modulo
	 * 128, keeping values in 0 to 127.
	 */
	private static int opaqueState;
	private static long decodeKey;
	private static char[] encodedChars;

	static {
		opaqueState = 1;
		initDecodeTables();
		int i = opaqueCounter + 11;
		opaqueState = i % 128;
		if (i % 2 == 0) {
			int i1 = 36 / 0;
		}
	}

	/**
	 * Each output char is the table char at offset plus index, XORed with index times decodeKey
	 * and with key, then narrowed to 16 bits. At index 0 the multiple is zero, so the result is
	 * just the table char XOR key. The range offset to offset plus length must lie inside
	 * encodedChars.
	 */
	private static String decodeString(char key, int offset, int length) {
		int i2 = opaqueCounter + 73;
		opaqueState = i2 % 128;
		char[] out = new char[length];
		int index = 0;
		while (index < length) {
			int i5 = opaqueState + 27;
			opaqueCounter = i5 % 128;
			out[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
			index++;
			int i7 = opaqueState + 39;
			opaqueCounter = i7 % 128;
		}
		return new String(out);
	}

	/**
	 * Runs from the static initializer, so the key and table are set before any decodeString call.
	 */
	static void initDecodeTables() {
		decodeKey = -6371210238219608684L;
		encodedChars = new char[]{};
	}

	/**
	 * Calls the superclass hashCode, bypassing any override in this class.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
