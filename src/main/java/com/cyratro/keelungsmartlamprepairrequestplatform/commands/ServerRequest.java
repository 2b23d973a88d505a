/*
 * Base for every API request: subclasses fill a JSON body and token in their constructors, then
 * sendRequest serializes the body and hands URL, token and body to an HttpRequestRunnable on a new
 * thread, with an HttpResponseHandler routing the outcome back to the ServerResponseHandler. The
 * getResponse helpers parse response strings and return null, -1 or an empty list instead of
 * throwing.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest{
    private String mURL;
    private String mToken;
    /**
     * Each key holds one value; setting the same key again replaces the earlier value.
     */
    private JSONObject mRequestBody = new JSONObject();
    private ServerResponseHandler mServerResponseHandler;

    protected ServerRequest(String url, ServerResponseHandler serverResponseHandler) {
        mURL = url;
        // Stays null unless setToken is called.
        mToken = null;
        mServerResponseHandler = serverResponseHandler;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Errors from put are printed and swallowed, so a failed put leaves the body without that key.
     */
    protected void setRequestBody(String key, String value) {
        try {
            mRequestBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setRequestBody(String key, int value) {
        try {
            mRequestBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, which is swallowed here.
     */
    protected void setRequestBody(String key, double value) {
        try {
            mRequestBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setRequestBody(String key, JSONArray value) {
        try {
            mRequestBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResponseValue(String jsonString, String key) {
        JSONObject jsonObject;
        String value = null;
        try {
            jsonObject = new JSONObject(jsonString);
            value = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns -1 when parsing fails or the key is missing or not an int, which callers cannot tell
     * apart from a real -1.
     */
    public int getResponseIntValue(String jsonString, String key) {
        JSONObject jsonObject;
        int value = -1;
        try {
            jsonObject = new JSONObject(jsonString);
            value = jsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public String getResponseArrayString(String jsonString, String key) {
        JSONObject jsonObject;
        String value = null;
        try {
            jsonObject = new JSONObject(jsonString);
            value = jsonObject.getJSONArray(key).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * An index outside the array, or unparseable input, yields null.
     */
    public String getResponseArrayStringElement(String jsonString, int index) {
        JSONArray jsonArray;
        String value = null;
        try {
            jsonArray = new JSONArray(jsonString);
            value = jsonArray.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public JSONArray invertString2JSONArray(String jsonString) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Stops at the first element that is not an int, keeping earlier ones; a null array yields an
     * empty list.
     */
    public List<Integer> invertJSONArray2List(JSONArray jsonArray) {
        List<Integer> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(i, jsonArray.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Sends with multiPart false and removePhoto false.
     */
    public void sendRequest() {
        sendRequest(false, false);
    }

    public void sendRequest(boolean multiPart) {
        sendRequest(multiPart, false);
    }

    public void sendRequest(boolean multiPart, boolean removePhoto) {
        try {
            // Blocks the calling thread for about 100 ms before starting the worker.
            Thread.sleep(100);
        } catch (Exception e) {

        }
        // Created on the calling thread, which therefore needs a Looper, so responses are
        // delivered back to that thread.
        HttpResponseHandler httpResponseHandler = new HttpResponseHandler(mServerResponseHandler);

        // The body is serialized now, so later setRequestBody calls do not change this send; each
        // call starts a new thread and sends again.
        HttpRequestRunnable httpRequestRunnable = new HttpRequestRunnable(mURL, mToken,
                mRequestBody.toString(), httpResponseHandler, multiPart, removePhoto);
        Thread thread = new Thread(httpRequestRunnable);
        thread.start();
    }

    public String getApiUrl() {
        return mURL;
    }
}
