package com.galtenor.kxqp.util;

import android.Manifest;

/**
 * 运行时权限与其说明文字(字符串资源名)
 */
public class PermissionConfig {

    /**
     * Each row pairs a permission with the name of the string resource that explains it.
     */
    public static final String[][] permissionPairs = {
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, "permission_storage"},
            {Manifest.permission.READ_PHONE_STATE, "permission_phone"},
            {Manifest.permission.ACCESS_FINE_LOCATION, "permission_location"},
    };
}
