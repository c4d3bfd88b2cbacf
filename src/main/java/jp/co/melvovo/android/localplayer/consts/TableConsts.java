/*
 * Table names and field-name strings for the player's tables. Each group is prefixed by the table
 * it belongs to. Several groups reuse the same string, so constants from different groups can
 * compare equal.
 */
package jp.co.melvovo.android.localplayer.consts;

public interface TableConsts {
    String TBNAME_ARTIST = "artist";
    String TBNAME_ALBUM = "album";
    String TBNAME_AUDIO = "audio";
    String TBNAME_PLAYLIST = "playlist";
    String TBNAME_PLAYLIST_AUDIO = "playlist_audio";
    String TBNAME_ORDERLIST = "orderlist";
    String TBNAME_DOWNLOAD = "download";
    String TBNAME_GENRES = "genres";
    String TBNAME_VIDEO = "video";

    /**
     * These ORDER_* strings equal the AudioMedia names of the same meaning, e.g. "artist_key" and
     * "duration".
     */
    String ORDER_MEDIA_ID = "media_id";
    String ORDER_TITLE = "title";
    String ORDER_ARTIST = "artist";
    String ORDER_ALBUM = "album";
    String ORDER_ARTIST_KEY = "artist_key";
    String ORDER_ALBUM_KEY = "album_key";
    String ORDER_DURATION = "duration";

    /**
     * Every *_DEL_FLG is "del_flg" and every *_INIT_FLG is "init_flg". Audio has a delete flag and
     * a cache-file name but no init flag.
     */
    String ARTIST_DEL_FLG = "del_flg";
    String ARTIST_INIT_FLG = "init_flg";

    String ALBUM_DEL_FLG = "del_flg";
    String ALBUM_INIT_FLG = "init_flg";

    String AUDIO_DEL_FLG = "del_flg";
    String AUDIO_CACHE_FILE = "cache_file";

    String VIDEO_DEL_FLG = "del_flg";
    String VIDEO_INIT_FLG = "init_flg";

    String PLAYLIST_DEL_FLG = "del_flg";
    String PLAYLIST_INIT_FLG = "init_flg";

    String DOWNLOAD_ID = "download_id";
    String DOWNLOAD_MEDIA_ID = "media_id";
    String DOWNLOAD_REMOTE_URI = "remote_uri";
    String DOWNLOAD_LOCAL_URI = "local_uri";
    String DOWNLOAD_STATUS = "status";
    String DOWNLOAD_TITLE = "title";
    String DOWNLOAD_TYPE = "type";

    String GENRES_DEL_FLG = "del_flg";
    String GENRES_INIT_FLG = "init_flg";
    String GENRES_TAGS = "tags";

    String PODCAST_SUMMARY = "summary";
    String PODCAST_LINK = "link";
    String SITE_LINK = "site";
    String PODCAST_SUBTITLE = "subtitle";

    String FAVORITE_POINT = "point";
}
