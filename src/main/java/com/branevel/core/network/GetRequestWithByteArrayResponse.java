/*
 * A GET request that wraps a DecompressingByteRequest in a RequestAdapter and hands the body to
 * the callback as a ByteArrayWrapper.
 */
package com.branevel.core.network;

import com.branevel.core.util.ByteArrayWrapper;

/**
 * A GET whose (decompressed) body goes to the callback as bytes.
 */
public class GetRequestWithByteArrayResponse extends RequestAdapter<ByteArrayWrapper> {
    public GetRequestWithByteArrayResponse(String url, NetworkCallback<ByteArrayWrapper> callback,
                                           boolean ignoreResponse) {
        super(new DecompressingByteRequest(url, ignoreResponse, callback));
    }

    /**
     * Casts the wrapped request to SimpleGenericRequest, so the header goes into that request's
     * own header map.
     */
    public void addRequestHeader(String name, String value) {
        ((SimpleGenericRequest) getRequest()).addRequestHeader(name, value);
    }
}
