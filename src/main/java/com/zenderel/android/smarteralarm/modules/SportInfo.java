/*
 * Holds the result of one game with the winner first, and builds its display sentence once, at
 * construction.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.res.Resources;
import android.text.TextUtils;

import com.zenderel.android.smarteralarmfull.R;

public class SportInfo {
    public String mWinningTeam;
    public String mLosingTeam;
    public String mWinningScore;
    public String mLosingScore;
    public String mTime;
    public String mSummary;
    
    public SportInfo(Resources res, String winningTeam, String losingTeam,
            String winningScore, String losingScore, String time) {
        
        mWinningTeam = winningTeam;
        mLosingTeam = losingTeam;
        mWinningScore = winningScore;
        mLosingScore = losingScore;
        mTime = time;
        // TextUtils.equals also treats two nulls as equal. Equal scores such as "3" and "3" select
        // the tied wording; otherwise the winner-first wording is used with the same four
        // arguments.
        if (TextUtils.equals(mWinningScore, mLosingScore)) {
            mSummary = res.getString(R.string.sport_info_tied,
                    mWinningTeam, mLosingTeam, mWinningScore, mLosingScore);
        } else {
            mSummary = res.getString(R.string.sport_info,
                    mWinningTeam, mLosingTeam, mWinningScore, mLosingScore);
        }
    }
}
