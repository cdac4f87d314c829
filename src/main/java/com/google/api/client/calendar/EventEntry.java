package com.google.api.client.calendar;

import android.content.Context;

import com.zenderel.android.smarteralarmfull.R;
import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * An Entry for an Event
 *
 */
public class EventEntry extends Entry {
  
  @Key
  public String title;
  
  @Key
  public String content;
  
  @Key("gd:when")
  public When when;

  /**
   * The casts depend on the superclass returning an EventEntry at runtime; anything else throws
   * ClassCastException.
   */
  @Override
  public EventEntry clone() {
    return (EventEntry) super.clone();
  }

  @Override
  public EventEntry executeInsert(HttpTransport transport, GoogleUrl eventFeedUrl) throws IOException {
    return (EventEntry) super.executeInsert(transport, eventFeedUrl);
  }
  
  public EventEntry executePatchRelativeToOriginal(HttpTransport transport,
      EventEntry original) throws IOException {
    return (EventEntry) super.executePatchRelativeToOriginal(transport, original);
  }
  /**
   * Returns a text representation of the entry, including the title, time (start to finish), and an optional description of the event
   * @param includeContent If true, the returned text will include the content of this event if the content field is valid 
   * @return the summary text, or an empty string if the entry has no time
   */
  public String getSummary(Context context, boolean includeContent) {
    // Returns "" when there is no when. Otherwise when.startTime must be non-null, and titled
    // events also need endTime, because formattedTime reads their length.
    String summary = "";
    
    if(when !=null) {
      // A null or empty title, or one containing "no title" in any case, is spoken as untitled
      // with only the start time.
      if (title==null||title.equals("")||title.toLowerCase().contains("no title")) {
        summary += context.getString(R.string.untitled_google_event, When.formattedTime(context, when.startTime));
      } else {
        summary += context.getString(R.string.titled_google_event, title, When.formattedTime(context, when.startTime),
            When.formattedTime(context, when.endTime));
      }
    
      if(includeContent){
        // Content is appended after a localized prefix and ends with ". ".
        if (content!=null&&!content.equals("")) {
          summary += context.getString(R.string.more_info_google_event)
                  + content + ". ";
        }
      }
         
    }
    return summary;
  }
}
