package jp.co.melvovo.android.localplayer.ds.podcast;

/**
 * The list's cache of row views, which ImageObserverImpl keeps with each load.
 */
public class ViewCache {
}
