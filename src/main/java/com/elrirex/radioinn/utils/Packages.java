/*
 * Package checks: whether a given app is installed, and which build of this app is running, judged
 * by its package name.
 */
package com.elrirex.radioinn.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Packages {

    public static final String KAKAO_TALK = "com.kakao.talk";

    /**
     * Installed means the package manager finds package info; NameNotFoundException means it is
     * absent.
     */
    public static boolean isInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDev(Context context) {
        return "com.elrirex.radioinn.debug".equals(context.getPackageName());
    }

    public static boolean isRelease(Context context) {
        return "com.elrirex.radioinn".equals(context.getPackageName());
    }
}
