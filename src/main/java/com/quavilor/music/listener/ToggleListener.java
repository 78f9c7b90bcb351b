/*
 * Callback contract reporting a boolean on/off state whenever something is toggled.
 */
package com.quavilor.music.listener;

public interface ToggleListener {
    void onToggle(boolean enabled);
}
