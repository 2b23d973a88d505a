/*
 * Delivers results posted by the HTTP worker thread to a ServerResponseHandler: the Message's what
 * code selects the callback, and its obj, cast to String, becomes the response body. Messages with
 * any other code are ignored.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import android.os.Handler;
import android.os.Message;

public class HttpResponseHandler extends Handler {
    public static final int UNKNOWN_ERROR = -1;
    public static final int HTTP_SUCCESS = 200;
    public static final int HTTP_FAILED = 401;

    private ServerResponseHandler mServerResponseHandler;

    public HttpResponseHandler(ServerResponseHandler serverResponseHandler) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so callbacks
        // run on whichever thread built this handler.
        super();
        this.mServerResponseHandler = serverResponseHandler;
    }


    @Override
    public void handleMessage(final Message msg) {

        switch (msg.what) {
            case UNKNOWN_ERROR:
                mServerResponseHandler.unknownError((String)msg.obj);
                break;
            case HTTP_SUCCESS:
                mServerResponseHandler.responseSuccess(HTTP_SUCCESS, (String)msg.obj);
                break;
            case HTTP_FAILED:
                mServerResponseHandler.responseFailed(HTTP_FAILED, (String)msg.obj);
                break;
            default:
                break;
        }
    }
}
