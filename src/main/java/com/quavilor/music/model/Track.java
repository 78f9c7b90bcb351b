package com.quavilor.music.model;

/**
 * Track data held in the playback and library code. Setters store values as given with no
 * validation, so callers must keep ranges like rating or year sensible.
 */
public class Track {

    private String name;
    private String artist;
    private String album;

    private int trackNumber;
    private long fileSize;

    /**
     * A new track counts as not downloaded until setDownloaded(true) is called.
     */
    private boolean downloaded = false;

    /**
     * Lyrics default to an empty string, so getLyrics is non-null unless set to null.
     */
    private String lyrics = "";
    private boolean liked;
    private long addedTime;
    private int playCount;
    private int rating;
    private String genre;
    private int year;
    private int bitrate;
    private String coverUrl;
    private long lastPlayed;
    private String sourceUrl;

    /**
     * Flagged is public and also has a getter and setter, so it can change without going through
     * setFlagged.
     */
    public boolean flagged;
    /**
     * New tracks start visible with sort order zero.
     */
    private boolean hidden = false;
    private int sortOrder = 0;

    /**
     * Returns the name as is, so a track without a name prints "null" when string-concatenated,
     * and toString() itself returns null.
     */
    @Override
    public String toString() {
        return name;
    }

    // ── Accessors ──

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }

    public String getAlbum() { return album; }
    public void setAlbum(String album) { this.album = album; }

    public int getTrackNumber() { return trackNumber; }
    public void setTrackNumber(int trackNumber) { this.trackNumber = trackNumber; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

    public String getLyrics() { return lyrics; }
    public void setLyrics(String lyrics) { this.lyrics = lyrics; }

    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }

    public long getAddedTime() { return addedTime; }
    public void setAddedTime(long addedTime) { this.addedTime = addedTime; }

    public int getPlayCount() { return playCount; }
    public void setPlayCount(int playCount) { this.playCount = playCount; }

    public int getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }

    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public int getBitrate() { return bitrate; }
    public void setBitrate(int bitrate) { this.bitrate = bitrate; }

    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public boolean isFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }

    public long getLastPlayed() { return lastPlayed; }
    public void setLastPlayed(long lastPlayed) { this.lastPlayed = lastPlayed; }

    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
}
