/*
 * Holds the id and title of one task list from the lists response.
 */
package com.google.api.client.tasks;

import com.google.api.client.util.Key;

public class TaskList {
  @Key
  String id;
  @Key
  String title;

  public String getTitle() {
    return title;
  }

  public String getId() {
    return id;
  }
}
