package com.norvivex.recorder.network.data;

/**
 * Receives the result of a request, or the exception that ended it (the result is then null).
 */
@FunctionalInterface
public interface ResultConsumer<T> {
    void accept(T result, Exception exception);
}
