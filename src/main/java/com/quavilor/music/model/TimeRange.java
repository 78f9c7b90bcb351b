/*
 * Plain mutable holder linking a playlist id and song id under its own id.
 */
package com.quavilor.music.model;

public class TimeRange {
    public long playlistId;
    public long songId;
    public long id;
}
