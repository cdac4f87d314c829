/*
 * Holds one Facebook event and formats its display summary once, at construction, from the
 * facebook_event string with name, time, location and RSVP status. mSummary does not follow later
 * changes to the other fields.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.res.Resources;
import android.text.format.DateFormat;

import com.zenderel.android.smarteralarmfull.R;

import java.util.Date;

public class FacebookEventInfo {
    public String mName;
    public String mLocation;
    public String mRSVPStatus;
    public Date mTime;
    public String mSummary;

    public FacebookEventInfo(Resources resources, String name, String location, String RSVPStatus, Date time) {
        mName = name;
        mLocation = location;
        mRSVPStatus = RSVPStatus;
        mTime = time;

        // Time of day only, on a 12-hour clock with a marker, e.g. 7:05 PM.
        String eventTime = DateFormat.format("h:mm aa", mTime).toString();
        mSummary = resources.getString(R.string.facebook_event, mName, eventTime, mLocation, mRSVPStatus);
    }
}
