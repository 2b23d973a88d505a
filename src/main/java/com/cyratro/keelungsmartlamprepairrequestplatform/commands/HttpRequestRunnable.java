/*
 * Performs one HTTPS POST on the calling thread and reports the result to an HttpResponseHandler
 * as a single Message. The body is sent either as raw JSON or, in multipart mode, as a json_data
 * part followed by one image part for each ID in the body's img_id array, with the files taken
 * from Global.attachedPhotos. A 200 reply gives a message with code HTTP_OK. An HTTP error with a
 * readable error body gives HTTP_UNAUTHORIZED with that body. Other failures give UNKNOWN_ERROR
 * with the exception's class name as text. The finally block sends the chosen message once,
 * whichever path was taken.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import android.os.Message;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequestRunnable implements Runnable
{
    private static final String LOG_TAG = HttpRequestRunnable.class.getSimpleName();
    /**
     * Used only as the connect timeout; no read timeout is set here.
     */
    private static final int TIME_OUT_MILLI_SECOND = 10 * 1000;

    private String mURL;
    private String mBodyString;

    /**
     * isMultiPart selects the multipart/form-data body, and isRemovePhoto keeps that envelope but
     * leaves out the photo parts.
     */
    boolean isMultiPart;
    boolean isRemovePhoto;

    private HttpResponseHandler mHttpResponseHandler;

    private String mToken;

    /**
     * Plain JSON request with no multipart and no photos.
     */
    public HttpRequestRunnable(String url, String token, String bodyString, HttpResponseHandler httpResponseHandler)
    {
        this.mURL = url;
        this.mBodyString = bodyString;
        this.mHttpResponseHandler = httpResponseHandler;
        this.mToken = token;
        isMultiPart = false;
        isRemovePhoto = false;
    }

    /**
     * With multiPart true, photos are attached, because isRemovePhoto stays false.
     */
    public HttpRequestRunnable(String url, String token, String bodyString, HttpResponseHandler httpResponseHandler,boolean multiPart)
    {
        this.mURL = url;
        this.mBodyString = bodyString;
        this.mHttpResponseHandler = httpResponseHandler;
        this.mToken = token;
        isMultiPart = multiPart;
        isRemovePhoto = false;
    }

    public HttpRequestRunnable(String url, String token, String bodyString, HttpResponseHandler httpResponseHandler,boolean multiPart,boolean removePhoto)
    {
        this.mURL = url;
        this.mBodyString = bodyString;
        this.mHttpResponseHandler = httpResponseHandler;
        this.mToken = token;
        isMultiPart = multiPart;
        isRemovePhoto = removePhoto;
    }

    /**
     * Returns "" when the key is missing or the lookup throws, so callers never get null.
     */
    private String getJsonString(JSONObject json, String key)
    {
        String errorString = "";
        String value = "";

        try { value = json.getString(key); } catch(Exception e) { e.printStackTrace(); value = ""; }

        return (value != null) ? value : errorString;
    }

    @Override
    public void run()
    {
        // This blank Message is sent if no branch sets another one. That happens for a success
        // code other than 200.
        Message message = new Message();
        DataInputStream inputStream;
        OutputStream sos;

        try
        {
            // Each part starts with "--" + Boundary + CRLF and the body ends with "--" + Boundary
            // + "--"; the header's boundary parameter leaves out the leading "--", as the
            // multipart format requires.
            final String Prefix = "--";
            final String Boundary = "==================================";
            final String Closing = "--";
            final String PlusBoundary = Prefix + Boundary;
            final String LineEnd = "\r\n";

            HttpsURLConnection conn = null;
            try
            {
                URL urlObject = new URL(mURL);
                conn = (HttpsURLConnection) urlObject.openConnection();
                conn.setConnectTimeout(TIME_OUT_MILLI_SECOND);
                conn.setDoInput(true);
                // Enabling output makes HttpsURLConnection send the request as a POST.
                conn.setDoOutput(true);

                if (isMultiPart)
                {
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
                } else
                {
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }

                // The Authorization header is added only for a non-null token; an empty token
                // still produces "Bearer ".
                if (this.mToken != null)
                {
                    conn.setRequestProperty("Authorization", "Bearer " + this.mToken);
                }

                conn.connect();

                sos = new BufferedOutputStream(conn.getOutputStream());

                // The body is encoded once as UTF-8 and used by both the multipart and the raw
                // JSON branch.
                byte[] json_binary_data = mBodyString.getBytes("UTF-8");
                if(isMultiPart)
                {
                    // First part carries the JSON body, then one part per attached photo
                    sos.write(LineEnd.getBytes());
                    sos.write(LineEnd.getBytes());
                    sos.write(PlusBoundary.getBytes());
                    sos.write(LineEnd.getBytes());
                    // The json_data part has no Content-Type header of its own.
                    sos.write(String.format("Content-Disposition: form-data;name=\"json_data\"").getBytes());
                    sos.write(LineEnd.getBytes());
                    sos.write(LineEnd.getBytes());
                    sos.write(json_binary_data, 0, json_binary_data.length);
                    sos.write(LineEnd.getBytes());

                    if(!isRemovePhoto)
                    {
                        // The image IDs come from the img_id field of the request body itself,
                        // parsed into a list.
                        JSONArray jsonArray = Global.invertString2JSONArray(Global.getResponseValue(mBodyString, "img_id"));
                        ArrayList<String> jsonList = new ArrayList<String>(Global.invertJSONArray2List(jsonArray));
                        for (int i = 0; i < jsonList.size(); i++)
                        {
                            sos.write(PlusBoundary.getBytes());
                            sos.write(LineEnd.getBytes());
                            String strImageID = jsonList.get(i);
                            // The i-th image ID is paired with the i-th attached photo, so
                            // Global.attachedPhotos must be in img_id order and hold at least as
                            // many entries.
                            String filePath = Global.attachedPhotos.get(i).getBmFilePath();
                            String fileName = Global.findStringAtLastIndexOf(filePath, false);
                            String Disposition = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", strImageID, fileName);
                            sos.write(Disposition.getBytes());
                            sos.write(LineEnd.getBytes());
                            sos.write("Content-Type: image/jpg".getBytes());
                            sos.write(LineEnd.getBytes());
                            sos.write(LineEnd.getBytes());

                            // The file is copied in 8 KiB chunks until read returns -1.
                            FileInputStream fileInputStream = new FileInputStream(new File(filePath));
                            byte[] b = new byte[8192];
                            int len = fileInputStream.read(b);
                            while (len > 0)
                            {
                                sos.write(b, 0, len);
                                len = fileInputStream.read(b);
                            }
                            fileInputStream.close();

                            sos.write(LineEnd.getBytes());
                        }

                        // This is reached only after every photo part was written, so an exception
                        // part way through leaves Global.attachedPhotos unchanged.
                        Global.attachedPhotos.clear();
                    }

                    sos.write(PlusBoundary.getBytes());
                    sos.write(Closing.getBytes());
                    sos.write(LineEnd.getBytes());
                }
                else
                {
                    // Without multipart the JSON bytes are the whole body.
                    sos.write(json_binary_data, 0, json_binary_data.length);
                }

                sos.flush();

                // Reading the status completes the request; for an error status, getInputStream
                // throws IOException, which sends control to the IOException handler below.
                final int responseCode = conn.getResponseCode();
                inputStream = new DataInputStream(conn.getInputStream());
                {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;

                    while ((line = bufferedReader.readLine()) != null)
                    {
                        // Each line gets "\n" back, so the body text always ends with a newline.
                        stringBuilder.append(line + "\n");
                    }

                    String jsonString = stringBuilder.toString();
                    if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        message = mHttpResponseHandler.obtainMessage(HttpsURLConnection.HTTP_OK, jsonString);
                    }

                    inputStream.close();
                }

                // The output stream is closed only on this successful path.
                sos.close();
            }
            catch (SocketException e)
            {
                // Connection-level failures are reported with the exception's class name as the
                // text so the handler can tell them apart.
                e.printStackTrace();
                message = mHttpResponseHandler.obtainMessage(HttpResponseHandler.UNKNOWN_ERROR, "SocketException");
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                message = mHttpResponseHandler.obtainMessage(HttpResponseHandler.UNKNOWN_ERROR, "MalformedURLException");
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                message = mHttpResponseHandler.obtainMessage(HttpResponseHandler.UNKNOWN_ERROR, "ProtocolException");
            }
            catch (SocketTimeoutException e)
            {
                // SocketTimeoutException is caught here, ahead of the general IOException handler,
                // so a timeout never tries to read an error stream.
                e.printStackTrace();
                message = mHttpResponseHandler.obtainMessage(HttpResponseHandler.UNKNOWN_ERROR, "SocketTimeoutException");
            }
            catch (IOException e)
            {
                try
                {
                    // For an HTTP error status, the server's error body is read the same way as a
                    // normal body.
                    inputStream = new DataInputStream(conn.getErrorStream());
                    {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;

                        while ((line = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(line + "\n");
                        }

                        String jsonString = stringBuilder.toString();
                        // Every readable error body is labelled HTTP_UNAUTHORIZED whatever the
                        // real status was; e.g. a 500 reply with a body also arrives as 401.
                        message = mHttpResponseHandler.obtainMessage(HttpsURLConnection.HTTP_UNAUTHORIZED, jsonString);

                        inputStream.close();
                    }
                }
                catch (Exception _e)
                {
                    // With no error stream to read (an I/O failure that is not an HTTP status, such
                    // as a missing photo file), the failure is reported as an unknown error.
                    e.printStackTrace();
                    message = mHttpResponseHandler.obtainMessage(HttpResponseHandler.UNKNOWN_ERROR, "IOException");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any other failure, such as a runtime exception while building the multipart
                // body, is reported as UNKNOWN_ERROR with the text "Exception".
                message = mHttpResponseHandler.obtainMessage(HttpResponseHandler.UNKNOWN_ERROR, "Exception");
            }
        }
        finally
        {
            // Sending here means the handler hears back on every path, including ones that set no
            // specific message.
            mHttpResponseHandler.sendMessage(message);
        }
    }
}
