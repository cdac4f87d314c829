package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmModule {
    public static final String MODULE_FINISHED = "module_finished";
    public static final String SERVICE_ID = "service_id";

    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    protected long mServiceId;

    public AlarmModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
        mContext = context;
        mSharedPreferences = sharedPreferences;
        mServiceId = serviceId;
    }

    public void cacheInformation(boolean broadcastOnUpdate) { }

    public void broadcastModuleFinished() {
        Intent intent = new Intent(MODULE_FINISHED);
        intent.putExtra(SERVICE_ID, mServiceId);
        mContext.sendBroadcast(intent);
    }
}
