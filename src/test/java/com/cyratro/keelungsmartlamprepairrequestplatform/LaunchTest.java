/*
 * Finds the activity the app's launcher entry points to and starts it through the shared start
 * helper. It then collects the texts visible in that screen's view tree and prints them. It checks
 * that the screen is FirstLaunchActivity and that it shows the old-password title.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what the login screen shows (the README's start
 * command).
 */
public class LaunchTest extends ScreenTest {
    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is read from the package manager, so the test starts whichever
        // activity the manifest marks as the launcher instead of naming one.
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main);

        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        System.out.println("Login screen: " + String.join(" | ", texts));
        assertEquals(FirstLaunchActivity.class, activity.getClass());
        assertTrue(texts.contains(activity.getString(R.string.title_pswd_old)));
    }
}
