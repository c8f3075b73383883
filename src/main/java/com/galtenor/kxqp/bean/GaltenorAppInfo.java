/*
 * Data holder for one game or app entry. The constructor fills the identity, display and location
 * fields, and uid has its own getter and setter. Getters exist for the game id, type, package name
 * and path, while callers read and write the public fields directly. toString prints most fields,
 * several under short labels, for logging.
 */
package com.galtenor.kxqp.bean;

import android.content.Context;
import android.graphics.Bitmap;

public class GaltenorAppInfo {
    /**
     * Held as a strong reference, so whatever Context is passed in stays reachable as long as this
     * entry does.
     */
    private Context context;
    private String gameId;
    private String appPackageName;
    private String appName;
    @Deprecated
    private Bitmap appIcon;
    private String iconPath;
    private String path;
    private String flag;
    private String gameType;
    private boolean isNew;
    private int size;
    private int downloadStatus;
    private int downloadProgress;
    private int playTime;
    private long sortId;
    private boolean forceUpdate;
    private boolean isPreToList;
    /**
     * 0 until setUid is called.
     */
    private int uid;
    private boolean isAnima;

    private String url;
    private String probability;
    private String timeText;

    private String notifyMessage;
    private String notifyTitle;

    private String downloadMd5;

    private String newMd5;

    private String oldMd5;

    private String patch;

    private int versionCode;

    /**
     * Public flags and counters start at Java defaults unless given a value here; enabled and
     * visible start false.
     */
    public boolean enabled = false;

    public int appType;

    public int channelId;

    public String adTitle;

    public String adPicture;

    public boolean rename;

    public String getTime;

    /**
     * Starts at 8 rather than 0.
     */
    public int maxCount = 8;

    public String promoMessage;

    public String promoIcon;

    public int advIconIndex;

    /**
     * note, infoText, mainObb, patchObb and extraInfo start as empty strings, so toString shows
     * blanks rather than null for the ones it prints.
     */
    public String note = "";

    public int count;

    public int retryCount = 0;

    private String infoText = "";

    private String mainObb = "";
    private String patchObb = "";

    private String extraInfo = "";

    public boolean visible = false;

    /**
     * Takes ten values; every other field keeps its default, for example uid 0, maxCount 8 and
     * retryCount 0.
     */
    public GaltenorAppInfo(Context context, String appPackageName, String appName,
                              Bitmap appIcon, String iconPath, String path, String flag, String gameType, String gameId,
                              long sortId) {
        this.context = context;
        this.appPackageName = appPackageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.iconPath = iconPath;
        this.path = path;
        this.flag = flag;
        this.gameType = gameType;
        this.gameId = gameId;
        this.sortId = sortId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameType() {
        return gameType;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getPath() {
        return path;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Several labels are shortened, such as cid for channelId, tm for timeText and dmd5, nmd5
        // and omd5 for the md5 fields, and versionCode is printed inside quotes. enabled, visible,
        // maxCount, note, retryCount, infoText and extraInfo are not printed.
        return "GaltenorAppInfo{" +
                "appType=" + appType +
                ", cid=" + channelId +
                ", mainObb=" + mainObb +
                ", patchObb=" + patchObb +
                ", adt='" + adTitle + '\'' +
                ", adp='" + adPicture + '\'' +
                ", rename=" + rename +
                ", getime='" + getTime + '\'' +
                ", promsg='" + promoMessage + '\'' +
                ", proic='" + promoIcon + '\'' +
                ", advIconIndex=" + advIconIndex +
                ", count=" + count +
                ", context=" + context +
                ", gameId='" + gameId + '\'' +
                ", appPackageName='" + appPackageName + '\'' +
                ", appName='" + appName + '\'' +
                ", appIcon=" + appIcon +
                ", iconPath='" + iconPath + '\'' +
                ", path='" + path + '\'' +
                ", flag='" + flag + '\'' +
                ", gameType='" + gameType + '\'' +
                ", isNew=" + isNew +
                ", size=" + size +
                ", downloadStatus=" + downloadStatus +
                ", downloadProress=" + downloadProgress +
                ", playTime=" + playTime +
                ", sortId=" + sortId +
                ", forceUpdate=" + forceUpdate +
                ", isPreToList=" + isPreToList +
                ", uid=" + uid +
                ", isAnima=" + isAnima +
                ", url='" + url + '\'' +
                ", probabity='" + probability + '\'' +
                ", tm='" + timeText + '\'' +
                ", notifymsg='" + notifyMessage + '\'' +
                ", notifytitle='" + notifyTitle + '\'' +
                ", dmd5='" + downloadMd5 + '\'' +
                ", nmd5='" + newMd5 + '\'' +
                ", omd5='" + oldMd5 + '\'' +
                ", patch='" + patch + '\'' +
                ", versionCode='" + versionCode + '\'' +
                '}';
    }
}
