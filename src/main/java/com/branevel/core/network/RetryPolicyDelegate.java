/*
 * Wraps a Volley RetryPolicy, forwarding timeout and retry-count reads to it and handing back the
 * wrapped object typed as RP.
 */
package com.branevel.core.network;

import com.android.volley.RetryPolicy;

final class RetryPolicyDelegate<RP extends RetryPolicy> implements IRetryPolicy<RP> {

    private RP policy;

    public RetryPolicyDelegate(RP policy){
        this.policy = policy;
    }

    @Override
    public final int getCurrentTimeout() {
        return policy.getCurrentTimeout();
    }

    @Override
    public final int getCurrentRetryCount() {
        return policy.getCurrentRetryCount();
    }

    /**
     * Returns the constructor's instance itself, so callers share its state.
     */
    @Override
    public final RP getPolicy() {
        return policy;
    }

}
