/*
 * Callback contract reporting an integer progress value; callers decide its scale.
 */
package com.quavilor.music.listener;

public interface ProgressListener {
    void onProgress(int progress);
}
