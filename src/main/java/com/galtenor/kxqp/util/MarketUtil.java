package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开某个包名的市场页面
 */

public class MarketUtil {

    public static void openMarket(Context context, String packageName) {
        try {
            launchMarketIntent(context, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void launchMarketIntent(Context context, String packageName) {
        // List order is the priority; the first store with a handler wins and the method returns.
        List<String> markets = new ArrayList<>();
        markets.add("com.huawei.appmarket");
        markets.add("com.oppo.market");
        markets.add("com.lenovo.leos.appstore");
        markets.add("com.bbk.appstore");
        markets.add("com.meizu.mstore");
        markets.add("com.sec.android.app.samsungapps");
        markets.add("com.xiaomi.market");
        markets.add("com.tencent.android.qqdownloader");
        markets.add("com.baidu.appsearch");
        markets.add("com.dragon.android.pandaspace");
        markets.add("com.hiapk.marketpho");
        markets.add("com.qihoo.appstore");
        markets.add("com.wandoujia.phoenix2");
        markets.add("com.pp.assistant");
        markets.add("com.uc.appstore");
        markets.add("cn.goapk.market");

        for (int i = 0; i < markets.size(); i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage(markets.get(i));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (hasHandler(context, intent)) {
                context.startActivity(intent);
                return;
            }
        }
        // Fallback without setPackage, so any handler may open the link. If none exists, nothing
        // happens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (hasHandler(context, intent)) {
            context.startActivity(intent);
        }
    }

    private static boolean hasHandler(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Flag 0 queries all matching activities. An empty list means no handler, so that
            // store is skipped; a lookup exception also counts as no handler.
            List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, 0);
            return !appList.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
