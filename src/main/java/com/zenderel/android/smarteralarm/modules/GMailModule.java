/*
 * Caches a text summary of Gmail messages taken from the Atom feed. cacheInformation starts a
 * thread that fetches the feed through HTTPRequestHelper with the stored username and password.
 * The reply comes back as a message to mHandler, whose handleMessage passes the RESPONSE string to
 * parseXMLResult. Parsing sets the full count and a list of message lines; getInformation joins
 * the count with up to gmail_items of those lines, and the result is stored under
 * KEY_GMAIL_INFORMATION before the optional finish broadcast. A parse failure before the entry
 * list is built stores an empty string.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import com.zenderel.android.network.HTTPRequestHelper;
import com.zenderel.android.smarteralarm.Global;
import com.zenderel.android.util.StringUtils;
import com.zenderel.android.smarteralarmfull.R;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GMailModule extends AlarmModule {

    public static final String KEY_GMAIL_PRIORITY = "gmail_priority";
    public static final String KEY_GMAIL_INFORMATION = "gmail_information";

	private static String API_ENDPOINT = "https://mail.google.com/mail/feed/atom/";
	private static String FULLCOUNT_ELEM = "fullcount";
	private static String ENTRY_ELEM = "entry";
	private static String TITLE_ELEM = "title";
	private static String SUMMARY_ELEM = "summary";
	private static String AUTHOR_ELEM = "author";
	private static String NAME_ELEM = "name";
	private static String EMAIL_ELEM = "email";

	private PreferenceObfuscator mPreferenceObfuscator;
	/**
	 * Created in the constructor, so handleMessage, and with it parseXMLResult, runs on the
	 * constructing thread's looper rather than on the worker thread.
	 */
	private Handler mHandler;

	/**
	 * Text of the feed's fullcount element, inserted as-is into the count sentence.
	 */
	private String mNumMessages;
	/**
	 * Read once at construction; a later change to detailed_gmail takes effect only in a new
	 * module.
	 */
	private boolean mDetailedMessage;
	private boolean mBroadcastOnUpdate;

	private ArrayList<String> mMessages;

    public GMailModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
        super(context, sharedPreferences, serviceId);

        mDetailedMessage = sharedPreferences.getBoolean("detailed_gmail", false);

        mBroadcastOnUpdate = false;
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                 // Messages without a RESPONSE string are ignored, so they store nothing and send
                 // no broadcast.
                 if (msg.getData().containsKey("RESPONSE")) {
                     String bundleResult = msg.getData().getString("RESPONSE");

                     parseXMLResult(bundleResult);
                 }
           }
        };

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID keys the AES wrapper around the preferences, with an empty string used
        // when it is null; values stored under one package name and device ID read back only under
        // the same ones.
        String deviceID = tm.getDeviceId();

        Obfuscator obfuscator;
        if (deviceID == null) {
            obfuscator = new AESObfuscator(Global.SALT, context.getPackageName(), "");
        } else {
            obfuscator = new AESObfuscator(Global.SALT, context.getPackageName(), deviceID);
        }
        // Credentials are read through this wrapper, not directly from mSharedPreferences.
        mPreferenceObfuscator = new PreferenceObfuscator(sharedPreferences, obfuscator);
    }

    @Override
    public void cacheInformation(boolean broadcastOnUpdate) {
        mBroadcastOnUpdate = broadcastOnUpdate;

        if (mSharedPreferences.getBoolean("gmail_enabled", false)) {
            // Built from mHandler before the thread starts; the fetched body returns through that
            // handler.
            final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);

            new Thread() {
                @Override
                public void run() {
                    HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
                    // Missing credentials default to empty strings, not null.
                    helper.performGet(API_ENDPOINT,
                        mPreferenceObfuscator.getString("google_username", ""),
                        mPreferenceObfuscator.getString("google_password", ""),
                        null);
                }
            }.start();
        }
        else {
            // Off by default; the entry is blanked and the broadcast sent without any request.
            this.putEmptyInformation();
        }
    }

	private void putEmptyInformation() {
	    SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_GMAIL_INFORMATION, "");
        prefsEditor.commit();

        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
	}

	private String getInformation() {
		String information = "";
		if (hasInformation()) {
			information += mContext.getString(R.string.gmail_num_messages, mNumMessages);
			// gmail_items is stored as a string and caps the lines read. For example, "3" with 5
			// parsed entries reads the first 3 lines, and the default "0" reads only the count
			// sentence.
			int gmailItems = Integer.parseInt(mSharedPreferences.getString("gmail_items", "0"));
			int numMessagesToRead = Math.min(gmailItems, mMessages.size());
			for (int i = 0; i < numMessagesToRead; i++) {
				information += mMessages.get(i);
			}
		}
		return information;
	}

	private boolean hasInformation() {
		return mMessages != null;
	}

	private void parseXMLResult(String xmlString) {
		// Cleared first, so a failure before the list is created leaves it null.
		mMessages = null;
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
			// A feed without a fullcount value throws here, before any entry is read, so an empty
			// string is stored.
			mNumMessages = elem.getElementsByTagName(FULLCOUNT_ELEM).item(0).getFirstChild().getNodeValue();

			NodeList entries = elem.getElementsByTagName(ENTRY_ELEM);
			if (entries != null) {
				mMessages = new ArrayList<String>();

				for (int i = 0; i < entries.getLength(); i++) {
					Element entry = (Element) entries.item(i);

					String subject = StringUtils.readFullText(entry.getElementsByTagName(TITLE_ELEM).item(0));
					String body = StringUtils.readFullText(entry.getElementsByTagName(SUMMARY_ELEM).item(0));

					String sender = "";
					String email = "";

					// The author block is optional; without it, sender and email stay empty
					// strings.
					Element author = (Element) entry.getElementsByTagName(AUTHOR_ELEM).item(0);
					if (author != null) {
					    sender = StringUtils.readFullText(author.getElementsByTagName(NAME_ELEM).item(0));
					    email = StringUtils.readFullText(entry.getElementsByTagName(EMAIL_ELEM).item(0));
					}

					// Lines keep feed order, so getInformation reads the first entries of the
					// feed.
					mMessages.add(buildMessage(subject, body, sender, email));
				}
			}
		}
		catch (Exception e) { }

		// Runs after failures too, so each response that reaches parseXMLResult stores a value
		// and, if requested, broadcasts.
		SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_GMAIL_INFORMATION, this.getInformation());
        prefsEditor.commit();

        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
	}

	/**
	 * Detailed mode fills gmail_detailed_message with sender and subject; otherwise the subject
	 * stands alone. Both forms end with ". . . " so the lines can be joined directly.
	 */
	private String buildMessage(String subject, String body, String sender, String email) {
		String message = "";
		if (mDetailedMessage) {
			message +=  mContext.getString(R.string.gmail_detailed_message, sender, subject) + ". . . ";
		}
		else {
			message += subject + ". . . ";
		}
		return message;
	}

}
