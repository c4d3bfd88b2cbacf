package jp.co.melvovo.android.localplayer.ds.podcast.bean;

/**
 * The image block of a channel.
 */
public class Image {
    public String title;
    public String link;
    /**
     * The image element's url child, kept apart from the itunes:image href on Channel.
     */
    public String url;
}
