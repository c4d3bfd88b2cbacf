/*
 * Builds and holds the provider's SQLite schema from one array of table definitions. onCreate
 * issues CREATE TABLE for each entry in array order, and reset drops each table by the name that
 * starts its entry and then calls onCreate. onUpgrade only calls reset, so a version change
 * discards every stored row instead of migrating it. findAlbum is a plain lookup of album rows by
 * album_key.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The provider's database: one table a kind of row, with the columns that the provider,
 * PodcastHelper and the column constants name for it.
 */
public class PodcastDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; a higher value makes onUpgrade run on an existing file, which
     * empties all tables.
     */
    private static final int DB_VERSION = 1;

    /**
     * Column fragment with no leading or trailing comma, so each table that embeds it adds its own
     * separator.
     */
    private static final String MEDIA_COLS = "_data TEXT, title TEXT, mime_type TEXT,"
            + " _size INTEGER, date_added INTEGER, date_modified INTEGER, _display_name TEXT";

    /**
     * playlist_audio embeds this same list, so a member row carries a full copy of the song's
     * columns next to its own play_order, audio_id and playlist_id.
     */
    private static final String AUDIO_COLS = MEDIA_COLS + ", artist TEXT, artist_key TEXT,"
            + " album TEXT, album_key TEXT, encoding TEXT, composer TEXT, media_key TEXT,"
            + " artist_id INTEGER, album_id INTEGER, is_music INTEGER, is_alarm INTEGER,"
            + " is_ringtone INTEGER, is_notification INTEGER, duration INTEGER, title_key TEXT,"
            + " track INTEGER, year TEXT, cache_file TEXT, tags TEXT, point INTEGER,"
            + " del_flg INTEGER";

    /**
     * Each entry must be the table name, one space, then the parenthesised column list: onCreate
     * prefixes CREATE TABLE to it, and reset cuts the name off at the first space.
     */
    private static final String[] TABLES = {
            "audio (_id INTEGER PRIMARY KEY, " + AUDIO_COLS + ")",
            "album (_id INTEGER PRIMARY KEY, " + MEDIA_COLS + ", album TEXT, artist TEXT,"
                    + " artist_key TEXT, numsongs INTEGER, numsongs_by_artist INTEGER,"
                    + " album_key TEXT, album_id INTEGER, minyear TEXT, maxyear TEXT,"
                    + " album_art TEXT, site TEXT, link TEXT, summary TEXT, subtitle TEXT,"
                    + " point INTEGER, init_flg INTEGER, del_flg INTEGER)",
            "artist (_id INTEGER PRIMARY KEY, " + MEDIA_COLS + ", artist TEXT,"
                    + " number_of_albums INTEGER, number_of_tracks INTEGER, artist_key TEXT,"
                    + " point INTEGER, init_flg INTEGER, del_flg INTEGER)",
            "playlist (_id INTEGER PRIMARY KEY, " + MEDIA_COLS + ", name TEXT,"
                    + " playlist_key TEXT, init_flg INTEGER, del_flg INTEGER)",
            "playlist_audio (_id INTEGER PRIMARY KEY, " + AUDIO_COLS + ", play_order INTEGER,"
                    + " audio_id INTEGER, playlist_id INTEGER)",
            "orderlist (_id INTEGER PRIMARY KEY, media_id INTEGER, title TEXT, artist TEXT,"
                    + " album TEXT, artist_key TEXT, album_key TEXT, duration INTEGER)",
            "genres (_id INTEGER PRIMARY KEY, " + MEDIA_COLS + ", name TEXT, genres_key TEXT,"
                    + " tags TEXT, init_flg INTEGER, del_flg INTEGER)",
            "video (_id INTEGER PRIMARY KEY, media_key TEXT, _data TEXT, _size INTEGER,"
                    + " title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " resolution TEXT, duration INTEGER, init_flg INTEGER, del_flg INTEGER)"
    };

    public PodcastDatabaseHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reset(db);
    }

    /**
     * Drops every table and makes it again, empty.
     */
    public void reset(SQLiteDatabase db) {
        for (String table : TABLES) {
            // For the entry starting "audio (" indexOf(' ') is 5 and substring(0, 5) yields audio;
            // IF EXISTS lets a partly created schema be dropped without error.
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(db);
    }

    /**
     * The album rows whose album_key is albumKey.
     */
    public Cursor findAlbum(SQLiteDatabase db, String albumKey) {
        // Null columns selects every column and no order is given; album_key is not unique, so
        // several rows may match, and the caller closes the cursor.
        return db.query("album", null, "album_key = ?", new String[] {
            albumKey
        }, null, null, null);
    }
}
