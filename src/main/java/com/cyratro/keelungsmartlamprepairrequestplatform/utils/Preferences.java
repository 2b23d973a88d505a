/*
 * Stores login, notification, camera, role, sort and agreement settings in one private
 * SharedPreferences file named after the class, opened lazily through the application context.
 * Every accessor except reset first calls initSharedPreferences, so the handle is created on first
 * use and then shared by all calls. The user ID, email and password pass both key and value
 * through Global.encryptAES on write, and values through Global.decryptAES on read; the other
 * settings use their plain keys. Token, user ID and channel ID writes use apply, and the rest use
 * commit.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    public static final String LOG_TAG = Preferences.class.getSimpleName();

    public static final String SHARED_PREFERENCES_NAME = LOG_TAG;

    /**
     * Public and static, so any code can read it, but it stays null until initSharedPreferences
     * assigns it.
     */
    public static SharedPreferences sharedPreferences = null;

    public static final String SHARED_PREFERENCES_TOKEN = "token";
    public static final String SHARED_PREFERENCES_USER_ID = "user_id";
    public static final String SHARED_PREFERENCES_CHANNEL_ID = "channel id";
    public static final String USER_EMAIL = "userEmail";
    public static final String USER_PSWD = "userPswd";
    public static final String FCM_ENABLE = "fcmEnable";
    public static final String FLASH_ENABLE = "cameraFlashEnable";
    public static final String USER_PERMISSION = "permission";
    public static final String USER_VENDOR_ID = "vendor_id";
    public static final String USER_EVENT_TYPE = "event_type";
    public static final String USER_ROLE = "role";
    public static final String SORT_TYPE_IDX = "sortTypeIndex";
    public static final String AGREE_STATEMENT = "SayYes";

    public static final Boolean DEFAULT_FCM_MODE = true;
    /**
     * Defined as the notification default, so both defaults are true and changing DEFAULT_FCM_MODE
     * changes both.
     */
    public static final Boolean DEFAULT_FLASH_MODE = DEFAULT_FCM_MODE;
    public static final Boolean DEFAULT_AGREE_STATEMENT = false;

    public static void initSharedPreferences() {
        if(null == sharedPreferences) {
            // MODE_PRIVATE limits the file to this app.
            sharedPreferences = ApplicationContextProvider.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void reset() {
        // reset does not call initSharedPreferences, so before any other accessor has run it
        // clears nothing; commit writes synchronously, so the cleared state is on disk when it
        // returns.
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    public static void setToken(String token) {
        initSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_TOKEN, token);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following getToken already sees the new value.
        editor.apply();
    }

    public static String getToken(){
        initSharedPreferences();
        // Returns null when no token has been saved.
        return sharedPreferences.getString(SHARED_PREFERENCES_TOKEN, null);
    }

    public static void setUserID(String userID) {
        String oldUserID = getUserID();
        // The write is skipped when Global.checkStringIsValid accepts the stored ID and it equals
        // the new one ignoring case, so IDs that differ only in letter case never replace each
        // other.
        if(Global.checkStringIsValid(oldUserID) && oldUserID.equalsIgnoreCase(userID)){
            return;
        }
        initSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The stored key is the Global.encryptAES output of the constant, so setUserID and
        // getUserID must both pass the constant through that call to reach the same entry.
        editor.putString(Global.encryptAES(SHARED_PREFERENCES_USER_ID), Global.encryptAES(userID));
        editor.apply();
    }

    public static String getUserID(){
        initSharedPreferences();
        // When no ID has been saved, the null default is handed to Global.decryptAES.
        return Global.decryptAES(sharedPreferences.getString(Global.encryptAES(SHARED_PREFERENCES_USER_ID), null));
    }

    public static void setChannelID(String channelID) {
        String oldChannelID = getChannelID();
        // Uses the same skip rule as setUserID, but the channel ID is stored under its plain key.
        if(Global.checkStringIsValid(oldChannelID) && oldChannelID.equalsIgnoreCase(channelID)){
            return;
        }
        initSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_CHANNEL_ID, channelID);
        editor.apply();
    }

    public static String getChannelID(){
        initSharedPreferences();
        return sharedPreferences.getString(SHARED_PREFERENCES_CHANNEL_ID, null);
    }

    public static void setSettingValueOfEmail(String value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Global.encryptAES(USER_EMAIL), Global.encryptAES(value));
            // commit blocks until the write reaches disk, unlike the apply used for the token.
            editor.commit();
        }
    }

    public static String getSettingValueOfEmail() {
        initSharedPreferences();
        return Global.decryptAES(sharedPreferences.getString(Global.encryptAES(USER_EMAIL), ""));
    }

    public static void setSettingValueOfPSWD(String value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Global.encryptAES(USER_PSWD), Global.encryptAES(value));
            editor.commit();
        }
    }

    public static String getSettingValueOfPSWD() {
        initSharedPreferences();
        return Global.decryptAES(sharedPreferences.getString(Global.encryptAES(USER_PSWD), ""));
    }

    public static void setSettingValueOfFcmNotify(Boolean value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // putBoolean takes a primitive, so a null Boolean throws NullPointerException on
            // unboxing here.
            editor.putBoolean(FCM_ENABLE, value);
            editor.commit();
        }
    }

    public static Boolean getSettingValueOfFcmNotify() {
        initSharedPreferences();
        if(null != sharedPreferences) {
            // An absent key reads as DEFAULT_FCM_MODE, which is true.
            return sharedPreferences.getBoolean(FCM_ENABLE, DEFAULT_FCM_MODE);
        } else {
            return DEFAULT_FCM_MODE;
        }
    }

    public static void setSettingValueOfCameraFlash(Boolean value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(FLASH_ENABLE, value);
            editor.commit();
        }
    }

    public static Boolean getSettingValueOfCameraFlash() {
        initSharedPreferences();
        if(null != sharedPreferences) {
            return sharedPreferences.getBoolean(FLASH_ENABLE, DEFAULT_FLASH_MODE);
        } else {
            return DEFAULT_FLASH_MODE;
        }
    }

    public static void setSettingValueOfPermisssion(String value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(USER_PERMISSION, value);
            editor.commit();
        }
    }

    public static String getSettingValueOfPermisssion() {
        initSharedPreferences();
        if(null != sharedPreferences) {
            return sharedPreferences.getString(USER_PERMISSION, "");
        } else {
            return "";
        }
    }

    public static void setSettingValueOfVendorId(int value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(USER_VENDOR_ID, value);
            editor.commit();
        }
    }

    public static int getSettingValueOfVendorId() {
        initSharedPreferences();
        if(null != sharedPreferences) {
            // Returns -1 when no vendor ID has been saved.
            return sharedPreferences.getInt(USER_VENDOR_ID, -1);
        } else {
            return -1;
        }
    }

    public static void setSettingValueOfEventType(String value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(USER_EVENT_TYPE, value);
            editor.commit();
        }
    }

    public static String getSettingValueOfEventType() {
        initSharedPreferences();
        if(null != sharedPreferences) {
            return sharedPreferences.getString(USER_EVENT_TYPE, "");
        } else {
            return "";
        }
    }

    public static void setSettingValueOfRole(Global.ROLE_TYPE value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as the enum ordinal, so reordering or inserting ROLE_TYPE constants changes
            // which role an existing saved value maps to; a null value throws here.
            editor.putInt(USER_ROLE, value.ordinal());
            editor.commit();
        }
    }

    public static int getSettingValueOfRole() {
        initSharedPreferences();
        // An unsaved role reads as the ordinal of ROLE_NOT_DEFINED, and callers receive the raw
        // int rather than the enum.
        int defaultRole = Global.ROLE_TYPE.ROLE_NOT_DEFINED.ordinal();
        if(null != sharedPreferences) {
            return sharedPreferences.getInt(USER_ROLE, defaultRole);
        } else {
            return defaultRole;
        }
    }

    public static void setSettingValueOfSortType(int value) {
        initSharedPreferences();
        if(null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SORT_TYPE_IDX, value);
            editor.commit();
        }
    }

    public static int getSettingValueOfSortType() {
        initSharedPreferences();
        if(null != sharedPreferences) {
            // The sort index reads 0 until one is saved.
            return sharedPreferences.getInt(SORT_TYPE_IDX, 0);
        } else {
            return 0;
        }
    }


    public static void setSettingValueOfStatement(Boolean value) {
        initSharedPreferences();
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(AGREE_STATEMENT, value);
            editor.commit();
        }
    }

    public static Boolean getSettingValueOfStatement() {
        initSharedPreferences();
        if (null != sharedPreferences) {
            // Reads false until an agreement value is saved.
            return sharedPreferences.getBoolean(AGREE_STATEMENT, DEFAULT_AGREE_STATEMENT);
        } else {
            return DEFAULT_AGREE_STATEMENT;
        }
    }


}
