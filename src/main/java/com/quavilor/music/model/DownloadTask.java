package com.quavilor.music.model;

/**
 * Mutable public state for one download; nothing here validates progress against totalBytes.
 */
public class DownloadTask {

    public int progress;
    public long totalBytes;
    public String path;
    /**
     * Label defaults to empty and retryCount to zero, so a new task reads as unlabeled and not yet
     * retried.
     */
    public String label = "";
    public int retryCount = 0;
    public long lastModified;
}
