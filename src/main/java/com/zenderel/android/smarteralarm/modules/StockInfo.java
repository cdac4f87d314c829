/*
 * Turns one quote into display fields. The direction word comes from the sign of the change, signs
 * are stripped from the change and percentage, and the summary wording depends on whether the
 * symbol is one of the three indices.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.res.Resources;

import com.zenderel.android.smarteralarmfull.R;

public class StockInfo {
    public String mName;
    public String mSymbol;
    public String mDirection;
    public String mLastChange;
    public String mLastChangePercentage;
    public String mLastPrice;
    public String mSummary;
    
    public StockInfo(Resources res, String name, String symbol, String lastPrice,
            String lastChange, String lastChangePercentage) {
        
        mName = name;
        mSymbol = symbol;
        mLastPrice = lastPrice;
        mLastChangePercentage = lastChangePercentage;
        // lastChange, lastChangePercentage and symbol must be non-null. "+1.25" gives the up word
        // and "1.25", "-0.40" gives down and "0.40", and "0.00" gives unchanged and keeps the text
        // as is.
        if (lastChange.startsWith("+")) {
            mDirection = res.getString(R.string.up);
            mLastChange = lastChange.substring(1);
        } else if (lastChange.startsWith("-")) {
            mDirection = res.getString(R.string.down);
            mLastChange = lastChange.substring(1);
        } else {
            mDirection = res.getString(R.string.unchanged);
            mLastChange = lastChange;
        }
        // The sign is dropped in both cases because the direction word already carries it; for
        // example, "-0.52" becomes "0.52".
        if (lastChangePercentage.startsWith("+")) {
            mLastChangePercentage = lastChangePercentage.substring(1);
        } else if (lastChangePercentage.startsWith("-")) {
            mLastChangePercentage = lastChangePercentage.substring(1);
        } else {
            mLastChangePercentage = lastChangePercentage;
        }
        // The index wording omits the last price and takes four arguments instead of five.
        if (!mSymbol.equalsIgnoreCase(".DJI") &&
                !mSymbol.equalsIgnoreCase(".INX") &&
                !mSymbol.equalsIgnoreCase(".IXIC")) {
            mSummary = res.getString(R.string.stock_summary,
                    mName, mDirection, mLastChange, mLastPrice, mLastChangePercentage);
        } else {
            mSummary = res.getString(R.string.stock_index_summary,
                    mName, mDirection, mLastChange, mLastChangePercentage);
        }
    }
}
