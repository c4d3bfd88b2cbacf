package jp.co.melvovo.android.localplayer.ds.podcast.bean;

/**
 * The itunes:owner block of a channel.
 */
public class Owner {
    /**
     * Read inside itunes:owner, separate from the channel's itunes_author.
     */
    public String itunes_name;
    public String itunes_email;
}
