/*
 * Models an event feed as a list of event entries and fetches one from an event URL.
 */
package com.google.api.client.calendar;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An Atom Feed of Event Entries 
 *
 */
public class EventFeed extends Feed {
  
  /**
   * Each element named entry in the feed is bound into this list, which starts empty.
   */
  @Key("entry")
  public List<EventEntry> events = new ArrayList<EventEntry>();

  public static EventFeed executeGet(HttpTransport transport, EventUrl eventFeedUrl)
      throws IOException {
    return Feed.executeGet(transport, eventFeedUrl, EventFeed.class);
  }

}
