/*
 * Fetches one feed on a worker thread and, on the handler's thread, turns its first mNumQuotes
 * items into author-and-quote pairs, written with a localized heading under
 * KEY_QUOTES_INFORMATION. cacheInformation starts the request, or writes an empty string at once
 * when the module's preference is off. The handler passes any message carrying a "RESPONSE" string
 * to parseXMLResult. parseXMLResult stores the text and broadcasts if the most recent
 * cacheInformation call asked for it.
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
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QuotesModule extends AlarmModule {
	
	public static final String KEY_QUOTES_INFORMATION = "quotes_information";
	public static final String KEY_QUOTES_PRIORITY = "quotes_priority";
	
	private static String API_ENDPOINT = "http://www.brainyquote.com/link/quotebr.rss";
	private static String ITEM_ELEM = "item";
	private static String TITLE_ELEM = "title";
	private static String DESCRIPTION_ELEM = "description";

	private int mNumQuotes;
	
	/**
	 * Parallel lists: index i of mAuthors holds an item's title and index i of mQuotes its
	 * description; both stay null until a parse reaches the item list.
	 */
	private ArrayList<String> mQuotes;
	private ArrayList<String> mAuthors;

	private boolean mBroadcastOnUpdate = false;
	
	private Handler mHandler;

	
	public QuotesModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("RESPONSE")) {
					String bundleResult = msg.getData().getString("RESPONSE");
					parseXMLResult(bundleResult);
				}
			}
		};
		
		// Read once here from a string preference; a non-integer value makes parseInt throw.
		mNumQuotes = Integer.parseInt(mSharedPreferences.getString("number_quotes", "3"));
	}

	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
		mBroadcastOnUpdate = broadcastOnUpdate;	
		// Only fetch quotes when the module is enabled
		if (mSharedPreferences.getBoolean("quotes_enabled", false)) {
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
			putEmptyInformation();
		}
	}
	
	/**
	 * Deletes the cached information for when the module is disabled 
	 */
	private void putEmptyInformation() {
		// Update the module's cached information
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_QUOTES_INFORMATION, "");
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
			information += mContext.getString(R.string.quotes_of_the_day);
			for (int i=0; i<mQuotes.size(); i++){
				// With two quotes the text is the heading, then author, once_said, quote and ". .
				// . " for each pair, in feed order.
				information += mAuthors.get(i)+" "+mContext.getString(R.string.once_said)+" "+mQuotes.get(i)+". . . ";
			}
		} 
		return information;
	}
	
	private boolean hasInformation(){
		// Only null counts as empty, so a feed with no items still produces the heading with
		// nothing after it.
		return (mQuotes != null);
	}
	
	private void parseXMLResult(String xmlString) {
		try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	try {
        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (ParserConfigurationException e) {
        		// Not every parser supports these features
        	}
        	DocumentBuilder db = dbf.newDocumentBuilder();

        	Document dom = db.parse(new InputSource(new StringReader(xmlString)));
            Element elem = dom.getDocumentElement();
            
            NodeList items = elem.getElementsByTagName(ITEM_ELEM);
            if (items != null) {
            	// New lists on each parse, so quotes from an earlier call are dropped once a later
            	// feed reaches this point.
            	mQuotes = new ArrayList<String>();
            	mAuthors = new ArrayList<String>();
            	for (int i = 0; i < items.getLength(); i++) {
            		Element entry = (Element) items.item(i);
                	mAuthors.add(StringUtils.readFullText(entry.getElementsByTagName(TITLE_ELEM).item(0)));
                	mQuotes.add(StringUtils.readFullText(entry.getElementsByTagName(DESCRIPTION_ELEM).item(0)));
                	// Checked after adding, so one quote is kept even when mNumQuotes is zero or
                	// negative; with 3, the loop stops after the third item.
                	if (mQuotes.size() >= mNumQuotes) {
                		break;
                	}
            	}
            }
        } catch (Exception _e) {
        }
        
        // We're done with this section.  Cache the information
        SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Reached even after a swallowed exception; if the first parse failed early, mQuotes is
		// still null and an empty string is stored.
		editor.putString(KEY_QUOTES_INFORMATION, getInformation());
		editor.commit();
		
		// Notify the alarm service if necessary
		if(mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}
}
