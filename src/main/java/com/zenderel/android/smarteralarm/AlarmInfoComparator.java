package com.zenderel.android.smarteralarm;

import java.util.Comparator;

public class AlarmInfoComparator implements Comparator<AlarmInfo> {

	@Override
	public int compare(AlarmInfo object1, AlarmInfo object2) {
		Integer obj1 = new Integer(object1.mPriority);
		Integer obj2 = new Integer(object2.mPriority);
		int cmp = obj1.compareTo(obj2);
		return cmp;
	}

}
