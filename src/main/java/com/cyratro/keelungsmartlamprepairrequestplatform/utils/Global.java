package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyratro.keelungsmartlamprepairrequestplatform.AttachedPhoto;
import com.cyratro.keelungsmartlamprepairrequestplatform.FirstLaunchActivity;
import com.cyratro.keelungsmartlamprepairrequestplatform.R;
import com.cyratro.keelungsmartlamprepairrequestplatform.RepairCase;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.libizo.CustomEditText;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide static state and helpers shared by the screens, the request classes and Preferences.
 */
public class Global {
    private static final String LOG_TAG = Global.class.getSimpleName();

    //--------------------------------------------------------------------------------------------
    // Shared state
    //--------------------------------------------------------------------------------------------

    /**
     * The case opened from the list; the detail, edit and update screens read it.
     */
    public static RepairCase currentCase = null;

    /**
     * Photos of the multipart request being sent, in the order of its img_id list. The sender
     * clears it after writing the parts.
     */
    public static ArrayList<AttachedPhoto> attachedPhotos = new ArrayList<AttachedPhoto>();

    /**
     * Set by the push binding host once a channel id is saved; the list screen then sends
     * update_token.
     */
    public static boolean isBindingBaidu = false;

    /**
     * Result of the last server reachability check.
     */
    public static volatile boolean isInternetReachable = false;

