package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for all API calls. A subclass fills the body in its constructor, then calls sendRequest.
 * The token stays null until setToken is called.
 */
public class ServerRequest{
    private String mURL;
    private String mToken;
    private JSONObject mRequestBody = new JSONObject();
    private ServerResponseHandler mServerResponseHandler;

    protected ServerRequest(String url, ServerResponseHandler serverResponseHandler) {
        mURL = url;
        mToken = null;
        mServerResponseHandler = serverResponseHandler;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * JSONObject.put replaces an existing key, so the last call for a key wins.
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
     * JSONObject rejects NaN and infinite doubles. Such a value is logged and the key is left out.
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

    /**
     * Returns null when the text is not an object or the key is missing.
     */
    public String getResponseValue(String jsonString, String key) {
        JSONObject aJsonObject;
        String value = null;
        try {
            aJsonObject = new JSONObject(jsonString);
            value = aJsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns -1 on any parse or lookup failure, which a caller cannot tell apart from a real -1.
     */
    public int getResponseIntValue(String jsonString, String key) {
        JSONObject aJsonObject;
        int value = -1;
        try {
            aJsonObject = new JSONObject(jsonString);
            value = aJsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public String getResponseArrayString(String jsonString, String key) {
        JSONObject aJsonObject;
        String value = null;
        try {
            aJsonObject = new JSONObject(jsonString);
            value = aJsonObject.getJSONArray(key).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public String getResponseArrayStringElement(String jsonString, int index) {
        JSONArray aJsonArray;
        String value = null;
        try {
            aJsonArray = new JSONArray(jsonString);
            value = aJsonArray.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public JSONArray invertString2JSONArray(String jsonString) {
        JSONArray aJSONArray = null;
        try {
            aJSONArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aJSONArray;
    }

    /**
     * Stops at the first element that is not an int and returns the integers read before it.
     */
    public List<Integer> invertJSONArray2List(JSONArray JSONArray) {
        List<Integer> aList = new ArrayList<>();
        try {
            for (int i = 0; i < JSONArray.length(); i++) {
                aList.add(i, JSONArray.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aList;
    }


    /**
     * Sends with needToken false and clearMultiMap false.
     */
    public void sendRequest() {
        sendRequest(false, false);
    }

    public void sendRequest(boolean needToken) {
        sendRequest(needToken, false);
    }

    /**
     * Must be called on a thread with a Looper, because the Handler binds to it. The calling
     * thread is blocked for 100 ms first. The body is serialized here, so later setRequestBody
     * calls do not affect this send.
     */
    public void sendRequest(boolean needToken, boolean clearMultiMap) {
        try {
            Thread.sleep(100);
        } catch (Exception e) {

        }
        HttpResponseHandler mHttpResponseHandler = new HttpResponseHandler(mServerResponseHandler);

        HttpRequestRunnable mHttpRequestRunnable = new HttpRequestRunnable(mURL, mToken,
                mRequestBody.toString(), mHttpResponseHandler, needToken, clearMultiMap);
        Thread mThread = new Thread(mHttpRequestRunnable);
        mThread.start();
    }

    public String getApiUrl() {
        return mURL;
    }
}
