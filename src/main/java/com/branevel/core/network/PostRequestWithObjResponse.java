/*
 * A POST of a body whose JSON answer goes to the callback. It wraps a CoreRequest built from the
 * URL, body, ignoreResponse and compressed flags. Headers are added by casting the wrapped request
 * to SimpleGenericRequest.
 */
package com.branevel.core.network;

import com.android.volley.Request;
import org.json.JSONObject;

import java.util.Map;

/**
 * A POST of a body whose JSON answer goes to the callback.
 */
public class PostRequestWithObjResponse extends RequestAdapter<JSONObject> {
    public PostRequestWithObjResponse(String url, byte[] body, boolean ignoreResponse, boolean compressed,
                                      NetworkCallback<JSONObject> callback) {
        super(new CoreRequest(Request.Method.POST, url, body, ignoreResponse, compressed, callback));
    }

    public void addRequestHeader(String name, String value) {
        ((SimpleGenericRequest) getRequest()).addRequestHeader(name, value);
    }

    /**
     * Adds each entry in the map's iteration order through addRequestHeader. A null map throws
     * NullPointerException.
     */
    public void setRequestHeaders(Map<String, String> headers) throws IllegalAccessException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            addRequestHeader(header.getKey(), header.getValue());
        }
    }
}
