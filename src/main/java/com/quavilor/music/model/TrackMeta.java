package com.quavilor.music.model;

/**
 * Track metadata holder. Artist has a setter but no getter, so it can be written but not read back
 * here.
 */
public class TrackMeta {

    String artist;
    int songCount;
    long id;
    int albumCount;
    String coverPath;
    int type;
    /**
     * Name starts as an empty string, so getName returns non-null until setName(null) is
     * called.
     */
    String name = "";

    public void setArtist(String artist) {
        this.artist = artist;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public int getType(){
        return type;
    }

    public void setType(int type){
        this.type = type;
    }

    public String getCoverPath(){
        return coverPath;
    }

    public void setCoverPath(String coverPath){
        this.coverPath = coverPath;
    }
}
