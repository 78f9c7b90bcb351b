package com.quavilor.music.model;

/**
 * Track data held in the playback and library code. Setters store values as given with no
 * validation, so callers must keep ranges like the play count sensible.
 */
public class Track {

    private String name;
    private String artist;
    private String path;

    private int duration;
    private long id;

    /**
     * A new track counts as not a favourite until setFavorite(true) is called.
     */
    private boolean favorite = false;

    /**
     * The artwork URL defaults to an empty string, so getArtworkUrl is non-null unless set to null.
     */
    private String artworkUrl = "";
    private boolean local;
    private long songId;
    private int downloadable;
    private int playCount;
    private String itemId;
    private int favoriteCount;
    private int inHistory;
    private String lyricUrl;
    private long albumId;
    private String composer;

    /**
     * canAddFavorite is public and also has a getter and setter, so it can change without going
     * through setCanAddFavorite.
     */
    public boolean canAddFavorite;
    /**
     * New tracks start unchecked with type zero.
     */
    private boolean checked = false;
    private int type = 0;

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

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public String getArtworkUrl() { return artworkUrl; }
    public void setArtworkUrl(String artworkUrl) { this.artworkUrl = artworkUrl; }

    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }

    public long getSongId() { return songId; }
    public void setSongId(long songId) { this.songId = songId; }

    public int getDownloadable() { return downloadable; }
    public void setDownloadable(int downloadable) { this.downloadable = downloadable; }

    public int getPlayCount() { return playCount; }
    public void setPlayCount(int playCount) { this.playCount = playCount; }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }

    public int getFavoriteCount() { return favoriteCount; }
    public void setFavoriteCount(int favoriteCount) { this.favoriteCount = favoriteCount; }

    public int getInHistory() { return inHistory; }
    public void setInHistory(int inHistory) { this.inHistory = inHistory; }

    public String getLyricUrl() { return lyricUrl; }
    public void setLyricUrl(String lyricUrl) { this.lyricUrl = lyricUrl; }

    public boolean canAddFavorite() { return canAddFavorite; }
    public void setCanAddFavorite(boolean canAddFavorite) { this.canAddFavorite = canAddFavorite; }

    public long getAlbumId() { return albumId; }
    public void setAlbumId(long albumId) { this.albumId = albumId; }

    public String getComposer() { return composer; }
    public void setComposer(String composer) { this.composer = composer; }

    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
