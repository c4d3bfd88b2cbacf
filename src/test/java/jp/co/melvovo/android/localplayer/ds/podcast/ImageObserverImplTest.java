/*
 * Checks that a bitmap handed to ImageObserverImpl reaches the holder's ImageView only when the
 * holder still shows the position the load was started for.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageObserverImplTest {

    @Test
    public void aLoadedImageShowsOnlyInARowThatStillShowsItsPosition() {
        ViewHolder holder = new ViewHolder();
        holder.imagePodcast = new ImageView(RuntimeEnvironment.getApplication());
        holder.position = 3;
        Handler handler = new Handler(Looper.getMainLooper());
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

        // The last argument, 2, differs from the holder's position 3, so the test expects no
        // drawable; idle() first runs whatever the observer posted to the main looper.
        new ImageObserverImpl(handler, new ViewCache(), holder, 1, 2).onLoadImage(bmp);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(holder.imagePodcast.getDrawable());

        // The same bitmap with position 3, which matches the holder, so it must be shown.
        new ImageObserverImpl(handler, new ViewCache(), holder, 1, 3).onLoadImage(bmp);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(bmp, ((BitmapDrawable) holder.imagePodcast.getDrawable()).getBitmap());
    }
}
