/*
 * Builds the address of a calendar event feed. Each @Key field is a query parameter named by its
 * key, such as max-results or start-min, and the constructor takes the base URL.
 */
package com.google.api.client.calendar;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

/**
 * URL of a calendar event feed; the fields are its query parameters.
 */
public class EventUrl extends GoogleUrl {

  @Key("max-results")
  public Integer maxResults;

  @Key("orderby")
  public String orderBy;

  @Key("sortorder")
  public String sortOrder;

  @Key("start-min")
  public String startMin;

  @Key("start-max")
  public String startMax;

  public EventUrl(String url) {
    super(url);
  }

  public static EventUrl forDefaultPrivateFullEventFeed() {
    // Starts from the default private full feed, with no query parameters set.
    return new EventUrl("https://www.google.com/calendar/feeds/default/private/full");
  }
}
