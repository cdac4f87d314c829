/*
 * Keeps the bound service's instance while connected and forwards updateFeed to it. Calls made
 * before connection, or after disconnection, are silently ignored.
 */
package com.zenderel.android.smarteralarm.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SmarterAlarmServiceConnection implements ServiceConnection {
    private SmarterAlarmService mService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = ((SmarterAlarmService.MyBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    public void updateFeed() {
        if (mService != null)
        	mService.updateFeed();
    }
}
