package jp.co.melvovo.android.localplayer.ds.podcast.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.melvovo.android.localplayer.ds.podcast.Logger;

/**
 * One channel of a feed, with its items.
 */
public class Channel {
    public String site;
    public String title;
    public String link;
    public String description;
    public String language;
    public String copyright;
    public String pubDate;
    public String itunes_subtitle;
    public String itunes_author;
    public String itunes_summary;
    public String itunes_image;
    public Image image;
    public Owner itunes_owner;
    public List<String> itunes_category = new ArrayList<String>();
    public List<Item> items = new ArrayList<Item>();

    /**
     * The key of a name is the string of its hash code, as the rows that getFeed builds use it.
     */
    public static String getKey(String value) {
        // A channel with no title or author gives rows with a null album or artist key.
        if (value == null) {
            return null;
        }
        // hashCode is signed, so a key may start with a minus sign. Equal names always give equal
        // keys.
        return Integer.toString(value.hashCode());
    }

    public String getAlbumKey() {
        return getKey(title);
    }

    public String getArtistKey() {
        return getKey(itunes_author);
    }

    /**
     * The keys of the categories between slashes, such as "/k1/k2/", so that a genre member is
     * found by "/KEY/". Null when the channel has no category.
     */
    public String getTagKeys() {
        if (itunes_category.isEmpty()) {
            return null;
        }
        // The leading slash puts every key between two slashes. "/k1/" then matches inside
        // "/k0/k1/" but not inside "/k11/".
        StringBuilder tags = new StringBuilder("/");
        for (String category : itunes_category) {
            tags.append(getKey(category)).append("/");
        }
        return tags.toString();
    }

    public Date getPubDate() {
        // Uses the same parsing as items, so a missing or malformed channel date gives the epoch.
        return Item.parseDate(pubDate);
    }

    public void verbose() {
        Logger.d("channel site=" + site + " title=" + title + " link=" + link + " language="
                + language + " copyright=" + copyright + " pubDate=" + pubDate + " author="
                + itunes_author + " image=" + itunes_image + " categories=" + itunes_category
                + " items=" + items.size());
    }
}
