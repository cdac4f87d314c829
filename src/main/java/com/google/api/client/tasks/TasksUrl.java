/*
 * Builds the query URL for the tasks of one list, with JSON output and filters for deleted, hidden
 * and completed tasks and a due range, all carried as query fields.
 */
package com.google.api.client.tasks;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TasksUrl extends GoogleUrl {
  
  /** Root URL for the Tasks API task lists. */
  public static final String ROOT_URL = "https://www.googleapis.com/tasks/v1/lists";

  /** Maximum number of results to return. */
  @Key
  Integer maxResults = 100;
  
  /**
   * Filter flags are kept as the strings true or false because they are sent as query values.
   */
  @Key
  String showDeleted = "false";
  
  @Key
  String showHidden = "false";
  
  @Key
  String showCompleted = "false";
  
  @Key
  String dueMax = "2031-01-01";
  
  @Key
  String dueMin = "1970-01-01";

  /** API key sent with the request. */
  @Key
  String key = "YOUR_API_KEY";

  public TasksUrl(String encodedUrl) {
    super(encodedUrl);
    this.alt = "json";
    prettyprint = true;
  }
  
  private static TasksUrl forRoot() {
    return new TasksUrl(ROOT_URL);
  }
  
  public void setShowCompleted (boolean showCompletedTasks){
    if (showCompletedTasks) {
      this.showCompleted = "true";
    } else {
      this.showCompleted = "false";
    }
  }
  
  /**
   * When on, both bounds become today's local date with a midnight UTC time appended, so only
   * tasks due today match. When off, both bounds are cleared to null.
   */
  public void setDueToday (boolean showTasksDueToday) {
    if (showTasksDueToday) {
      Calendar c = Calendar.getInstance();
      c.setTime(new Date());
        
      SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      this.dueMax = ISO8601.format(c.getTime()) + "T00:00:00.000Z";
      this.dueMin = ISO8601.format(c.getTime()) + "T00:00:00.000Z";
    } else {
      this.dueMax = null;
      this.dueMin = null;
    }
  }
  
  public static TasksUrl forTasksFeed(String taskListId) {
    TasksUrl result = forRoot();
    result.pathParts.add(taskListId);
    result.pathParts.add("tasks");
    return result;
  }

  public static TasksUrl forDefaultTasksFeed() {
    TasksUrl result = forRoot();
    result.pathParts.add("@default");
    result.pathParts.add("tasks");
    return result;
  }

}
