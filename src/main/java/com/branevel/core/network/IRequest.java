/*
 * Wraps a Volley Request of type Q together with a retry-policy wrapper of type P. Its methods
 * mirror Request's getters and setters under Request-prefixed names. NetworkManager uses
 * getRequest to queue the wrapped request and setRequestTag to label it.
 */
package com.branevel.core.network;

import com.android.volley.Request;
import com.branevel.core.async.ICallback;

import java.util.Map;

/**
 * A network request as the SDK hands it to an {@link INetworkManager}.
 */
public interface IRequest<Q extends Request<?>, P extends IRetryPolicy<?>> {
    Q getRequest();

    byte[] getRequestBody();

    P getRetryPolicy();

    String getRequestBodyContentType();

    Map<String, String> getRequestHeaders();

    boolean isRequestCanceled();

    void cancelRequest();

    String getRequestCacheKey();

    int getRequestSequence();

    /**
     * Setters are typed to return an IRequest, so calls can be chained.
     */
    IRequest<?, ?> setRequestSequence(int sequence);

    int getRequestTrafficStatsTag();

    Object getRequestTag();

    IRequest<?, ?> setRequestTag(Object tag);

    IRequest<?, ?> setRequestRetryPolicy(P policy);

    IRequest<?, ?> setRequestShouldCache(boolean shouldCache);

    boolean shouldCache();

    void setErrorCallback(ICallback errorCallback);

    int getTimeoutMs();
}
