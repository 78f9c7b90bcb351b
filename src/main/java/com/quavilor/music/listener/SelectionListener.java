/*
 * Callback contract passing the integer position of a selected item to implementers.
 */
package com.quavilor.music.listener;

public interface SelectionListener {
    void onSelect(int position);
}
