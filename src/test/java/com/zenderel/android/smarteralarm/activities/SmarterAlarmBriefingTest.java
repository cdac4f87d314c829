/*
 * Robolectric tests cover the spoken side of SmarterAlarm: the pre-alarm ringtone followed by the
 * briefing, the "hear" button that waits for a service update, and the voice visualization thread
 * that runs only while speech plays. start() seeds activation and a user name, launches the
 * activity with or without KEY_ALARM_MODE, and reports a successful engine start. tts() always
 * returns the shadow of the most recent TextToSpeech, which is the instance the activity created.
 * Time is advanced by idling the main looper, and outside events such as the update broadcast or
 * the end of an utterance are injected by hand.
 */
package com.zenderel.android.smarteralarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.zenderel.android.smarteralarm.VisualizerSafeThread;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;
import com.zenderel.android.smarteralarmfull.R;

@RunWith(RobolectricTestRunner.class)
public class SmarterAlarmBriefingTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);

	/** Starts the activity (in alarm mode or not) with its speech engine up. */
	private SmarterAlarm start(boolean alarmMode) {
		// activated=true keeps the license dialogs away, and the name "Sam" becomes part of the
		// greeting "Good morning Sam.".
		mPrefs.edit().putBoolean("activated", true).putString("name", "Sam").commit();
		Intent intent = new Intent(mApp, SmarterAlarm.class).putExtra(SmarterAlarm.KEY_ALARM_MODE, alarmMode);
		SmarterAlarm activity = Robolectric.buildActivity(SmarterAlarm.class, intent).setup().get();
		// The test reports a successful engine start by hand, so the activity can begin speaking.
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return activity;
	}

	private static ShadowTextToSpeech tts() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void preAlarmThenBriefingByPriority() {
		String ringtone = "content://media/internal/audio/media/7";
		// Registers a 60000 ms duration for the ringtone URI, so the shadow player can prepare and
		// start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(ringtone)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer created, so the test can inspect the pre-alarm player once
		// the activity has made it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Quotes get priority 1 and birthday gets 3. The expected order Q, W, N, B, H follows from
		// these priorities, and the empty stock text is not spoken at all.
		mPrefs.edit().putBoolean("pre_alarm_enabled", true).putInt("pre_alarm_time", 30).putString("pre_alarm_ringtone", ringtone)
				.putString("custom_message", "Drink water").putBoolean("read_label", true)
				.putString("weather_information", "W").putString("news_information", "N").putString("history_information", "H")
				.putString("birthday_information", "B").putString("quotes_information", "Q").putString("stock_information", "")
				.putInt("quotes_priority", 1).putInt("birthday_priority", 3).commit();
		SmarterAlarm activity = start(true);
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
		// Nothing is spoken while the pre-alarm ringtone plays.
		assertNull(tts().getLastSpokenText());

		// Advancing 30 seconds matches pre_alarm_time = 30. This ends the player and starts the
		// briefing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		List<String> spoken = tts().getSpokenTextList();
		assertEquals("Good morning Sam.", spoken.get(0));
		// The time sentence contains no colon, because clock times are rewritten into spoken words
		// first.
		assertTrue(spoken.get(1), spoken.get(1).startsWith("The time is ") && !spoken.get(1).contains(":"));
		assertTrue(spoken.get(2), spoken.get(2).startsWith("Today is "));
		assertEquals(Arrays.asList("Drink water", "Q", "W", "N", "B", "H"), spoken.subList(3, spoken.size()));

		// With read_label on, a label is said first
		activity.playMainAlarm("Gym");
		// Index spoken.size() is the first utterance after the briefing, so the label is the next
		// thing said.
		assertEquals("Gym", tts().getSpokenTextList().get(spoken.size()));
	}

	@Test
	public void hearNowSpeaksAfterUpdateFinished() {
		SmarterAlarm activity = start(false);
		activity.findViewById(R.id.hear_button).performClick();
		Intent service = shadowOf(mApp).getNextStartedService();
		// Both extras must be set: the service is asked only to set itself up and to refresh the
		// data, with no briefing of its own.
		assertTrue(service.getBooleanExtra(SmarterAlarmService.KEY_SETUP_ONLY, false));
		assertTrue(service.getBooleanExtra(SmarterAlarmService.KEY_REQUEST_UPDATE, false));
		ProgressDialog updating = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(updating.isShowing());
		assertEquals(mApp.getString(R.string.updating_title), shadowOf(updating).getTitle().toString());
		// Speech stays silent while the progress dialog waits for the update.
		assertNull(tts().getLastSpokenText());

		// The UPDATE_FINISHED broadcast closes the progress dialog and starts the briefing, once
		// the main looper has run.
		mApp.sendBroadcast(new Intent(SmarterAlarmService.UPDATE_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(updating.isShowing());
		assertEquals("Good morning Sam.", tts().getSpokenTextList().get(0));
	}

	@Test
	public void visualizationStartsAndStopsWithSpeech() throws Exception {
		// A microphone that gives a block every few milliseconds
		final AtomicReference<AudioRecord> recorder = new AtomicReference<AudioRecord>();
		// Records each AudioRecord the visualizer opens. Each read sleeps 5 ms and reports a full
		// buffer, so the recording loop keeps running without spinning.
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder.set(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
					return sizeInShorts;
				}
			};
		});
		mPrefs.edit().putBoolean("voice_visualization", true).commit();
		// Takes the service's static wake lock, so the test can later check that the end of speech
		// releases it.
		SmarterAlarmService.acquireStaticLock(mApp);
		SmarterAlarm activity = start(true);
		VisualizerSafeThread visualizer = null;
		// The visualizer is found by scanning all live threads. If several match, the last one
		// seen is kept.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof VisualizerSafeThread && thread.isAlive()) {
				visualizer = (VisualizerSafeThread) thread;
			}
		}
		assertTrue(visualizer.isRecording());
		// Waits at most 500 × 10 ms = 5 s for the visualizer thread to open the microphone.
		for (int i = 0; i < 500 && recorder.get() == null; i++) {
			Thread.sleep(10);
		}
		assertTrue("recording", visualizer.isAlive() && visualizer.isRecording());

		// Speech done: the visualizer stops, the wake lock goes and the clock comes back
		tts().getUtteranceProgressListener().onDone(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		shadowOf(Looper.getMainLooper()).idle();
		// The join is bounded to 5 s, so a thread that never stops fails the next assertion
		// instead of hanging the test.
		visualizer.join(5000);
		assertFalse(visualizer.isAlive());
		assertEquals("microphone released", AudioRecord.STATE_UNINITIALIZED, recorder.get().getState());
		// The private static sWakeLock is read by reflection to check that it was released.
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getStaticField(SmarterAlarmService.class, "sWakeLock")).isHeld());
		assertNotNull(activity.findViewById(R.id.alarm_button));
	}
}
