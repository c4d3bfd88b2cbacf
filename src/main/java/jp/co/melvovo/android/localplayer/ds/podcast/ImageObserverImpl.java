package jp.co.melvovo.android.localplayer.ds.podcast;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.animation.AlphaAnimation;

/**
 * Links one image load to the list row position that asked for it.
 */
public class ImageObserverImpl implements ImageObserver {
    Handler mHandler;
    ViewCache mViewCache;
    Integer mKey;
    ViewHolder mholder;
    int mPotision;

    public ImageObserverImpl(Handler mHandler, ViewCache mViewCache,
            ViewHolder mholder, Integer key, int position) {
        super();
        this.mHandler = mHandler;
        this.mViewCache = mViewCache;
        this.mholder = mholder;
        this.mKey = key;
        this.mPotision = position;
    }

    @Override
    public void onLoadImage(final Bitmap bmp) {
        // The bitmap may arrive on a worker thread, so the view is updated through the handler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rows are reused when the list scrolls; if the holder now shows a different
                // position, the late bitmap is dropped.
                if (mPotision == mholder.getPotision()) {
                    // Fades the image in from transparent to opaque over 200 ms.
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(200);
                    mholder.imagePodcast.startAnimation(anim);
                    mholder.imagePodcast.setImageBitmap(bmp);
                    mholder.imagePodcast.invalidate();
                }
            }
        });
    }
}
