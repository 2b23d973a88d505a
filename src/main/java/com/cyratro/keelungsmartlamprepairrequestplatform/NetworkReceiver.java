/*
 * Handles network-change broadcasts: when Global reports the mobile network ready, it dismisses
 * the no-internet dialog on the activity given to the constructor and, if Global's reachability
 * flag is false, starts an internet check for that activity.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NetworkReceiver.class.getSimpleName();
    public NetworkReceiver(AppCompatActivity activity) {
        super();
        // store activity for later
        act = activity;
    }

    private AppCompatActivity act;
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Global.isMobileReady(context)) {
            Global.dismissInternetNotReadydialog(act);
            if(!Global.isInternetReachable) {
                Global.internetChecking(act);
            }
        }
    }
}
