/*
 * Abstract base for the app's screens. It fixes the setup order in onCreate, ignores the back key
 * and wraps navigation, service start and stop, app version lookup and token storage. Every
 * navigation helper that carries data puts its Bundle under NAME_BUNDLE, so target screens read it
 * back with that key. The token is kept in Preferences, which setToken and getToken_2 both use.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public abstract class BaseActivity extends AppCompatActivity
{
    private static final String SHARED_PREFERENCES_TOKEN = "token";
    /**
     * Extra key shared by the helpers that carry a Bundle; a started screen reads it with
     * getIntent().getBundleExtra(NAME_BUNDLE).
     */
    public static final String NAME_BUNDLE = "bundle";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both hooks run inside super.onCreate, so anything they need, such as the content view,
        // must be ready before a subclass calls super.onCreate.
        super.onCreate(savedInstanceState);
        assignViewId();
        initialViewStatus();
    }

    @Override
    public void onBackPressed()
    {
        // prevent this destroy this activity by return key
    }

    protected abstract void assignViewId();

    protected abstract void initialViewStatus();

    protected void nextActivityWithoutRequest(Context context, Class cls)
    {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        startActivity(intent);
    }

    /**
     * request_code comes back to this activity's onActivityResult together with the started
     * screen's result.
     */
    protected void nextActivityWithRequest(Context context, Class cls, int request_code)
    {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        startActivityForResult(intent, request_code);
    }

    protected void nextActivityWithoutRequest(Context context, Class cls, Bundle bundle)
    {
        Intent intent = new Intent();
        intent.putExtra(NAME_BUNDLE, bundle);
        intent.setClass(context, cls);
        startActivity(intent);
    }

    protected void nextActivityWithRequest(Context context, Class cls, int request_code, Bundle bundle)
    {
        Intent intent = new Intent();
        intent.putExtra(NAME_BUNDLE, bundle);
        intent.setClass(context, cls);
        startActivityForResult(intent, request_code);
    }

    protected void goThroughActivityWithBundle(Context context, Class cls, Bundle bundle)
    {
        Intent intent = new Intent();
        // The started screen's result goes to whichever activity started this one for a result.
        // That is why plain startActivity is used: a forwarded result cannot be combined with a
        // new request code.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra(NAME_BUNDLE, bundle);
        intent.setClass(context, cls);
        startActivity(intent);
    }

    protected void runForegroundService(Context context, Class cls, String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setClass(context, cls);
        // From Android O on, a foreground start is required; the service must then call
        // startForeground soon, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    protected void runService(Context context, Class cls, String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setClass(context, cls);
        
        startService(intent);
    }

    protected void stopService(Context contex, Class cls)
    {
        // Services are matched by class alone, so no action is set when stopping.
        Intent intent=new Intent();
        intent.setClass(contex, cls);
        stopService(intent);
    }

    protected String getAppVersion(Context context)
    {
        // Returned unchanged when the package lookup throws NameNotFoundException.
        String appVersion = "error";
        try
        {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return appVersion;
    }

    protected void setToken(Context context, String token)
    {
        Preferences.setToken(token);
    }

    protected String getToken_2(Context context)
    {
        return Preferences.getToken();
    }
}
