/*
 * Fetches a list of RSS feeds one after another and stores a text digest of their first few items
 * in shared preferences. cacheInformation takes the next URL and name off the front of the paired
 * lists and starts a background GET. mHandler passes any RESPONSE string to parseXMLResult, which
 * appends an RSSInfo and then calls cacheInformation again, so feeds are handled strictly in
 * sequence. When both lists are empty, the heading plus every feed summary is committed under
 * KEY_RSS_INFORMATION, and broadcastModuleFinished is called if requested.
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

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RSSModule extends AlarmModule {
    /**
     * The URL and name lists are held by reference and consumed from the front, so the caller's
     * lists shrink as feeds are fetched. Each URL pairs with the name at the same index, so the
     * name list must be at least as long as the URL list.
     */
    private ArrayList<String> mURLs;
    private ArrayList<String> mNames;
    private Handler mHandler;
    private ArrayList<RSSInfo> mRSSInfos;
    /**
     * Name of the feed whose request is in flight. It is set before each request so parseXMLResult
     * can label the result, which relies on only one request running at a time.
     */
    private String mCurrentName;
    private int mNumStories;
    
    private static String ITEM_ELEM = "item";
    private static String TITLE_ELEM = "title";
    private static String DESCRIPTION_ELEM = "description";
    
    public static final String KEY_RSS_PRIORITY = "rss_priority";
    public static final String KEY_RSS_INFORMATION = "rss_information";
    
    private boolean mBroadcastOnUpdate = false;
    
    public RSSModule(Context context, SharedPreferences sharedPreferences, long serviceId,
            ArrayList<String> urls, ArrayList<String> names) {
        
        super(context, sharedPreferences, serviceId);
        mURLs = urls;
        mNames = names;
        
        // Handler() binds to the Looper of the thread running the constructor, so parsing and the
        // next cacheInformation call run on that thread rather than on the request thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().containsKey("RESPONSE")) {
                    String bundleResult = msg.getData().getString("RESPONSE");
                    parseXMLResult(bundleResult);
                }
            }
        };
        
        mRSSInfos = new ArrayList<RSSInfo>();
        
        // Parsed once here, with "3" used when the key is absent; a non-numeric stored value makes
        // the constructor throw NumberFormatException.
        mNumStories = Integer.parseInt(mSharedPreferences.getString("stories_per_topic", "3"));
    }
    
    /**
     * Each call handles at most one feed. The chain continues from parseXMLResult, or from the
     * catch below when a request throws, until the URL list is empty.
     */
    public void cacheInformation(boolean broadcastOnUpdate) {
        mBroadcastOnUpdate = broadcastOnUpdate;
        
        if (mSharedPreferences.getBoolean("generic_rss_feeds_enabled", true)) {
            // Fetch XML RSS feed(s)
            if (mURLs.size() > 0) {
                // Trimming tolerates stray whitespace around stored URLs.
                final String url = mURLs.remove(0).trim();
                mCurrentName = mNames.remove(0);
                final ResponseHandler<String> responseHandler =
                    HTTPRequestHelper.getResponseHandlerInstance(mHandler);
                Thread requestThread = new Thread() {
                    @Override
                    public void run() {
                        HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
                        try {
                            helper.performGet(url, null, null, null);
                        } catch (Exception e) {
                            // A request that throws skips this feed and moves straight to the next
                            // one, so one bad URL does not end the chain.
                            cacheInformation(mBroadcastOnUpdate);
                        }
                    }
                };
                requestThread.start();
            } else {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(KEY_RSS_INFORMATION, getInformation());
                editor.commit();
                
                if (mBroadcastOnUpdate) {
                    broadcastModuleFinished();
                }
            }
        } else {
            // When feeds are disabled the stored text is cleared instead of being left from an
            // earlier run.
            putEmptyInformation();
        }
    }
    
    private void putEmptyInformation() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_RSS_INFORMATION, "");
        editor.commit();
        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
    }
    
    /**
     * Returns "" when no feed was parsed; otherwise it returns the heading followed by each feed
     * summary in fetch order, joined with no separator.
     */
    private String getInformation() {
        String information = "";
        
        if (hasInformation()) {
            information += mContext.getString(R.string.todays_rss_feeds);
            
            for (int i = 0; i < mRSSInfos.size(); i++) {
                information += mRSSInfos.get(i).mSummary;
            }
        }
        
        return information;
    }
    
    private boolean hasInformation() {
        return (mRSSInfos != null && mRSSInfos.size() > 0);
    }
    
    private void parseXMLResult(String xmlString) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not expand entities declared by the remote document, nor read any external DTD
            // or entity that it names: each reads as empty
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document dom = db.parse(new InputSource(new StringReader(xmlString)));
            Element elem = dom.getDocumentElement();
            
            NodeList items = elem.getElementsByTagName(ITEM_ELEM);
            
            if (items != null) {
                ArrayList<String> titles = new ArrayList<String>();
                ArrayList<String> descriptions = new ArrayList<String>();
                
                // The limit counts items, not stories kept. With 10 items and the default of 3,
                // items 0 to 2 are read; if the second of those has no title, only two stories are
                // kept.
                for (int i = 0; i < Math.min(items.getLength(), mNumStories); i++) {
                    Element item = (Element) items.item(i);
                    
                    // Items without a title are skipped, and a missing description becomes "",
                    // which keeps titles and descriptions index-aligned.
                    if (item.getElementsByTagName(TITLE_ELEM).getLength() > 0) {
                        String title = StringUtils.readFullText(item.getElementsByTagName(TITLE_ELEM).item(0));
                        String description = "";
                        if (item.getElementsByTagName(DESCRIPTION_ELEM).getLength() > 0) {
                            description = StringUtils.readFullText(item.getElementsByTagName(DESCRIPTION_ELEM).item(0));
                        }
                        
                        titles.add(title);
                        descriptions.add(description);
                    }
                }
                
                // A feed with no usable items still adds an RSSInfo with empty lists.
                RSSInfo rssInfo = new RSSInfo(mCurrentName, titles, descriptions);
                mRSSInfos.add(rssInfo);
            }
        } catch (Exception e) {            
        }
        
        // Runs whether or not parsing succeeded, so a malformed feed is dropped and the next URL
        // is still fetched.
        cacheInformation(mBroadcastOnUpdate);
    }
}
