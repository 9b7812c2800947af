package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/*
 * Stand-in for ExoPlayer 2.x's Util: only getUserAgent, which builds the User-Agent header sent by
 * DefaultHttpDataSource from the app name, the app's version name and the Android release.
 */
public final class Util {

    private Util() {
    }

    public static String getUserAgent(Context context, String appName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        if (versionName == null) {
            versionName = "?";
        }
        return appName + "/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
