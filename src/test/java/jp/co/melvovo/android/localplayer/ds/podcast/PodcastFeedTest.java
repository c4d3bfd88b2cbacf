/*
 * Serves a fixed RSS feed, a bare XML declaration, an echo for posted forms and error statuses
 * from a JDK HttpServer on loopback. The tests then check PodcastHelper's parsing and posting
 * directly, and the provider's fetching of an album's episodes through its site. A counter of feed
 * requests shows when the provider goes to the network, and the Wi-Fi-only preference and the
 * emulated active network decide whether it may.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.melvovo.android.localplayer.ds.podcast.bean.Channel;
import jp.co.melvovo.android.localplayer.ds.podcast.bean.Item;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {
    /**
     * Three items: Ep2 with every field, Notes with neither date nor enclosure, and Ep1 whose
     * enclosure lacks a length; the album tests expect only the two with an enclosure to become
     * songs.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><link>http://show.example/</link><description>About</description>"
            + "<language>ja</language><copyright>(c) Host</copyright>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate><itunes:author>Host</itunes:author>"
            + "<itunes:subtitle>Sub</itunes:subtitle><itunes:summary><![CDATA[Sum <b>]]></itunes:summary>"
            + "<itunes:image href=\"http://show.example/i.png\"/>"
            + "<image><url>http://show.example/s.png</url><title>Logo</title><link>http://show.example/l</link></image>"
            + "<itunes:owner><itunes:name>Own</itunes:name><itunes:email>o@show.example</itunes:email></itunes:owner>"
            + "<itunes:category text=\"Talk\"/>"
            + "<item><title>Ep2</title><link>http://show.example/2</link>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://show.example/2.mp3\" length=\"200\" type=\"audio/mpeg\"/>"
            + "<guid>g2</guid><itunes:duration>3:20</itunes:duration><itunes:keywords>kw</itunes:keywords>"
            + "<itunes:image href=\"http://show.example/2.png\"/></item>"
            + "<item><title>Notes</title></item>"
            + "<item><title>Ep1</title><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://show.example/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Atomic because the handler runs on the server's threads while the test reads it.
     */
    private final AtomicInteger feedReads = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, read back below; backlog 0 leaves the queue size to the
        // system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request body is read for every path so that /post can echo it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            if (path.equals("/feed")) {
                feedReads.incrementAndGet();
                body = FEED;
            } else if (path.equals("/plain")) {
                body = "<?xml version=\"1.0\"?>\n";
            } else if (path.equals("/post")) {
                // The echo is wrapped in line breaks so the test can check that postData drops
                // them.
                body = "got\r\n" + body + "\n";
            } else {
                // /fail gives 500 and any other unknown path 404, with the request body, empty for
                // a GET, sent back as the body.
                status = path.equals("/fail") ? 500 : 404;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Selects the songs whose album_key is the key of Show, the way rows built from the feed are
     * keyed; track DESC puts higher tracks first.
     */
    private Cursor queryAlbumSongs() {
        return resolver.query(PodcastContentProvider.MEDIA_CONTENT_URI, null, "album_key = ?",
                new String[] {Channel.getKey("Show")}, "track DESC");
    }

    private void insertAlbum() {
        ContentValues album = new ContentValues();
        album.put("album", "Show");
        album.put("album_key", Channel.getKey("Show"));
        // site is the feed address the provider fetches; init_flg 0 marks the album as not yet
        // loaded, and the test later expects 1.
        album.put("site", base + "/feed");
        album.put("init_flg", 0);
        resolver.insert(PodcastContentProvider.ALBUM_CONTENT_URI, album);
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void albumEpisodesAreFetchedStoredAndThenReadBack() {
        // Turns the Wi-Fi-only preference off so the feed may be fetched on the test's default
        // network.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PodcastContentProvider.CNF_WIFI_ONLY, false).commit();
        insertAlbum();
        try (Cursor c = queryAlbumSongs()) {
            assertEquals(Arrays.asList(PodcastHelper.MEDIA_FIELDS), Arrays.asList(c.getColumnNames()));
            // Notes has no enclosure, so only Ep2 and Ep1 are stored.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Ep2", string(c, "title"));
            assertEquals(3, c.getInt(c.getColumnIndex("track")));
            assertEquals("2024", string(c, "year"));
            // 3:20 parses as 0*60+3 = 3, then 3*60+20 = 200 seconds, times 1000 = 200000 ms.
            assertEquals(200000, c.getLong(c.getColumnIndex("duration")));
            // The row id is the enclosure URL's hashCode read as unsigned 32 bits, so a negative
            // hash maps into 0 to 4294967295 instead of a negative id.
            assertEquals("http://show.example/2.mp3".hashCode() & 0xFFFFFFFFL, c.getLong(0));
            c.moveToNext();
            assertEquals("Ep1", string(c, "title"));
            assertEquals(2, c.getInt(c.getColumnIndex("track")));
        }
        try (Cursor c = resolver.query(PodcastContentProvider.MEDIA_CONTENT_URI, null, "title = ?",
                new String[] {"Ep2"}, null)) {
            c.moveToFirst();
            assertEquals("2024", string(c, "year"));
            assertEquals("200000", string(c, "duration"));
            // Tags follow getTagKeys: one category gives slash, key, slash.
            assertEquals("/" + Channel.getKey("Talk") + "/", string(c, "tags"));
            assertEquals(Channel.getKey("Host"), string(c, "artist_key"));
        }
        try (Cursor c = resolver.query(PodcastContentProvider.ALBUM_CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("init_flg")));
        }

        // After a local album change and a local title change, the test expects the changed title
        // kept on the next listing and three feed requests in all.
        ContentValues values = new ContentValues();
        values.put("date_modified", System.currentTimeMillis());
        resolver.update(PodcastContentProvider.ALBUM_CONTENT_URI, values, null, null);
        values = new ContentValues();
        values.put("title", "Stored");
        resolver.update(PodcastContentProvider.MEDIA_CONTENT_URI, values, "title = ?", new String[] {"Ep2"});
        try (Cursor c = queryAlbumSongs()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Stored", string(c, "title"));
        }
        assertEquals(3, feedReads.get());
    }

    @Test
    public void theWifiOnlySettingKeepsTheFeedUnreadWithoutWifi() {
        // The preference is left unset here, and with no Wi-Fi network the test expects no rows
        // and no request.
        insertAlbum();
        try (Cursor c = queryAlbumSongs()) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, feedReads.get());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one, after which the same query fetches
        // the two episodes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (Cursor c = queryAlbumSongs()) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void aFeedIsReadIntoChannelsAndItems() throws Exception {
        // false keeps the items; site is set to the requested URL.
        ArrayList<Channel> channels = new PodcastHelper().getPodcastFeed(new URL(base + "/feed"), false);
        Channel ch = channels.get(0);
        // The CDATA summary keeps its markup as raw text, Sum <b>.
        assertEquals(Arrays.asList(base + "/feed", "Show", "http://show.example/", "About", "ja",
                "(c) Host", "Host", "Sub", "Sum <b>", "http://show.example/i.png"),
                Arrays.asList(ch.site, ch.title, ch.link, ch.description, ch.language, ch.copyright,
                        ch.itunes_author, ch.itunes_subtitle, ch.itunes_summary, ch.itunes_image));
        assertEquals(Arrays.asList("http://show.example/s.png", "Logo", "http://show.example/l", "Own",
                "o@show.example", "Talk"), Arrays.asList(ch.image.url, ch.image.title, ch.image.link,
                ch.itunes_owner.itunes_name, ch.itunes_owner.itunes_email, ch.itunes_category.get(0)));
        assertEquals(1704189600000L, ch.getPubDate().getTime());
        assertEquals(3, ch.items.size());
        Item item = ch.items.get(0);
        // Enclosure attributes and the duration are kept as the raw strings of the feed.
        assertEquals(Arrays.asList("Ep2", "http://show.example/2", "Tue, 02 Jan 2024 10:00:00 +0000",
                "http://show.example/2.mp3", "200", "audio/mpeg", "g2", "3:20", "kw"),
                Arrays.asList(item.title, item.link, item.pubDate, item.enclosure_url,
                        item.enclosure_length, item.enclosure_type, item.guid, item.itunes_duration,
                        item.itunes_keywords));
        // Notes has no pubDate, so parseDate falls back to the epoch.
        assertEquals(0, ch.items.get(1).getPubDate().getTime());

        PodcastHelper helper = new PodcastHelper();
        // true reads the channel but leaves its items out.
        ch = helper.getPodcastFeed(new URL(base + "/feed"), true).get(0);
        assertEquals("Show", ch.title);
        assertEquals(0, ch.items.size());
        // A 404 answer gives an empty list and sets the error code to 404.
        assertEquals(0, helper.getPodcastFeed(new URL(base + "/missing"), false).size());
        assertEquals("404", helper.getErrorCode());
        // A 200 answer without a channel also gives an empty list; the error code from the
        // previous call is still reported.
        assertEquals(0, helper.getPodcastFeed(new URL(base + "/plain"), false).size());
        assertEquals("404", helper.getErrorCode());
        // Nothing listens on port 1, so the connection fails and the result is null, not an empty
        // list.
        assertNull(helper.getPodcastFeed(new URL("http://127.0.0.1:1/feed"), false));
    }

    @Test
    public void aFormIsPostedAndItsAnswerReadWithoutLineBreaks() {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("site", "http://a.example/?x=1"));
        PodcastHelper helper = new PodcastHelper();
        // The form is URL-encoded as site=...; the echoed answer comes back without its line
        // breaks.
        assertEquals("gotsite=http%3A%2F%2Fa.example%2F%3Fx%3D1", helper.postData(base + "/post", pairs));
        // A 500 status and an unreachable host both give null.
        assertNull(helper.postData(base + "/fail", pairs));
        assertNull(helper.postData("http://127.0.0.1:1/post", pairs));
    }
}
