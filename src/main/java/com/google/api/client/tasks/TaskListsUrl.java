package com.google.api.client.tasks;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

/*
 * URL of the user's task lists
 */
public class TaskListsUrl extends GoogleUrl {
    /** Root URL for the Tasks API task lists. */
    public static final String ROOT_URL = "https://www.googleapis.com/tasks/v1/users/@me/lists";

    /** Maximum number of results to return. */
    @Key
    Integer maxResults = 100;

    /** API key sent with the request. */
    @Key
    String key = "YOUR_API_KEY";

    /**
     * Every request asks for pretty-printed JSON. maxResults limits a response to 100 lists.
     */
    public TaskListsUrl(String encodedUrl) {
      super(encodedUrl);
      prettyprint = true;
      this.alt = "json";
    }

    private static TaskListsUrl forRoot() {
      return new TaskListsUrl(ROOT_URL);
    }

    /**
     * Adds no path parts; the root URL is the lists collection itself.
     */
    public static TaskListsUrl forTaskListsFeed() {
      return forRoot();
    }
}
