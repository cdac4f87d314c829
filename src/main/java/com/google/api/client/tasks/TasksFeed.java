/*
 * Binds the items array of a tasks response to a list of tasks and fetches it for a given tasks
 * URL.
 */
package com.google.api.client.tasks;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

public class TasksFeed extends Feed {

  @Key
  List<Task> items;

  public static TasksFeed executeGet(HttpTransport transport, TasksUrl tasksUrl) throws IOException {
    return Feed.executeGet(transport, tasksUrl, TasksFeed.class);
  }

  public List<Task> getItems() {
    return items;
  }
}
