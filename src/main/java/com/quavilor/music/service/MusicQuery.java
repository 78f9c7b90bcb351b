/*
 * Reads the device's audio library from the MediaStore content provider and turns its rows into
 * Track and TrackMeta objects for songs, albums, artists, genres, composers and search results.
 * Most methods open a cursor through query or queryWithLimit, walk it row by row, replace null or
 * "unknown" text with the app's unknown string, look up album art with one extra Albums query per
 * row, and close the cursor before returning. Composers have no table of their own here, so they
 * are built in memory from getAllSongs. Nothing is cached, so every call queries the provider
 * again.
 */
package com.quavilor.music.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.quavilor.music.R;
import com.quavilor.music.model.TrackMeta;
import com.quavilor.music.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the class keeps no fields, so calls share no state apart from the
 * content provider they read.
 */
public class MusicQuery {

    /**
     * True when the device runs API level 16 or later.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * True when the device runs API level 14 or later.
     */
    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns every row marked as music on external storage. The order is newest first by
     * DATE_ADDED when isRecentlyAdded is true, otherwise TITLE_KEY order. When the resolver gives
     * no cursor the list is empty. Each row costs one extra album-art query.
     */
    public static ArrayList<Track> getAllSongs(Context context, boolean isRecentlyAdded) {
        //Get all songs
        Cursor cursor = null;
        // The selection keeps only rows whose IS_MUSIC flag is non-zero. Ringtones and other
        // non-music audio carry a zero there.
        String musicIdentifier = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        if (isRecentlyAdded) {
            // A null projection returns all columns, which the loop below needs. This call goes to
            // the resolver directly rather than through queryWithLimit, so it is not inside that
            // method's UnsupportedOperationException catch.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, musicIdentifier, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        } else
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, musicIdentifier, null, MediaStore.Audio.Media.TITLE_KEY);
        ArrayList<Track> tracks = new ArrayList<>();

        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, which skips the loop. After that, the
            // do-while runs until moveToNext returns false.
            if (cursor.moveToFirst()) {
                do {
                    Track track = new Track();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String composer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER));
                    // Each song triggers its own Albums lookup. A null result leaves the artwork
                    // URL unset.
                    String albumArt = getAlbumArtById(context, albumId);
                    if (albumArt != null) {
                        track.setArtworkUrl(albumArt);
                    }
                    if (composer == null) {
                        composer = "Unknown composer";
                    }

                    // Only null titles are replaced here. The album, artist, genre and search
                    // queries also replace titles that contain "unknown".
                    if (title == null) title = context.getString(R.string.unknown);
                    track.setName(title);
                    // contains is a case-sensitive substring test. The MediaStore placeholder
                    // "<unknown>" is replaced, while "Unknown Artist" is kept as it is.
                    if (artist == null || artist.contains("unknown")) {
                        artist = context.getString(R.string.unknown);
                    }
                    // The composer defaults to "Unknown composer" when null. getSongsByComposer
                    // and getComposers match and group on this value.
                    track.setComposer(composer);
                    track.setArtist(artist);
                    // The cast binds before the division, so the millisecond value is narrowed to
                    // int first and then divided. For example, 215999 ms becomes 215 seconds,
                    // because the remainder is dropped.
                    track.setDuration((int) duration / 1000);
                    track.setPath(url);
                    // The MediaStore _ID of the song is stored as the song id. The per-album,
                    // per-artist and per-genre queries store it through setId instead.
                    track.setSongId(songId);
                    // Every song from the device is marked local and favouritable, and its play
                    // count starts at zero.
                    track.setLocal(true);
                    track.setCanAddFavorite(true);
                    track.setAlbumId(albumId);
                    track.setPlayCount(0);
                    tracks.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tracks;
    }

