/*
 * Single-method callback that is handed an android.os.Handler to execute with.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.os.Handler;

public interface DialogCallback {

    public void onExecute(Handler handler);
}
