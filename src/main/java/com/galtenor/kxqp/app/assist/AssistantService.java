/*
 * Service that stops itself as soon as it is created and returns null from onBind. Apart from
 * logging, starting it does nothing.
 */
package com.galtenor.kxqp.app.assist;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AssistantService extends Service {
    public AssistantService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AssistantService", "onCreate: ");
        // 创建后立即停止自身
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("AssistantService", "onBind: ");
        return null;
    }

}
