package com.google.api.client.tasks;

/**
 * A JSON feed; executeGet is the calendar Feed's, read with the parser the caller added to the
 * transport.
 */
public class Feed extends com.google.api.client.calendar.Feed {
}
