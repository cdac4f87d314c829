package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;

public class MoreVoicesActivity extends Activity {
}
