/*
 * Forwards each module-finished broadcast to the service instance passed to the constructor.
 * Because the receiver needs that argument, the system cannot build it from the manifest, so it
 * has to be registered at run time.
 */
package com.zenderel.android.smarteralarm.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenderel.android.smarteralarm.modules.AlarmModule;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;

/**
 * Hands each module's finished broadcast, with the run id it carries, to the service.
 */
public class ModuleFinishedReceiver extends BroadcastReceiver {
	private SmarterAlarmService mService;

	public ModuleFinishedReceiver(SmarterAlarmService service) {
		mService = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver is ignored.
		if (AlarmModule.MODULE_FINISHED.equals(intent.getAction())) {
			// A broadcast that carries no run id reports 0 to the service.
			mService.moduleFinished(intent.getLongExtra(AlarmModule.SERVICE_ID, 0));
		}
	}
}
