/*
 * Plain mutable holder pairing an integer item id with its name.
 */
package com.quavilor.music.model;

public class ItemRef {
    public int itemId;
    public String itemName;
}
