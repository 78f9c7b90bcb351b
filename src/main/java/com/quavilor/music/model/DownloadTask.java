package com.quavilor.music.model;

/**
 * Mutable public state for one playlist; nothing here validates songCount against the stored rows.
 */
public class DownloadTask {

    public int songCount;
    public long id;
    public String name;
    /**
     * The cover path defaults to empty and retryCount to zero, so a new playlist reads as without a
     * cover and not yet retried.
     */
    public String coverPath = "";
    public int retryCount = 0;
    public long albumId;
}
