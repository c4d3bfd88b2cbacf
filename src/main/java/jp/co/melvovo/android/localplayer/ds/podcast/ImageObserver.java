/*
 * Single-method callback that receives the Bitmap produced by an image load.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.graphics.Bitmap;

public interface ImageObserver {

    public void onLoadImage(Bitmap bmp);
}
