package jp.co.melvovo.android.localplayer.ds.podcast;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads values at the parser's current start tag.
 */
public class XMLUtils {

    /**
     * The named attribute of the current start tag, in any namespace, or null when it has none.
     */
    public static String getAttributeValue(XmlPullParser parser, String name) {
        // The namespace argument is null, so only the name is given to look the attribute up.
        return parser.getAttributeValue(null, name);
    }

    /**
     * The text of the current element, CDATA included, trimmed. The parser is left on the
     * element's end tag. Never null: an element that holds other elements, or a read error, gives
     * "".
     */
    public static String getTextValue(XmlPullParser parser) {
        try {
            return parser.nextText().trim();
        } catch (Exception e) {
            // The error is logged and swallowed, so one unreadable element gives "" rather than
            // ending the parse.
            Logger.e("getTextValue", e);
            return "";
        }
    }
}
