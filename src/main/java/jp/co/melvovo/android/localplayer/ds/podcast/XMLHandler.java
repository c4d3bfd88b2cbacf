package jp.co.melvovo.android.localplayer.ds.podcast;

import org.xmlpull.v1.XmlPullParser;

/**
 * Receives the tags that parseXml reads. A false return ends the parse.
 */
public interface XMLHandler {

    /**
     * False from either method stops the parse at that tag.
     */
    public boolean startTag(XmlPullParser parser);

    public boolean endTag(XmlPullParser parser);
}
