/*
 * Shows a title and message taken from the launching intent's extras "titleName" and "msg", then
 * closes itself after 3 seconds. Before closing it opens FirstLaunchActivity, unless the extra
 * "backToPreviousPage" was true. The live instance is kept in the static act, which is set in
 * onCreate and cleared in onDestroy. onDestroy also removes the pending timer callback.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

/**
 * This class is used for showing message to users after both client app and server process all data.
 */
public class CommandCompletedActivity extends AppCompatActivity {

    private static final boolean D = false;

    public static AppCompatActivity act = null;
    private static final String LOG_TAG = CommandCompletedActivity.class.getSimpleName();

    private TextView tvTitle;
    private TextView tvMessage;

    private String titleStr = "";
    private String message = "";
    private boolean isBackToPrevious = false;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_completed);
        act = this;

        // Must run after act is set, since it reads the intent through act, and before
        // initUIComponent, which reads the title, message and back flag it fills in.
        getIntentFromPrevious();
        initUIComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        act = null;
        // Dropping all pending callbacks keeps the delayed runnable from opening
        // FirstLaunchActivity or calling finish after the page is already destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Back presses do nothing here, so the activity leaves through the timer in initUIComponent.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Get Intent from previous's activity, it's for setting correct UI contents.
     */
    private void getIntentFromPrevious() {
        Bundle bundle = act.getIntent().getExtras();

        if (bundle != null) {
            titleStr = bundle.getString("titleName");
            message = bundle.getString("msg");
            // A missing key gives false, so the default path goes on to FirstLaunchActivity;
            // missing strings become null and are skipped by the checks in initUIComponent.
            isBackToPrevious = bundle.getBoolean("backToPreviousPage");
        }
    }

    /**
     * Init UI components of this activity.
     */
    private void initUIComponent() {
        tvTitle = findViewById(R.id.textViewTitle);
        if (Global.checkStringIsValid(titleStr)) {
            tvTitle.setText(titleStr);
        }

        tvMessage = findViewById(R.id.textViewMessage);
        if (Global.checkStringIsValid(message)) {
            tvMessage.setText(message);
        }

        //! Wait 3 seconds, then leave this page automatically.
        int waitingMiliSeconds = 3000;
        try {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isBackToPrevious) {
                                //! Go to FirstLaunchActivity unless asked to return to the previous page
                                Global.goNextPage(act, FirstLaunchActivity.class, null);
                            }
                            // Runs in both cases; with backToPreviousPage true it only closes this
                            // page, returning to the activity underneath.
                            finish();
                        }
                    });
                }
            }, waitingMiliSeconds);

        } catch (Exception ex) {
        }
    }
}
