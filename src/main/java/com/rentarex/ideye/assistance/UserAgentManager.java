/*
 * Prefixes a user agent string with "appName/versionName ", both taken from the running package.
 * For example, the package "org.sample.viewer" at version "1.2", when unpublished, turns the agent
 * "X" into "viewerqa/1.2 X".
 */
package com.rentarex.ideye.assistance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import plugin.utils.Logger;

public class UserAgentManager
{
    private static final String LOG_TAG = "[iDeye] UserAgentManager";

    public static String appendAppNameAndVersionNameToUserAgent(Context context, String originalUserAgent, boolean appIsPublished)
    {
        return new StringBuilder(getAppName(context, appIsPublished)).append("/").append(getVersionName(context)).append(" ").append(originalUserAgent).toString();
    }

    private static String getAppName(Context context, boolean appIsPublished)
    {
        String packageName = context.getPackageName();

        int lastPeriod = packageName.lastIndexOf(".");

        // With no period in the name, lastIndexOf gives -1 and the whole package name is used.
        String appName = packageName.substring(lastPeriod + 1);

        StringBuilder transformedAppName = new StringBuilder(appName);

        if (appIsPublished == false)
        {
            transformedAppName.append("qa");
        }

        return transformedAppName.toString();
    }

    private static String getVersionName(Context context)
    {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String versionName = "";

        try
        {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        }
        catch (NameNotFoundException e)
        {
            Logger.e(LOG_TAG, "Invalid packageName=" + packageName);
        }

        // If the package lookup failed, the version stays empty, giving a prefix such as "viewer/
        // X".
        return versionName;
    }
}
