/*
 * Callback contract that hands a single String result to its implementer.
 */
package com.quavilor.music.listener;

public interface ResultListener {
    void onResult(String result);
}
