/*
 * Shows a non-cancelable progress dialog for a fixed delay of count steps of 100 ms, by default 20
 * steps or about two seconds, then dismisses it. Setting isInterrupted or cancelling the task ends
 * the wait early.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.cyratro.keelungsmartlamprepairrequestplatform.R;

public class TimeConsumingTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
    Context cxt;
    public ProgressD mProgressD;
    public Boolean isInterrupted = false;
    int strResId = R.string.loading;


    private int count = 20;

    public TimeConsumingTask(Context context, int iId) {
        this.cxt = context;
        // A non-positive id falls back to R.string.loading, and in the second constructor a
        // non-positive count keeps 20.
        this.strResId = (iId > 0) ? iId : this.strResId;
    }

    public TimeConsumingTask(Context context, int iId, int iCount) {
        this.cxt = context;
        this.strResId = (iId > 0) ? iId : this.strResId;
        this.count = (iCount > 0) ? iCount : this.count;
    }

    @Override
    protected void onPreExecute() {
        try {
            // The task registers itself as the cancel listener, so cancelling the dialog reaches
            // onCancel.
            this.mProgressD = ProgressD.show(this.cxt, cxt.getResources().getString(strResId), true, false, this);
            super.onPreExecute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            for (int i = 0; i < count; i++) {
                Thread.sleep(100);
                // The flag is checked only after each sleep, so stopping can take up to 100 ms.
                if (this.isInterrupted) {
                    return null;
                }
            }
        } catch (InterruptedException e) {
        }
        return null;
    }

    protected void onPostExecute(Void result) {

        this.mProgressD.dismiss();
        super.onPostExecute(result);
    }

    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the sleeping thread, and a cancelled AsyncTask skips
        // onPostExecute, so the dialog has to be dismissed here instead.
        this.cancel(true);
        this.mProgressD.dismiss();
    }
}