    /**
     * Returns one type-0 TrackMeta per album with at least one song, in ALBUM_KEY order. Art comes
     * straight from the row's ALBUM_ART column, so no extra query is needed per album.
     */
    public static List<TrackMeta> getAlbums(Context context) {
        String[] projections = {BaseColumns._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        //get all albums
        Cursor cursor = MusicQuery.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projections, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
        // Stays empty if query returned null because the provider refused the request.
        List<TrackMeta> albums = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    TrackMeta track = new TrackMeta();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                    int songCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    String imageArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                    if (imageArt != null) {
                        track.setCoverPath(imageArt);
                    }
                    // Album titles containing "unknown" collapse to the unknown string, so several
                    // such albums show the same name but keep distinct ids.
                    if (title == null || title.contains("unknown")) {
                        title = context.getString(R.string.unknown);
                    }
                    track.setName(title);
                    if (artist == null || artist.contains("unknown")) {
                        artist = context.getString(R.string.unknown);
                    }
                    track.setArtist(artist);
                    track.setId(id);
                    track.setSongCount(songCount);
                    track.setType(0);
                    // Albums that report zero songs are skipped.
                    if (songCount > 0)
                        albums.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return albums;
    }

    /**
     * A limit of 0 tells queryWithLimit not to add a limit parameter.
     */
    public static Cursor query(Context context, Uri uri, String[] projections, String where, String[] selections, String order) {
        return queryWithLimit(context, uri, projections, where, selections, order, 0);
    }

    /**
     * Returns null when the context has no resolver or the provider throws
     * UnsupportedOperationException. Other exceptions propagate to the caller. Every caller here
     * checks for null, and the caller owns and must close a returned cursor.
     */
    public static Cursor queryWithLimit(Context context, Uri uri, String[] projections, String where, String[] selections, String order, int limit) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) return null;
            // For a positive limit, such as 20, the URI gains the query parameter limit=20. Any
            // limit of 0 or below leaves the URI unchanged.
            if (limit > 0)
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            cursor = resolver.query(uri, projections, where, selections, order);
        } catch (UnsupportedOperationException e) {
            // the provider does not support this query; no cursor is returned
        }
        return cursor;
    }

    /**
     * Returns one type-1 TrackMeta per artist with at least one track, in ARTIST_KEY order. Name
     * and artist both hold the artist string. The cover is taken from the artist's albums by
     * getArtistAlbumArt.
     */
    public static List<TrackMeta> getArtists(Context context) {
        String[] m_projection = {
                BaseColumns._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
        };
        Cursor mCursor = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, m_projection, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
        List<TrackMeta> artists = new ArrayList<>();
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    TrackMeta track = new TrackMeta();
                    String s_artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    int songCount = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                    int albumCount = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                    long id = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
                    // Unlike the song queries, an empty artist string is also replaced here.
                    if (s_artist == null || s_artist.contains("unknown") || s_artist.equals("")) {
                        s_artist = context.getString(R.string.unknown);
                    }
                    // One extra Albums query runs for each artist row.
                    String albumArt = getArtistAlbumArt(context, id);
                    if (albumArt != null) {
                        track.setCoverPath(albumArt);
                    }
                    track.setArtist(s_artist);
                    track.setName(s_artist);
                    track.setSongCount(songCount);
                    track.setAlbumCount(albumCount);
                    track.setId(id);
                    // Type 1 tags the entry as an artist.
                    track.setType(1);
                    // Artists with no tracks are dropped after their art has already been looked
                    // up.
                    if (songCount > 0)
                        artists.add(track);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return artists;
    }

    /**
     * Looks up the albums whose _ID equals albumId, with the id concatenated into the selection.
     * Returns the first non-null ALBUM_ART, or null when no row exists or every row lacks art.
     */
    private static String getAlbumArtById(Context context, long albumId) {
        String[] m_projection = {
                BaseColumns._ID,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART
        };
        String imageArt = null;
        Cursor cursor = MusicQuery.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, m_projection, BaseColumns._ID + " = " + albumId, null, MediaStore.Audio.Albums.ALBUM_KEY);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // ALBUM_ART holds a file path string for the cover, as stored by the provider.
                    imageArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                } while (imageArt == null && cursor.moveToNext());

            }
            cursor.close();
        }
        return imageArt;
    }

    /**
     * Same pattern as getAlbumArtById, but filtered on artist_id. Because rows are sorted by
     * ALBUM_KEY, the first album of that artist in key order that has art supplies the cover.
     * Returns null if none does.
     */
    private static String getArtistAlbumArt(Context context, long artistId) {
        String[] m_projection = {
                BaseColumns._ID,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        String imageArt = null;
        Cursor cursor = MusicQuery.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, m_projection, "artist_id=" + artistId, null, MediaStore.Audio.Albums.ALBUM_KEY);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    imageArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                } while (imageArt == null && cursor.moveToNext());

            }
            cursor.close();
        }
        return imageArt;
    }

    /**
     * Loads the whole library through getAllSongs, including its per-song art queries, and filters
     * it in memory on every call. Passing "Unknown composer" returns the songs that had no
     * composer tag. A null composer argument matches nothing, because equalsIgnoreCase(null) is
     * false.
     */
    public static List<Track> getSongsByComposer(Context context, String composer) {
        List<Track> songList = new ArrayList<>();
        List<Track> tracks = getAllSongs(context, false);
        int i = 0;
        // getAllSongs never returns null, so an empty library leads straight to an empty result.
        if (tracks != null && tracks.size() > 0) {
            for (i = 0; i < tracks.size(); i++) {
                // The name is compared against getComposer, case-insensitively. getComposer is
                // never null for these
                // tracks, because getAllSongs replaces a null composer before storing it.
                if (tracks.get(i).getComposer().equalsIgnoreCase(composer)) {
                    songList.add(tracks.get(i));
                }
            }
        }
        return songList;
    }

    /**
     * Groups every music track by its composer, with a linear scan
     * over the groups built so far, so the work grows with tracks times groups. Each group's song
     * count counts its member tracks. Groups keep first-seen order because getAllSongs sorts by
     * TITLE_KEY.
     */
    public static List<TrackMeta> getComposers(Context context) {
        List<TrackMeta> albumList = new ArrayList<>();
        // This reuses getAllSongs, so each song's art is queried once there and may be queried
        // again below.
        List<Track> tracks = getAllSongs(context, false);
        boolean isCompatible = false;
        int k = 0;
        TrackMeta album = null;
        if (tracks != null && tracks.size() > 0) {
            for (int i = 0; i < tracks.size(); i++) {
                // The first track always takes the else branch below, which seeds the list with
                // its group.
                if (albumList != null && albumList.size() > 0) {
                    isCompatible = false;
                    // The search is case-insensitive, and a group keeps the spelling of its first
                    // track. For example, composers "Bach", "Mozart", "bach" give groups Bach with
                    // 2 songs and Mozart with 1.
                    for (int j = 0; j < albumList.size(); j++) {
                        if (albumList.get(j).getName().equalsIgnoreCase(tracks.get(i).getComposer())) {
                            isCompatible = true;
                            k = j;
                            break;
                        }
                    }
                    // isCompatible is reset for every track, so a k left over from an earlier
                    // iteration is never used.
                    if (isCompatible && k >= 0) {
                        int songCount = albumList.get(k).getSongCount() + 1;
                        albumList.get(k).setSongCount(songCount);
                        // Art is filled in lazily. The first member track whose album (read
                        // through getAlbumId) has art supplies it, and the group is never
                        // overwritten once it has a non-empty path.
                        if (albumList.get(k).getCoverPath() == null || albumList.get(k).getCoverPath().equals("")) {
                            // While a group still lacks art, each new member triggers another
                            // Albums query.
                            String albumArt = getAlbumArtById(context, tracks.get(i).getAlbumId());
                            if (albumArt != null) {
                                albumList.get(k).setCoverPath(albumArt);
                            }
                        }
                    } else {
                        // No match was found, so a new group starts with one song. Its art comes
                        // from this track's album.
                        album = new TrackMeta();
                        album.setSongCount(1);
                        album.setName(tracks.get(i).getComposer());
                        // Type 4 marks the entry as a composer-based group. getAlbums
                        // uses 0, getArtists uses 1 and getGenres uses 3.
                        album.setType(4);
                        String albumArt = getAlbumArtById(context, tracks.get(i).getAlbumId());
                        if (albumArt != null) {
                            album.setCoverPath(albumArt);
                        }
                        albumList.add(album);
                    }
                } else {
                    // This is the same group creation as above, used only when the list is still
                    // empty.
                    album = new TrackMeta();
                    album.setSongCount(1);
                    album.setName(tracks.get(i).getComposer());
                    album.setType(4);
                    String albumArt = getAlbumArtById(context, tracks.get(i).getAlbumId());
                    if (albumArt != null) {
                        album.setCoverPath(albumArt);
                    }
                    albumList.add(album);
                }
            }
        }
        return albumList;
    }

    /**
     * Queries the Genres table for _ID and NAME, ordered by NAME. The caller must close the
     * returned cursor, which may be null.
     */
    public static Cursor queryGenres(Context context) {
        final String[] PROJECTION = {
                BaseColumns._ID,
                MediaStore.Audio.Genres.NAME,
        };

        final Uri MEDIA_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        return MusicQuery.query(context, MEDIA_URI, PROJECTION, null, null, MediaStore.Audio.Genres.NAME);
    }

    /**
     * Each genre row runs two member queries, one to count members and one to find art, plus
     * Albums lookups for the art. Only genres with at least one member are returned.
     */
    public static List<TrackMeta> getGenres(Context context) {
        Cursor cursor = MusicQuery.queryGenres(context);
        List<TrackMeta> genres = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    TrackMeta track = new TrackMeta();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                    long id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    // A literal "Unknown" is used here rather than the R.string.unknown resource
                    // used elsewhere.
                    if (title == null || title.equals("")) {
                        title = "Unknown";
                    }

                    // The count comes from the genre's Members URI, not from a column of the
                    // Genres table.
                    int count = countGenreMembers(context, id);
                    track.setSongCount(count);
                    track.setArtist(title);
                    track.setName(title);
                    // Type 3 tags the entry as a genre.
                    track.setType(3);
                    track.setId(id);
                    String albumArt = getGenreAlbumArt(context, id);
                    if (albumArt != null) {
                        track.setCoverPath(albumArt);
                    }
                    // Genres whose members URI returns no rows are left out.
                    if (count > 0)
                        genres.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return genres;
    }

    /**
     * Counts member rows by stepping through the cursor. Returns 0 when the cursor is null or
     * empty. The projected columns are never read.
     */
    private static int countGenreMembers(Context context, long genreId) {
        final String[] PROJECTION = {
                MediaStore.Audio.Genres.Members.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // The Members URI is scoped to one genre id on the "external" volume.
        final Uri MEDIA_URI = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor cursor = MusicQuery.query(context, MEDIA_URI, PROJECTION, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    count++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Walks the genre's members in provider order and returns the art of the first member whose
     * album has art. Returns null if none does.
     */
    public static String getGenreAlbumArt(Context context, long genreId) {
        final String[] PROJECTION = {
                MediaStore.Audio.Genres.Members.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM_ID
        };
        final Uri MEDIA_URI = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor cursor = MusicQuery.query(context, MEDIA_URI, PROJECTION, null, null, null);
        String imagePath = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    imagePath = getAlbumArtById(context, id);
                    if (imagePath != null) {
                        // The early return skips the close at the end of the method, so the cursor
                        // is closed here first.
                        cursor.close();
                        return imagePath;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Returns the songs by one artist that are marked as music. The id is stored through setId and
     * downloadable is set to 0. Each row costs one album-art query.
     */
    public static List<Track> getSongsByArtistId(Context context, long artistId) {
        String[] m_projection = {
                BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE
        };
        // With artistId 42, the selection reads artist_id=42 AND is_music=1.
        String str_select = MediaStore.Audio.Media.ARTIST_ID + "=" + artistId
                + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=" + 1;


        // Sorting by ALBUM_KEY and then TRACK groups the songs album by album, each in
        // track-number order.
        Cursor cursor = MusicQuery.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, m_projection, str_select, null, MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Track track = new Track();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String albumArt = getAlbumArtById(context, albumId);
                    if (albumArt != null) {
                        track.setArtworkUrl(albumArt);
                    }
                    if (title == null || title.contains("unknown")) {
                        title = context.getString(R.string.unknown);
                    }
                    track.setName(title);
                    if (artist == null || artist.contains("unknown")) {
                        artist = context.getString(R.string.unknown);
                    }
                    track.setArtist(artist);
                    track.setDuration((int) duration / 1000);
                    track.setPath(url);
                    track.setId(songId);
                    track.setLocal(true);
                    track.setDownloadable(0);
                    track.setCanAddFavorite(true);
                    track.setAlbumId(albumId);
                    track.setPlayCount(0);
                    tracks.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tracks;
    }

    /**
     * Returns every row the genre's Members URI yields, with no selection and no sort order. There
     * is no IS_MUSIC filter, and the order is the provider's default.
     */
    public static List<Track> getSongsByGenreId(Context context, long genreId) {
        final String[] PROJECTION = {
                BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                BaseColumns._ID
        };

        // This uses the same per-genre Members URI as countGenreMembers, so the list length
        // matches that count.
        final Uri MEDIA_URI = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);

        Cursor cursor = MusicQuery.query(context, MEDIA_URI, PROJECTION, null, null, null);
        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Track track = new Track();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String albumArt = getAlbumArtById(context, albumId);
                    if (albumArt != null) {
                        track.setArtworkUrl(albumArt);
                    }
                    if (title == null || title.contains("unknown")) {
                        title = context.getString(R.string.unknown);
                    }
                    track.setName(title);
                    if (artist == null || artist.contains("unknown")) {
                        artist = context.getString(R.string.unknown);
                    }
                    track.setArtist(artist);
                    track.setDuration((int) duration / 1000);
                    track.setPath(url);
                    track.setId(songId);
                    track.setLocal(true);
                    track.setDownloadable(0);
                    track.setCanAddFavorite(true);
                    track.setPlayCount(0);
                    track.setAlbumId(albumId);
                    tracks.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tracks;
    }

    /**
     * Returns the music rows of one album in TRACK order. Art is looked up with each row's own
     * album id.
     */
    public static List<Track> getSongsByAlbumId(Context context, long albumId) {
        String[] m_projection = {
                BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE
        };
        // With albumId 7, the selection reads album_id=7 AND is_music=1.
        String str_select = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId
                + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=" + 1;

        Cursor cursor = MusicQuery.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, m_projection, str_select, null, MediaStore.Audio.Media.TRACK);
        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Track track = new Track();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long trackAlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    if (title == null || title.contains("unknown")) {
                        title = context.getString(R.string.unknown);
                    }
                    track.setName(title);
                    if (artist == null || artist.contains("unknown")) {
                        artist = context.getString(R.string.unknown);
                    }
                    String albumArt = getAlbumArtById(context, trackAlbumId);
                    if (albumArt != null) {
                        track.setArtworkUrl(albumArt);
                    }
                    track.setArtist(artist);
                    track.setDuration((int) duration / 1000);
                    track.setPath(url);
                    track.setId(songId);
                    track.setLocal(true);
                    track.setDownloadable(0);
                    track.setCanAddFavorite(true);
                    track.setAlbumId(trackAlbumId);
                    track.setPlayCount(0);
                    tracks.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tracks;
    }


    /**
     * Finds rows where the title, artist, album or composer contains searchQuery. It then sorts
     * each hit into song, album, artist and composer entries, removing duplicates by name within
     * each category.
     */
    public static List<Track> searchMusic(Context context, String searchQuery) {
        Cursor cursor = null;
        String[] m_projection = {BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE};
        // SQLite LIKE ignores ASCII case, which matches the lower-cased contains checks below.
        String where = MediaStore.Audio.Media.IS_MUSIC + " =1 " + " AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ? OR " + MediaStore.Audio.Media.COMPOSER + " LIKE ?)";
        // The pattern is bound once for each of the four ? placeholders. A % or _ inside
        // searchQuery acts as a LIKE wildcard.
        String pattern = "%" + searchQuery + "%";
        String[] whereArgs = {pattern, pattern, pattern, pattern};

        cursor = MusicQuery.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, m_projection, where, whereArgs, MediaStore.Audio.Media.TRACK);
        List<Track> searchedItem = new ArrayList<>();
        List<Track> albums = new ArrayList<>();
        List<Track> artists = new ArrayList<>();
        List<Track> composer = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String composers = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    if (title == null || title.contains("unknown")) {
                        title = context.getString(R.string.unknown);
                    }
                    // A row reaches this point because any one of the four columns matched. A song
                    // entry is made only when the title itself matches. For example, the query
                    // "love" that only hits album "Lovesongs" yields an album entry and no song
                    // entry.
                    if (title.toLowerCase().contains(searchQuery.toLowerCase())) {
                        Track track = new Track();
                        track.setName(title.trim());
                        if (artist == null || artist.contains("unknown")) {
                            artist = context.getString(R.string.unknown);
                        }
                        track.setArtist(artist);

                        track.setDuration((int) duration / 1000);
                        track.setPath(url);
                        track.setId(songId);
                        track.setLocal(true);
                        track.setDownloadable(0);
                        track.setCanAddFavorite(true);
                        track.setAlbumId(albumId);
                        String albumArt = getAlbumArtById(context, albumId);
                        if (albumArt != null) {
                            track.setArtworkUrl(albumArt);
                        }
                        tracks.add(track);
                    }
                    boolean isExists = false;

                    // Duplicates are judged by exact, case-sensitive, trimmed name. Two albums
                    // with the same name but different ids collapse into the first one seen.
                    if (album != null && album.toLowerCase().contains(searchQuery.toLowerCase())) {
                        Track track = new Track();
                        // For an album hit, the album id goes into the id slot and type 2
                        // marks it as an album.
                        track.setId(albumId);
                        track.setType(2);
                        track.setName(album.trim());
                        // The unknown substitution for artist runs only inside the title-match
                        // branch. The value stored here may therefore still be null or the raw
                        // column value.
                        track.setArtist(artist);
                        track.setAlbumId(albumId);
                        track.setLocal(true);
                        String albumArt = getAlbumArtById(context, albumId);
                        if (albumArt != null) {
                            track.setArtworkUrl(albumArt);
                        }
                        if (albums.size() > 0) {
                            isExists = false;
                            for (int j = 0; j < albums.size(); j++) {
                                // The stored name is trimmed, so it is compared with the trimmed
                                // album.
                                if (albums.get(j).getName().equals(album.trim())) {
                                    isExists = true;
                                    break;
                                }
                            }
                            if (!isExists) {
                                albums.add(track);
                            }
                        } else albums.add(track);
                    }
                    isExists = false;

                    // The null check is needed because the artist column can be empty even when
                    // another column matched.
                    if (artist != null && artist.toLowerCase().contains(searchQuery.toLowerCase())) {
                        Track track = new Track();
                        // Type 1 marks an artist hit, and the artist id goes into the id
                        // slot.
                        track.setType(1);
                        track.setName(artist.trim());
                        track.setId(artistId);
                        track.setAlbumId(albumId);
                        track.setLocal(true);
                        String albumArt = getAlbumArtById(context, albumId);
                        if (albumArt != null) {
                            track.setArtworkUrl(albumArt);
                        }
                        if (artists.size() > 0) {
                            isExists = false;
                            for (int j = 0; j < artists.size(); j++) {
                                // Artist entries are deduplicated on the trimmed name. The id kept
                                // is that of the first row seen.
                                if (artists.get(j).getName().equals(artist.trim())) {
                                    isExists = true;
                                    break;
                                }

                            }
                            if (!isExists) {
                                artists.add(track);
                            }
                        } else artists.add(track);
                    }

                    isExists = false;

                    if (composers != null && composers.toLowerCase().contains(searchQuery.toLowerCase())) {
                        Track track = new Track();
                        // Type 3 marks a composer hit. No id is attached.
                        track.setType(3);
                        // The composer name is stored untrimmed, and duplicates are compared on
                        // that untrimmed value.
                        track.setName(composers);
                        track.setAlbumId(albumId);
                        track.setLocal(true);
                        String albumArt = getAlbumArtById(context, albumId);
                        if (albumArt != null) {
                            track.setArtworkUrl(albumArt);
                        }
                        if (composer.size() > 0) {
                            isExists = false;
                            for (int j = 0; j < composer.size(); j++) {
                                if (composer.get(j).getName().equals(composers)) {
                                    isExists = true;
                                    break;
                                }

                            }
                            if (!isExists) {
                                composer.add(track);
                            }
                        } else composer.add(track);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // The output is flat. Each non-empty category is preceded by a header row with type
        // 4, in the order Artists, Composers, Albums, Songs. An empty result gives an empty list.
        if (artists != null && artists.size() > 0) {
            Track track = new Track();
            track.setName("Artists");
            track.setType(4);
            searchedItem.add(track);
            searchedItem.addAll(artists);
        }
        if (composer != null && composer.size() > 0) {
            Track track = new Track();
            track.setName("Composers");
            track.setType(4);
            searchedItem.add(track);
            searchedItem.addAll(composer);
        }
        if (albums != null && albums.size() > 0) {
            Track track = new Track();
            track.setName("Albums");
            track.setType(4);
            searchedItem.add(track);
            searchedItem.addAll(albums);
        }

        // Songs keep the cursor's TRACK ordering within their section.
        if (tracks != null && tracks.size() > 0) {
            Track track = new Track();
            track.setName("Songs");
            track.setType(4);
            searchedItem.add(track);
            searchedItem.addAll(tracks);
        }
        return searchedItem;
    }

    /**
     * Sums the duration field, which the query methods fill with the duration in seconds. For
     * example, tracks of 215 and 180 give 395. The int total can overflow for very large lists.
     */
    public static int getTotalDuration(List<Track> tracks) {
        // A null or empty list gives 0.
        int result = 0;
        if (tracks != null && tracks.size() > 0) {
            for (int i = 0; i < tracks.size(); i++) {
                result += tracks.get(i).getDuration();
            }
        }
        return result;
    }

}
