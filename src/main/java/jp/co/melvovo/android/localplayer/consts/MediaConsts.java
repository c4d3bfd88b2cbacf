/*
 * Constants shared across the player: thirty-one integer codes, one authority string, and groups
 * of field-name strings collected in nested interfaces. Most audio groups extend Media, so they
 * inherit its _ID, DATA, TITLE and other names. VideoMedia, FileMedia and the remaining groups
 * stand alone and declare their own names. Favorite keys sit at the top level rather than in a
 * group.
 */
package jp.co.melvovo.android.localplayer.consts;

public interface MediaConsts {

    /**
     * Codes run from 0 to 30 with no gaps or repeats, so a new code needs a value none of these
     * uses. Where an _ID variant exists it is one above its base code, e.g. CODE_MEDIA 0 and
     * CODE_MEDIA_ID 1, or CODE_FILE 29 and CODE_FILE_ID 30.
     */
    int CODE_MEDIA = 0;
    int CODE_MEDIA_ID = 1;
    int CODE_ALBUMS = 2;
    int CODE_ALBUMS_ID = 3;
    int CODE_ARTIST = 4;
    int CODE_ARTIST_ID = 5;
    int CODE_PLAYLIST = 6;
    int CODE_PLAYLIST_ID = 7;
    int AUDIO_ALBUMART = 8;
    int AUDIO_ALBUMART_ID = 9;
    int AUDIO_ALBUMART_FILE_ID = 10;
    int CODE_PLAYLISTMEMBER = 11;
    int CODE_PLAYLISTMEMBER_ID = 12;
    int CODE_FAVORITE = 13;
    int CODE_FAVORITE_ID = 14;
    int CODE_VIDEO = 15;
    int CODE_VIDEO_ID = 16;
    int CODE_ORDER_AUDIO = 17;
    int CODE_ORDER_AUDIO_ID = 18;
    int CODE_DOWNLOAD = 19;
    int CODE_GENRES = 20;
    int CODE_GENRES_ID = 21;
    int CODE_GENRESMEMBER = 22;
    int CODE_GENRESMEMBER_ID = 23;
    int CODE_CLEAR = 24;
    int CODE_RESET = 25;
    int CODE_AUTH = 26;
    int CODE_PING = 27;
    int CODE_URL = 28;
    int CODE_FILE = 29;
    int CODE_FILE_ID = 30;

    String AUTHORITY = "jp.co.melvovo.android.localplayer.ds";

    interface Media {

        String _ID = "_id";
        String DATA = "_data";
        String TITLE = "title";
        String MIME_TYPE = "mime_type";
        String SIZE = "_size";
        String DATE_ADDED = "date_added";
        String DATE_MODIFIED = "date_modified";
        String DISPLAY_NAME = "_display_name";
    }

    /**
     * TITLE is declared again here with the same "title" value, so AudioMedia.TITLE and
     * Media.TITLE resolve to identical strings.
     */
    interface AudioMedia extends Media {

        String ARTIST = "artist";

        String ARTIST_KEY = "artist_key";

        String ALBUM = "album";

        String ALBUM_KEY = "album_key";

        String ENCODING = "encoding";

        String COMPOSER = "composer";

        String MEDIA_KEY = "media_key";

        String ARTIST_ID = "artist_id";

        String ALBUM_ID = "album_id";

        String IS_MUSIC = "is_music";

        String IS_ALARM = "is_alarm";

        String IS_RINGTONE = "is_ringtone";

        String IS_NOTIFICATION = "is_notification";

        String DURATION = "duration";

        String TITLE_KEY = "title_key";

        String TRACK = "track";

        String YEAR = "year";

        String TITLE = "title";

    }

    /**
     * ALBUM and ARTIST repeat the strings AudioMedia uses, so album and audio groups share those
     * names.
     */
    interface AudioAlbum extends Media {

        String ALBUM = "album";

        String ARTIST = "artist";

        String NUMBER_OF_SONGS = "numsongs";

        String NUMBER_OF_SONGS_FOR_ARTIST = "numsongs_by_artist";

