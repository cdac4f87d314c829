/*
 * Holds the start and end attributes of an event's time element and turns either timestamp into
 * text ready for speech.
 */
package com.google.api.client.calendar;

import android.content.Context;
import android.text.format.DateFormat;

import com.zenderel.android.smarteralarm.activities.AlarmPreferences;
import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarmfull.R;
import com.google.api.client.util.Key;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>A class representing one entry from the XML list of TimeFrame entries </p>
 */
public class When {
  
  @Key("@startTime")
  public String startTime;
  
  @Key("@endTime")
  public String endTime;

  /**
   * Picks the format by length: exactly ten characters is read as a date only and shown with a
   * localized weekday, month and day pattern. Anything longer is parsed with time to milliseconds,
   * shown as hour and minute in 12- or 24-hour style per the alarm preference, then passed to the
   * speech formatter. time must not be null.
   */
  public static String formattedTime(Context context, String time) {
    if(time.length()==10){
      //Date only
      SimpleDateFormat RFC3339 = new SimpleDateFormat("yyyy-MM-dd");
      try {
        Date dt = RFC3339.parse(time);
        CharSequence d = DateFormat.format(context.getString(R.string.full_wday_month_day_no_year), dt);
        return d.toString();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      //Time too as well
      SimpleDateFormat RFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
      try {
        Date dt = RFC3339.parse(time);
        CharSequence t = DateFormat.format(AlarmPreferences.get24HourMode(context)?"k:mm":"h:mm aa", dt);
        String timeString = t.toString();
        return SmarterAlarm.formatTimeForTTS(timeString);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Reached only when parsing or formatting threw; the error is logged and the caller gets empty
    // text.
    return "";
  }
}
