package jp.co.melvovo.android.localplayer.ds.podcast;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
