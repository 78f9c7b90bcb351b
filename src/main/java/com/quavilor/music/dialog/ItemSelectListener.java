/*
 * Callback type that receives the position of a selected item.
 */
package com.quavilor.music.dialog;

public interface ItemSelectListener {
    public void onSelected(int position);
}
