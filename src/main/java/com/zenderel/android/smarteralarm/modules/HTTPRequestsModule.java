package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.network.HTTPRequestHelper;

import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;

/**
 * Fires the configured URLs one at a time; each next request starts only after the previous
 * response reaches the handler. Responses are discarded, so the cached text is always empty.
 */
public class HTTPRequestsModule extends AlarmModule {
	
	public static final String KEY_HTTP_REQUESTS_INFORMATION = "http_requests_information";
	public static final String KEY_HTTP_REQUESTS_PRIORITY = "http_requests_priority";
	
	private ArrayList<String> mURLs;
	private ArrayList<String> mTypes;
	private String mPostRequestType;
	private String mGetRequestType;

	private boolean mBroadcastOnUpdate = false;
	
	private Handler mHandler;

	/**
	 * The two lists are paired by index and consumed in place, so the caller's lists empty out as
	 * requests go. types needs at least as many entries as urls.
	 */
	public HTTPRequestsModule(Context context, SharedPreferences sharedPreferences, long serviceId, ArrayList<String> urls, ArrayList<String> types) {
		super(context, sharedPreferences, serviceId);
		mURLs = urls;
		mTypes = types;
		
		// The handler is created here, so it delivers responses on the constructing thread's
		// looper, which that thread must have.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("RESPONSE")) {
					String bundleResult = msg.getData().getString("RESPONSE");
					parseResult(bundleResult);
				}
			}
		};
	}

	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
		mBroadcastOnUpdate = broadcastOnUpdate;
		// If module is enabled
		if (mSharedPreferences.getBoolean("http_requests_enabled", true)) {
			// If there are still request left to be made, make them
			if (mURLs.size() > 0) {
				// Only the URL is trimmed. The type is matched case-insensitively, and anything
				// but get or post sends no request and moves on to the next one.
				final String url = mURLs.remove(0).trim();
				final String type = mTypes.remove(0);
				
				ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);
				
				Thread requestThread = new Thread() {
					@Override
					public void run() {
						HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
						try {
							if (type.equalsIgnoreCase("get")) {
								helper.performGet(url, null, null, null);
							} else if (type.equalsIgnoreCase("post")) {
								helper.performPost(url, null, null, null, null);
							} else {
								cacheInformation(mBroadcastOnUpdate);
							}
						} catch (Exception e) {
							// Something went wrong with one of the requests
							cacheInformation(mBroadcastOnUpdate);
						}
					}
				};
				requestThread.start();
			} else {  // The last request is finished
				// Update this module's cached information
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString(KEY_HTTP_REQUESTS_INFORMATION, getInformation());
				editor.commit();

				// Notify the alarm service if necessary
				if (mBroadcastOnUpdate) {
					broadcastModuleFinished();
				}
			}
		} else {  // Module is disabled
			putEmptyInformation();
		}
	}
	
	/**
	 * Deletes the cached information for when the module is disabled 
	 */
	private void putEmptyInformation() {
		// Update the module's information
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_HTTP_REQUESTS_INFORMATION, "");
		editor.commit();
		
		// Notify the alarm service if necessary
		if(mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}
	
	/**
	 * Creates an information String for this module.
	 */
	private String getInformation() {
		// Nothing is gathered from the responses, so the String is empty
		return "";
	}
	
	private void parseResult(String string) {
		//Send a new request
		cacheInformation(mBroadcastOnUpdate);
	}
	
}
