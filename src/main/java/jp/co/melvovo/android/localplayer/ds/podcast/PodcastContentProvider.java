/*
 * Serves a podcast library through an Android ContentProvider backed by the SQLite database
 * "podcast.db". Each of query, insert, update and delete matches the URI against the UriMatcher
 * built in onCreate, then hands off to a helper for one table: audio, album, artist, playlist,
 * playlist_audio, video, orderlist or genres. A URI the operation does not handle gives null or 0
 * and changes nothing. A song query filtered by album_key may first fetch the album's feed through
 * PodcastHelper, if the wifi-only preference allows network use, and return that feed cursor
 * instead of the local rows. onCreate must run before any other call, because it loads the
 * preferences and builds the matcher; the database helper and PodcastHelper are created lazily on
 * first use.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.ds.podcast.bean.Channel;

/**
 * The CODE_ and AUDIO_ match codes used throughout are constants inherited through MediaConsts.
 * onCreate maps each registered path to one of them, and every public operation switches on those
 * codes.
 */
public class PodcastContentProvider extends ContentProvider implements MediaConsts
{
    /**
     * Every content URI below and every pattern registered in onCreate is built from this
     * authority, so changing it changes all of them together.
     */
    public static final String PODCAST_AUTHORITY = "jp.co.melvovo.android.localplayer.ds.podcast";
    public static final String PODCAST_CONTENT_AUTHORITY_SLASH = "content://" + PODCAST_AUTHORITY + "/";
    /**
     * Key of the boolean preference read by canUseNetwork. When the key is absent it counts as
     * true, which means network use needs wifi.
     */
    public static final String CNF_WIFI_ONLY = "cnf_wifi_only";
    
    /**
     * Resolved once, when the class loads, under external storage. updateMediaId resolves cache
     * file names against this folder and only reads tags from files that isInsideDir places under
     * it.
     */
    public static File cachedMusicDir = new File(
            Environment.getExternalStorageDirectory(),
            "data/jp.co.melvovo.android.localplayer/cache/.mp3/");
    /**
     * Fetched on the first call to isWifiConnected and reused after that.
     */
    private ConnectivityManager mConnectionMgr;
    
    /**
     * Set in onCreate. canUseNetwork reads it, so it may only be called after onCreate.
     */
    private SharedPreferences mPreference;

