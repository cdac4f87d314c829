/*
 * Caches a text summary of events that start within the coming day, from two sources.
 * cacheInformation starts a worker thread that asks Facebook for me/events. parseJSONResult keeps
 * the upcoming events as FacebookEventInfo, then sets the stored Google token on the shared
 * transport and calls executeRefreshCalendarEntries, which fetches the default private Google
 * Calendar feed for the next calendar day. Only that last step writes KEY_CALENDAR_INFORMATION and
 * broadcasts, so the two sources are handled in that order on one thread. A source that fails
 * stays null, and getInformation leaves it out.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenderel.android.smarteralarm.Namespace;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zenderel.android.smarteralarmfull.R;
import com.facebook.android.Util;
import com.google.api.client.calendar.EventEntry;
import com.google.api.client.calendar.EventFeed;
import com.google.api.client.calendar.EventUrl;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarModule extends AlarmModule {

    public static final String KEY_CALENDAR_PRIORITY = "calendar_priority";
    public static final String KEY_CALENDAR_INFORMATION = "calendar_information";

	private static final String NAME_ELEM = "name";
	private static final String LOCATION_ELEM = "location";
	private static final String START_TIME_ELEM = "start_time";
	private static final String RSVP_STATUS_ELEM = "rsvp_status";

	/**
	 * Static, so every CalendarModule shares one transport, and each constructor replaces it
	 * together with its headers and Atom parser.
	 */
	private static HttpTransport transport;

	private boolean mBroadcastOnUpdate;

	private Facebook mFacebook;
	/**
	 * Null when the Facebook request or parse failed; otherwise it holds only events inside the
	 * upcoming window.
	 */
	private ArrayList<FacebookEventInfo> mFacebookEvents;
	private List<EventEntry> mGoogleEvents;

    public CalendarModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
        super(context, sharedPreferences, serviceId);

        mBroadcastOnUpdate = false;

        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        mFacebook.setAccessToken(sharedPreferences.getString("facebook_access_token", null));
        mFacebook.setAccessExpires(sharedPreferences.getLong("facebook_expires", 0));

        transport = GoogleTransport.create();
        GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
        headers.setApplicationName("com.zenderel.android.smarteralarmfull");
        // Requests ask for GData version 2, and Atom replies are parsed using the namespaces in
        // Namespace.DICTIONARY.
        headers.gdataVersion = "2";

        AtomParser parser = new AtomParser();
        parser.namespaceDictionary = Namespace.DICTIONARY;
        transport.addParser(parser);
    }

    @Override
    public void cacheInformation(boolean broadcastOnUpdate) {
        mBroadcastOnUpdate = broadcastOnUpdate;

        // Off by default; when disabled, the entry is blanked and the broadcast sent at once,
        // without contacting either service.
        if (mSharedPreferences.getBoolean("calendar_enabled", false)) {
            new Thread() {
                @Override
                public void run() {

                    // Get the Facebook events first
                    String jsonString = "";
                    try {
                        jsonString = mFacebook.request("me/events");
                    }
                    catch (Exception e) { }
                    // Called even after a failed request, so the Google fetch and the final store
                    // still happen.
                    parseJSONResult(jsonString);
                }
            }.start();
        }
        else {
            SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
            prefsEditor.putString(KEY_CALENDAR_INFORMATION, "");
            prefsEditor.commit();

            if (mBroadcastOnUpdate) {
                broadcastModuleFinished();
            }
        }
    }

	private String getInformation() {
		String information = "";
		if (hasInformation()) {
		    // Facebook summaries come first, with no count text; a null or empty Facebook list
		    // adds nothing.
		    if (mFacebookEvents != null && mFacebookEvents.size() > 0) {
		        information += mContext.getString(R.string.facebook_events);
		        for (int i = 0; i < mFacebookEvents.size(); i++) {
		            information += mFacebookEvents.get(i).mSummary;
		        }
		    }

		    // Read on each call, so the current detailed_calendar setting is passed to each
		    // entry's getSummary.
		    boolean includeContent = mSharedPreferences.getBoolean("detailed_calendar", false);

		    if (mGoogleEvents != null) {
    			// An empty Google list adds the no-events text, while a null list adds nothing
    			// about Google.
    			if (mGoogleEvents.size() == 0) {
    				information += mContext.getString(R.string.no_google_events);
    			}
    			if (mGoogleEvents.size() > 0) {
    				information += mContext.getString(R.string.google_events);
    				for (int i = 0; i < mGoogleEvents.size(); i++) {
    					information += mGoogleEvents.get(i).getSummary(mContext, includeContent);
    				}
    			}
		    }
		}
		return information;
	}

	private boolean hasInformation() {
		return mFacebookEvents != null || mGoogleEvents != null;
	}

	private void parseJSONResult(String jsonString) {
	    // Cleared first, so a failure before the list is built leaves it null rather than holding
	    // events from an earlier refresh.
	    mFacebookEvents = null;
        try {
            JSONObject jsonObj = Util.parseJson(jsonString);
            JSONArray events = (JSONArray) jsonObj.get("data");
            if (events != null) {
                mFacebookEvents = new ArrayList<FacebookEventInfo>();

                // A start_time that does not begin with this pattern throws, which ends the loop;
                // events added before that point are kept.
                SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = (JSONObject) events.get(i);
                    Date eventTime = ISO8601.parse(event.getString(START_TIME_ELEM));
                    // Keeps only events strictly after now and strictly before now plus DAY_IN_MS;
                    // an event starting exactly now is dropped.
                    if (System.currentTimeMillis() < eventTime.getTime() &&
                        System.currentTimeMillis() + SmarterAlarmService.DAY_IN_MS > eventTime.getTime()) {
                        String name = event.getString(NAME_ELEM);
                        String location = event.getString(LOCATION_ELEM);
                        String RSVPStatus = event.getString(RSVP_STATUS_ELEM);
                        FacebookEventInfo eventInfo = new FacebookEventInfo(mContext.getResources(), name, location, RSVPStatus, eventTime);
                        mFacebookEvents.add(eventInfo);
                    }
                }
            }
        }
        catch (Exception | FacebookError e) { }

        // The stored token is applied on every refresh, so a token cleared by handleException
        // arrives here as null.
        String authToken = mSharedPreferences.getString("google_auth_token", null);
        ((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(authToken);
        executeRefreshCalendarEntries();
	}

	private void executeRefreshCalendarEntries() {
		mGoogleEvents = null;
		try {
			EventUrl url = EventUrl.forDefaultPrivateFullEventFeed();
			// Up to 1000 events, sorted by start time in ascending order.
			url.maxResults = 1000;
			url.orderBy = "starttime";
			url.sortOrder = "a";

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());

			SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			String startMin = ISO8601.format(calendar.getTime());
			// The Z pattern writes the offset as +hhmm at index 19. The first 22 characters end
			// with the offset's sign and hours, so inserting a colon turns +0100 into +01:00.
			url.startMin = startMin.substring(0, 22) + ":" + startMin.substring(22);

			// The upper bound is one calendar day after startMin, taken from the same Calendar.
			calendar.add(Calendar.DATE, 1);

			String startMax = ISO8601.format(calendar.getTime());
			url.startMax = startMax.substring(0, 22) + ":" + startMax.substring(22);

			EventFeed feed = EventFeed.executeGet(transport, url);
			// A feed with no events list leaves mGoogleEvents null, so getInformation omits the
			// Google part entirely.
			if (feed.events != null) {
				mGoogleEvents = new ArrayList<EventEntry>();
				mGoogleEvents.addAll(feed.events);
			}
		}
		catch (IOException e) {
			this.handleException(e);
		}

		// Written after both sources, so it holds the combined text even when one source failed.
		SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_CALENDAR_INFORMATION, this.getInformation());
        prefsEditor.commit();

        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
	}
}
