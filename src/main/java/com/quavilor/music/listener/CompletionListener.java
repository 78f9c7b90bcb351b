/*
 * Callback contract whose single no-argument method signals that some work completed.
 */
package com.quavilor.music.listener;

public interface CompletionListener {
    void onComplete();
}
