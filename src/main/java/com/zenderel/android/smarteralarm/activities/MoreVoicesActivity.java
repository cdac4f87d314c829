package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.zenderel.android.smarteralarmfull.R;

/**
 * Explains where more voices come from and sends the user to the speech engine's voice installer.
 */
public class MoreVoicesActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voices);
	}

	// The layout's button calls this through android:onClick.
	public void installVoices(View view) {
		startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
	}
}
