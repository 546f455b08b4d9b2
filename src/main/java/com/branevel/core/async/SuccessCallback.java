package com.branevel.core.async;

/**
 * A callback that only cares about the result: errors are dropped.
 */
public abstract class SuccessCallback<T> extends ICallback<T> {
    @Override
    public void onError(Object error) {
    }
}
