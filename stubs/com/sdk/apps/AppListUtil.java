/*
 * Stand-in for the outside SDK's AppListUtil, which can't be had: lists the installed packages through
 * the PackageManager.
 */
package com.sdk.apps;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppListUtil {

    /**
     * The package names installed on the device, ';'-separated.
     */
    public static String getAllPkgs(Context context) {
        StringBuilder pkgs = new StringBuilder();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (pkgs.length() > 0) {
                pkgs.append(';');
            }
            pkgs.append(info.packageName);
        }
        return pkgs.toString();
    }
}
