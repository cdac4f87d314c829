/*
 * Fetches one feed on a worker thread, then on the handler's thread takes the first item's title
 * and stores it, with a localized prefix, under KEY_HISTORY_INFORMATION in the shared preferences.
 * cacheInformation starts the request. The handler created in the constructor passes any message
 * carrying a "RESPONSE" string to parseXMLResult. parseXMLResult writes the text and broadcasts if
 * the most recent cacheInformation call asked for it. When the module's preference is off, an
 * empty string is written at once and no request is made.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.network.HTTPRequestHelper;
import com.zenderel.android.util.StringUtils;
import com.zenderel.android.smarteralarmfull.R;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HistoryModule extends AlarmModule {
	
	public static final String KEY_HISTORY_INFORMATION = "history_information";
	public static final String KEY_HISTORY_PRIORITY = "history_priority";
	
	private static String API_ENDPOINT = "http://www.history.com/this-day-in-history/rss";
	private static String ITEM_ELEM = "item";
	private static String TITLE_ELEM = "title";

	/**
	 * Set only by a successful parse and never cleared, so it keeps the title from an earlier call
	 * if a later parse fails.
	 */
	private String mTitle;

	private boolean mBroadcastOnUpdate = false;
	
	private Handler mHandler;

	public HistoryModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);
		
		// Created without a Looper, so it is bound to the constructing thread's looper and
		// parseXMLResult runs there; messages lacking a "RESPONSE" entry are ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("RESPONSE")) {
					String bundleResult = msg.getData().getString("RESPONSE");
					parseXMLResult(bundleResult);
				}
			}
		};
	}

	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
		mBroadcastOnUpdate = broadcastOnUpdate;
		// The module stays off unless this preference has been set to true.
		if (mSharedPreferences.getBoolean("history_enabled", false)) {
			ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);
			
			Thread requestThread = new Thread() {
				@Override
				public void run() {
					HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
					helper.performGet(API_ENDPOINT, null, null, null);
				}
			};
			requestThread.start();
		} else {
			// Module is disabled
			putEmptyInformation();
		}
	}
	
	/**
	 * Deletes the cached information for when the module is disabled 
	 */
	private void putEmptyInformation() {
		// Update the module's information
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_HISTORY_INFORMATION, "");
		editor.commit();
		
		// Notify the alarm service if necessary
		if(mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}
	
	/**
	 * Creates an information String based on the module's current cached state.
	 */
	private String getInformation() {
		// If there is no information, the String will be empty
		String information = "";
		if(hasInformation()) {
			information = mContext.getString(R.string.happened_today) + mTitle;
		}
		return information;
	}
	
	private boolean hasInformation(){
		return (mTitle != null);
	}
	
	private void parseXMLResult(String xmlString) {
		try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	try {
        		// Turning off external entities keeps the parser from pulling in outside content
        		// named in the feed; if the parser rejects either feature, the catch lets parsing
        		// go on with its defaults.
        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (ParserConfigurationException e) {
        		// Not every parser supports these features
        	}
        	DocumentBuilder db = dbf.newDocumentBuilder();

        	Document dom = db.parse(new InputSource(new StringReader(xmlString)));
            Element elem = dom.getDocumentElement();
            
            NodeList items = elem.getElementsByTagName(ITEM_ELEM);
            // Only the first item counts; with no items mTitle is left as it was, so on a first
            // call getInformation returns an empty string.
            if (items != null && items.getLength() > 0) {
            	Element entry = (Element) items.item(0);
            	mTitle = StringUtils.readFullText(entry.getElementsByTagName(TITLE_ELEM).item(0));
            }
        } catch (Exception _e) {
        }
        
        // We're done with this section.  Cache the information
        SharedPreferences.Editor editor = mSharedPreferences.edit();
		// This write and the broadcast run even when parsing threw, since the catch above swallows
		// every exception, so a waiting service is still notified.
		editor.putString(KEY_HISTORY_INFORMATION, getInformation());
		editor.commit();
		
		// Notify the alarm service if necessary
		if(mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}
}
