/*
 * Holds one task parsed from a task-list JSON response and builds a spoken summary of it. A caller
 * can instead mark the object as representing a whole list, and then only that list's title is
 * spoken.
 */
package com.google.api.client.tasks;

import android.content.Context;
import android.text.format.DateFormat;

import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarmfull.R;
import com.google.api.client.util.Key;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>A class representing one entry from the JSON array of task entries </p>
 */
public class Task {
  
  @Key
  String status;
  @Key 
  String due;
  @Key
  String title;
  @Key
  String notes;
  @Key
  String position;

  @Key String deleted;
  @Key String hidden;
  
  /**
   * Not bound from JSON; set through the setters below, it decides which summary getSummary
   * builds.
   */
  boolean isTaskList = false;
  String taskListTitle = "";

  public void setTaskList(boolean isTaskList) {
    this.isTaskList = isTaskList;
  }
    
  public void setTaskListTitle(String title) {
    this.taskListTitle = title;
  }
  
  public String getSummary(Context context, boolean includeContent){
    String summary = "";
    
    if(isTaskList){
      summary += context.getString(R.string.titled_google_task_list, taskListTitle);
    } else {
    
      // A null title adds nothing, while an empty one is spoken as a fixed untitled phrase.
      if(title!=null){
        if(title.equals("")){
          summary += context.getString(R.string.titled_google_task, "Untitled task") + ". ";
        } else {
          summary += context.getString(R.string.titled_google_task, title) + ". ";
        }
      }
      if(includeContent){
        if(notes!=null){
          summary +=  notes + ". ";
        }
      }
        
      // Only the first ten characters, the date part, are parsed. A shorter string makes substring
      // throw inside the try, so the due sentence is simply left out.
      if(due != null && !due.equals("")){
        SimpleDateFormat RFC3339 = new SimpleDateFormat("yyyy-MM-dd");
          try {
            Date dt = RFC3339.parse(due.substring(0, 10));
            CharSequence d = DateFormat.format(context.getString(R.string.full_wday_month_day_no_year), dt);
            String stringDate = d.toString();
            summary +=  context.getString(R.string.task_due_on, SmarterAlarm.formatTimeForTTS(stringDate)) + ". ";
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
    }
    
    return summary;
  }
}
