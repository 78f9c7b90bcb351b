package com.quavilor.music.model;

/**
 * Track metadata holder. Title has a setter but no getter, so it can be written but not read back
 * here.
 */
public class TrackMeta {

    String title;
    int trackNumber;
    long duration;
    int year;
    String filePath;
    int playCount;
    /**
     * Album starts as an empty string, so getAlbum returns non-null until setAlbum(null) is
     * called.
     */
    String album = "";

    public void setTitle(String title) {
        this.title = title;
    }


    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getPlayCount(){
        return playCount;
    }

    public void setPlayCount(int playCount){
        this.playCount = playCount;
    }

    public String getFilePath(){
        return filePath;
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }
}
