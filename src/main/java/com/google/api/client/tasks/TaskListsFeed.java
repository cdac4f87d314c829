package com.google.api.client.tasks;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/*
 *   Represents the JSON object "items", which contains an array of other objects describing the user's different task lists.
 */
public class TaskListsFeed extends Feed {

  /**
   * There is no initializer, so this is null unless parsing sets it. Callers of getItems must
   * allow for null.
   */
  @Key
  List<TaskList> items;

  public static TaskListsFeed executeGet(HttpTransport transport, TaskListsUrl taskListsUrl) throws IOException {
    return Feed.executeGet(transport, taskListsUrl, TaskListsFeed.class);
  }

  public List<TaskList> getItems() {
    return items;
  }
}
