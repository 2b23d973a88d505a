package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.app.Activity;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * CaptureManager that hands the decoded text to a ScanningListener instead of finishing the
 * activity with a result intent. The listener decides whether to leave the screen.
 */
public class CustomerCaptureManager extends CaptureManager {

    /**
     * Receives the decoded text of each scan, on the UI thread.
     */
    public interface ScanningListener {
        void scanResult(String result);
    }

    private Activity mActivity;
    private DecoratedBarcodeView mBarcodeView;
    private ScanningListener mScanningListener;

    public CustomerCaptureManager(Activity activity, DecoratedBarcodeView barcodeView, ScanningListener listener) {
        super(activity, barcodeView);
        mActivity = activity;
        mBarcodeView = barcodeView;
        mScanningListener = listener;
    }

    /**
     * The base class pauses the camera before calling this. When the listener does not close the
     * activity (for example on an empty code), preview and decoding start again.
     */
    @Override
    protected void returnResult(BarcodeResult rawResult) {
        if(null == mScanningListener) {
            super.returnResult(rawResult);
            return;
        }

        String text = (null != rawResult) ? rawResult.getText() : null;
        mScanningListener.scanResult(text);

        if(!mActivity.isFinishing()) {
            mBarcodeView.resume();
            decode();
        }
    }
}
