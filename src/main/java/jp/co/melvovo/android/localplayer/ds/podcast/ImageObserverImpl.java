/*
 * Receives a loaded Bitmap and shows it, with a fade-in, in the holder's podcast image. It does
 * this only while the holder still reports the position captured at construction.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.animation.AlphaAnimation;

public class ImageObserverImpl implements ImageObserver {
    Handler mHandler;
    ViewCache mViewCache;
    Integer mKey;
    ViewHolder mHolder;
    int mPosition;

    public ImageObserverImpl(Handler handler, ViewCache viewCache,
            ViewHolder holder, Integer key, int position) {
        super();
        this.mHandler = handler;
        this.mViewCache = viewCache;
        this.mHolder = holder;
        this.mKey = key;
        this.mPosition = position;
    }

    @Override
    public void onLoadImage(final Bitmap bmp) {
        // Posting moves the view changes onto the Handler's thread instead of the thread that
        // delivered the bitmap.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the holder's position changed after construction, e.g. captured 3 but now 7,
                // the bitmap is dropped and the view is left alone.
                if (mPosition == mHolder.getPosition()) {
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(200);
                    mHolder.imagePodcast.startAnimation(anim);
                    mHolder.imagePodcast.setImageBitmap(bmp);
                    mHolder.imagePodcast.invalidate();
                }
            }
        });
    }
}
