/*
 * Wraps a Volley RetryPolicy, exposing its current timeout and retry count.
 */
package com.branevel.core.network;

import com.android.volley.RetryPolicy;

public interface IRetryPolicy<RP extends RetryPolicy> {
    int getCurrentTimeout();

    int getCurrentRetryCount();

    RP getPolicy();
}
