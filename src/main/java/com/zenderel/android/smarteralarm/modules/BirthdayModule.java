/*
 * Caches a text line naming the Facebook friends whose birthday is today. cacheInformation starts
 * a worker thread that sends an FQL query with the stored access token. parseXMLResult then keeps
 * the full names whose birthday_date begins with today's MM/dd, and getInformation turns that list
 * into a sentence stored under KEY_BIRTHDAY_INFORMATION before the optional finish broadcast.
 * mBirthdays is the state shared between these steps: null yields an empty string, while an empty
 * list yields the no-birthdays text.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.zenderel.android.smarteralarmfull.R;
import com.facebook.android.Util;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BirthdayModule extends AlarmModule {

    public static final String KEY_BIRTHDAY_PRIORITY = "birthday_priority";
    public static final String KEY_BIRTHDAY_INFORMATION = "birthday_information";

	private static String ERROR_RESPONSE = "error_response";
	private static String USER_ELEM = "user";
	private static String BIRTHDAY_DATE_ELEM = "birthday_date";
	private static String FIRST_NAME_ELEM = "first_name";
	private static String LAST_NAME_ELEM = "last_name";
	private static String API_ENDPOINT = "https://api.facebook.com/method/fql.query";

	/**
	 * Names of friends whose birthday is today; null until a response parses with a root other
	 * than error_response.
	 */
	private ArrayList<String> mBirthdays;

	/**
	 * Set on the calling thread and read later by the worker thread, after parsing.
	 */
	private boolean mBroadcastOnUpdate = false;
	private Facebook mFacebook;

	public BirthdayModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
	    super(context, sharedPreferences, serviceId);

	    mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	    // Token and expiry come from preferences; a missing token stays null, which makes
	    // cacheInformation skip the request.
	    mFacebook.setAccessToken(sharedPreferences.getString("facebook_access_token", null));
	    mFacebook.setAccessExpires(sharedPreferences.getLong("facebook_expires", 0));
	}

	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
	    mBroadcastOnUpdate = broadcastOnUpdate;

        // Enabled unless the preference is false; when disabled, the entry is blanked and the
        // broadcast sent at once on the calling thread.
        if (mSharedPreferences.getBoolean("birthday_enabled", true)) {
            new Thread() {
                @Override
                public void run() {
                    String response = "";
                    try {
                        // Without a token no request is made and response stays empty, so parsing
                        // fails, mBirthdays stays null and an empty string is stored.
                        if (mFacebook.getAccessToken() != null) {
                            Bundle b = new Bundle();
                            b.putString("access_token", mFacebook.getAccessToken());
                            b.putString("query", "SELECT first_name, last_name, birthday, birthday_date FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY birthday_date DESC;");
                            response = Util.openUrl(API_ENDPOINT, "GET", b);
                        }
                    }
                    catch (Exception e) { }
                    // A failed request also leaves response empty, so parsing still runs and still
                    // stores a value and broadcasts.
                    parseXMLResult(response);
                }
            }.start();
        }
        else {
            SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
            prefsEditor.putString(KEY_BIRTHDAY_INFORMATION, "");
            prefsEditor.commit();

            if (mBroadcastOnUpdate) {
                broadcastModuleFinished();
            }
        }
	}

	/**
	 * Picks the sentence by count: zero, one and two names each use their own string resource. For
	 * three or more names, every name but the last is followed by a comma. For A, B and C that
	 * gives the friends text, then "A, B, ", then the and string, then " C.".
	 */
	private String getInformation() {
		String information = "";
		if (hasInformation()) {
			if (mBirthdays.size() == 0) {
				information += mContext.getString(R.string.no_birthdays);
			}
			else if (mBirthdays.size() == 1) {
				information += mContext.getString(R.string.one_birthday, mBirthdays.get(0));
			}
			else if (mBirthdays.size() == 2) {
				information += mContext.getString(R.string.two_birthdays, mBirthdays.get(0), mBirthdays.get(1));
			}
			else {
				information += mContext.getString(R.string.friends_with_birthdays);
				for (int i = 0; i < mBirthdays.size() - 1; i++) {
					information += mBirthdays.get(i) + ", ";
				}
				information = information + mContext.getString(R.string.and) + " " + mBirthdays.get(mBirthdays.size() - 1) + ".";
			}
		}
		return information;
	}

	private boolean hasInformation() {
		return mBirthdays != null;
	}

	private void parseXMLResult(String xmlString) {
		// Cleared first, so that an exception before the list is created leaves it null and an
		// empty string is stored.
		mBirthdays = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) { }
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlString));
			Document dom = db.parse(is);

			Element elem = dom.getDocumentElement();
			// An error_response root leaves mBirthdays null, so an empty string is stored.
			if (!elem.getTagName().equals(ERROR_RESPONSE)) {
			    NodeList users = elem.getElementsByTagName(USER_ELEM);
			    if (users != null) {
			        mBirthdays = new ArrayList<String>();

			        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
			        // Today's month and day as zero-padded MM/dd, in the default locale and time
			        // zone.
			        String date = dateFormat.format(new Date());

			        for (int i = 0 ; i < users.getLength(); i ++) {
			            Element user = (Element) users.item(i);

			            // Users with an empty birthday_date are skipped; for the rest, only the
			            // first five characters (month and day) are compared, so any year part is
			            // ignored.
			            if (user.getElementsByTagName(BIRTHDAY_DATE_ELEM).item(0).hasChildNodes()) {
    			            String birthday = user.getElementsByTagName(BIRTHDAY_DATE_ELEM).item(0).getFirstChild().getNodeValue();
    			            if (birthday.substring(0, 5).equals(date)) {
    			                // An empty name element throws here; the outer catch ends the loop
    			                // but keeps the names already added, since mBirthdays is already
    			                // non-null.
    			                String firstName = user.getElementsByTagName(FIRST_NAME_ELEM).item(0).getFirstChild().getNodeValue();
    			                String lastName = user.getElementsByTagName(LAST_NAME_ELEM).item(0).getFirstChild().getNodeValue();
    			                mBirthdays.add(firstName + " " + lastName);
    			            }
			            }
			        }
			    }
			}
		}
		catch (Exception e) { }

		// Runs after failures too, so every started refresh stores a value and, if requested,
		// broadcasts.
		SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_BIRTHDAY_INFORMATION, this.getInformation());
        prefsEditor.commit();

        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
	}
}
