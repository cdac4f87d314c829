/*
 * Orders AlarmInfo by ascending priority, so priority 1 sorts before 3; comparing Integers avoids
 * the overflow that subtracting the priorities could cause.
 */
package com.zenderel.android.smarteralarm;

import java.util.Comparator;

public class AlarmInfoComparator implements Comparator<AlarmInfo> {

	@Override
	public int compare(AlarmInfo object1, AlarmInfo object2) {
		return Integer.valueOf(object1.mPriority).compareTo(object2.mPriority);
	}

}
