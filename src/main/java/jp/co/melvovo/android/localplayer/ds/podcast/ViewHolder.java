package jp.co.melvovo.android.localplayer.ds.podcast;

import android.widget.ImageView;

/**
 * The views of one list row and the position that the row shows now.
 */
public class ViewHolder {
    public ImageView imagePodcast;
    /**
     * A load that finishes for a different position leaves the row alone, since the row has been
     * reused.
     */
    public int position;

    public int getPosition() {
        return position;
    }
}
