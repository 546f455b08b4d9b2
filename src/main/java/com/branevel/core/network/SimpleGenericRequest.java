package com.branevel.core.network;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.branevel.core.async.ICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request with a fixed body and headers added one by one; errors go to the callback (and the error
 * callback, when set) as a {@link BaseNetworkError}, results to {@link #handleResponseData}.
 */
public abstract class SimpleGenericRequest<T> extends Request<T> {
    private final Map<String, String> headers = new HashMap<>();
    private final byte[] body;
    private final NetworkCallback callback;
    private ICallback errorCallback;

    SimpleGenericRequest(int method, String url, byte[] body, NetworkCallback callback) {
        super(method, url, null);
        this.body = body;
        this.callback = callback;
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    public void setErrorCallback(ICallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    protected void deliverResponse(T response) {
        handleResponseData(response);
    }

    /** Hands the parsed result on; subclasses pass it to their callback. */
    void handleResponseData(T response) {
    }

    @Override
    public void deliverError(VolleyError error) {
        BaseNetworkError networkError = new BaseNetworkError(error);
        if (callback != null) {
            callback.onError(networkError);
        }
        if (errorCallback != null) {
            errorCallback.onError(networkError);
        }
    }
}
