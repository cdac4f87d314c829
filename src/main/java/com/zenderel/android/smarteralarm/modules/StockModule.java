/*
 * Fetches quotes for three market indices and the user's symbols in a single request and stores a
 * text digest in shared preferences. cacheInformation builds the query on a background thread and
 * issues the GET. mHandler passes any RESPONSE string to parseJSONResult, which sorts the quotes
 * into the three index fields and mStockInfos, commits the result under KEY_STOCK_INFORMATION and
 * calls broadcastModuleFinished if requested. One response completes the whole update, with no
 * per-item chain.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.network.HTTPRequestHelper;
import com.zenderel.android.smarteralarmfull.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;

public class StockModule extends AlarmModule {
    /**
     * Parallel lists: the name for mSymbols.get(i) is mNames.get(i), and findName relies on that
     * pairing.
     */
    private ArrayList<String> mSymbols;
    private ArrayList<String> mNames;
    private Handler mHandler;
    private ArrayList<StockInfo> mStockInfos;
    
    private static String API_ENDPOINT = "http://finance.google.com/finance/info";

    /**
     * Index quotes are kept apart from mStockInfos so getInformation can place them first and gate
     * each on its own preference. They keep their last value across responses.
     */
    private StockInfo DJIA;
    private StockInfo NASDAQ;
    private StockInfo SP;
    
    private boolean mBroadcastOnUpdate = false;
    
    public static final String KEY_STOCK_PRIORITY = "stock_priority";
    public static final String KEY_STOCK_INFORMATION = "stock_information";
    
    public StockModule(Context context, SharedPreferences sharedPreferences, long serviceId,
            ArrayList<String> symbols, ArrayList<String> names) {
        
        super(context, sharedPreferences, serviceId);
        
        mSymbols = symbols;
        mNames = names;
        
        // Bound to the constructing thread's Looper, so parsing and the preference write run
        // there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().containsKey("RESPONSE")) {
                    String bundleResult = msg.getData().getString("RESPONSE");
                    parseJSONResult(bundleResult);
                }
            }
        };
    }
    
    public void cacheInformation(boolean broadcastOnUpdate) {
        mBroadcastOnUpdate = broadcastOnUpdate;
        
        if (mSharedPreferences.getBoolean("stock_enabled", true)) {
            // Fetch quotes for the indices and the configured symbols
            final ResponseHandler<String> responseHandler =
                    HTTPRequestHelper.getResponseHandlerInstance(mHandler);
            Thread requestThread = new Thread() {
                @Override
                public void run() {
                    HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
                    // The three index codes come first, and every entry is followed by a comma,
                    // with the last comma cut off afterwards. Symbols ABC and XYZ give
                    // "INDEXDJX:.DJI,INDEXSP:.INX,INDEXNASDAQ:.IXIC,ABC,XYZ", and an empty list
                    // leaves just the three indices.
                    String q = "INDEXDJX:.DJI,INDEXSP:.INX,INDEXNASDAQ:.IXIC,";
                    for (int i = 0; i < mSymbols.size(); i++) {
                        q += mSymbols.get(i) + ",";
                    }
                    q = q.substring(0, q.length() - 1);
                    try {
                        // The whole list is encoded as one parameter, so its commas and colons are
                        // percent-encoded.
                        helper.performGet(API_ENDPOINT + "?client=ig&q=" + URLEncoder.encode(q, "UTF-8"),
                                null, null, null);
                    } catch (UnsupportedEncodingException e) {
                        // On an encoding failure the stored text is cleared so no earlier digest
                        // remains.
                        putEmptyInformation();
                    }
                }
            };
            requestThread.start();
        } else {
            putEmptyInformation();
        }
    }
    
    private void putEmptyInformation() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_STOCK_INFORMATION, "");
        editor.commit();
        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
    }
    
    /**
     * Order is Dow, S&P, Nasdaq, then the user symbols in response order. The Dow and Nasdaq show
     * unless their preference is false, while the S&P shows only when its preference is set.
     */
    private String getInformation() {
        String information = "";
        
        if (hasInformation()) {
            
            if (DJIA != null && mSharedPreferences.getBoolean("dow", true)) {
                information += DJIA.mSummary;
            }
            if (SP != null && mSharedPreferences.getBoolean("s_and_p", false)) {
                information += SP.mSummary;
            }
            if (NASDAQ != null && mSharedPreferences.getBoolean("nasdaq", true)) {
                information += NASDAQ.mSummary;
            }
            
            for (int i = 0; i < mStockInfos.size(); i++) {
                information += mStockInfos.get(i).mSummary;
            }
        }
        
        return information;
    }
    
    /**
     * True once parseJSONResult has run, even if no quote was read; before that, mStockInfos is
     * null.
     */
    private boolean hasInformation() {
        return (mStockInfos != null);
    }
    
    /**
     * Index names come from resources, and index symbols are compared in bare form, without the
     * exchange prefix used in the query. Any other symbol is matched case-insensitively against
     * mSymbols and mapped to the name at the same index, and an unknown symbol gets "".
     */
    private String findName(String symbol) {
        String name;
        if (symbol.equalsIgnoreCase(".DJI")) {
            name = mContext.getString(R.string.dow_jones);
        } else if (symbol.equalsIgnoreCase(".INX")) {
            name = mContext.getString(R.string.s_and_p);
        } else if (symbol.equalsIgnoreCase(".IXIC")) {
            name = mContext.getString(R.string.nasdaq); 
        } else {
            for (int i = 0; i < mSymbols.size(); i++) {
                if (mSymbols.get(i).equalsIgnoreCase(symbol)) {
                    return mNames.get(i);
                }
            }
            return "";
        }
        return name;
    }
    
    private void parseJSONResult(String jsonString) {
        // A fresh list per response, so user symbols from an earlier response are dropped.
        mStockInfos = new ArrayList<StockInfo>();
        // Strip the comment marker that precedes the JSON array
        String s = jsonString.replace("//", "");
        
        try {
            // replace removes every "//" in the text, not only the leading marker. The array's
            // objects supply "t", "l", "c" and "cp" as symbol, last price, change and change
            // percentage.
            JSONArray stocks = new JSONArray(s);
            // A missing field throws JSONException, which ends the loop; quotes already read are
            // kept and still written below.
            for (int i = 0; i < stocks.length(); i++) {
                String symbol = stocks.getJSONObject(i).getString("t");
                String lastPrice = stocks.getJSONObject(i).getString("l");
                String lastChange = stocks.getJSONObject(i).getString("c");
                String lastChangePercentage = stocks.getJSONObject(i).getString("cp");
                String name = findName(symbol);
                StockInfo stockInfo = new StockInfo(mContext.getResources(),
                        name, symbol, lastPrice, lastChange, lastChangePercentage);
                
                if (symbol.equalsIgnoreCase(".DJI")) {
                    DJIA = stockInfo;
                } else if (symbol.equalsIgnoreCase(".INX")) {
                    SP = stockInfo;
                } else if (symbol.equalsIgnoreCase(".IXIC")) {
                    NASDAQ = stockInfo;
                } else {
                    mStockInfos.add(stockInfo);
                }
            }
        } catch (JSONException e) {
        }
        
        // Written even when parsing stopped early, so the digest then holds only what was read.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_STOCK_INFORMATION, getInformation());
        editor.commit();
        
        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
    }
}
