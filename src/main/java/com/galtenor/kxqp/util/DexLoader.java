package com.galtenor.kxqp.util;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import dalvik.system.BaseDexClassLoader;

/**
 * 把 jar 中的类和 libraryPath 下的 so 并入已有 BaseDexClassLoader 的路径列表(同 multidex 合并副 dex 的方式)
 */
public class DexLoader {
    private static final String TAG = "DexLoader";

    /**
     * @param dexBeforeApp  jar 中的类排在应用自身的类之前
     * @param libsBeforeApp libraryPath 中的 so 排在应用自身的 so 之前
     */
    public static void loadDex(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader loader,
                               boolean dexBeforeApp, boolean libsBeforeApp) {
        // Only BaseDexClassLoader has the pathList field reflected on below; any other loader is
        // logged and left as it is.
        if (!(loader instanceof BaseDexClassLoader)) {
            Log.w(TAG, "loadDex: can't join " + loader);
            return;
        }
        try {
            Object pathList = field(BaseDexClassLoader.class, "pathList").get(loader);
            Class<?> pathListClass = pathList.getClass();

            Field dexElements = field(pathListClass, "dexElements");
            // The length before adding marks where the new elements start, which moveAddedFirst
            // needs.
            int count = Array.getLength(dexElements.get(pathList));
            // addDexPath appends the jar's elements after the app's, so the app's classes win
            // unless dexBeforeApp is set.
            method(pathListClass, "addDexPath", String.class, File.class)
                    .invoke(pathList, dexPath, optimizedDirectory != null ? new File(optimizedDirectory) : null);
            if (dexBeforeApp) {
                moveAddedFirst(pathList, dexElements, count);
            }

            if (libraryPath != null) {
                Field libElements = field(pathListClass, "nativeLibraryPathElements");
                count = Array.getLength(libElements.get(pathList));
                method(pathListClass, "addNativePath", Collection.class)
                        .invoke(pathList, Collections.singletonList(libraryPath));
                if (libsBeforeApp) {
                    moveAddedFirst(pathList, libElements, count);
                }
            }
            Log.d(TAG, "loadDex: " + dexPath + " joined " + loader);
        } catch (Throwable e) {
            // Any failure, such as a private field or method missing on this Android version, is
            // only logged. Steps already done before it are not undone.
            Log.e(TAG, "loadDex failed: " + dexPath, e);
        }
    }

    /**
     * 把数组中 oldCount 之后新加入的元素移到最前
     */
    private static void moveAddedFirst(Object owner, Field field, int oldCount) throws IllegalAccessException {
        // For example, 5 old and 2 added elements [o0..o4, n0, n1] become [n0, n1, o0..o4], and
        // both groups keep their order.
        Object all = field.get(owner);
        int length = Array.getLength(all);
        // The new array has the field's own component type; a plain Object[] would be refused by
        // field.set.
        Object moved = Array.newInstance(all.getClass().getComponentType(), length);
        System.arraycopy(all, oldCount, moved, 0, length - oldCount);
        System.arraycopy(all, 0, moved, length - oldCount, oldCount);
        field.set(owner, moved);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Method method(Class<?> owner, String name, Class<?>... types) throws NoSuchMethodException {
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }
}
