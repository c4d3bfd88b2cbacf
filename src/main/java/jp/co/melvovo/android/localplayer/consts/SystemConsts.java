/*
 * File extensions for audio and video as comma-separated lists, plus one site address.
 */
package jp.co.melvovo.android.localplayer.consts;

/**
 * システム共通定数
 */
public interface SystemConsts {

    /**
     * サポートしている再生形式拡張子<br>
     * ライブラリ取り込み時用
     */
    String MEDIA_EXT = ".mp3,.ogg";

    String VIDEO_EXT = ".mp4,.avi";

    String SITE = "http://media-site.example";
}
