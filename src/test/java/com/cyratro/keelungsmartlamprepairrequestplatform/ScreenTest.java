package com.cyratro.keelungsmartlamprepairrequestplatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.api.ApiServer;

/**
 * Base of the screen tests: the API stand-in runs with its seed data, the app's static state
 * starts clean, and server replies are awaited by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected static final String OFFICER = "officer@lamprepair.example";
    protected static final String OFFICER_PSWD = "Officer123";
    protected static final String WINDOW = "window@lamprepair.example";
    protected static final String WINDOW_PSWD = "Window123";
    protected static final String REPAIRMAN = "repairman@lamprepair.example";
    protected static final String REPAIRMAN_PSWD = "Repair123";

    protected ApiServer api;
    /** Controllers of the activities this test started. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startApi() {
        api = ApiServer.start();
        api.reset();
        // Robolectric gives each test a new application; these statics would keep the old one's.
        Preferences.sharedPreferences = null;
        Global.LOGIN_ROLE_TYPE = Global.ROLE_TYPE.ROLE_NOT_DEFINED;
        Global.isBindingBaidu = false;
        Global.isInternetReachable = false;
        Global.currentCase = null;
        Global.attachedPhotos.clear();
    }

    /**
     * Lets the app's worker threads (requests, downloads) finish and deliver, then destroys the
     * test's activities, so none (e.g. a case list's token timer) acts in later tests.
     */
    @After
    public void endActivities() {
        waitForThreads();
        for (ActivityController<?> controller : started) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // the test already ended it
            }
        }
        started.clear();
    }

    /**
     * Waits until the app's worker threads (requests, downloads) have ended and what they posted
     * to the main looper has run.
     */
    protected static void waitForThreads() {
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Thread-")));
    }

    /**
     * Opens the screen with the server's replies held back, leaves it at once, and returns what
     * the app's threads threw while the late replies were handled.
     */
    protected List<Throwable> crashesAfterLeaving(Class<? extends Activity> cls, Intent intent) {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            api.setReplyDelayMillis(300);
            Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy();
            waitForThreads();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return crashes;
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 s.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Clicks as a user does after a pause, so AvoidFastDoubleClick lets the click through.
     */
    protected static void click(View view) {
        try {
            for (String name : new String[]{"lastClickTime", "lastClickTime2"}) {
                Field field = AvoidFastDoubleClick.class.getDeclaredField(name);
                field.setAccessible(true);
                field.setLong(null, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity started from the given intent, created and resumed.
     */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * Waits for the next activity that act starts and returns its intent.
     */
    protected static Intent nextStarted(Activity act) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(act).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Opens the login screen with saved credentials; the connectivity broadcast makes it check
     * the server and log in by itself.
     */
    protected static FirstLaunchActivity openLoginAndConnect(String email, String password) {
        Preferences.setSettingValueOfStatement(true);
        Preferences.setSettingValueOfEmail(email);
        Preferences.setSettingValueOfPSWD(password);
        FirstLaunchActivity login = start(FirstLaunchActivity.class, null);
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return login;
    }

    /**
     * Logs in through the login screen and opens the case list it starts.
     */
    protected static RepairCaseActivity logIn(String email, String password) {
        FirstLaunchActivity login = openLoginAndConnect(email, password);
        Intent next = nextStarted(login);
        // The login screen asks for its permissions first; the list comes after.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = nextStarted(login);
        }
        shadowOf(login).clearNextStartedActivities();
        return start(RepairCaseActivity.class, next);
    }

    /**
     * The texts (or, where empty, the hints) of the visible TextViews under view, in layout order.
     */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
