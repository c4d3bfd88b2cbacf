/*
 * Drives PodcastContentProvider through the application's ContentResolver under Robolectric, with
 * one test per URI family: albums, artists, episodes, playlists and their members, favourites,
 * play order, video, genres and config. The helpers build each URI by appending a path to the
 * authority prefix and turn alternating name and value arguments into ContentValues. They then
 * read either one column of the first row or a row count, closing every cursor.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastContentProviderTest {
    private static final String BASE = PodcastContentProvider.PODCAST_CONTENT_AUTHORITY_SLASH;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri uri(String path) {
        return Uri.parse(BASE + path);
    }

    /**
     * Returns the id from the last path segment of the URI the insert answers; a refused insert
     * returns null, which makes parseId throw and fails the test.
     */
    private long insert(String path, Object... pairs) {
        return ContentUris.parseId(resolver.insert(uri(path), values(pairs)));
    }

    /**
     * Arguments alternate name, value; every value is stored through toString, so numbers go in as
     * strings and rely on the column affinity, while null stays a SQL NULL. An odd count overruns
     * the array.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return values;
    }

    /** The column of the first row, or "none" when the cursor is empty. */
    private String read(Uri uri, String column, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            // "none" tells an empty cursor apart from a row whose column is NULL, for which
            // getString gives null.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : "none";
        }
    }

    private int count(String path, String selection, String... args) {
        try (Cursor c = resolver.query(uri(path), null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void albumsAreStoredAndChangedByIdWithTheirSongs() {
        long id = insert("audio/albums", "album", "A", "album_key", "ka");
        // The artist gets the album's _id on purpose, so the test can show that an update of the
        // album by id leaves the artist row with the same number untouched.
        insert("audio/artist", "_id", id, "artist", "Same id", "artist_key", "kr");
        insert("audio/media", "title", "t1", "album_key", "ka", "cache_file", "f1");
        // Only t1 shares the album's key ka; t2 belongs to another album and serves as the
        // control.
        insert("audio/media", "title", "t2", "album_key", "kb", "cache_file", "f2");
        assertEquals("A", read(uri("audio/albums"), "album", "_id = ?", "" + id));

        // Setting init_flg to 0 by id is expected to clear cache_file on the album's own songs
        // while t2 keeps f2.
        resolver.update(uri("audio/albums/" + id), values("album", "B", "init_flg", 0), null, null);
        assertEquals("B", read(uri("audio/albums"), "album", "_id = ?", "" + id));
        assertEquals("Same id", read(uri("audio/artist"), "artist", null));
        assertNull(read(uri("audio/media"), "cache_file", "title = ?", "t1"));
        assertEquals("f2", read(uri("audio/media"), "cache_file", "title = ?", "t2"));

        // Without init_flg, the new album name is expected to be copied into the songs that carry
        // the album's key.
        resolver.update(uri("audio/albums/" + id), values("album", "C"), null, null);
        assertEquals("C", read(uri("audio/media"), "album", "title = ?", "t1"));
        assertEquals(1, resolver.update(uri("audio/albums"), values("album", "D"), null, null));
        assertEquals(1, resolver.delete(uri("audio/albums"), "album = ?", new String[] {"D"}));
    }

    @Test
    public void artistByIdCopiesItsNameToItsSongsAndRefusesEncoding() {
        long id = insert("audio/artist", "artist", "A", "artist_key", "kr");
        insert("audio/media", "title", "t", "artist", "A", "artist_key", "kr", "cache_file", "f");
        Uri byId = uri("audio/artist/" + id);
        // An update by id that carries encoding is refused for artists and counts zero rows.
        assertEquals(0, resolver.update(byId, values("encoding", "UTF-8"), null, null));
        resolver.update(byId, values("artist", "B"), null, null);
        assertEquals("B", read(uri("audio/media"), "artist", null));
        resolver.update(byId, values("init_flg", 0), null, null);
        assertNull(read(uri("audio/media"), "cache_file", null));
        assertEquals("B", read(uri("audio/artist"), "artist", null));
        resolver.update(uri("audio/artist"), values("artist", "C"), null, null);
        assertEquals(1, resolver.delete(uri("audio/artist"), "artist = ?", new String[] {"C"}));
    }

    @Test
    public void episodesAreReadByIdAsMediaFields() {
        long id = insert("audio/media", "title", "t", "duration", 100, "point", 3);
        resolver.update(uri("audio/media"), values("title", "u"), "_id = ?", new String[] {"" + id});
        try (Cursor c = resolver.query(uri("audio/media/" + id), null, null, null, null)) {
            // A single episode is answered with the columns of PodcastHelper.MEDIA_FIELDS rather
            // than the raw audio table's.
            assertEquals(PodcastHelper.MEDIA_FIELDS.length, c.getColumnCount());
            assertTrue(c.moveToFirst());
            assertEquals("u", c.getString(c.getColumnIndex("title")));
            assertEquals(100, c.getLong(c.getColumnIndex("duration")));
        }
        assertEquals(1, resolver.delete(uri("audio/media"), "_id = ?", new String[] {"" + id}));
        assertEquals(0, count("audio/media", null));
    }

    @Test
    public void tagsStoredOneByteACharAreDecodedAgain() throws Exception {
        String title = "ポッドキャスト";
        // Encodes the title as Shift_JIS and maps each byte to one char through ISO-8859-1, which
        // round-trips every byte value, giving a title stored one byte a char.
        String oneByte = new String(title.getBytes("Shift_JIS"), "ISO-8859-1");
        long id = insert("audio/media", "title", oneByte, "artist", "日本", "album", "al");
        // Setting encoding on the song is expected to decode its stored tags back; the artist,
        // already ordinary text, must come back unchanged.
        resolver.update(uri("audio/media/" + id), values("encoding", "Shift_JIS"), null, null);
        assertEquals(title, read(uri("audio/media/" + id), "title", null));
        assertEquals("日本", read(uri("audio/media/" + id), "artist", null));

        // A NULL artist must stay NULL and must not stop the title from being decoded.
        long noArtist = insert("audio/media", "title", oneByte, "artist", null, "album", "al");
        resolver.update(uri("audio/media/" + noArtist), values("encoding", "Shift_JIS"), null, null);
        assertEquals(title, read(uri("audio/media/" + noArtist), "title", null));
        assertNull(read(uri("audio/media/" + noArtist), "artist", null));
    }

    @Test
    public void aCachedFileFillsTheTagsOfASongWithNoDuration() {
        long id = insert("audio/media", "title", "t");
        // Metadata is registered for this path in the retriever shadow, so no real file is needed.
        File file = new File(PodcastContentProvider.cachedMusicDir, "a.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3500");
        // The song has no duration, so naming a cache file is expected to fill title and duration
        // from the file's tags; 3500 comes back as a string through getString.
        resolver.update(uri("audio/media/" + id), values("cache_file", "a.mp3"), null, null);
        assertEquals("Tagged", read(uri("audio/media/" + id), "title", null));
        assertEquals("3500", read(uri("audio/media/" + id), "duration", null));

        long outside = insert("audio/media", "title", "t");
        // The name climbs out of cachedMusicDir through ..; although tags are registered for it,
        // the test expects them not to be read while the name itself is still stored.
        File escaped = new File(PodcastContentProvider.cachedMusicDir, "../x.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(escaped.getPath()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Outside");
        resolver.update(uri("audio/media/" + outside), values("cache_file", "../x.mp3"), null, null);
        assertEquals("t", read(uri("audio/media/" + outside), "title", null));
        assertEquals("../x.mp3", read(uri("audio/media/" + outside), "cache_file", null));

        // Two URLs that differ only in the value of auth, or only in that of ssid, must map to one
        // cache file name.
        assertEquals(PodcastHelper.getCacheFile("http://h/m.mp3?auth=one&x=1"),
                PodcastHelper.getCacheFile("http://h/m.mp3?auth=two&x=1"));
        assertEquals(PodcastHelper.getCacheFile("http://h/m.mp3?ssid=one"),
                PodcastHelper.getCacheFile("http://h/m.mp3?ssid=two"));
    }

    @Test
    public void playlistsDropTheirKeyAndTheirMembersWithThem() {
        // A playlist_key is given, but the test expects the stored row to have none.
        long id = insert("audio/playlist", "name", "P", "playlist_key", "set");
        long song = insert("audio/media", "title", "t", "media_key", "77");
        // Inserting on a playlist's own URI adds a member that points at the song through
        // audio_id; deleting the playlist later must take its members with it.
        insert("audio/playlist/" + id, "audio_id", song, "play_order", 1);
        assertNull(read(uri("audio/playlist"), "playlist_key", null));
        resolver.update(uri("audio/playlist"), values("name", "Q"), null, null);
        assertEquals("Q", read(uri("audio/playlist"), "name", null));
        assertEquals(1, resolver.delete(uri("audio/playlist"), "_id = ?", new String[] {"" + id}));
        assertEquals(0, count("audio/playlist/" + id, null));
    }

    @Test
    public void playlistMembersFollowTheirAudioRows() {
        long song = insert("audio/media", "title", "t", "media_key", "77");
        long gone = insert("audio/media", "title", "g", "media_key", "88");
        Uri playlist = uri("audio/playlist/5");
        // No audio row has id 999, so the member is refused and insert returns null; no playlist
        // row with id 5 exists either.
        assertNull(resolver.insert(playlist, values("audio_id", 999, "play_order", 1)));
        resolver.insert(playlist, values("audio_id", song, "play_order", 2));
        resolver.insert(playlist, values("audio_id", gone, "play_order", 3));
        // A member is read from its current audio row: the renamed title shows, the deleted song
        // drops out, and track carries the play_order 2.
        resolver.update(uri("audio/media"), values("title", "now"), "_id = ?", new String[] {"" + song});
        resolver.delete(uri("audio/media"), "_id = ?", new String[] {"" + gone});
        try (Cursor c = resolver.query(playlist, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("now", c.getString(c.getColumnIndex("title")));
            assertEquals(2, c.getInt(c.getColumnIndex("track")));
        }

        Uri members = uri("audio/playlistmember");
        // After this update the test expects the song to be listed under playlist 6, and a later
        // play_order change to show as its track.
        resolver.update(members, values("playlist_id", 6, "audio_id", song), "audio_id = ? AND playlist_id = 6", new String[] {"" + song});
        assertEquals(1, count("audio/playlist/6", null));
        resolver.update(members, values("play_order", 9), "audio_id = ? AND playlist_id = 6", new String[] {"" + song});
        assertEquals("9", read(uri("audio/playlist/6"), "track", null));
        // The argument is the song's media_key, 77; the delete counts one row and playlist 5 is
        // left empty.
        assertEquals(1, resolver.delete(members, null, new String[] {"77"}));
        assertEquals(0, count("audio/playlist/5", null));
    }

    @Test
    public void favouritesArePointsOfSongsAlbumsAndArtists() {
        long song = insert("audio/media", "title", "t");
        long album = insert("audio/albums", "album", "a");
        Uri favorite = uri("audio/favorite");
        resolver.insert(favorite, values("media_id", song, "point", 4, "type", "song"));
        // The two selection arguments are the id and its type; the album gets a point by update
        // although none was inserted for it.
        resolver.update(favorite, values("point", 2), null, new String[] {"" + album, "album"});
        assertEquals("4", read(favorite, "point", null, "" + song, "song"));
        assertEquals("2", read(favorite, "point", null, "" + album, "album"));
        // An id paired with a type that has no point answers an empty cursor.
        assertEquals("none", read(favorite, "point", null, "" + album, "artist"));
    }

    @Test
    public void playOrderRowsAreStored() {
        long order = insert("order/audio", "media_id", 3, "title", "t");
        assertEquals("3", read(uri("order/audio/" + order), "media_id", null));
        assertEquals(1, resolver.delete(uri("order/audio"), null, null));
        assertEquals(0, count("order/audio", null));
    }

    @Test
    public void videoRowsAreStored() {
        long video = insert("video/media", "title", "v", "resolution", "640x480");
        resolver.update(uri("video/media"), values("title", "w"), null, null);
        assertEquals("w", read(uri("video/media/" + video), "title", null));
        assertEquals(1, resolver.delete(uri("video/media"), null, null));
        assertEquals(0, count("video/media", null));
    }

    @Test
    public void genreMembersAreTheSongsTaggedWithItsKey() {
        insert("audio/genres", "name", "Talk", "genres_key", "k1");
        resolver.update(uri("audio/genres"), values("name", "News"), null, null);
        assertEquals("News", read(uri("audio/genres"), "name", null));
        insert("audio/media", "title", "in", "tags", "/k0/k1/");
        insert("audio/media", "title", "out", "tags", "/k11/");
        // Tags hold keys between slashes, as Channel.getTagKeys builds them, so k1 matches in
        // /k0/k1/ but not in /k11/.
        assertEquals(1, count("audio/genresmember", "genre_id = ?", "k1"));
        assertEquals("in", read(uri("audio/genresmember"), "title", "genre_id = ?", "k1"));
    }

    @Test
    public void configResetsTheTablesAndAnswersAuthAndUrl() {
        insert("audio/albums", "album", "a");
        insert("audio/media", "title", "t");
        // A config/reset query answers null and empties the tables.
        assertNull(resolver.query(uri("config/reset"), null, null, null, null));
        assertEquals(0, count("audio/albums", null));
        assertEquals(0, count("audio/media", null));
        // The auth and url paths answer a cursor whose authurl column repeats the first selection
        // argument.
        assertEquals("http://x/", read(uri("config/auth"), "authurl", null, "http://x/"));
        assertEquals("http://y/", read(uri("config/url"), "authurl", null, "http://y/"));
        // An unknown config path answers null.
        assertNull(resolver.query(uri("config/ping"), null, null, null, null));
    }
}
