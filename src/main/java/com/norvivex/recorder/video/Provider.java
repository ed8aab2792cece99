/*
 * Indexed source of items; PlayDataProvider serves byte entries through it.
 */
package com.norvivex.recorder.video;

public interface Provider<T> {
    T get(long index);
}
