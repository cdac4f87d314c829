/*
 * Base for the alarm's information modules. Each module holds the context, the shared preferences
 * and a service ID, fills its own preference entry in cacheInformation, and then announces
 * completion with broadcastModuleFinished. The default cacheInformation does nothing, so only
 * subclasses that override it produce content. handleException is the error handler that
 * CalendarModule uses for its Google request.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.zenderel.android.AccountManagerWrapper;

import java.io.IOException;

public class AlarmModule {
    /**
     * Action of the broadcast sent once a module has stored its information; SERVICE_ID is the key
     * of the long extra that carries mServiceId with it.
     */
    public static final String MODULE_FINISHED = "module_finished";
    public static final String SERVICE_ID = "service_id";

    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    protected long mServiceId;

    public AlarmModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
        mContext = context;
        mSharedPreferences = sharedPreferences;
        mServiceId = serviceId;
    }

    /**
     * In the modules shown, overrides store their text and, when broadcastOnUpdate is true, call
     * broadcastModuleFinished once the store is done.
     */
    public void cacheInformation(boolean broadcastOnUpdate) { }

    public void broadcastModuleFinished() {
        Intent intent = new Intent(MODULE_FINISHED);
        intent.putExtra(SERVICE_ID, mServiceId);
        mContext.sendBroadcast(intent);
    }

    /**
     * For the Google modules: a 401 or 403 answer invalidates the stored token and clears it.
     */
    protected void handleException(Exception e) {
        e.printStackTrace();
        if (e instanceof HttpResponseException) {
            HttpResponse response = ((HttpResponseException) e).response;
            int statusCode = response.statusCode;
            try {
                // The response content is discarded before the status is checked, whatever the
                // status is.
                response.ignore();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (statusCode == 401 || statusCode == 403) {
                // The same token is invalidated with the account manager and then erased together
                // with the account name, so the next calendar refresh sets a null login.
                String authToken = mSharedPreferences.getString("google_auth_token", null);

                AccountManagerWrapper.get(mContext).invalidateAuthToken("com.google", authToken);
                SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                prefsEditor.putString("google_auth_token", null);
                prefsEditor.putString("google_calendar_account_name", null);
                prefsEditor.commit();
            }
        }
    }
}
