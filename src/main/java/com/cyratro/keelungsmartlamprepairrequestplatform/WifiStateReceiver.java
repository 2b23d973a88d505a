/*
 * Receives Wi-Fi network state broadcasts and passes them to Global's connectivity handlers for
 * the activity it was built with.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

public class WifiStateReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = WifiStateReceiver.class.getSimpleName();

    private AppCompatActivity act;

    public WifiStateReceiver(AppCompatActivity activity)
    {
        act = activity;
    }

    @Override
    @Deprecated
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Other actions, and network states other than DISCONNECTED and CONNECTED, are ignored.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info.getState().equals(NetworkInfo.State.DISCONNECTED))
            {
                Global.internetFailHandler(act);
            }
            else if (info.getState().equals(NetworkInfo.State.CONNECTED))
            {
                // On reconnect the not-ready dialog is dismissed, and reachability is checked
                // again only while Global still marks the internet as unreachable.
                Global.dismissInternetNotReadydialog(act);

                if(Global.isInternetReachable == false)
                {
                    Global.internetChecking(act);
                }
            }
        }
    }
}
