/*
 * Tells whether the LINE app is installed by asking PackageManager for its package info.
 * NameNotFoundException is taken to mean the app is absent.
 */
package com.rentarex.ideye.share;

import android.content.Context;
import android.content.pm.PackageManager;

public class LineChecker {

    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /**
     * Whether the LINE app is installed.
     */
    public static boolean exist(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LINE_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