    /**
     * Returns true only when the active network is wifi and connected. With no active network it
     * returns false, and a connected mobile network also gives false.
     */
    private boolean isWifiConnected() {
        // The application context is used, so the manager is not tied to a shorter-lived context.
        if (mConnectionMgr == null) {
            mConnectionMgr = (ConnectivityManager) getContext()
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = mConnectionMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo
                    .isConnected());
        }
        return false;
    }

    /**
     * Gates the feed fetch in queryMedia. If the preference is missing or true, the result follows
     * isWifiConnected; if it is false, the result is true whatever the connection.
     */
    private boolean canUseNetwork() {
        if (mPreference.getBoolean(CNF_WIFI_ONLY, true)) {
            return isWifiConnected();
        }

        return true;
    }
	
    /**
     * Each URI is the authority plus a path whose pattern onCreate registers. The insert helpers
     * append the new row id to one of these URIs to build their result.
     */
    public static final Uri ALBUM_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/albums");

    public static final Uri MEDIA_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/media");

    public static final Uri ARTIST_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/artist");

    public static final Uri PLAYLIST_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/playlist");

    public static final Uri PLAYLIST_MEMBER_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/playlistmember");
    
    public static final Uri GENRES_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/genres");

    public static final Uri GENRES_MEMBER_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/genresmember");

    /**
     * The path starts with "order" rather than "audio". It matches CODE_ORDER_AUDIO, which reads,
     * inserts into and deletes from the orderlist table.
     */
    public static final Uri PLAYORDER_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "order/audio");

    public static final Uri FOLDER_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/file");
    
    public static final Uri VIDEO_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "video/media");

    public static final Uri FAVORITE_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "audio/favorite");
    
    
    public static final Uri CLEAR_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "config/clear");

    /**
     * A query on this URI resets the database through the helper and returns a null cursor.
     */
    public static final Uri RESET_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "config/reset");

    /**
     * A query on this URI returns one row whose authurl column holds the URL that PodcastHelper
     * builds from the first selection argument.
     */
    public static final Uri AUTH_CONTENT_URI = Uri.parse(PODCAST_CONTENT_AUTHORITY_SLASH + "config/auth");
        
    /**
     * Stays null until onCreate builds it. Every public operation dereferences it.
     */
    private UriMatcher uriMatcher = null;    
    /**
     * Projection passed to getMedia when queryPlaylistmember fills each member row from the
     * matching audio row.
     */
    String[] QUERY_AUDIO_COLS = {
            "_id",
            "title",
            "title_key",
            "_data",
            "duration",
            "artist",
            "artist_key",
            "album",
            "album_key",
            "track"
    };
    /**
     * Columns of the cursor that queryPlaylistmember builds. audio_id holds the song's _id from
     * getMedia, and the last column, track, is filled with the member's play_order.
     */
    String[] QUERY_PLAYLIST_MEMBER_COLS = {
            "_id",
            "audio_id",
            "title",
            "title_key",
            "_data",
            "duration",
            "artist",
            "artist_key",
            "album",
            "album_key",
            "track"
    };
    
    /**
     * Returns the first len elements as a new array. If len is larger than the source, the copy is
     * padded with nulls; a negative len throws. For example, {"a","b","c"} with len 2 gives
     * {"a","b"}.
     */
    private static String[] fastArrayCopy(String[] selectionArgs, int len){
        return Arrays.copyOf(selectionArgs, len);
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the comparison, so "dir/../x" is
     * judged by where it really ends up. A separator is appended to the base, so for base
     * "/c/.mp3" a file at "/c/.mp3old/a" fails the test, and so does the folder itself. If either
     * path cannot be resolved, the method returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null for null or unparsable text instead of throwing. For example, "245000" gives
     * 245000L, while "12.5" and "" give null.
     */
    private static Long parseLong(String value) {
        Long ret = null;
        if (value != null) {
            try {
                ret = Long.parseLong(value);
            } catch (Exception e) {
            }
        }
        return ret;
    }
    /**
     * Reads one song's columns as strings through the ContentResolver. MEDIA_CONTENT_URI plus an
     * id resolves to this provider's own CODE_MEDIA_ID query. Only the first row is read. A column
     * whose value is null is left out, so the table is empty when no row has the id.
     */
    private Hashtable<String, String> getMedia(Context context, String[] cols, long mediaId){
        Hashtable<String, String> tbl = new Hashtable<String, String>();
        Cursor cur = null;
        try {
            String[] prj = cols;
            // With no projection given, only the album, artist, title and duration columns are
            // read.
            if(prj == null){
                prj = new String[]{"album", "album_key",
                        "artist", "title",
                        "duration"};
            }   
           
            // The selection has no bound arguments. The id route takes the id from the URI and
            // does not use the selection or the projection, so the projected columns must be among
            // PodcastHelper.MEDIA_FIELDS.
            cur = context.getContentResolver().query(ContentUris.withAppendedId(MEDIA_CONTENT_URI, mediaId), 
                            prj, "_id = ?" , null, null);
            if (cur != null && cur.moveToFirst()) {
                for(int i=0;i<prj.length;i++){
                    String value;
                    value = cur.getString(cur.getColumnIndex(prj[i]));
                    // Hashtable rejects null values, so null columns are skipped, and callers see
                    // them as missing keys.
                    if(value != null){
                        tbl.put(prj[i], value);
                    }
                }
            }
        } finally {
            if(cur != null){
                cur.close();
            }
        }
        return tbl;
    }
    /**
     * Reads the tags of a local audio file. Each value is the retriever's string, or null when the
     * tag is absent; duration alone is turned into a Long through parseLong. If setDataSource
     * rejects the path with IllegalArgumentException, the result is null. The retriever is
     * released on every path.
     */
    public Map<String, Object> getID3TagInfo(File fname){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Map<String, Object> map = null;
        try {
            map = new HashMap<String, Object>();
            mmr.setDataSource(fname.getPath());
            map.put("album", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            map.put("title", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            map.put("artist", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            // year and genre are stored too. updateMediaId only reads back album, artist, title,
            // track and duration.
            map.put("year", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            map.put("track", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            map.put("genre", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            map.put("duration", parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } 
        catch(IllegalArgumentException e) {
            Logger.e("不正な引数", e);
            map = null;
        }
        finally {
            try {
                mmr.release();
            } catch (IOException e) {
            }
        }
        return map;
    }

    /**
     * Turns each char into one byte, keeping the low eight bits. This undoes a string that was
     * decoded one byte per char (for example, as ISO-8859-1), so the caller can decode the same
     * bytes again with the right charset. It returns null for a null string, and as soon as any
     * char is 256 or above, because such a string cannot have come from a one-byte decode.
     */
    private byte[] getBytes(String src) {
        // No text means there is nothing to re-decode; setId3Tag treats null as "leave this column
        // unchanged".
        if(src == null){
            return null;
        }
        int slen = src.length();
        byte[] bytes = new byte[slen];
        for(int i=0; i<slen; i++) {
            char c = src.charAt(i);
            // A char of 256 or more cannot come from a one-byte decode, so the whole field is
            // rejected. For example, "Ã©" (0xC3, 0xA9) passes and gives bytes C3 A9, which UTF-8
            // decodes to "é".
            if(c>=256){
                bytes = null;
                break;
            }
            else {
                // Chars from 128 to 255 become negative bytes. For example, 0xE9 becomes -23,
                // which keeps the same bit pattern.
                bytes[i] = (byte)c;                     
            }
        }
        return bytes;
    }
    
    /**
     * Re-decodes title, artist and album for every row from the cursor's current position to its
     * end. The cursor must already sit on a row and hold _id, title, artist and album. Each field
     * whose text passes getBytes is rebuilt with the charset enc, and the row is updated by _id.
     * The method returns the number of rows written. An unknown charset name stops the loop and
     * returns the count so far, and rows already written are still committed.
     */
    private int setId3Tag(Cursor cur, String enc) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        boolean transaction = false;
        int cnt = 0;
        try {
            // do-while handles the current row before moving on, so the caller must have called
            // moveToFirst.
            do {
                byte[] bufs;
                ContentValues updateValues = new ContentValues();
                bufs = getBytes(cur.getString(cur.getColumnIndex("title")));
                if(bufs != null){
                    updateValues.put("title", new String(bufs, enc));
                }
                
                bufs = getBytes(cur.getString(cur.getColumnIndex("artist")));
                if(bufs != null){
                    updateValues.put("artist", new String(bufs, enc));
                }
                
                bufs = getBytes(cur.getString(cur.getColumnIndex("album")));
                if(bufs != null){
                    updateValues.put("album", new String(bufs, enc));
                }

                // A row with no usable field is neither written nor counted.
                if(updateValues.size() > 0){
                    // The transaction is opened at the first row that needs a write, so a run with
                    // no changes never opens one.
                    if (!transaction) {
                        transaction = true;
                        db.beginTransaction();
                    }

                    long id = cur.getLong(cur.getColumnIndex("_id"));
                    db.update("audio", updateValues, "_id = ?", new String[]{Long.toString(id)});
                    cnt++;
                }
            } while (cur.moveToNext());
        } catch(UnsupportedEncodingException e){
            // Returning from the catch still runs the finally below, which commits the rows
            // updated before the charset failed.
            return cnt;
        } finally {
            // Success is marked in finally, so rows written before an exception of any kind are
            // committed when the transaction ends.
            if (transaction) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }  
        return cnt;
    }

    /**
     * Synchronized so that concurrent callers on binder threads share one helper instead of each
     * creating its own.
     */
    private synchronized PodcastDatabaseHelper getDBHelper() {
        if (dbhelper == null) {
            if (dbhelper != null) {
                dbhelper.close();
                dbhelper = null;
            }

            dbhelper = new PodcastDatabaseHelper(getContext(),
                    "podcast.db");
            // The first open runs the helper's schema creation or upgrade now, not inside a later
            // query. Closing it is harmless, because later getWritableDatabase or
            // getReadableDatabase calls reopen the database.
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            if (db != null) {
                db.close();
            }
        }
        return dbhelper;
    }
    
    private void reset() {
    }            
    
    /**
     * Created only by getDBHelper and kept for the provider's lifetime.
     */
    private PodcastDatabaseHelper dbhelper;
    private PodcastHelper podcastHelper;
    /**
     * Created on first use and kept. queryMedia later reads the field directly, which works
     * because this method has run on the path that reaches that read.
     */
    private PodcastHelper getPodcastHelper() {
        if(podcastHelper == null) {
            podcastHelper = new PodcastHelper();
        }
        return podcastHelper;
    }
    /**
     * Loads the default preferences and registers every URI pattern. It always returns true, so
     * the provider is reported as loaded.
     */
    @Override
    public boolean onCreate() {
        mPreference = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
        
        // A URI that is not registered matches NO_MATCH (-1). It then falls through every switch,
        // giving null or 0.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/media", CODE_MEDIA);
        // "#" matches only an all-digit segment, so ContentUris.parseId in the id helpers always
        // sees a number.
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/media/#", CODE_MEDIA_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/albums", CODE_ALBUMS);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/albums/#", CODE_ALBUMS_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/artist", CODE_ARTIST);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/artist/#", CODE_ARTIST_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/albumart", AUDIO_ALBUMART);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/albumart/#", AUDIO_ALBUMART_ID);
        // This path is matched separately from "audio/media/#". A URI ending in "/albumart"
        // therefore gets AUDIO_ALBUMART_FILE_ID, not CODE_MEDIA_ID.
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/media/#/albumart", AUDIO_ALBUMART_FILE_ID);

        // The playlist id route has two meanings: a query lists that playlist's members, and an
        // insert adds a member.
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/playlist", CODE_PLAYLIST);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/playlist/#", CODE_PLAYLIST_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/playlistmember", CODE_PLAYLISTMEMBER);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/playlistmember/#", CODE_PLAYLISTMEMBER_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/favorite", CODE_FAVORITE);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/favorite/#", CODE_FAVORITE_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/file",  CODE_FILE);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/file/#",  CODE_FILE_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "video/media", CODE_VIDEO);
        uriMatcher.addURI(PODCAST_AUTHORITY, "video/media/#",  CODE_VIDEO_ID);

        uriMatcher.addURI(PODCAST_AUTHORITY, "order/audio",  CODE_ORDER_AUDIO);
        uriMatcher.addURI(PODCAST_AUTHORITY, "order/audio/#",CODE_ORDER_AUDIO_ID);        

        // Matched by query, insert and update.
        uriMatcher.addURI(PODCAST_AUTHORITY, "download/media", CODE_DOWNLOAD);
        
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/genres", CODE_GENRES);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/genres/#", CODE_GENRES_ID);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/genresmember", CODE_GENRESMEMBER);
        uriMatcher.addURI(PODCAST_AUTHORITY, "audio/genresmember/#", CODE_GENRESMEMBER_ID);
        
        // config/auth and config/url share one query branch. config/ping reports whether
        // PodcastHelper holds a session, and config/reset resets the database. Each is handled
        // only in query.
        uriMatcher.addURI(PODCAST_AUTHORITY, "config/auth", CODE_AUTH);        
        uriMatcher.addURI(PODCAST_AUTHORITY, "config/clear", CODE_CLEAR);
        uriMatcher.addURI(PODCAST_AUTHORITY, "config/reset", CODE_RESET);
        uriMatcher.addURI(PODCAST_AUTHORITY, "config/ping", CODE_PING);        
        uriMatcher.addURI(PODCAST_AUTHORITY, "config/url",  CODE_URL);
        
        return true;
    }

    /**
     * Returns no MIME type for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the codes listed here delete anything. Any other URI, including most id URIs, returns 0
     * and leaves the data unchanged.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int match = uriMatcher.match(uri);
        switch(match){
        case CODE_MEDIA:
            count = deleteMedia(uri, selection, selectionArgs);
            break;
        case CODE_ALBUMS:
            count = deleteAlbums(uri, selection, selectionArgs);
            break;
        case CODE_ALBUMS_ID:
            count = deleteAlbumsId(uri, selection, selectionArgs);
            break;
        case CODE_ARTIST:
            count = deleteArtist(uri, selection, selectionArgs);
            break;
        case CODE_PLAYLIST:
            count = deletePlaylist(uri, selection, selectionArgs);
            break;
        case CODE_PLAYLISTMEMBER:
            count = deletePlaylistmember(uri, selection, selectionArgs);
            break;
        case CODE_VIDEO:
            count = deleteVideo(uri, selection, selectionArgs);
            break;
        case CODE_ORDER_AUDIO:
            count = deleteOrderAudio(uri, selection, selectionArgs);
            break;
        }
        return count;
    }
    /**
     * The caller's selection is used as given. A null selection deletes every row of the table,
     * which holds for the other pass-through deletes as well.
     */
    private int deleteVideo(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int ret = db.delete("video", selection, selectionArgs);
        Logger.d("ret=" + ret);        
        return ret;
    }
    private int deleteMedia(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int ret = db.delete("audio", selection, selectionArgs);
        Logger.d("ret=" + ret);        
        return ret;
    }

    private int deleteArtist(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int ret = db.delete("artist", selection, selectionArgs);
        Logger.d("ret=" + ret);
        return ret;
    }

    private int deleteAlbums(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int ret = db.delete("album", selection, selectionArgs);
        Logger.d("ret=" + ret);
        return ret;
    }

    /**
     * Ignores the selection. The album is chosen by the id from the URI, which the "#" pattern
     * guarantees to be numeric.
     */
    private int deleteAlbumsId(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = ContentUris.parseId(uri);
        return db.delete("album", "_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * Ignores the selection and deletes the playlist_audio row whose _id equals selectionArgs[0].
     * Null or empty arguments throw. insertPlaylistmember writes the song's media_key into _id, so
     * that is the value expected here.
     */
    private int deletePlaylistmember(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int ret = db.delete("playlist_audio", "_id = ?" , new String[]{selectionArgs[0]});
        Logger.d("ret=" + ret);
        return ret;
    }

    /**
     * The same arguments are bound to "playlist_id = ?" to remove the members. The caller is
     * therefore expected to pass one argument, the playlist id, with a selection such as "_id =
     * ?".
     */
    private int deletePlaylist(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int ret = db.delete("playlist", selection, selectionArgs);
        db.delete("playlist_audio",
                "playlist_id = ?", selectionArgs);
        return ret;
    }

    /**
     * Pass-through delete on orderlist, so a null selection clears the whole play order.
     */
    private int deleteOrderAudio(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        return db.delete("orderlist", selection, selectionArgs);
    }    
    
    /**
     * Only the codes listed here insert. Any other URI returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        int match = uriMatcher.match(uri);
        switch(match){
        case CODE_MEDIA:
            ret = insertMedia(uri, values);
            break;
        case CODE_ALBUMS:
            ret = insertAlbum(uri, values);
            break;
        case CODE_ARTIST:
            ret = insertArtist(uri, values);
            break;
        case CODE_PLAYLIST:
            ret = insertPlaylist(uri, values);
            break;
        // CODE_PLAYLIST_ID is a playlist URI with an id, and inserting at it adds a member to that
        // playlist.
        case CODE_PLAYLIST_ID:
            ret = insertPlaylistmember(uri, values);
            break;
        case CODE_FAVORITE:
            ret = insertFavorite(uri, values);
            break;
        case CODE_VIDEO:
            ret = insertVideo(uri, values);
            break;
        case CODE_ORDER_AUDIO:
            ret = insertOrderAudio(uri, values);
            break;
        case CODE_DOWNLOAD:
            ret = insertDownload(uri, values);
            break;
        case CODE_GENRES:
            ret = insertGenres(uri, values);
            break;
        case CODE_GENRES_ID:
            ret = insertGenresmember(uri, values);
            break;
        }
        return ret;
    }
    private Uri insertGenresmember(Uri uri, ContentValues values) {
        return null;
    }
    /**
     * db.insert returns -1 on failure, and that -1 is appended to the result URI as it is. The
     * same holds for the other plain insert helpers.
     */
    private Uri insertGenres(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = db.insert("genres", null, values);
        return ContentUris.withAppendedId(GENRES_CONTENT_URI, id);
    }
    private Uri insertDownload(Uri uri, ContentValues values) {
        return null;
    }    
    /**
     * The new orderlist row id is appended to PLAYORDER_CONTENT_URI.
     */
    private Uri insertOrderAudio(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = db.insert("orderlist", null, values);
        return ContentUris.withAppendedId(PLAYORDER_CONTENT_URI, id); 
    }
    /**
     * The new video row id is appended to VIDEO_CONTENT_URI.
     */
    private Uri insertVideo(Uri uri, ContentValues values) {
        Uri ret = null;
        try {
	        SQLiteDatabase db = getDBHelper().getWritableDatabase();
	        long id = db.insert("video", null, values);
	        ret = ContentUris.withAppendedId(VIDEO_CONTENT_URI, id);
        } finally {
        }
        return ret; 
    }
    /**
     * Sets the point column on one song, album or artist. values must hold media_id, point and
     * type; a missing number fails when it is unboxed. For example, {media_id=42, point=3,
     * type="album"} sets point 3 on album row 42 and returns .../audio/favorite/42. Any other type
     * changes nothing but still returns a URI.
     */
    private Uri insertFavorite(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        try {        
            db.beginTransaction();
            long id = values.getAsLong("media_id");
            int point = values.getAsInteger("point");
            String type = values.getAsString("type");
            if(type.equals("song")) {
                ContentValues s_values = new ContentValues();
                s_values.put("point", point);
                db.update("audio", s_values, "_id = ?", new String[]{Long.toString(id)});
            }
            else if(type.equals("album")) {
                ContentValues s_values = new ContentValues();
                s_values.put("point", point);
                db.update("album", s_values, "_id = ?", new String[]{Long.toString(id)});
            }
            else if(type.equals("artist")) {
                ContentValues s_values = new ContentValues();
                s_values.put("point", point);
                db.update("artist", s_values, "_id = ?", new String[]{Long.toString(id)});
            }
            db.setTransactionSuccessful();
            // The returned URI carries the target's own id, not a new row id, since no row is
            // inserted.
            return ContentUris.withAppendedId(FAVORITE_CONTENT_URI, id); 
         }
        finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise the
            // update is rolled back.
            db.endTransaction();
        }
    }

    /**
     * Adds a song to a playlist by copying the song's audio row into playlist_audio. The id in the
     * URI is the playlist id, and values must hold audio_id and play_order. If no audio row has
     * that id, it returns null without writing. On success it also sets the playlist's init_flg to
     * 1 in the same transaction.
     */
    private Uri insertPlaylistmember(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = ContentUris.parseId(uri);
        long media_id = values.getAsLong("audio_id");
        int order = values.getAsInteger("play_order");
        Cursor cur = null;
        boolean trans = false;
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("audio");
            cur = qb.query(db, 
                    PodcastHelper.MEDIA_FIELDS, 
                    "_id = ?" , 
                    new String[]{Long.toString(media_id)}, null, null, null);
            // Values are read before the transaction opens, so a missing song never starts one.
            if (cur != null && cur.moveToFirst()) {
                String media_key = cur.getString(cur.getColumnIndex("media_key"));
                String title = cur.getString(cur.getColumnIndex("title"));
                String title_key = cur.getString(cur.getColumnIndex("title_key"));            
                long duration = cur.getLong(cur.getColumnIndex("duration"));
                String artist = cur.getString(cur.getColumnIndex("artist"));
                String artist_key = cur.getString(cur.getColumnIndex("artist_key"));            
                String album = cur.getString(cur.getColumnIndex("album"));
                String album_key = cur.getString(cur.getColumnIndex("album_key"));
                String data = cur.getString(cur.getColumnIndex("_data"));
                int track = cur.getInt(cur.getColumnIndex("track"));
                long date_added = cur.getLong(cur.getColumnIndex("date_added"));            
                long date_modified = cur.getLong(cur.getColumnIndex("date_modified"));
                String tags = cur.getString(cur.getColumnIndex("tags"));
                String year = cur.getString(cur.getColumnIndex("year")); // 製作年
                int point = cur.getInt(cur.getColumnIndex("point")); // 評価
                
                db.beginTransaction();
                // Tells the finally block whether there is a transaction to end.
                trans = true;
                ContentValues val = new ContentValues();
                val.put("init_flg", 1);
                db.update("playlist", val, "_id=?", new String[]{Long.toString(id)});
                
                ContentValues dvalues_pl = new ContentValues();
                // The song's media_key becomes the member's _id, which deletePlaylistmember later
                // matches on.
                dvalues_pl.put("_id", media_key);
                dvalues_pl.put("play_order", order);
                dvalues_pl.put("audio_id", media_id);
                dvalues_pl.put("media_key", media_key);
                dvalues_pl.put("playlist_id", id);
                dvalues_pl.put("title", title);
                dvalues_pl.put("title_key", title_key);
                dvalues_pl.put("duration", duration);
                dvalues_pl.put("artist", artist);
                dvalues_pl.put("artist_key", artist_key);            
                dvalues_pl.put("album", album);
                dvalues_pl.put("album_key", album_key);
                dvalues_pl.put("_data", data);
                dvalues_pl.put("track", track);
                dvalues_pl.put("date_added", date_added);
                dvalues_pl.put("date_modified", date_modified);
                dvalues_pl.put("tags", tags);
                dvalues_pl.put("year", year);
                dvalues_pl.put("point", point);

                // replace first removes any row that conflicts on a unique column, such as the
                // same _id, then inserts. Adding a song again overwrites the old member instead of
                // failing.
                long ret_id = db.replace("playlist_audio", null, dvalues_pl);
                db.setTransactionSuccessful();                
                return ContentUris.withAppendedId(PLAYLIST_MEMBER_CONTENT_URI, ret_id);
            }
            return null; 
        }
        finally {
            if(cur != null) {
                cur.close();
            }            
            // Ends the transaction only if it was begun. Without setTransactionSuccessful, both
            // writes are rolled back.
            if(trans) {
                db.endTransaction();
            }
        }
    }
    
    /**
     * playlist_key is removed from the caller's own ContentValues before the insert, so the caller
     * sees the key gone afterwards.
     */
    private Uri insertPlaylist(Uri uri, ContentValues values) {
        values.remove("playlist_key");
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = db.insert("playlist", null, values);
        return ContentUris.withAppendedId(PLAYLIST_CONTENT_URI, id);
    }

    private Uri insertArtist(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = db.insert("artist", null, values);
    
        return ContentUris.withAppendedId(ARTIST_CONTENT_URI, id); 
    }

    private Uri insertAlbum(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = db.insert("album", null, values);
    
        return ContentUris.withAppendedId(ALBUM_CONTENT_URI, id); 
    }

    /**
     * The new audio row id is appended to MEDIA_CONTENT_URI; the artist and album inserts above
     * work the same way.
     */
    private Uri insertMedia(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long id = db.insert("audio", null, values);
    
        return ContentUris.withAppendedId(MEDIA_CONTENT_URI, id); 
    }

    /**
     * A URI that is not handled gives a null cursor. The playlist id route returns that playlist's
     * members, and reset and ping can also give null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        switch(match){
        case CODE_MEDIA:
            cursor = queryMedia(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_MEDIA_ID:
            cursor = queryMediaId(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_ALBUMS:
            cursor = queryAlbum(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_ARTIST:
            cursor = queryArtist(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_PLAYLIST:
            cursor = queryPlaylist(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_PLAYLIST_ID:
            cursor = queryPlaylistmember(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_FAVORITE:
            cursor = queryFavorite(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_VIDEO:
            cursor = queryVideo(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_VIDEO_ID:
            cursor = queryVideoId(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_ORDER_AUDIO:
            cursor = queryOrderAudio(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_ORDER_AUDIO_ID:
            cursor = queryOrderAudioId(uri, projection, selection, selectionArgs, sortOrder);
            break;            
        case CODE_DOWNLOAD:
            cursor = queryDownload(uri, projection, selection, selectionArgs, sortOrder);
            break;            
        case CODE_GENRES: // GENRES_CONTENT_URI 
            cursor = queryGenres(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_GENRESMEMBER: // GENRES_MEMBER_CONTENT_URI
            cursor = queryGenresmember(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_RESET:
            // Runs the helper's reset on a writable database and leaves the cursor null.
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            getDBHelper().reset(db);
            break;
        case CODE_AUTH:
        // selectionArgs[0] must be present, or the query throws. The result is a one-row cursor
        // with _id 0.
        case CODE_URL: {
            cursor = new MatrixCursor(new String[] {
                    "_id", "authurl"
            });
            String url = getPodcastHelper().getAuthorizedURL(selectionArgs[0]);     
            ((MatrixCursor) cursor).addRow(new Object[] {
                    0, url
            });
            break;
        }
        // A null cursor means there is no session; a logged-in session gives one row whose authkey
        // is "hassession".
        case CODE_PING: {
            if (getPodcastHelper().isLoggedIn()) {
                cursor = new MatrixCursor(new String[] {
                        "_id", "authkey"
                });
                ((MatrixCursor) cursor).addRow(new Object[] {
                        0, "hassession"
                });
            }
            break;
        }
        case CODE_FILE:
            cursor = queryFile(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case CODE_FILE_ID:
            cursor = queryFileId(uri, projection, selection, selectionArgs, sortOrder);
            break;
        }
        return cursor;
    }
    private Cursor queryFileId(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    private Cursor queryFile(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    private Cursor queryDownload(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }  

    /**
     * Ignores the selection and its arguments. The row is chosen by the id from the URI.
     */
    private Cursor queryOrderAudioId(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        long id = ContentUris.parseId(uri);
        return db.query("orderlist", projection, "_id = ?" , new String[]{Long.toString(id)}, null, null, sortOrder);
    }
    /**
     * Pass-through read of orderlist with the caller's projection, selection and sort order.
     */
    private Cursor queryOrderAudio(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        return db.query("orderlist", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Finds the genre id by splitting the selection on "=" and taking the argument at the index of
     * the piece that names genre_id. For "genre_id=?" the pieces are ["genre_id","?"], so index 0
     * is used. For "album_key=? AND genre_id=?" the pieces are ["album_key","? AND genre_id","?"],
     * so selectionArgs[1] is used. A null selection throws at split.
     */
    private Cursor queryGenresmember(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String[] sel = selection.split("=");
        String genres_key = null;
        for(int i=0;i<sel.length;i++){
            // If no piece names genre_id, genres_key stays null and the pattern below becomes
            // "%/null/%".
            if(sel[i].indexOf("genre_id") != -1){
                genres_key = selectionArgs[i];
                break;
            }
        }
        
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("audio");
        StringBuilder where = new StringBuilder();
        where.append("tags").append(" like ?");

        int pos = selection != null ? selection.indexOf("AND LIMIT") : -1;
        if(pos != -1){
            String s = selectionArgs[selectionArgs.length - 1];
            String s1 = selectionArgs[selectionArgs.length - 2];
            selection = selection.substring(0, pos);
            String[] tmp = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? new String[selectionArgs.length - 2] 
                    : fastArrayCopy(selectionArgs, selectionArgs.length - 2);                    
        }
        
        // The caller's projection and other selection terms are not applied. Only audio rows whose
        // tags text contains "/<id>/" are returned, for example "/3/7/" for genre 7, with
        // MEDIA_FIELDS and the caller's sort order.
        return qb.query(db, PodcastHelper.MEDIA_FIELDS, where.toString(), 
                new String[]{"%/" + genres_key + "/%"}, 
                null, 
                null, 
                sortOrder, null);
    }

    /**
     * Pass-through read of genres. The album, playlist and artist queries below follow the same
     * pattern on their tables.
     */
    private Cursor queryGenres(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("genres");
        
        try {
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            return qb.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } finally {
            
        }
    }

    private Cursor queryAlbum(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("album");
        
        try {
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            return qb.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } finally {
            
        }
    }

    /**
     * Ignores the selection and its arguments. The row is chosen by the id from the URI.
     */
    private Cursor queryVideoId(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            long id = ContentUris.parseId(uri);
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            return db.query("video", projection, "_id = ?" , new String[]{Long.toString(id)}, null, null, sortOrder);
        }
        finally {
            
        }
    }

    /**
     * Pass-through read of the video table.
     */
    private Cursor queryVideo(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
        }
        finally {
            
        }
    }

    /**
     * selectionArgs[0] is the row id and selectionArgs[1] is one of song, album or artist. The
     * result holds at most one row (id, point). For example, {"42","song"} gives audio row 42's
     * point. An unknown type or a missing row gives an empty cursor, never null.
     */
    private Cursor queryFavorite(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor ret = new MatrixCursor(new String[]{ "_id", "point" });
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            long id = Long.parseLong(selectionArgs[0]);
            String type = selectionArgs[1];
            if(type.equals("song")) {
                cursor = db.query("audio", 
                        new String[]{"_id", "point"}, 
                        "_id = ?", 
                        new String[]{Long.toString(id)}, null, null, null);
            }
            else if(type.equals("album")) {
                cursor = db.query("album", 
                        new String[]{"_id", "point"}, 
                        "_id = ?", 
                        new String[]{Long.toString(id)}, null, null, null);
            }
            else if(type.equals("artist")) {
                cursor = db.query("artist", 
                        new String[]{"_id", "point"}, 
                        "_id = ?", 
                        new String[]{Long.toString(id)}, null, null, null);
            }
            if(cursor != null && cursor.moveToFirst()) {
                // The point is copied into the matrix cursor, so closing the source cursor in
                // finally does not affect the result.
                ret.addRow(new Object[]{id, cursor.getInt(cursor.getColumnIndex("point"))});
            }
            
            return ret;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists one playlist's members, each filled with the song's current data. The id from the URI
     * is appended as a number to the where clause, and appendWhere joins it to the caller's
     * selection with AND. The caller's projection is ignored in favour of
     * QUERY_PLAYLIST_MEMBER_COLS.
     */
    private Cursor queryPlaylistmember(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        long playlist_id = ContentUris.parseId(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("playlist_audio");
        qb.appendWhere("playlist_id = " + playlist_id);

        Cursor cur = null;
        try {           
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            MatrixCursor ret_cursor = new MatrixCursor(QUERY_PLAYLIST_MEMBER_COLS);

            cur = qb.query(db, 
                    new String[] {
                            "_id",
                            "audio_id",
                            "play_order"
                    }, 
                    selection, selectionArgs, null, null, sortOrder);
            // Each member costs one more resolver query through getMedia.
            if (cur != null && cur.moveToFirst()) {
                do {
                    long mediaId = cur.getLong(cur.getColumnIndex("audio_id"));
                    Hashtable<String, String> tbl = getMedia(getContext(), QUERY_AUDIO_COLS, mediaId);
                    // A member whose song row is gone gives an empty table and is left out of the
                    // result.
                    if(!tbl.isEmpty()){
                        ret_cursor.addRow(new Object[] {
                            cur.getLong(cur.getColumnIndex("_id")),
                            tbl.get("_id"),
                            tbl.get("title"),
                            tbl.get("title_key"),
                            tbl.get("_data"),
                            parseLong(tbl.get("duration")),
                            tbl.get("artist"),
                            tbl.get("artist_key"),
                            tbl.get("album"),
                            tbl.get("album_key"),
                            cur.getInt(cur.getColumnIndex("play_order"))});
                    }
                } while (cur.moveToNext());
            }
            // The cursor is returned even when empty. Source rows are copied, so closing cur in
            // finally is fine.
            return ret_cursor;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private Cursor queryPlaylist(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("playlist");
        
        try {
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            return qb.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } finally {
            
        }
    }

    private Cursor queryArtist(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("artist");
        
        try {
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            return qb.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } finally {
            
        }
    }

    /**
     * Ignores the caller's projection and selection. It returns MEDIA_FIELDS for the row whose id
     * is in the URI.
     */
    private Cursor queryMediaId(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        long id = ContentUris.parseId(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("audio");        
        return qb.query(db,
                PodcastHelper.MEDIA_FIELDS,
                "_id = ?" ,
                new String[]{Long.toString(id)}, null, null, sortOrder);
    }

    /**
     * When the selection names album_key and the network may be used, the album's feed is checked
     * first. If any channel is newer than the stored date_modified, or the album's init_flg is 0,
     * the cursor from PodcastHelper.getFeed is returned instead of local rows. If the feed was
     * read and nothing was newer, the site is passed to raiseSite. In every other case, including
     * a malformed site URL, the local audio rows are returned.
     */
    private Cursor queryMedia(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        boolean search_albumsongs = selection != null ? selection.indexOf("album_key") != -1 : false;
        if(search_albumsongs){
            // Uses the same "=" split as queryGenresmember: the argument whose index matches the
            // piece naming album_key.
            String[] sel = selection.split("=");
            String album_key = null;
            for(int i=0;i<sel.length;i++){
                if(sel[i].indexOf("album_key") != -1){
                    album_key = selectionArgs[i];
                    break;
                }
            }
            if(album_key != null && canUseNetwork()){
                SQLiteDatabase db = getDBHelper().getWritableDatabase();                
                Cursor cur = null;
                boolean isSuccess = false;
                String site_link = null;
                try {
                    cur = getDBHelper().findAlbum(db, album_key);
                    if (cur != null && cur.moveToFirst()) {
                        site_link = cur.getString(cur.getColumnIndex("site"));
                        long updDate = cur.getLong(cur.getColumnIndex("date_modified"));
                        long initFlg = cur.getLong(cur.getColumnIndex("init_flg"));
                        try {                              
                            URL url = new URL(site_link);
                            ArrayList<Channel> channels = getPodcastHelper().getPodcastFeed(url, true);
                            if (channels != null) {
                                for (Channel channel : channels) {
                                    // For example, with a stored date_modified of 1000 and a
                                    // channel whose getTime() is 2000, the feed cursor is returned
                                    // at once.
                                    if (channel.getPubDate().getTime() > updDate
                                            || initFlg == 0) {
                                        Cursor feed = getPodcastHelper().getFeed(db, url, album_key);
                                        // cur is closed here because the return leaves through the
                                        // finally with cur set to null, so it is not closed twice.
                                        if(cur != null){
                                            cur.close();
                                            cur = null;
                                        }
                                        return feed;                                   
                                    }
                                }
                                // Reached only when the feed was read and no channel passed the
                                // test above.
                                isSuccess = true;
                            }
                        }
                        catch (MalformedURLException e) {
                        }
                    }
                }
                finally {
                    if(cur != null){
                        cur.close();
                        cur = null;
                    }
                    // raiseSite runs only after a completed feed check with nothing new. An early
                    // feed return or a malformed URL skips it.
                    if(isSuccess){
                        if (site_link != null) {
                            // The field is set because getPodcastHelper ran before isSuccess could
                            // become true.
                            podcastHelper.raiseSite(site_link);
                        }
                    }
                }
            }
        }

        getDBHelper().getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("audio");

        try {
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            // Local query of audio with the caller's projection, selection, arguments and sort
            // order.
            return qb.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } finally {
            
        }
    }

    /**
     * Only the codes listed here update anything. Any other URI returns 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int ret = 0;
        int match = uriMatcher.match(uri);
        switch(match){
        case CODE_MEDIA:
            ret = updateMedia(uri, values, selection, selectionArgs);
            break;
        case CODE_MEDIA_ID:
            ret = updateMediaId(uri, values, selection, selectionArgs);
            break;
        case CODE_ALBUMS:
            ret = updateAlbum(uri, values, selection, selectionArgs);
            break;
        case CODE_ALBUMS_ID:
            ret = updateAlbumId(uri, values, selection, selectionArgs);
            break;
        case CODE_ARTIST:
            ret = updateArtist(uri, values, selection, selectionArgs);
            break;
        case CODE_ARTIST_ID:
            ret = updateArtistId(uri, values, selection, selectionArgs);
            break;
        case CODE_PLAYLIST:
            ret = updatePlaylist(uri, values, selection, selectionArgs);
            break;
        case CODE_PLAYLISTMEMBER:
            ret = updatePlaylistmember(uri, values, selection, selectionArgs);
            break;
        case CODE_FAVORITE:
            ret = updateFavorite(uri, values, selection, selectionArgs);
            break;
        case CODE_VIDEO:
            ret = updateVideo(uri, values, selection, selectionArgs);
            break;
        case CODE_VIDEO_ID:
            ret = updateVideoId(uri, values, selection, selectionArgs);
            break;
        case CODE_DOWNLOAD:
            ret = updateDownload(uri, values, selection, selectionArgs);
            break;
        case CODE_GENRES:
            ret = updateGenres(uri, values, selection, selectionArgs);
            break;
        }
        return ret;
    }
    /**
     * Pass-through update of genres with the caller's selection.
     */
    private int updateGenres(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        return db.update("genres", values, selection, selectionArgs);
    }
    private int updateDownload(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
    private int updateVideoId(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        return 0;
    }

    /**
     * Pass-through update of the video table with the caller's selection.
     */
    private int updateVideo(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        try {
	        SQLiteDatabase db = getDBHelper().getWritableDatabase();
	        return db.update("video", values, selection, selectionArgs);
        } finally {
        }
    }

    /**
     * selectionArgs[0] is the row id and selectionArgs[1] is song, album or artist; point comes
     * from values. It returns 1 even when the type is unknown or no row matched.
     */
    private int updateFavorite(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        try {        
            db.beginTransaction();
            long id = Long.parseLong(selectionArgs[0]);
            int point = values.getAsInteger("point");
            String type = selectionArgs[1];
            if(type.equals("song")) {
                ContentValues s_values = new ContentValues();
                s_values.put("point", point);
                db.update("audio", s_values, "_id = ?", new String[]{Long.toString(id)});
            }
            else if(type.equals("album")) {
                ContentValues s_values = new ContentValues();
                s_values.put("point", point);
                db.update("album", s_values, "_id = ?", new String[]{Long.toString(id)});
            }
            else if(type.equals("artist")) {
                ContentValues s_values = new ContentValues();
                s_values.put("point", point);
                db.update("artist", s_values, "_id = ?", new String[]{Long.toString(id)});
            }
            db.setTransactionSuccessful();
            return 1;
         }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Acts as an upsert. If any playlist_audio row matches the selection, those rows are updated
     * and their count is returned. Otherwise values are inserted as a new row and 1 is returned,
     * whatever the insert's outcome.
     */
    private int updatePlaylistmember(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            cur = db.query("playlist_audio", 
                    new String[] { "audio_id" },
                    selection, selectionArgs, null, null, null);   
            if(cur != null && cur.moveToFirst()){
                return db.update("playlist_audio", values, selection, selectionArgs);
            }
            else {
                db.insert("playlist_audio", null, values);
                return 1;
            }
        } finally {
            if(cur != null){
                cur.close();
            }
        }
    }

    /**
     * Pass-through update of playlist rows with the caller's selection.
     */
    private int updatePlaylist(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        return db.update("playlist", values, selection, selectionArgs);
    }

    /**
     * A values set containing "encoding" is refused and changes nothing. Otherwise, in one
     * transaction, the artist row named by the URI id is updated and the change is spread to the
     * audio rows with that artist's artist_key. Media and artist listeners are always notified.
     * The method returns 1 whether or not a row matched.
     */
    private int updateArtistId(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        if (values != null && values.containsKey("encoding")) {
            return 0;
        } else {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            Cursor cur = null;
            try {
                long id = ContentUris.parseId(uri);
                db.beginTransaction();
                // The key is read after the update, so if values change artist_key, the audio rows
                // are matched on the new key.
                db.update("artist", values,
                        "_id = ?",
                        new String[] {
                            Long.toString(id)
                        });
    
                cur = db.query("artist",
                        new String[] {
                                "artist_key"
                        },
                        "_id = ?",
                        new String[] {
                            Long.toString(id)
                        }, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    String artistKey = cur.getString(cur
                            .getColumnIndex("artist_key"));
                    ContentValues audioValues = new ContentValues();
                    // init_flg 0 resets the artist: every song of that artist loses its
                    // cache_file. Otherwise a new artist name, if given, is copied into those
                    // songs.
                    if(values.containsKey("init_flg")
                            && values.getAsInteger("init_flg") == 0){
                        // The cast picks the String overload, so an explicit SQL NULL is written.
                        audioValues.put("cache_file", (String)null); 
                    }
                    else {
                        if(values.containsKey("artist")){
                            audioValues.put("artist", values.getAsString("artist"));
                        }
                    }
                    if(audioValues.size() > 0){
                        db.update("audio", audioValues,
                            "artist_key = ?",
                            new String[] {
                                artistKey
                            });
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (cur != null) {
                    cur.close();
                }
                db.endTransaction();
                // Notifications are sent from finally, so listeners hear even when the update
                // threw and was rolled back.
                getContext().getContentResolver().notifyChange(MEDIA_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(ARTIST_CONTENT_URI, null);
            }
        }
        return 1;
    }
    /**
     * Pass-through update of artist rows with the caller's selection.
     */
    private int updateArtist(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        return db.update("artist", values, selection, selectionArgs);
    }
    /**
     * Works like updateArtistId on the album table: the album row is updated, then its album_key
     * spreads a cache_file reset or a new album name to the matching audio rows.
     */
    private int updateAlbumId(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (values != null && values.containsKey("encoding")) {
            return 0;
        } else {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            Cursor cur = null;
            try {
                long id = ContentUris.parseId(uri);
                db.beginTransaction();
                db.update("album", values,
                        "_id = ?",
                        new String[] {
                            Long.toString(id)
                        });
    
                cur = db.query("album",
                        new String[] {
                                "album_key"
                        },
                        "_id = ?",
                        new String[] {
                            Long.toString(id)
                        }, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    String albumKey = cur.getString(cur
                            .getColumnIndex("album_key"));
                    ContentValues audioValues = new ContentValues();
                    if(values.containsKey("init_flg")
                            && values.getAsInteger("init_flg") == 0){
                        audioValues.put("cache_file", (String)null); 
                    }
                    else {
                        if(values.containsKey("album")){
                            audioValues.put("album", values.getAsString("album"));
                        }
                    }
                    if(audioValues.size() > 0){
                        db.update("audio", audioValues,
                            "album_key = ?",
                            new String[] {
                                albumKey
                            });
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (cur != null) {
                    cur.close();
                }
                db.endTransaction();
                getContext().getContentResolver().notifyChange(MEDIA_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(ALBUM_CONTENT_URI, null);
            }
        }
        return 1;
    }

    /**
     * Pass-through update of album rows with the caller's selection.
     */
    private int updateAlbum(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        return db.update("album", values, selection, selectionArgs);
    }

    /**
     * Has three modes. With "encoding", the song's tag text is re-decoded in that charset. With a
     * non-null cache_file, tags may be filled from the cached file before values are written.
     * Otherwise values are written as given. Every mode chooses the row by the id from the URI.
     */
    private int updateMediaId(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (values != null && values.containsKey("encoding")) {
            int ret = 0;
            long id = ContentUris.parseId(uri);
            if (id >= 0) {
                String enc = values.getAsString("encoding");

                SQLiteDatabase db = getDBHelper().getReadableDatabase();
                Cursor cur = null;
                
                try {
                    // SQLite column names ignore case, so "_ID" matches the _id column.
                    cur = db.query("audio", 
                            new String[] {
                                    "_id",
                                    "title",
                                    "album",
                                    "artist"
                            }, 
                            "_ID = ?", 
                            new String[] {
                                Long.toString(id)
                            }, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        // Returns 1 if the row's text was rewritten and 0 if it was not.
                        ret = setId3Tag(cur, enc);
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                                            
                    // 新イベントを通知
                    getContext().getContentResolver().notifyChange(MEDIA_CONTENT_URI, null);
                }
            }
            return ret;
        }
        else if(values != null && values.get("cache_file") != null){
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            boolean trans = false;
            boolean notify = false;
            try {
                long id = ContentUris.parseId(uri);
                String fname = values.getAsString("cache_file");
                Cursor cur = db.query("audio",
                        new String[]{"duration"},
                        "_ID = ?",
                        new String[] {
                            Long.toString(id)
                        }, null, null, null);
                if(cur != null && cur.moveToFirst()){
                    long duration = cur.getLong(cur.getColumnIndex("duration"));
                    // Only a song with no positive duration has its file read. A song that already
                    // has a duration gets its cache_file and other values written without tag
                    // extraction.
                    if(duration  <= 0){
                        // For example, "abc.mp3" resolves inside the cache folder and is read,
                        // while "../x.mp3" lies outside, so its tags are skipped.
                        File cacheFile = new File(cachedMusicDir, fname);
                        Map<String, Object> ret = isInsideDir(cachedMusicDir, cacheFile)
                                ? getID3TagInfo(cacheFile) : null;
                        // tag info is null when the cache file cannot be read or lies outside the cache folder
                        if(ret != null){
                            String album = (String) ret.get("album");
                            String artist = (String) ret.get("artist");
                            String title = (String) ret.get("title");
                            String track = (String) ret.get("track");
                            // Only non-empty tags are copied, so an empty tag never overwrites
                            // existing text. The tags go into the caller's own ContentValues.
                            if(album != null && album.length() > 0){
                                values.put("album", album);
                            }
                            if(artist != null && artist.length() > 0){
                                values.put("artist", artist);
                            }
                            if(title != null && title.length() > 0){
                                values.put("title", title);
                            }
                            if(track != null && track.length() > 0){
                                values.put("track", track);
                            }
                            // duration is copied even when null, which writes NULL to that column.
                            values.put("duration", (Long) ret.get("duration"));
                            notify = true;
                        }
                    }
                }
                // The read cursor is closed before the write transaction begins.
                if(cur != null){
                    cur.close();
                }
                db.beginTransaction();
                trans = true;
                db.update("audio", values, "_id = ?", new String[]{Long.toString(id)});
                db.setTransactionSuccessful();
                // Returns 1 whether or not a row with that id exists.
                return 1;
            }
            finally {
                if(trans){
                    db.endTransaction();
                    // Listeners hear of the change only when tags were read from the file. This
                    // notice is sent after endTransaction, which is where the write is committed.
                    if(notify){
                        // 新イベントを通知
                        getContext().getContentResolver().notifyChange(MEDIA_CONTENT_URI, null);
                    }                        
                }
            }
        }
        else {
            // Plain write of the given values to the row named by the URI id. It returns 1 without
            // checking the count.
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            try {
                long id = ContentUris.parseId(uri);
                db.beginTransaction();
                db.update("audio", values, "_id = ?", new String[]{Long.toString(id)});
                db.setTransactionSuccessful();
                return 1;
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Pass-through update of audio rows with the caller's selection.
     */
    private int updateMedia(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        return db.update("audio", values, selection, selectionArgs);
    }
}
