package com.branevel.core.async;

/**
 * Receives the result of an asynchronous operation, or its error.
 */
public abstract class ICallback<T> {
    public abstract void onFinished(T result);

    public abstract void onError(Object error);
}
