/*
 * Pairs an alarm message with the priority that AlarmInfoComparator sorts it by.
 */
package com.zenderel.android.smarteralarm;

public class AlarmInfo {
	public int mPriority;
	public String mInfo;
	
	public AlarmInfo(int priority, String info) {
		mInfo = info;
		mPriority = priority;
	}
}