    /**
     * Whole display density factor, at least 1 (2 on a 320 dpi screen).
     */
    public static int dp2Px = Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));

    /**
     * Timer driving an UpdatingTimerTask; stopTimer cancels it.
     */
    public static Timer updatingTimer = null;

    //--------------------------------------------------------------------------------------------
    // Case status, role, class and edit text modes
    //--------------------------------------------------------------------------------------------

    /**
     * API status codes: the position of the label in R.array.case_status_group.
     */
    public static final String CASE_STATUS_SYSTEM = "0";
    public static final String CASE_STATUS_MANUAL = "1";
    public static final String CASE_STATUS_PROCESS = "2";
    public static final String CASE_STATUS_WORKING = "3";
    public static final String CASE_STATUS_REVIEW = "4";
    public static final String CASE_STATUS_COMPLETE = "5";

    /**
     * Same order as the CASE_STATUS_* codes, so ordinal() is the code.
     */
    public enum CASE_STATUS_TYPE {
        CASE_STATUS_SYSTEM,
        CASE_STATUS_MANUAL,
        CASE_STATUS_PROCESS,
        CASE_STATUS_WORKING,
        CASE_STATUS_REVIEW,
        CASE_STATUS_COMPLETE
    }

    /**
     * Status icons indexed by CASE_STATUS_TYPE ordinal.
     */
    private static final int[] CASE_STATUS_DRAWABLES = {
            R.drawable.ic_status_system,
            R.drawable.ic_status_manual,
            R.drawable.ic_status_process,
            R.drawable.ic_status_working,
            R.drawable.ic_status_review,
            R.drawable.ic_status_complete
    };

    /**
     * Status labels indexed by API code. Empty until initializeCASE_STATUS_ARRAY runs.
     */
    public static String[] CASE_STATUS_ARRAY = new String[0];

    /**
     * Stored by ordinal, and the server's role numbers are these ordinals; keep the order.
     */
    public enum ROLE_TYPE {
        ROLE_NOT_DEFINED,
        ROLE_GOV_OFFICER,
        ROLE_REPAIR_CONTACT_WINDOW,
        ROLE_REPAIRMAN
    }

    public static ROLE_TYPE LOGIN_ROLE_TYPE = ROLE_TYPE.ROLE_NOT_DEFINED;

    /**
     * UI names of the API classes, in the order of CLASS_API_NAMES.
     */
    public static int[] classNameInHuman = {R.string.class_pole, R.string.class_boat};
    private static final String[] CLASS_API_NAMES = {"lamp", "boat"};

    public enum EDIT_TEXT_TYPE {
        COLOR_NORMAL,
        COLOR_EDITING
    }

    //--------------------------------------------------------------------------------------------
    // Constants of the helpers below
    //--------------------------------------------------------------------------------------------

    /**
     * Request codes handled by RepairFormUpdateActivity.onActivityResult.
     */
    public static final int REQUEST_CODE_CAMERA = 12345;
    public static final int REQUEST_CODE_GALLERY = 54321;
    private static final String CAMERA_TEMP_FILE = "temp.jpg";

    private static final int INTERNET_CHECK_TIMEOUT_MS = 3000;
    private static final int INTERNET_CHECK_PORT = 443;

    /**
     * Fixed app key, so the same text always encrypts to the same output.
     */
    private static final byte[] AES_KEY = "KeelungLampRpr16".getBytes(StandardCharsets.UTF_8);
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern ALPHA_NUMERIC_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");

    /**
     * The one "internet not ready" dialog, and the activity it was built for.
     */
    private static final CustomDialog internetNotReadyDialog = new CustomDialog();
    private static WeakReference<Activity> internetNotReadyOwner = new WeakReference<Activity>(null);

    //--------------------------------------------------------------------------------------------
    // Strings and numbers
    //--------------------------------------------------------------------------------------------

    /**
     * True when the text is non-null and holds something besides white space.
     */
    public static boolean checkStringIsValid(String str) {
        return null != str && str.trim().length() > 0;
    }

    public static boolean isValidEmail(String email) {
        return checkStringIsValid(email) && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * True for a non-empty text of ASCII letters and digits only.
     */
    public static boolean isAlphaNumeric(String str) {
        return null != str && ALPHA_NUMERIC_PATTERN.matcher(str).matches();
    }

    /**
     * Two digits at least: 5 gives "05", 12 gives "12".
     */
    public static String formatTimeUnit(int unit) {
        return String.format(Locale.US, "%02d", unit);
    }

    /**
     * Thousands separated by commas: 1234 gives "1,234".
     */
    public static String addCommaOnNumbers(int number) {
        return String.format(Locale.US, "%,d", number);
    }

    /**
     * Splits "yyyy/MM/dd HH:mm~yyyy/MM/dd HH:mm" into [start date, start hour, end date, end
     * hour]. Hours are plain integers ("05:00" gives "5"), so they can serve as picker
     * positions. A missing date is "" and a missing or unreadable hour is "0".
     */
    public static ArrayList<String> parseTimeStringToArray(String timeRange) {
        ArrayList<String> result = new ArrayList<String>();
        String[] ends = (null != timeRange) ? timeRange.split("~", -1) : new String[0];
        for(int i = 0; i < 2; i++) {
            String end = (i < ends.length) ? ends[i].trim() : "";
            String[] dateAndTime = end.split("\\s+");
            String date = (dateAndTime.length > 0) ? dateAndTime[0] : "";
            int hour = 0;
            if(dateAndTime.length > 1) {
                String hourText = dateAndTime[1];
                int colon = hourText.indexOf(':');
                if(colon >= 0) {
                    hourText = hourText.substring(0, colon);
                }
                try {
                    hour = Integer.parseInt(hourText.trim());
                } catch (NumberFormatException e) {
                    hour = 0;
                }
            }
            result.add(date);
            result.add(String.valueOf(hour));
        }
        return result;
    }

    /**
     * With isHead false, the text after the last '/' ("a/b/c.jpg" gives "c.jpg"; no '/' gives
     * the whole text). With isHead true, the text before the last '/' ("a/b"; no '/' gives "").
     */
    public static String findStringAtLastIndexOf(String str, boolean isHead) {
        if(null == str) {
            return null;
        }
        int index = str.lastIndexOf('/');
        if(isHead) {
            return (index < 0) ? "" : str.substring(0, index);
        }
        return str.substring(index + 1);
    }

    //--------------------------------------------------------------------------------------------
    // Encryption (Preferences keys and values)
    //--------------------------------------------------------------------------------------------

    /**
     * Deterministic: the same text always gives the same Base64 output. Null stays null.
     */
    public static String encryptAES(String plainText) {
        if(null == plainText) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * Reverses encryptAES. Null gives null and "" gives "" (the Preferences defaults); a text that
     * is not our cipher text gives "".
     */
    public static String decryptAES(String cipherText) {
        if(null == cipherText) {
            return null;
        }
        if(cipherText.length() == 0) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //--------------------------------------------------------------------------------------------
    // JSON
    //--------------------------------------------------------------------------------------------

    /**
     * The value of key as text (arrays and objects as their JSON text), or null when the text is
     * not an object or the key is missing.
     */
    public static String getResponseValue(String jsonString, String key) {
        if(null == jsonString || null == key) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(!jsonObject.has(key) || jsonObject.isNull(key)) {
                return null;
            }
            return jsonObject.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a JSON array text; null or invalid text gives an empty array.
     */
    public static JSONArray invertString2JSONArray(String jsonString) {
        if(null == jsonString) {
            return new JSONArray();
        }
        try {
            return new JSONArray(jsonString);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each element as text, in order; null gives an empty list.
     */
    public static List<String> invertJSONArray2List(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        if(null == jsonArray) {
            return list;
        }
        for(int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.optString(i));
        }
        return list;
    }

    /**
     * The img_id list of new photos. With isFileNameOnly true each id is the file name of the
     * photo's path (the multipart form name), otherwise the whole path.
     */
    public static JSONArray translatePhotoArrayToJsonArray(ArrayList<AttachedPhoto> photoList, boolean isFileNameOnly) {
        JSONArray jsonArray = new JSONArray();
        if(null == photoList) {
            return jsonArray;
        }
        for(AttachedPhoto photo : photoList) {
            String path = photo.getBmFilePath();
            jsonArray.put(isFileNameOnly ? findStringAtLastIndexOf(path, false) : path);
        }
        return jsonArray;
    }

    public static JSONArray translateImgURLArrayToJsonArray(ArrayList<String> imgIdList) {
        JSONArray jsonArray = new JSONArray();
        if(null == imgIdList) {
            return jsonArray;
        }
        for(String imgId : imgIdList) {
            jsonArray.put(imgId);
        }
        return jsonArray;
    }

    //--------------------------------------------------------------------------------------------
    // Translations between API values and UI text
    //--------------------------------------------------------------------------------------------

    /**
     * Fills CASE_STATUS_ARRAY from R.array.case_status_group.
     */
    public static void initializeCASE_STATUS_ARRAY() {
        CASE_STATUS_ARRAY = ApplicationContextProvider.getContext().getResources().getStringArray(R.array.case_status_group);
    }

    /**
     * The icon of a status label, by its position in CASE_STATUS_ARRAY; an unknown label gets
     * the system icon.
     */
    public static int getCaseStatusDrawable(String statusLabel) {
        if(CASE_STATUS_ARRAY.length == 0 && null != ApplicationContextProvider.getContext()) {
            initializeCASE_STATUS_ARRAY();
        }
        int index = -1;
        for(int i = 0; i < CASE_STATUS_ARRAY.length; i++) {
            if(CASE_STATUS_ARRAY[i].equals(statusLabel)) {
                index = i;
                break;
            }
        }
        if(index < 0 || index >= CASE_STATUS_DRAWABLES.length) {
            return CASE_STATUS_DRAWABLES[CASE_STATUS_TYPE.CASE_STATUS_SYSTEM.ordinal()];
        }
        return CASE_STATUS_DRAWABLES[index];
    }

    /**
     * Server role number to ROLE_TYPE by ordinal; out of range gives ROLE_NOT_DEFINED.
     */
    public static ROLE_TYPE intToEnum(int value) {
        ROLE_TYPE[] roles = ROLE_TYPE.values();
        if(value < 0 || value >= roles.length) {
            return ROLE_TYPE.ROLE_NOT_DEFINED;
        }
        return roles[value];
    }

    /**
     * "lamp" / "boat" to their UI names; any other text is returned unchanged.
     */
    public static String translateClassStrFromApiToUI(Context context, String apiClass) {
        for(int i = 0; i < CLASS_API_NAMES.length; i++) {
            if(CLASS_API_NAMES[i].equalsIgnoreCase(apiClass)) {
                return context.getString(classNameInHuman[i]);
            }
        }
        return apiClass;
    }

    /**
     * UI class names to "lamp" / "boat"; any other text is returned unchanged.
     */
    public static String translateClassStrFromUIToApi(Context context, String uiClass) {
        for(int i = 0; i < classNameInHuman.length; i++) {
            if(context.getString(classNameInHuman[i]).equals(uiClass)) {
                return CLASS_API_NAMES[i];
            }
        }
        return uiClass;
    }

    /**
     * Repair reason labels: lamp reasons followed by boat reasons; a label's first position in
     * this list is its API error code.
     */
    private static List<String> getErrorCodeLabels(Context context) {
        List<String> labels = new ArrayList<String>();
        Collections.addAll(labels, context.getResources().getStringArray(R.array.user_error_group));
        Collections.addAll(labels, context.getResources().getStringArray(R.array.user_error_boat_group));
        return labels;
    }

    /**
     * Reason label to its code ("0", "1", ...); an unknown label is returned unchanged.
     */
    public static String translateErrorCodeFromUIToApi(Context context, String label) {
        int index = getErrorCodeLabels(context).indexOf(label);
        if(index < 0) {
            return label;
        }
        return String.valueOf(index);
    }

    /**
     * Code to its reason label; an unknown code is returned unchanged.
     */
    public static String translateErrorCodeFromApiToUI(Context context, String code) {
        if(!checkStringIsValid(code)) {
            return code;
        }
        List<String> labels = getErrorCodeLabels(context);
        try {
            int index = Integer.parseInt(code.trim());
            if(index >= 0 && index < labels.size()) {
                return labels.get(index);
            }
        } catch (NumberFormatException e) {
            // not a code
        }
        return code;
    }

    public static String translateGPSToString(String latitude, String longitude) {
        return latitude + ";" + longitude;
    }

    //--------------------------------------------------------------------------------------------
    // Views
    //--------------------------------------------------------------------------------------------

    /**
     * Enables or disables a send button (its selector background shows the state), on the UI
     * thread of act.
     */
    public static void setBtnSendStatus(Activity act, final boolean isEnabled, final TextView button) {
        if(null == button) {
            return;
        }
        Runnable update = new Runnable() {
            @Override
            public void run() {
                button.setEnabled(isEnabled);
            }
        };
        if(null != act) {
            act.runOnUiThread(update);
        } else {
            update.run();
        }
    }

    /**
     * Puts a drawable at position 0 left, 1 top, 2 right or 3 bottom of the text, keeping the
     * other sides; drawableId 0 clears that side.
     */
    public static void setTextDrawable(TextView textView, int drawableId, int position) {
        if(null == textView || position < 0 || position > 3) {
            return;
        }
        Drawable drawable = null;
        if(0 != drawableId) {
            drawable = textView.getContext().getDrawable(drawableId);
            if(null != drawable) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        drawables[position] = drawable;
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        textView.setCompoundDrawablePadding(4 * dp2Px);
    }

    /**
     * Rounded background of an input: bg_roundcorner when normal, bg_roundcorner_editing while
     * edited. The padding is kept.
     */
    public static void setEditTextColorByMode(CustomEditText editText, EDIT_TEXT_TYPE mode) {
        if(null == editText) {
            return;
        }
        int left = editText.getPaddingLeft();
        int top = editText.getPaddingTop();
        int right = editText.getPaddingRight();
        int bottom = editText.getPaddingBottom();
        int background = (EDIT_TEXT_TYPE.COLOR_EDITING == mode) ? R.drawable.bg_roundcorner_editing : R.drawable.bg_roundcorner;
        editText.setBackgroundResource(background);
        editText.setPadding(left, top, right, bottom);
    }

    /**
     * The row itemId of act, with its textViewLabel set to titleResId.
     */
    private static View labelledItem(Activity act, int itemId, int titleResId) {
        View item = act.findViewById(itemId);
        ((TextView) item.findViewById(R.id.textViewLabel)).setText(titleResId);
        return item;
    }

    /**
     * Spinner row (textViewLabel + exittext_value): the value opens a picker on click, so it is
     * not focusable; isMultiLine lets a long value wrap.
     */
    public static void setDetailItemEdittextSpinnerAndValue(Activity act, int itemId, int titleResId, String value, boolean isMultiLine) {
        CustomEditText editText = labelledItem(act, itemId, titleResId).findViewById(R.id.exittext_value);
        editText.isClearIconVisible = false;
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setCursorVisible(false);
        editText.setClickable(true);
        editText.setSingleLine(!isMultiLine);
        editText.setText(value);
    }

    /**
     * Edit row (textViewLabel + EditTextValue).
     */
    public static void setDetailItemEdittextAndValue(Activity act, int itemId, int titleResId, String value) {
        EditText editText = labelledItem(act, itemId, titleResId).findViewById(R.id.EditTextValue);
        editText.setText(value);
    }

    /**
     * Edit row with a scan button: fills label and value, hides the error text and sets listener
     * on the given button, or on the row's scan_button when none is given.
     */
    public static void setDetailItemEdittextAndValueWithCode(Activity act, int itemId, int titleResId, String value,
                                                             Button btnScan, View.OnClickListener listener) {
        setDetailItemEdittextAndValue(act, itemId, titleResId, value);
        View item = act.findViewById(itemId);
        Button scanButton = (null != btnScan) ? btnScan : item.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(listener);
        item.findViewById(R.id.textViewErrorMsg).setVisibility(View.GONE);
    }

    public static void hideKeyboard(Activity act) {
        if(null == act) {
            return;
        }
        View view = act.getCurrentFocus();
        if(null == view) {
            view = act.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(null != imm) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A touch that reaches the content root or any layout inside it (not an input) clears the
     * focused EditText and hides the keyboard. The touch itself goes on as usual.
     */
    public static void setLayoutRootTouchEventForOutSideEditTextToHideKB(final Activity act) {
        if(null == act) {
            return;
        }
        View root = act.findViewById(android.R.id.content);
        if(null == root) {
            return;
        }
        View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_DOWN == event.getAction()) {
                    View focus = act.getCurrentFocus();
                    if(focus instanceof EditText) {
                        focus.clearFocus();
                    }
                    hideKeyboard(act);
                }
                return false;
            }
        };
        setTouchListenerOnLayouts(root, hideKeyboardListener);
    }

    private static void setTouchListenerOnLayouts(View view, View.OnTouchListener listener) {
        if(!(view instanceof ViewGroup)) {
            return;
        }
        view.setOnTouchListener(listener);
        ViewGroup group = (ViewGroup) view;
        for(int i = 0; i < group.getChildCount(); i++) {
            setTouchListenerOnLayouts(group.getChildAt(i), listener);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Dialogs
    //--------------------------------------------------------------------------------------------

    public static void dismissCustomDialog(CustomDialog dialog) {
        if(null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Shows an AlertDialog with an OK button. An empty title is left out; iconResId 0 means no
     * icon. Returns null when act is null or finishing.
     */
    public static AlertDialog createNoticeAlertDialog(Activity act, String title, String message, int iconResId) {
        if(null == act || act.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        if(checkStringIsValid(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if(0 != iconResId) {
            builder.setIcon(iconResId);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the single "internet not ready" dialog on act's UI thread; callable from any thread.
     */
    public static void showInternetNotReadydialog(final Activity act) {
        if(null == act) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(act.isFinishing()) {
                    return;
                }
                if(internetNotReadyOwner.get() != act) {
                    // Built again for this activity; the one shown for another goes away first.
                    internetNotReadyDialog.dismiss();
                    internetNotReadyDialog.createOneMessageOneButtonDialog(act, R.string.internet_not_ready, R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    internetNotReadyDialog.dismiss();
                                }
                            });
                    internetNotReadyOwner = new WeakReference<Activity>(act);
                }
                internetNotReadyDialog.show();
            }
        });
    }

    /**
     * Dismisses the "internet not ready" dialog on act's UI thread; callable from any thread.
     */
    public static void dismissInternetNotReadydialog(Activity act) {
        if(null == act) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                internetNotReadyDialog.dismiss();
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // Network
    //--------------------------------------------------------------------------------------------

    /**
     * True when the active network is a mobile one (type 0).
     */
    public static boolean isMobileReady(Context context) {
        if(null == context) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null == cm) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return null != networkInfo && ConnectivityManager.TYPE_MOBILE == networkInfo.getType();
    }

    /**
     * Blocking: true when the API host resolves and accepts a TCP connection on 443 within a few
     * seconds. Do not call it on the UI thread.
     */
    public static boolean isInternetAvailable(Context context) {
        Socket socket = new Socket();
        try {
            String host = new URL(ServerRequestURL.URL_LOGIN).getHost();
            InetAddress address = InetAddress.getByName(host);
            socket.connect(new InetSocketAddress(address, INTERNET_CHECK_PORT), INTERNET_CHECK_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the server on a worker thread, sets isInternetReachable, and dismisses the
     * not-ready dialog when the server answers.
     */
    public static void internetChecking(final Activity act) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean reachable = isInternetAvailable(act);
                isInternetReachable = reachable;
                if(reachable) {
                    dismissInternetNotReadydialog(act);
                }
            }
        };
        thread.start();
    }

    /**
     * Wi-Fi lost: without a mobile network the internet is marked unreachable and the not-ready
     * dialog shown.
     */
    public static void internetFailHandler(Activity act) {
        if(!isMobileReady(act)) {
            isInternetReachable = false;
            showInternetNotReadydialog(act);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Navigation and app life
    //--------------------------------------------------------------------------------------------

    /**
     * Starts cls; the bundle's keys become intent extras (null for none).
     */
    public static void goNextPage(Activity act, Class<?> cls, Bundle bundle) {
        if(null == act) {
            return;
        }
        Intent intent = new Intent(act, cls);
        if(null != bundle) {
            intent.putExtras(bundle);
        }
        act.startActivity(intent);
    }

    /**
     * As goNextPage, for a result delivered to act.onActivityResult with requestCode.
     */
    public static void goNextPageForResult(Activity act, Class<?> cls, Bundle bundle, int requestCode) {
        if(null == act) {
            return;
        }
        Intent intent = new Intent(act, cls);
        if(null != bundle) {
            intent.putExtras(bundle);
        }
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Clears the saved password and the token and returns to the login screen, closing the
     * screens above it (the existing login screen is reused); act is finished.
     */
    public static void userLogout(Activity act) {
        Preferences.setSettingValueOfPSWD("");
        Preferences.setToken(null);
        if(null == act) {
            return;
        }
        Intent intent = new Intent(act, FirstLaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.startActivity(intent);
        act.finish();
    }

    /**
     * Finishes the app's activities. The process is left alone (no System.exit).
     */
    public static void exitApp() {
        stopTimer();
        Activity loginActivity = FirstLaunchActivity.act;
        if(null != loginActivity) {
            loginActivity.finishAffinity();
        }
    }

    /**
     * Cancels updatingTimer, if any.
     */
    public static void stopTimer() {
        Timer timer = updatingTimer;
        updatingTimer = null;
        if(null != timer) {
            timer.cancel();
            timer.purge();
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens the map app at lat,lng with a marker there.
     */
    public static void intentGoogleMap(Activity act, double lat, double lng) {
        if(null == act) {
            return;
        }
        Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            act.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Photos
    //--------------------------------------------------------------------------------------------

    /**
     * Lets the user take a photo (result 12345, written to DCIM/temp.jpg) or pick one from the
     * gallery (result 54321).
     */
    public static void createChooseImageSourceAlertDialog(final Activity act) {
        if(null == act || act.isFinishing()) {
            return;
        }
        String[] items = {act.getString(R.string.take_photo), act.getString(R.string.choose_from_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.choose_image_source);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(0 == which) {
                    startCamera(act);
                } else {
                    startGallery(act);
                }
            }
        });
        builder.show();
    }

    private static void startCamera(Activity act) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if(!dcim.exists()) {
            dcim.mkdirs();
        }
        File photoFile = new File(dcim, CAMERA_TEMP_FILE);
        Uri photoUri;
        try {
            photoUri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", photoFile);
        } catch (IllegalArgumentException e) {
            // DCIM is not among the provider's paths (res/xml/file_paths.xml).
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        act.startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private static void startGallery(Activity act) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        act.startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * File path of an image Uri: a file Uri's path, or the MediaStore DATA column of a content
     * Uri (media documents included). Null when it cannot be found.
     */
    public static String handleImage(Activity act, Uri uri) {
        if(null == act || null == uri) {
            return null;
        }
        String scheme = uri.getScheme();
        if(null == scheme || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if(!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        if(DocumentsContract.isDocumentUri(act, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Document id "image:42" is row 42 of the image table.
            String[] typeAndId = DocumentsContract.getDocumentId(uri).split(":");
            if(typeAndId.length < 2) {
                return null;
            }
            return queryImagePath(act, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + "=?", new String[]{typeAndId[1]});
        }
        return queryImagePath(act, uri, null, null);
    }

    private static String queryImagePath(Activity act, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = act.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    selection, selectionArgs, null);
            if(null != cursor && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if(column >= 0) {
                    path = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Rotates or flips the bitmap as the EXIF orientation of the file at path says. A null path
     * or bitmap is returned unchanged.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String imagePath) throws IOException {
        if(null == bitmap || null == imagePath) {
            return bitmap;
        }
        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
