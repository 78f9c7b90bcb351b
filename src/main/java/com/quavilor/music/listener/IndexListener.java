/*
 * Callback contract passing a new integer index when the tracked index changes.
 */
package com.quavilor.music.listener;

public interface IndexListener {
    void onIndexChange(int index);
}
