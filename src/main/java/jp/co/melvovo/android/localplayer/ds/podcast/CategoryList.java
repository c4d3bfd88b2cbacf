/*
 * An ArrayList of Channel beans tagged with one package-private category string.
 */
package jp.co.melvovo.android.localplayer.ds.podcast;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.ds.podcast.bean.Channel;

public class CategoryList extends ArrayList<Channel> {
    String category;
}
