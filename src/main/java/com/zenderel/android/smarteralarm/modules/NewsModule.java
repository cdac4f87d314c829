/*
 * Gathers headlines for a list of topics built once from preferences, fetching one topic at a time
 * and writing the combined text under KEY_NEWS_INFORMATION. Each cacheInformation call removes the
 * head of mTopics and starts its request on a worker thread. The handler passes the response to
 * parseXMLResult, which appends up to mNumStories headlines to mStories and calls cacheInformation
 * again. The chain ends when mTopics is empty: the stories are written and a broadcast is sent if
 * requested. Because mTopics is consumed, an instance covers its topics only once.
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsModule extends AlarmModule {
	
	public static final String KEY_NEWS_INFORMATION = "news_information";
	public static final String KEY_NEWS_PRIORITY = "news_priority";
	
	public static final String KEY_TOP_ENABLED = "top_enabled";
	public static final String KEY_WORLD_ENABLED = "world_enabled";
	public static final String KEY_US_ENABLED = "us_enabled";
	public static final String KEY_UK_ENABLED = "uk_enabled";
	public static final String KEY_BUSINESS_ENABLED = "business_enabled";
	public static final String KEY_SCIENCE_TECH_ENABLED = "science_tech_enabled";
	public static final String KEY_HEALTH_ENABLED = "health_enabled";
	public static final String KEY_SPORTS_ENABLED = "sports_enabled";
	public static final String KEY_ENTERTAINMENT_ENABLED = "entertainment_enabled";
	
	/**
	 * Topic queue: the custom search term first if one is set, then one-letter codes in the order
	 * the preferences are checked below; cacheInformation empties it.
	 */
	private ArrayList<String> mTopics;
	/**
	 * Accumulates across all topics and is never cleared, so the final text lists every topic's
	 * stories in request order.
	 */
	private ArrayList<String> mStories;

	private static String API_ENDPOINT = "http://news.google.com/news";
	private static String ITEM_ELEM = "item";
	private static String TITLE_ELEM = "title";
	
	private int mNumStories;
	private String mRegion;

	private boolean mBroadcastOnUpdate = false;
	
	private Handler mHandler;

	public NewsModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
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
		
		mStories = new ArrayList<String>();
		
		mTopics = new ArrayList<String>();
		// Stored as a string preference; a value that is not an integer makes parseInt throw and
		// the constructor fail.
		mNumStories = Integer.parseInt(mSharedPreferences.getString("news_items_per_topic", "3"));
		mRegion = mSharedPreferences.getString("preferred_news_language_and_region", "us");
		
		String customSearchTerm = mSharedPreferences.getString("custom_news_search_term", "");
		// An empty term adds nothing, so with default preferences only the code added under
		// KEY_TOP_ENABLED is queued, giving a single request.
		if (!customSearchTerm.equals("")) {
			mTopics.add(customSearchTerm);
		}
		if (mSharedPreferences.getBoolean(KEY_TOP_ENABLED, true)) {
			mTopics.add("h");
		}
		if (mSharedPreferences.getBoolean(KEY_WORLD_ENABLED, false)) {
			mTopics.add("w");
		}
		if (mSharedPreferences.getBoolean(KEY_US_ENABLED, false)) {
			mTopics.add("n");
		}
		if (mSharedPreferences.getBoolean(KEY_UK_ENABLED, false)) {
			mTopics.add("k");
		}
		if (mSharedPreferences.getBoolean(KEY_BUSINESS_ENABLED, false)) {
			mTopics.add("b");
		}
		if (mSharedPreferences.getBoolean(KEY_SCIENCE_TECH_ENABLED, false)) {
			mTopics.add("t");
		}
		if (mSharedPreferences.getBoolean(KEY_HEALTH_ENABLED, false)) {
			mTopics.add("m");
		}
		if (mSharedPreferences.getBoolean(KEY_SPORTS_ENABLED, false)) {
			mTopics.add("s");
		}
		if (mSharedPreferences.getBoolean(KEY_ENTERTAINMENT_ENABLED, false)) {
			mTopics.add("e");
		}
	}
	
	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
		mBroadcastOnUpdate = broadcastOnUpdate;
		if (mSharedPreferences.getBoolean("news_enabled", true)) {
			if (mTopics.size() > 0) {
				final String topic = mTopics.remove(0);
				ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);
				Thread requestThread = new Thread() {
					@Override
					public void run() {
						HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
						// Only URLEncoder.encode throws the caught exception; catching it calls
						// cacheInformation again so the chain moves on to the next topic.
						try {
							// Topics are told apart by length: anything longer than one character
							// goes out as a search query, and single characters go out as topic
							// codes with mRegion.
							if (topic.length() > 1) {
								helper.performGet(API_ENDPOINT+"?output=rss&q="+URLEncoder.encode(topic, "UTF-8"), null, null, null);
							} else {
								// This code ignores mRegion and always asks for topic "n" with the
								// "uk" edition.
								if (topic.equals("k")) {
									helper.performGet(API_ENDPOINT+"?ned=uk&output=rss&topic=n", null, null, null);
								} else {
									helper.performGet(API_ENDPOINT+"?ned="+mRegion+"&output=rss&topic="+URLEncoder.encode(topic, "UTF-8"), null, null, null);
								}
							}
						} catch (UnsupportedEncodingException e) {
							// Skip to the next topic
							cacheInformation(mBroadcastOnUpdate);
						}
					}
				};
				requestThread.start();
			} else {
				// Update module's information
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString(KEY_NEWS_INFORMATION, getInformation());
				editor.commit();

				// Notify the alarm service if necessary
				if (mBroadcastOnUpdate) {
					broadcastModuleFinished();
				}
			}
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
		editor.putString(KEY_NEWS_INFORMATION, "");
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
			information += mContext.getString(R.string.todays_news);
			// Each story already ends in a separator, so stories are joined with no extra text
			// after the localized heading.
			for (int i=0; i<mStories.size(); i++){
				information += mStories.get(i);
			}
		} 
		return information;
	}
	
	private boolean hasInformation(){
		// False when every feed failed or held no usable headlines, and then the stored text is
		// empty, without the heading.
		return (mStories != null && mStories.size() > 0);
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
            	// Counts per response, so the mNumStories limit applies to each topic separately.
            	int storiesAdded = 0;
            	for (int i = 0; i < items.getLength(); i++) {
            		Element item = (Element) items.item(i);
            		if (item.getElementsByTagName(TITLE_ELEM).getLength() > 0) {
            			String headline = removeAttribution(StringUtils.readFullText(item.getElementsByTagName(TITLE_ELEM).item(0)));
            			// Headlines of two words or fewer after the attribution is cut are
            			// skipped; for example "Markets rally - Wire" becomes "Markets rally", two
            			// words, and is dropped.
            			String[] words = headline.split("\\s+");
            			//Ignore really short headlines
            			if (words.length > 2) {
            				storiesAdded += 1;
                			mStories.add(headline+". . . . ");
                			// The check follows the add, so at least one qualifying headline is
                			// kept even when mNumStories is zero or negative; with 3, the third
                			// accepted headline ends the loop.
                			if (storiesAdded < mNumStories) {
                				continue;
                			} else {
                				break;
                			}
            			}
            		}
            	}
            }
        } catch (Exception _e) {
        }
        // Called whether or not parsing succeeded, so a failed feed adds no stories and the next
        // topic is still requested.
        cacheInformation(mBroadcastOnUpdate);
	}
	
	private String removeAttribution(String title) {
		// Cuts at the last " - " only, so "A - B - C" becomes "A - B"; a title without it is
		// returned unchanged.
		int index = title.lastIndexOf(" - ");
		if(index >= 0) {
			return title.substring(0, index);
		} else {
			return title;
		}
	}
}
