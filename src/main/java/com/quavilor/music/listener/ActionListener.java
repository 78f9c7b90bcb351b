/*
 * Callback contract with one no-argument method, invoked when its event happens.
 */
package com.quavilor.music.listener;

public interface ActionListener {
    void onAction();
}
