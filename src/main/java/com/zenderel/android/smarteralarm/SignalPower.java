package com.zenderel.android.smarteralarm;

public class SignalPower {

	/**
	 * Puts the mean of data[start .. start + length - 1] in out[0] and the largest distance of
	 * one of those samples from that mean in out[1].
	 */
	public static void biasAndRange(short[] data, int start, int length, float[] out) {
		float sum = 0;
		for (int i = start; i < start + length; i++) {
			sum += data[i];
		}
		float bias = sum / length;
		float range = 0;
		for (int i = start; i < start + length; i++) {
			range = Math.max(range, Math.abs(data[i] - bias));
		}
		out[0] = bias;
		out[1] = range;
	}
}
