package jp.co.melvovo.android.localplayer.ds.podcast.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.ds.podcast.Logger;

/**
 * One episode of a channel.
 */
public class Item {
    public String title;
    public String link;
    public String description;
    public String pubDate;
    public String itunes_subtitle;
    public String itunes_author;
    public String itunes_summary;
    public String enclosure_url;
    public String enclosure_length;
    public String enclosure_type;
    public String guid;
    public String itunes_duration;
    public String itunes_keywords;

    /**
     * Parses an RFC 822 date such as "Tue, 02 Jan 2024 10:00:00 +0000". A missing date, or one
     * that does not parse, gives the epoch, so the result is never null.
     */
    static Date parseDate(String value) {
        if (value != null) {
            try {
                // Locale.US keeps English day and month names parsing whatever the device locale
                // is.
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                        .parse(value.trim());
            } catch (ParseException e) {
            }
        }
        // The epoch sorts before any real date.
        return new Date(0);
    }

    public Date getPubDate() {
        return parseDate(pubDate);
    }

    /**
     * The play time of itunes:duration in milliseconds. The duration is seconds ("200"), "MM:SS"
     * or "HH:MM:SS". A missing duration, or one that does not parse, gives null.
     */
    public Long getDuration() {
        if (itunes_duration == null) {
            return null;
        }
        long seconds = 0;
        try {
            // "3:20" gives 3*60+20 = 200 s, or 200000 ms. "1:02:03" gives 3723 s. No field is
            // limited to 59, so "90:00" is 5400 s.
            for (String part : itunes_duration.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return seconds * 1000;
    }

    public void verbose() {
        Logger.d("item title=" + title + " link=" + link + " pubDate=" + pubDate
                + " author=" + itunes_author + " enclosure=" + enclosure_url + " length="
                + enclosure_length + " type=" + enclosure_type + " guid=" + guid
                + " duration=" + itunes_duration + " keywords=" + itunes_keywords);
    }
}
