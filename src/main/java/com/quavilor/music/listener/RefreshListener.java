/*
 * Callback contract whose single no-argument method is invoked on a refresh.
 */
package com.quavilor.music.listener;

public interface RefreshListener {
    void onRefresh();
}