        String ALBUM_KEY = "album_key";

        String ALBUM_ID = "album_id";

        String FIRST_YEAR = "minyear";

        String LAST_YEAR = "maxyear";

        String ALBUM_ART = "album_art";
    }

    interface AudioArtist extends Media {

        String ARTIST = "artist";

        String NUMBER_OF_ALBUMS = "number_of_albums";

        String NUMBER_OF_TRACKS = "number_of_tracks";

        String ARTIST_KEY = "artist_key";
    }

    /**
     * DATA, DATE_ADDED and DATE_MODIFIED hide Media's fields but keep identical values, so either
     * reference gives the same string.
     */
    interface AudioPlaylist extends Media {

        String NAME = "name";

        String DATE_MODIFIED = "date_modified";

        String DATE_ADDED = "date_added";

        String DATA = "_data";

        String PLAYLIST_KEY = "playlist_key";
    }

    /**
     * Extending AudioMedia gives a playlist member every audio name plus play order and the ids
     * that link audio to playlist.
     */
    interface AudioPlaylistMember extends AudioMedia {

        public static final String CONTENT_DIRECTORY = "members";

        public static final String PLAY_ORDER = "play_order";

        public static final String AUDIO_ID = "audio_id";

        public static final String PLAYLIST_ID = "playlist_id";
    }

    interface AudioGenres extends Media {

        String NAME = "name";
        String GENRES_KEY = "genres_key";
    }

    /**
     * DEFAULT_SORT_ORDER holds the same "title_key" string as AudioMedia.TITLE_KEY, so ordering by
     * it follows the title key.
     */
    interface AudioGenresMember extends AudioMedia {

        public static final String CONTENT_DIRECTORY = "members";

        public static final String AUDIO_ID = "audio_id";

        public static final String GENRE_ID = "genre_id";

        public static final String DEFAULT_SORT_ORDER = "title_key";

    }

    /**
     * Does not extend Media; the shared names are declared again with the same strings, plus
     * RESOLUTION and DURATION.
     */
    interface VideoMedia {

        String _ID = "_id";
        String MEDIA_KEY = "media_key";
        String DATA = "_data";
        String SIZE = "_size";
        String TITLE = "title";
        String MIME_TYPE = "mime_type";
        String DATE_ADDED = "date_added";
        String DATE_MODIFIED = "date_modified";
        String RESOLUTION = "resolution";
        String DURATION = "duration";
    }

    /**
     * DATA is "data" and SIZE is "size", without the leading underscore used by Media.DATA and
     * Media.SIZE, so the two sets cannot be swapped.
     */
    interface FileMedia {
        String _ID = "_id";
        String DATA = "data";
        String TITLE = "title";
        String SIZE = "size";
        String TYPE = "type";
        String DATE_MODIFIED = "date_modified";
    }

    interface FileType {
        String FOLDER = "folder";
        String AUDIO = "audio";
        String ZIP = "zip";
        String ZIPENTRY = "zipentry";
        String VIDEO = "video";
    }

    interface Auth {
        String _ID = "_id";
        String AUTH_URL = "authurl";
        String AUTH_KEY = "authkey";
        String PARAM1 = "param1";
        String PARAM2 = "param2";
        String PARAM3 = "param3";
        String PARAM4 = "param4";
    }

    interface Session {
        String _ID = "_id";
        String SESSION_KEY = "session_key";
    }

    interface Url {
        String _ID = "_id";
        String PATH = "path";
    }

    /**
     * FAVORITE_POINT repeats TableConsts.FAVORITE_POINT, and "media_id" matches
     * TableConsts.ORDER_MEDIA_ID and DOWNLOAD_MEDIA_ID.
     */
    String FAVORITE_POINT = "point";
    String FAVORITE_ID = "media_id";

    String FAVORITE_TYPE = "type";
    String FAVORITE_TYPE_SONG = "song";
    String FAVORITE_TYPE_ALBUM = "album";
    String FAVORITE_TYPE_ARTIST = "artist";
}
