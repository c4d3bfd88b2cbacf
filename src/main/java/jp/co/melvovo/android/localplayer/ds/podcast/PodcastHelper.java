/*
 * Fetches podcast RSS feeds over HTTP, walks their XML with a pull parser into Channel and Item
 * beans, and writes the episodes into the audio table of a SQLite database while also returning
 * them as a cursor. getFeed calls getPodcastFeed, which hands parseXml an anonymous handler.
 * parseXml opens the connection, drives the event loop and calls the handler's startTag and endTag
 * until the document ends, the handler returns false or forceClose is called. The handler keeps a
 * stack of context markers so each shared element name, such as title or link, lands on the
 * channel, its image, its owner or the current item. Error text and code from the last parseXml
 * call stay in fields read through the getters.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;

import jp.co.melvovo.android.localplayer.ds.podcast.bean.Channel;
import jp.co.melvovo.android.localplayer.ds.podcast.bean.Image;
import jp.co.melvovo.android.localplayer.ds.podcast.bean.Item;
import jp.co.melvovo.android.localplayer.ds.podcast.bean.Owner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.xmlpull.v1.XmlPullParser;

public class PodcastHelper {
    /**
     * Socket buffer size in bytes, passed to the HttpClient parameters in getHttpParams.
     */
    private final int SOCK_BUFSIZE = 4096;
    /**
     * Timeouts in milliseconds; CONNECTION_TIMEOUT and SOCKET_TIMEOUT are the connect and read
     * limits on both HTTP paths of parseXml.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int MCC_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 20000;

    /**
     * Markers pushed on the feed handler's tagStack; the top one tells which bean a shared child
     * element such as title or link belongs to. Their values only need to differ from each other.
     */
    private final int CHANNEL_TAG = 0;
    private final int IMAGE_TAG = 1;
    private final int OWNER_TAG = 2;
    private final int ITEM_TAG = 3;

    /**
     * Outcome of the most recent parseXml call, cleared at its start. Codes are strings: "404" for
     * no response or no tags and "451" for a socket timeout, while other exceptions set only the
     * text.
     */
    private String mErrorText;
    private String mErrorCode;

    private volatile DocumentBuilder mDocBuilder = null;
    private BasicHttpParams mParams = null;
    /**
     * Assigned only inside getHttpParams, so it is null until that has run; parseXml's older-API
     * path calls getHttpParams before passing this context to execute.
     */
    private BasicHttpContext mHttpContext;
    private volatile SchemeRegistry mSchemeRegistry;

    /**
     * Checked between parser events in parseXml's loop and set by forceClose.
     */
    private boolean mForceClose = false;

    /**
     * Builds the cache file name from the media URL with its auth value removed, or, when nothing
     * matches auth, its ssid value, so URLs that differ only in that token share one file. Only
     * the value is cut, and the key and separators stay: "h/a.mp3?auth=xy&n=1" becomes
     * "h/a.mp3?&n=1". The hash may be negative, giving names such as media-42.dat; null in gives
     * null out.
     */
    private static String getFilename(String uri) {
        if (uri != null) {
            String url = uri.replaceAll("auth=[^&]+", "");
            if (url.equals(uri)) {
                url = uri.replaceAll("ssid=[^&]+", "");
            }
            return "media" + Integer.toString(url.hashCode()) + ".dat";
        }
        return null;
    }

    /**
     * Resolves the cache file for a media URL inside the provider's cached music directory. The
     * File is returned whether or not it exists, and null only for a null URL; getFeed checks
     * exists() before recording it.
     */
    public static File getCacheFile(String uri) {
        Logger.d("getCacheFile uri=" + uri);
        String trn = getFilename(uri);
        if (trn != null) {
            File file = new File(PodcastContentProvider.cachedMusicDir, trn);
            Logger.d("getCacheFile trn=" + file.getPath());
            return file;
        }
        return null;
    }

    /**
     * Asks a running parseXml loop to stop before its next event; the loop then ends normally and
     * returns the handler with whatever it had filled.
     */
    public void forceClose() {
        mForceClose = true;
    }

    public String getErrorText() {
        return this.mErrorText;
    }

    public String getErrorCode() {
        return this.mErrorCode;
    }

    private void errorReset() {
        mErrorText = null;
        mErrorCode = null;
    }

    /**
     * Always false here; no login state is kept.
     */
    public boolean isLoggedIn() {
        return false;
    }

    /**
     * Returns the URL unchanged.
     */
    public String getAuthorizedURL(String url) {
        return url;
    }

    /**
     * Lazily builds one shared registry mapping http to port 80 with plain sockets and https to
     * 443 with the default SSL factory; synchronized so concurrent first calls build it only once.
     */
    synchronized SchemeRegistry getRegistry() {
        if (mSchemeRegistry == null) {
            mSchemeRegistry = new SchemeRegistry();
            mSchemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            mSchemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
        }
        return mSchemeRegistry;
    }

    /**
     * Lazily builds the client parameters and, in the same block, the shared HTTP context with an
     * empty credentials provider and a basic scheme under the preemptive-auth attribute. Requests
     * use HTTP/1.0, UTF-8 content, no expect-continue, a pool limit of 30 connections and the
     * timeouts above; later calls return the same object.
     */
    synchronized BasicHttpParams getHttpParams() {
        if (mParams == null) {
            mParams = new BasicHttpParams();
            mParams.setParameter("http.conn-manager.max-total", 30);
            mParams.setParameter("http.protocol.expect-continue", false);
            HttpConnectionParams.setSocketBufferSize(mParams, SOCK_BUFSIZE);
            HttpConnectionParams.setSoTimeout(mParams, SOCKET_TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(mParams,
                    CONNECTION_TIMEOUT);
            HttpProtocolParams.setContentCharset(mParams, "UTF-8");
            HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_0);

            BasicCredentialsProvider basicCredentialsProvider = new BasicCredentialsProvider();
            BasicScheme basicAuth = new BasicScheme();
            mHttpContext = new BasicHttpContext();
            mHttpContext.setAttribute(ClientContext.CREDS_PROVIDER,
                    basicCredentialsProvider);
            mHttpContext.setAttribute("preemptive-auth", basicAuth);
        }

        return mParams;
    }

    /**
     * Sends a form-encoded UTF-8 POST with a fresh client and returns the body for a status below
     * 400, or null for 400 and above or on an exception. Lines are appended without separators, so
     * a body with the lines "a" and "b" comes back as "ab". The connection manager is shut down in
     * the finally block, so each call opens its own connections.
     */
    public String postData(String url, List<NameValuePair> nameValuePairs) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        String json = null;
        try {
            // Add your data
            if (nameValuePairs != null) {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        "UTF-8"));
            }
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Statuses in the 1xx to 3xx range are read as success; 4xx and 5xx leave json null.
            if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
                InputStream objStream = response.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine = null;
                while ((sLine = objBuf.readLine()) != null) {
                    objJson.append(sLine);
                }
                json = objJson.toString();
                // Only the stream is closed here; the finally block releases the connection.
                objStream.close();
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Logger.e("initialize error", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return json;
    }

    /**
     * Downloads the document at url and feeds each start and end tag to the handler, which returns
     * false to end parsing early without error. It returns the handler whenever no exception
     * escapes, even when it also sets a 404 code for an empty or missing body, and null after an
     * exception, so callers must check both the result and getErrorCode.
     */
    public XMLHandler parseXml(URL url, XMLHandler handler) {
        errorReset();

        InputStream in = null;
        HttpURLConnection connection = null;
        ThreadSafeClientConnManager mgr = null;

        try {
            XmlPullParser parser = Xml.newPullParser();

            // API level 9 and later use HttpURLConnection, older ones HttpClient
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(SOCKET_TIMEOUT);

                int response = connection.getResponseCode();

                // 200, 206 and 203 are accepted; any other status leaves in null and ends in the
                // no-response error below.
                if (response == HttpURLConnection.HTTP_OK
                        || response == HttpURLConnection.HTTP_PARTIAL
                        || response == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                    in = connection.getInputStream();
                }
            } else {
                // A new connection manager per call, shut down in finally. getHttpParams runs here
                // before execute, which makes sure mHttpContext exists when it is passed in.
                mgr = new ThreadSafeClientConnManager(getHttpParams(),
                        getRegistry());
                DefaultHttpClient httpClient = new DefaultHttpClient(mgr,
                        getHttpParams());

                HttpGet request = new HttpGet(url.toString());
                // Host and User-Agent headers are set explicitly only on this path.
                request.setHeader("Host", url.getHost());
                request.setHeader("User-Agent", "Android-JustPlayer");

                HttpResponse response = httpClient.execute(request,
                        mHttpContext);
                // Only 200 is accepted here, unlike the three codes on the newer path.
                if (response != null
                        && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    in = entity.getContent();
                }
            }

            if (in != null) {
                // The stream is decoded as UTF-8 whatever charset the server reports.
                parser.setInput(in, "UTF-8");

                // Records whether any start tag was seen, to tell an empty or non-XML body from a
                // feed.
                boolean xmlcontents = false;

                int eventType = parser.getEventType();
                // Resetting here discards a forceClose made before parsing started, so only a call
                // made while the loop runs stops it.
                mForceClose = false;
                while (eventType != XmlPullParser.END_DOCUMENT && !mForceClose) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        xmlcontents = true;
                        // A false from the handler returns at once with the handler, skipping the
                        // empty-document check; the finally block still closes the stream and
                        // connection.
                        if (!handler.startTag(parser)) {
                            return handler;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (!handler.endTag(parser)) {
                            return handler;
                        }
                        break;
                    default:
                        break;
                    }
                    // Text, comments and other events are passed over; handlers read element text
                    // themselves while the parser is on the start tag.
                    eventType = parser.next();
                }
                // Reached after END_DOCUMENT or forceClose; with no start tag seen, the handler is
                // still returned but flagged with code 404.
                if (!xmlcontents) {
                    mErrorText = "XML内にタグがひとつもありません。";
                    mErrorCode = "404";
                    return handler;
                }
            } else {
                mErrorText = "レスポンスが取得できません。";
                mErrorCode = "404";
                return handler;
            }
        } catch (SocketTimeoutException e) {
            // A SocketTimeoutException gets code 451 and a null result.
            Logger.d("Socket Timeout");
            mErrorText = e.getMessage();
            mErrorCode = "451";
            return null;
        } catch (Exception e) {
            // Any other failure, including runtime exceptions thrown from the handler, returns
            // null with only the text set, since errorReset left the code null.
            mErrorText = e.getMessage();
            Logger.d("error url =" + url.toString());
            Logger.e("(Exception) parse xml:", e);
            return null;
        } finally {
            // Cleanup runs on every return path above, including the handler's early exits; a
            // close failure is ignored so it cannot replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.e("connection.disconnect", e);
                }
            }

            // Shutting down the per-call manager releases the older-API client's connections.
            if (mgr != null) {
                mgr.shutdown();
            }
        }
        // Normal completion after END_DOCUMENT or forceClose with at least one tag seen.
        return handler;
    }

    /**
     * Parses the feed at url into one Channel per channel element, each with its items in document
     * order, and returns null only when parseXml returned null after an exception. With headerOnly
     * true, parsing stops at the first item start tag, so only fields that come before it are
     * read. A 404 from parseXml still yields the list, possibly empty.
     */
    public ArrayList<Channel> getPodcastFeed(final URL url, final boolean headerOnly) {
        final ArrayList<Channel> list = new ArrayList<Channel>();
        XMLHandler ret = parseXml(url, new XMLHandler() {

            // Context stack of the tag constants. startTag pushes for channel, image without href,
            // owner and item; endTag pops only when the closing name matches the top, so unmatched
            // closes leave it unchanged.
            Stack<Integer> tagStack = new Stack<Integer>();

            // The channel being filled is always the last one added; null before any channel tag,
            // in which case startTag returns false and parsing ends.
            private Channel getCurrent() {
                if (list.size() > 0) {
                    return list.get(list.size() - 1);
                }
                return null;
            }

            // Names are tested as literal.endsWith(tag), which matches the literal itself or any
            // trailing part of it, so "title" and "itle" both take the title branch. Each branch
            // first needs a current channel, reads text or attributes while the parser is on the
            // start tag, and stores a value only when the stack top shows the right parent.
            @Override
            public boolean startTag(XmlPullParser parser) {
                String tag = parser.getName();
                Logger.d("starttag:" + tag);

                // Every channel start adds a new Channel whose site is the feed URL, so a feed
                // with two channel elements yields two entries.
                if ("channel".endsWith(tag)) {
                    Channel c = new Channel();
                    c.site = url.toString();
                    list.add(c);
                    tagStack.push(CHANNEL_TAG);
                }

                // The image check is a separate if, not part of the else-if chain, so an image tag
                // can also fall through to the owner/title chain. With an href attribute it pushes
                // nothing, so no end-tag pop is owed, and sets itunes_image only when the channel
                // holds the tag directly: an item's own image is not the channel's.
                if ("image".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String href = XMLUtils.getAttributeValue(parser, "href");
                    if (href != null && href.length() > 0) {
                        if (tagStack.lastElement() == CHANNEL_TAG) {
                            c.itunes_image = href;
                        }
                    } else {
                        // Replaces any earlier Image, so a second plain image element resets its
                        // title, link and url.
                        c.image = new Image();
                        tagStack.push(IMAGE_TAG);
                    }
                }

                // Each owner element starts a new owner bean; name and email below fill it only
                // while OWNER_TAG is on top.
                if ("owner".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    c.itunes_owner = new Owner();
                    tagStack.push(OWNER_TAG);
                } else if ("title".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }

                    // Stored only when non-empty; a title under the owner context is dropped.
                    String value = XMLUtils.getTextValue(parser);
                    if (value.length() > 0) {
                        if (tagStack.lastElement() == CHANNEL_TAG) {
                            c.title = value;
                        } else if (tagStack.lastElement() == IMAGE_TAG) {
                            c.image.title = value;
                        } else if (tagStack.lastElement() == ITEM_TAG) {
                            // Only reached when ITEM_TAG is on top, and that tag is pushed only
                            // after an Item has been added, so items is not empty here.
                            c.items.get(c.items.size() - 1).title = value;
                        }
                    }
                } else if ("link".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    // As with title and author, an empty link value, such as that of an
                    // atom:link self element, is not stored and keeps any earlier value.
                    if (value.length() > 0) {
                        if (tagStack.lastElement() == CHANNEL_TAG) {
                            c.link = value;
                        } else if (tagStack.lastElement() == IMAGE_TAG) {
                            c.image.link = value;
                        } else if (tagStack.lastElement() == ITEM_TAG) {
                            c.items.get(c.items.size() - 1).link = value;
                        }
                    }
                } else if ("description".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    // Description is stored even when empty, unlike title and link, and is ignored
                    // under image or owner.
                    if (tagStack.lastElement() == CHANNEL_TAG) {
                        c.description = value;
                    } else if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).description = value;
                    }
                } else if ("language".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);
                    c.language = value;
                } else if ("copyright".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);
                    c.copyright = value;
                } else if ("url".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    // A url element counts only inside a plain image element; enclosure URLs come
                    // from attributes instead.
                    if (tagStack.lastElement() == IMAGE_TAG) {
                        c.image.url = value;
                    }
                } else if ("pubDate".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    // Kept as raw text for the channel or the current item.
                    if (tagStack.lastElement() == CHANNEL_TAG) {
                        c.pubDate = value;
                    } else if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).pubDate = value;
                    }
                } else if ("subtitle".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    if (tagStack.lastElement() == CHANNEL_TAG) {
                        c.itunes_subtitle = value;
                    } else if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).itunes_subtitle = value;
                    }
                } else if ("author".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    if (value.length() > 0) {
                        if (tagStack.lastElement() == CHANNEL_TAG) {
                            c.itunes_author = value;
                        } else if (tagStack.lastElement() == ITEM_TAG) {
                            c.items.get(c.items.size() - 1).itunes_author = value;
                        }
                    }
                } else if ("summary".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    if (tagStack.lastElement() == CHANNEL_TAG) {
                        c.itunes_summary = value;
                    } else if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).itunes_summary = value;
                    }
                } else if ("owner".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    c.itunes_owner = new Owner();
                    tagStack.push(OWNER_TAG);
                } else if ("name".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    // Name and email are kept only while an owner element is open; the same names
                    // elsewhere are dropped.
                    if (tagStack.lastElement() == OWNER_TAG) {
                        c.itunes_owner.itunes_name = value;
                    }
                } else if ("email".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    if (tagStack.lastElement() == OWNER_TAG) {
                        c.itunes_owner.itunes_email = value;
                    }
                } else if ("category".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    // Categories come from the text attribute, so nested category elements add
                    // their own entries in order; empty or absent text adds nothing, and
                    // duplicates are kept.
                    String cat = XMLUtils.getAttributeValue(parser, "text");
                    if (cat != null && cat.length() > 0) {
                        c.itunes_category.add(cat);
                    }
                } else if ("enclosure".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    // Enclosures outside an item are ignored.
                    if (tagStack.lastElement() == ITEM_TAG) {
                        // Attributes are read from the enclosure start tag itself. Any missing
                        // attribute is stored as whatever getAttributeValue returns for it.
                        c.items.get(c.items.size() - 1).enclosure_url = XMLUtils
                                .getAttributeValue(parser, "url");
                        c.items.get(c.items.size() - 1).enclosure_length = XMLUtils
                                .getAttributeValue(parser, "length");
                        c.items.get(c.items.size() - 1).enclosure_type = XMLUtils
                                .getAttributeValue(parser, "type");
                    }
                } else if ("guid".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    // guid, duration and keywords are kept only for the current item;
                    // channel-level ones are dropped.
                    if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).guid = value;
                    }
                } else if ("duration".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).itunes_duration = value;
                    }
                } else if ("keywords".endsWith(tag)) {
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    String value = XMLUtils.getTextValue(parser);

                    if (tagStack.lastElement() == ITEM_TAG) {
                        c.items.get(c.items.size() - 1).itunes_keywords = value;
                    }
                } else if ("item".endsWith(tag)) {
                    // Stop parsing at the first item when only the header is wanted
                    if (headerOnly) {
                        Logger.d("This is Header only");
                        return false;
                    }
                    // A new Item is appended and ITEM_TAG pushed, making it the target of later
                    // item fields until the matching item end tag.
                    Channel c = getCurrent();
                    if (c == null) {
                        return false;
                    }
                    c.items.add(new Item());
                    tagStack.push(ITEM_TAG);
                }
                // true lets parsing continue for any other tag, including unknown ones.
                return true;
            }

            // End tags are matched exactly with equals, unlike startTag, and pop only the marker
            // of their own kind; endTag never stops parsing.
            @Override
            public boolean endTag(XmlPullParser parser) {
                String tag = parser.getName();
                Logger.d("endtag:" + tag);

                if ("channel".equals(tag)) {
                    if (tagStack.lastElement() == CHANNEL_TAG) {
                        tagStack.pop();
                    }
                } else if ("image".equals(tag)) {
                    if (tagStack.lastElement() == IMAGE_TAG) {
                        tagStack.pop();
                    }
                } else if ("owner".equals(tag)) {
                    if (tagStack.lastElement() == OWNER_TAG) {
                        tagStack.pop();
                    }
                } else if ("item".equals(tag)) {
                    if (tagStack.lastElement() == ITEM_TAG) {
                        tagStack.pop();
                    }
                }
                return true;
            }
        });
        // null means parseXml hit an exception; a missing body or empty document still returns the
        // list, empty in that case.
        if (ret == null) {
            return null;
        }
        return list;
    }

    /**
     * Column names of the cursor built by getFeed and of the audio rows it writes. Each row array
     * in getFeed must list its 17 values in exactly this order.
     */
    public static final String MEDIA_FIELDS[] = { "_id",
            "title", "media_key",
            "title_key",
            "duration", "_data",
            "artist", "artist_key",
            "album", "album_key",
            "track", "year",
            "date_added",
            "date_modified",
            "cache_file", "tags",
            "point"};

    /**
     * Parses the full feed, then for each channel whose album key equals albumKey turns each item
     * with a non-empty enclosure URL into a cursor row and an audio table row. The cursor is
     * returned even when parsing failed, empty in that case. Writes happen in one transaction
     * opened only when the first row is stored, which also sets init_flg to 1 on the matching
     * album row.
     */
    public Cursor getFeed(SQLiteDatabase db, URL url, String albumKey) {
        MatrixCursor c = new MatrixCursor(MEDIA_FIELDS);
        ArrayList<Channel> channels = getPodcastFeed(url, false);
        if (channels != null) {
            boolean trans = false;
            try {
                for (Channel ch : channels) {
                    ch.verbose();
                    if (albumKey.equals(ch.getAlbumKey())) {
                        // Tracks count down from the item count in feed order: three items with
                        // enclosures get 3, 2, 1. Items skipped for lacking an enclosure use no
                        // number, so with items A, B and C where only B lacks one, A gets 3 and C
                        // gets 2.
                        int track = ch.items.size();
                        for (Item item : ch.items) {
                            item.verbose();
                            if (item.enclosure_url != null
                                    && item.enclosure_url.length() > 0) {
                                // The id masks the signed URL hash to an unsigned long, so hash -1
                                // becomes 4294967295 and ids are never negative; media_key keeps
                                // the signed form as a string. The cursor row leaves cache_file
                                // and tags null and point 0, and builds its keys from the author
                                // and title directly, while the database row below uses the
                                // channel's key methods.
                                c.addRow(new Object[] {
                                        item.enclosure_url.hashCode()
                                                & 0xFFFFFFFFL, item.title,
                                        Integer.toString(item.enclosure_url
                                                .hashCode()),
                                        Integer.toString(item.title.hashCode()),
                                        item.getDuration(),
                                        item.enclosure_url,
                                        item.itunes_author != null ? item.itunes_author
                                                : ch.itunes_author,
                                        Channel.getKey(ch.itunes_author),
                                        ch.title,
                                        Integer.toString(ch.title.hashCode()),
                                        track,
                                        Integer.toString(item.getPubDate()
                                                .getYear() + 1900),
                                        item.getPubDate().getTime(),
                                        item.getPubDate().getTime(),
                                        null,
                                        null,
                                        0
                                });
                                // Opening the transaction at the first stored row means a feed
                                // with no matching items touches neither the album nor the audio
                                // table.
                                if (!trans) {
                                    trans = true;
                                    db.beginTransaction();
                                    ContentValues values = new ContentValues();
                                    values.put("init_flg", 1);
                                    db.update("album", values,
                                            "album_key = ?", new String[] {
                                                albumKey
                                            });
                                }
                                // Same id, title and media values as the cursor row; replace lets
                                // a refetch overwrite a row that conflicts on the table's unique
                                // keys instead of failing.
                                ContentValues values = new ContentValues();
                                values.put("_id",
                                        item.enclosure_url.hashCode()
                                                & 0xFFFFFFFFL);
                                values.put("title",
                                        item.title);
                                values.put("media_key",
                                        Integer.toString(item.enclosure_url
                                                .hashCode()));
                                values.put("title_key",
                                        Integer.toString(item.title.hashCode()));
                                values.put("duration",
                                        item.getDuration());
                                values.put("_data",
                                        item.enclosure_url);
                                values.put("artist",
                                        item.itunes_author != null ? item.itunes_author
                                                : ch.itunes_author);
                                values.put("artist_key",
                                        ch.getArtistKey());
                                values.put("album",
                                        ch.title);
                                values.put("album_key",
                                        ch.getAlbumKey());
                                values.put("track",
                                        track);
                                // tags is left out of the values when the channel has no tag keys.
                                String taglist = ch.getTagKeys();
                                if (taglist != null && taglist.length() > 0) {
                                    values.put("tags", taglist);
                                }
                                // The year is stored as text, getYear plus 1900.
                                values.put(
                                        "year",
                                        Integer.toString(item.getPubDate()
                                                .getYear() + 1900));
                                values.put("date_added",
                                        item.getPubDate().getTime());
                                values.put("date_modified",
                                        item.getPubDate().getTime());
                                // Only the file name is stored, and only when the cached download
                                // already exists; otherwise cache_file is written as null.
                                File cacheFile = getCacheFile(item.enclosure_url);
                                if (cacheFile != null && cacheFile.exists()) {
                                    values.put("cache_file",
                                            cacheFile.getName());
                                } else {
                                    values.put("cache_file", (String)null);
                                }
                                db.replace("audio", null, values);
                                track--;
                            }
                        }
                    }
                }
                // This is marked successful only when the loop ends without an exception, so a
                // partial import is rolled back.
                if (trans) {
                    db.setTransactionSuccessful();
                }
            } finally {
                // Called only when beginTransaction ran; it commits when the transaction was
                // marked successful and rolls back otherwise.
                if (trans) {
                    db.endTransaction();
                }
            }
        }
        return c;
    }

    /**
     * Posts the site to a fixed remote endpoint on a new background thread with its own helper
     * instance, so the caller does not wait, and the response and any failure are discarded.
     */
    public void raiseSite(final String site) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("site", site));
                PodcastHelper helper = new PodcastHelper();
                helper.postData("http://feed-ranking.example/raise",
                        nameValuePairs);
            }
        });
        t.start();
    }
}
