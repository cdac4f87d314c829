/*
 * Runs microphone capture on its own thread for a waveform display. `run` blocks on `mutex` until
 * `setRecording(true)`, then records 16-bit PCM at the set frequency and channel configuration.
 * The channel configuration defaults to the mono value from `ParametersReflector`. On each read,
 * the newest 256 samples go to `SignalPower` for bias and range, and then to the view. The
 * recording flag is the only state shared between threads, and it is guarded by `mutex`.
 */
package com.zenderel.android.smarteralarm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zenderel.android.smarteralarm.views.WaveformView;

public class VisualizerSafeThread extends Thread {

	private final Object mutex = new Object();
	/**
	 * Written and read under `mutex`. That lock gives the wait and notify handshake, and
	 * `volatile` also makes the value visible.
	 */
	private volatile boolean mIsRecording;
	private WaveformView mWaveformView;
	private int mFrequency;
	public static final int FREQUENCY = 8000;
	public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final int INPUT_BLOCK_SIZE = 256;
	private int mChannelConfiguration;

	public VisualizerSafeThread(WaveformView waveformView) {
		this.mWaveformView = waveformView;
		setName("VisualizerSafeThread");
		setFrequency(FREQUENCY);
		setChannelConfiguration(ParametersReflector.CHANNEL_IN_MONO());
		setRecording(false);
	}

	@Override
	public void run() {
		synchronized (mutex) {
			// Looping on the flag handles wakeups that occur without a notify. If recording was
			// set before `start`, no wait happens at all.
			while (!this.mIsRecording) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					// An interrupt while waiting ends the thread with this exception, before any
					// recorder is created.
					throw new IllegalStateException("Wait() interrupted!", e);
				}
			}
		}

		// `getMinBufferSize` returns a size in bytes. Below, the same number serves as the length
		// of the short array and as the read count.
		int bufferSize = AudioRecord.getMinBufferSize(getFrequency(),
				getChannelConfiguration(), getAudioEncoding());

		AudioRecord recordInstance = new AudioRecord(
				MediaRecorder.AudioSource.MIC, getFrequency(),
				getChannelConfiguration(), getAudioEncoding(), bufferSize);

		// If initialisation fails, the recorder is released, the flag is cleared and run ends, and
		// a Thread cannot be started again.
		if (recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
			recordInstance.release();
			setRecording(false);
			return;
		}

		short audioBuffer[] = new short[bufferSize];

		recordInstance.startRecording();

		// setRecording(false) ends the loop after the current read returns, and then the recorder
		// is stopped and released, as it is when a read error throws.
		try {
			while (isRecording()) {

				// Blocks until samples arrive. Returns the number of shorts read, or a negative
				// error code, which is checked next.
				int bufferReadResult = recordInstance.read(audioBuffer, 0, bufferSize);

				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				} else if (bufferReadResult == AudioRecord.ERROR || bufferReadResult == AudioRecord.ERROR_DEAD_OBJECT) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR or ERROR_DEAD_OBJECT");
				}
				processAudio(audioBuffer, bufferReadResult);
			}
		} finally {
			recordInstance.stop();
			recordInstance.release();
		}

	}

	private void processAudio(short[] audio, int bufferReadResult) {
		// Reads shorter than 256 samples are skipped. For example, a read of 1000 samples analyses
		// and draws samples 744 to 999.
		if (bufferReadResult >= INPUT_BLOCK_SIZE	&& audio.length >= bufferReadResult) {
			// Calculate bias and range for PCM visualization
			float[] output = new float[2];
			SignalPower.biasAndRange(audio, bufferReadResult - INPUT_BLOCK_SIZE,	INPUT_BLOCK_SIZE, output);
			float levelRangeDb = output[1];
			float levelBiasDb = output[0];
		
			// The range is kept at 1 dB or more, so the view never receives a range below 1.
			if (levelRangeDb < 1.f) {
				levelRangeDb = 1.f;
			}

			if (mWaveformView != null) {
				mWaveformView.updateData(audio, bufferReadResult - INPUT_BLOCK_SIZE,
					INPUT_BLOCK_SIZE, levelBiasDb, levelRangeDb);
			}
		}
	}

	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			mIsRecording = isRecording;
			if (mIsRecording) {
				// Only the `run` thread waits, and only for true, so one `notify` on true is
				// enough. Setting false needs no wakeup.
				mutex.notify();
			}
		}
	}

	public boolean isRecording() {
		synchronized (mutex) {
			return mIsRecording;
		}
	}

	/**
	 * Frequency and channel configuration are read once, when recording begins, so changing them
	 * afterwards does not affect a recorder already created.
	 */
	public void setFrequency(int frequency) {
		this.mFrequency = frequency;
	}

	public int getFrequency() {
		return mFrequency;
	}

	public int getAudioEncoding() {
		return AUDIO_ENCODING;
	}

	public void setChannelConfiguration(int channelConfiguration) {
		this.mChannelConfiguration = channelConfiguration;
	}

	public int getChannelConfiguration() {
		return mChannelConfiguration;
	}
}
