/*
 * Passes the text-to-speech engine's init result to the activity: `configureTTS` on `SUCCESS`,
 * `configurationError` for any other status.
 */
package com.zenderel.android.smarteralarm;

import android.speech.tts.TextToSpeech;

import com.zenderel.android.smarteralarm.activities.SmarterAlarm;

public class SmarterAlarmTTSOnInitListener implements TextToSpeech.OnInitListener {

	public SmarterAlarm mSmarterAlarm;
	
	public SmarterAlarmTTSOnInitListener(SmarterAlarm smarterAlarm) {
		this.mSmarterAlarm = smarterAlarm;
	}
	
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			mSmarterAlarm.configureTTS();
		} else {
			mSmarterAlarm.configurationError();
		}
	}

}
