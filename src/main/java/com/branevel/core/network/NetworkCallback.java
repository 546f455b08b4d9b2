package com.branevel.core.network;

import java.util.Map;

/**
 * Receives a request's response headers, then its parsed result or its error (a {@link BaseNetworkError}).
 */
public interface NetworkCallback<T> {
    void onFinished(T result);

    void onError(Object error);

    void onHeaders(Map<String, String> headers);
}
