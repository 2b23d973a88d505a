/*
 * A timer task that animates a label of dots on the UI thread, showing zero to three dots in turn
 * on each run. Each run measures the time since construction against 3000 ms; past that point it
 * calls Global.stopTimer, unless the static isByPassCheck flag is set, in which case the animation
 * goes on.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.util.TimerTask;

public class UpdatingTimerTask extends TimerTask
{
    private static final String LOG_TAG = UpdatingTimerTask.class.getSimpleName();

    private AppCompatActivity act;
    private TextView tvDot;

    private int counter;
    private long mLastActionTime;

    public static boolean isByPassCheck = false;

    public UpdatingTimerTask(AppCompatActivity activity, TextView textView)
    {
        counter = 0;
        act = activity;
        tvDot = textView;

        mLastActionTime = System.currentTimeMillis();
    }

    private void updatingDot()
    {
        String s = "";
        // counter % 4 cycles through "", ".", "..", "..." over four runs; e.g. counter 6 shows two
        // dots.
        int iDotCount = counter % 4;
        for(int i=0;i<iDotCount;i++)
        {
            s += ".";
        }

        tvDot.setText(s);
        counter++;
    }

    @Override
    public void run()
    {
        // TimerTask runs on the timer's own thread, so the view update is posted to the activity's
        // UI thread.
        act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                long time = System.currentTimeMillis();
                // mLastActionTime is set only in the constructor, so this test measures time since
                // the task was created.
                if((time - mLastActionTime) > 3000L)
                {
                    if(isByPassCheck == false)
                        Global.stopTimer();
                    else
                        updatingDot();
                }
                else
                {
                    updatingDot();
                }
            }
        });
    }
}
