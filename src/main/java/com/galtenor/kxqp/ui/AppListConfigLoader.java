/*
 * Reads an XML list of entries from a fixed path under the app's data directory and turns each
 * matching "glist" element into a GaltenorAppInfo. One shared instance, obtained through
 * getInstance, keeps the application context, which is used both to build that path and to
 * construct each entry. loadAppList resolves the config path and calls the parser chain, where the
 * shorter overloads fill in defaults: no type filter, uid 0 and no library filter. Parsing reads
 * the whole file into one string, escapes bare ampersands and then walks the pull-parser events.
 * It keeps entries whose jar exists and whose type and library match, and it settles entries that
 * share a package by their game id.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.galtenor.kxqp.bean.GaltenorAppInfo;

/**
 * app_list.config文件加载者
 */
public class AppListConfigLoader {
    public static boolean enabled = true;
    private static boolean gameCenterFirstStart = true;
    private static AppListConfigLoader instance;
    private Map<String, Object> cache = new HashMap();
    private Context appContext;
    List<Object> items = null;
    private boolean pending = false;
    private boolean ready = true;
    private long loadTime = 0L;
    private boolean dirty = false;
    private int retryCount = 0;

    private boolean parsed = false;
    private Activity activity;

    private AppListConfigLoader(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's activity.
        appContext = context.getApplicationContext();
        if (activity != null) {
            SharedPreferences info = appContext.getSharedPreferences("extractInfo",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            gameCenterFirstStart = info.getBoolean("gameCenterFirstStart", true);
        }
        loadTime = System.currentTimeMillis();
    }

    /**
     * Creates the instance lazily and is synchronized so that two first calls cannot build two
     * instances. The context passed on any later call is ignored.
     */
    public synchronized static AppListConfigLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AppListConfigLoader(context);
        }
        return instance;
    }

    /**
     * Parses the default config with no library filter and a negative type; a missing or blank
     * file gives an empty list.
     */
    public ArrayList<GaltenorAppInfo> loadAppList() {
        String path = getConfigPath();
        return parseAppList(path);

    }


    /**
     * For example, when getAppsPath returns ".../.dygameres.apps/", the result is
     * ".../.dygameres.apps/game_res/3rd/config/app_list.config".
     */
    public String getConfigPath() {
        return getAppsPath(appContext) + "game_res/3rd/config/app_list.config";
    }

    /**
     * 获取应用数据目录的路径(files目录的上一级)
     */
    public static String getDataPkgPath(Context context) {
        StringBuilder userPath = new StringBuilder(context.getFilesDir().toString());
        // Drops the last path segment and keeps its slash, for example "/data/data/pkg/files"
        // becomes "/data/data/pkg/".
        userPath = new StringBuilder(userPath.substring(0, userPath.lastIndexOf("/")) + "/");
        Log.d("InitialData", "getDataPkgPath userPath: " + userPath);
        return userPath.toString();
    }


    /**
     * 获取“.dygameres.apps/”的路径
     */
    public static String getAppsPath(Context context) {
        // The data path already ends in "/", so the result has a doubled slash, for example
        // "/data/data/pkg//.dygameres.apps/".
        return getDataPkgPath(context) + "/.dygameres.apps/";
    }


    ArrayList<GaltenorAppInfo> parseAppList(String configPath) {
        // A type of -1 turns off the strict gtype match further on in parsing.
        return parseAppList(configPath, -1);
    }

    ArrayList<GaltenorAppInfo> parseAppList(String configPath, int type) {
        return parseAppList(configPath, type, 0);
    }

    ArrayList<GaltenorAppInfo> parseAppList(String configPath, int type, int uid) {
        return parseAppList(configPath, type, uid, null);
    }


    /**
     * A non-negative type keeps only entries with that gtype, uid is set on every returned entry,
     * and a non-empty library keeps only entries whose glib equals it.
     */
    ArrayList<GaltenorAppInfo> parseAppList(String configPath, int type, int uid, String library) {
        boolean filterByLib = !TextUtils.isEmpty(library);
        ArrayList<GaltenorAppInfo> appList = new ArrayList<>();
        ArrayList<GaltenorAppInfo> dyappList = new ArrayList<>();
        File f = new File(configPath);
        ready = true;
        if (f.exists()) {
            String str = "";
            try {
                InputStreamReader isr = new InputStreamReader(
                        new FileInputStream(f), "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String temp = null;
                // readLine strips the line breaks, so the lines are joined with nothing between
                // them. A read error is only logged, and whatever text was read up to that point
                // is still parsed.
                while ((temp = br.readLine()) != null) {
                    str += temp;
                }
                isr.close();
            } catch (Exception e) {
                Log.d("InitialData", "e=" + e);
            }
            String strXml = null;
            if (str != null) {
                try {
                    // A file holding only whitespace gives an empty list.
                    if (str.trim().equals("")) {
                        return dyappList;
                    }
                    strXml = str;

                    // Bare ampersands are escaped; those that already start an entity are kept.
                    if (strXml != null) {
                        // For example, "A & B" becomes "A &amp; B", while "&lt;" and "&#38;" stay
                        // unchanged.
                        strXml = strXml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
                    }
                } catch (Exception e) {
                    Log.d("InitialData", "parseDownloadedAppListConfig e" + e);
                    e.printStackTrace();
                    return appList;
                }

                ByteArrayInputStream iss = null;
                XmlPullParser parser = Xml.newPullParser();

                try {
                    iss = new ByteArrayInputStream(strXml.getBytes());
                    parser.setInput(iss, "UTF-8");
                    int event = parser.getEventType();

                    // parse xml
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Only "glist" start tags are acted on, and the tag name is
                                // matched without regard to case; every other event just moves the
                                // parser on.
                                if (parser.getName().equalsIgnoreCase("glist")) {
                                    String gid = parser.getAttributeValue(null, "gid");
                                    String gver = parser.getAttributeValue(null, "gver");
                                    String gname = parser.getAttributeValue(null, "gname");
                                    String glib = parser.getAttributeValue(null, "glib");
                                    // An entry whose glib is missing or different is skipped. The
                                    // event has already been advanced, so continue goes back to
                                    // the loop test without reaching the parser.next() at the
                                    // bottom a second time.
                                    if (filterByLib &&
                                            !library.equals(glib)) {
                                        event = parser.next();
                                        continue;
                                    }
                                    String savepath = parser.getAttributeValue(null, "savepath");
                                    String gpath = parser.getAttributeValue(null, "gpath");
                                    String gtype = parser.getAttributeValue(null, "gtype");

                                    String flag = parser.getAttributeValue(null, "flag");

                                    String gsid = parser.getAttributeValue(null, "gsid");
                                    String adt = parser.getAttributeValue(null, "adt");
                                    // An entry without gsid reuses gid, which must then parse as a
                                    // long for the GaltenorAppInfo constructor.
                                    if (gsid == null) {
                                        gsid = gid;
                                    }

                                    if (gname != null) {
                                        // Turns any literal "&amp;" that is still in the decoded
                                        // name back into "&".
                                        gname = gname.replaceAll("&amp;", "&");
                                    }

                                    boolean canAdd = true; //false -- don't add

                                    // The default jar sits beside the config's folder. For
                                    // example, ".../game_res/3rd/config/app_list.config" with glib
                                    // "com.x" gives ".../game_res/3rd/jar/com.x.jar".
                                    String configDir = configPath.substring(0, configPath.lastIndexOf("/"));
                                    // 未指定savepath时使用默认jar路径
                                    if (savepath == null || savepath.length() == 0) {
                                        savepath = configDir.substring(0, configDir.lastIndexOf("/")) + "/jar/" + glib + ".jar";
                                    }

                                    File saveFile = new File(savepath);
                                    // An entry is only kept when its jar is an existing regular
                                    // file. Even then, a jar under game_res/3rd/ with a
                                    // non-negative gtype that differs from the requested type is
                                    // dropped. With type -1, gtype "1" gives 1 != -1, so such
                                    // entries are excluded.
                                    if (savepath != null && saveFile.exists() && saveFile.isFile()) {
                                        canAdd = true;
                                        if (gtype != null && Integer.parseInt(gtype) >= 0 &&
                                                Integer.parseInt(gtype) != type &&
                                                savepath != null && savepath.contains("game_res/3rd/")
                                                ) {
                                            canAdd = false;
                                        }
                                    } else {
                                        canAdd = false;
                                    }

                                    // When a type is requested, gtype must equal it and adt must
                                    // not be "0". A gtype that is not a number throws, and the
                                    // outer catch then ends the parse, returning the entries
                                    // gathered so far.
                                    if (gtype != null && type >= 0) {
                                        if (Integer.parseInt(gtype) != type || "0".equals(adt)) {
                                            canAdd = false;
                                        }
                                    }

                                    if (canAdd) {
                                        String ppath = parser.getAttributeValue(null, "ppath");
                                        // Long.parseLong throws if gsid, or gid used in its place,
                                        // is missing or not numeric, and that ends the parse in
                                        // the same way.
                                        GaltenorAppInfo app = new GaltenorAppInfo(appContext,
                                                glib, gname, null, ppath,
                                                savepath, flag, gtype, gid, Long.parseLong(gsid));
                                        boolean isHide = false;
                                        try {
                                            // Compares the new entry only with earlier kept
                                            // entries that have the same package and where both
                                            // types are 1. New gid 500 against existing 20000
                                            // removes the existing one. New gid 200000 against
                                            // existing 5000 hides the new one. New gid 50000
                                            // against existing 5000 keeps both, because the two
                                            // cut-offs differ.
                                            Iterator<GaltenorAppInfo> iterator = appList.iterator();
                                            while (iterator.hasNext()) {
                                                GaltenorAppInfo dyApp = iterator.next();
                                                if (glib.equals(dyApp.getAppPackageName())) {
                                                    if (dyApp.getGameType() != null && gtype != null &&
                                                            Integer.parseInt(gtype) == 1 &&
                                                            Integer.parseInt(dyApp.getGameType()) == 1) {
                                                        // 同包名且gtype均为1时,按gid决定保留哪一个
                                                        if (Integer.parseInt(gid) < 100000 && Integer.parseInt(dyApp.getGameId()) > 10000) {
                                                            // 新gid<100000且已有项gameId>10000时,移除已有项
                                                            iterator.remove();
                                                            continue;
                                                        }
                                                        if (Integer.parseInt(gid) >= 100000 && Integer.parseInt(dyApp.getGameId()) < 10000) {
                                                            isHide = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // 比较时解析失败则按未隐藏处理
                                        }
                                        // The uid is stamped on the entry just before it is added,
                                        // so every returned entry carries the caller's uid.
                                        if (!isHide) {
                                            app.setUid(uid);
                                            appList.add(app);
                                        }
                                    }
                                }
                                break;

                        }
                        event = parser.next();
                    }
                    iss.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // Malformed XML deletes the config file, so the next load finds no file and
                    // returns an empty list. Other exceptions leave the file in place and return a
                    // partial list.
                    f.delete();
                    Log.d("InitialData", "invalid xml deleted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // A missing config file also ends here, with an empty list.
        return appList;
    }

}
