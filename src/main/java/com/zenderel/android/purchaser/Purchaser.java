/*
 * Queries and records in-app purchases for a package and device over HTTP. getPurchases sends a
 * GET with both ids in the query string, and purchase sends a POST with them plus the item name;
 * each request runs on a new thread. The response reaches the internal handler as a RESPONSE
 * string. That handler parses the XML for purchase elements and passes their text to the caller's
 * handler as a "purchases" string array.
 */
package com.zenderel.android.purchaser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.network.HTTPRequestHelper;
import com.zenderel.android.util.StringUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Purchaser {
	public static final String PURCHASE_URL = "http://www.purchase-server.example/android/in_app_purchase.php";
	public static final String PURCHASE_ELEM = "purchase";

	private String mPackageName;
	private String mDeviceId;
	private Handler mHandler;
	private Handler mCallbackHandler;

	public Purchaser(String packageName, String deviceId, Handler handler) {
		mPackageName = packageName;
		mDeviceId = deviceId;
		mCallbackHandler = handler;
		
		// Created without a looper argument, so it is bound to the looper of the thread that
		// constructs the Purchaser, and parsing runs there rather than on the request thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("RESPONSE")) {
					String bundleResult = msg.getData().getString("RESPONSE");
					parseXMLResult(bundleResult);
				}
			}
		};
	}

	public void getPurchases() {
		ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);

		new Thread() {
			public void run() {
				HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
				helper.performGet(PURCHASE_URL + "?package=" + mPackageName + "&device_id=" + mDeviceId, null, null, null);
			};
		}.start();
	}

	public void purchase(final String name) {
		ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("package", mPackageName);
				params.put("device_id", mDeviceId);
				params.put("name", name);

				HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
				helper.performPost(PURCHASE_URL, null, null, null, params);
			};
		}.start();
	}

	private void parseXMLResult(String xmlString) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// never load external entities from the server response
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = db.parse(new InputSource(new StringReader(xmlString)));

			NodeList nl = dom.getDocumentElement().getElementsByTagName(PURCHASE_ELEM);
			// Stays null when the response has no purchase elements, so the callback bundle then
			// carries a null array rather than an empty one.
			String[] purchases = null;
			if (nl != null && nl.getLength() > 0) {
				purchases = new String[nl.getLength()];

				for (int i = 0; i < nl.getLength(); i++) {
					Element purchase = (Element)nl.item(i);
					purchases[i] = StringUtils.readFullText(purchase);
				}
			}

			// dispatchMessage calls the callback handler's handleMessage directly on this thread
			// instead of queuing the message.
			Message message = mCallbackHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putStringArray("purchases", purchases);
			message.setData(bundle);
			mCallbackHandler.dispatchMessage(message);
		} catch (Exception e) {
		}
	}
}
