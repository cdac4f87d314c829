package com.google.api.client.calendar;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;

/**
 * A feed (Atom for the calendar, JSON for tasks), read with the parser the caller added to the
 * transport.
 */
public class Feed {

  public static <T extends Feed> T executeGet(HttpTransport transport, GoogleUrl url, Class<T> feedClass)
      throws IOException {
    HttpRequest request = transport.buildGetRequest();
    request.url = url;
    return request.execute().parseAs(feedClass);
  }
}
