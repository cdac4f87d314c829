/*
 * Holds one feed's name, titles and descriptions; mSummary is built once here: the name plus ": "
 * when non-empty, then each title ending in ". . . . ", or empty with no titles.
 */
package com.zenderel.android.smarteralarm.modules;

import java.util.ArrayList;

public class RSSInfo{
	public String mName;
	public ArrayList<String> mTitles;
	public ArrayList<String> mDescriptions;
	public String mSummary;
	
	public RSSInfo(String name, ArrayList<String> titles, ArrayList<String> descriptions){
		mName = name;
		mTitles = titles;
		mDescriptions = descriptions;
		
		mSummary = "";
		if (titles.size() > 0){
			if (!name.equals("")){
				mSummary += name +": ";
			}
			for (int i=0; i<titles.size(); i++){
				mSummary += mTitles.get(i)+". . . . ";
			}
		}
	}
}
