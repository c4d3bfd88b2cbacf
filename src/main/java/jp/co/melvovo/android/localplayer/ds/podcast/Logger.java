/*
 * Wraps android.util.Log under the fixed tag "PodcastProvider". d, v and i write only when
 * BuildConfig.DEBUG is true; with it false they return 0.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.util.Log;

public class Logger {
    public static final boolean debug = BuildConfig.DEBUG;

    private static final String TAG = "PodcastProvider";

    public static int d(final String msg) {
        if (debug) {
            if (msg != null) {
                return Log.d(TAG, msg);
            }
        }
        return 0;
    }

    public static int v(final String msg) {
        if (debug) {
            if (msg != null) {
                return Log.v(TAG, msg);
            }
        }
        return 0;
    }

    public static int i(final String msg) {
        if (debug) {
            if (msg != null) {
                return Log.i(TAG, msg);
            }
        }
        return 0;
    }

    /**
     * Ignores the debug flag, so errors are logged in every build; a null message returns 0
     * without logging.
     */
    public static int e(final String msg, final Exception e) {
        if (msg != null) {
            return Log.e(TAG, msg, e);
        }
        return 0;
    }
}
