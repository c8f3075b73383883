package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 按名称查找应用自身的资源
 */
public class ResUtil {

    /**
     * Returns 0 when this package has no resource of that name and type.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 加载布局，没有该布局时返回 null
     */
    public static View inflateLayout(Context context, String name) {
        int id = getIdentifier(context, name, "layout");
        return id != 0 ? LayoutInflater.from(context).inflate(id, null) : null;
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getColor(Context context, String name) {
        // Unlike inflateLayout, this does not check for 0: an unknown name makes getColor throw
        // Resources.NotFoundException. getPermissionLabel behaves the same.
        return context.getResources().getColor(getIdentifier(context, name, "color"));
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id);
    }

    public static String getPermissionLabel(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }
}
