package com.branevel.core.network;

import com.android.volley.VolleyError;

/**
 * A failed request, with the HTTP status it got (0 when no response came).
 */
public class BaseNetworkError extends Exception {
    private final int statusCode;

    BaseNetworkError(VolleyError error) {
        super(error);
        this.statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
