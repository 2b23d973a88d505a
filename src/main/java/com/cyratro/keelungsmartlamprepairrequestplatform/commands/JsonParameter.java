/*
 * Holds the string names used as JSON keys and fixed values when request classes build bodies and
 * read responses. KEY_ and VALUE_ constants both serve as keys in the shown requests, so the
 * prefix does not limit how a constant is used; only the string value reaches the server.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

public class JsonParameter {
    public static final String KEY_COMMAND = "command";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ACTION = "action";
    public static final String KEY_FILTER = "filter";
    /**
     * The value contains a space, so any code matching this key must use it exactly as written.
     */
    public static final String KEY_CHANNEL_ID = "channel id";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_PER_PAGE = "per_page";
    public static final String KEY_CURRENT_PAGE = "current_page";
    /**
     * KEY_STATUS and VALUE_STATUS hold the same string, as do KEY_TOKEN and VALUE_TOKEN, so either
     * constant addresses the same JSON key.
     */
    public static final String KEY_STATUS = "status";
    public static final String KEY_SORT = "sort";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    public static final String KEY_CLASS = "class";
    public static final String KEY_REPAIR_ID = "repair_id";
    public static final String KEY_OLD_PASSWORD = "old_password";
    public static final String KEY_NEW_PASSWORD = "new_password";
    public static final String KEY_WORKING_DAYS = "working_days";

    public static final String KEY_NOTIFICATION_ID = "notificationID";
    public static final String KEY_IMG_ID = "img_id";
    /**
     * UpdateRepairRecord sends this with an action such as add, paired with a KEY_IMG_ID array of
     * photo entries.
     */
    public static final String KEY_IMG_ACTION = "img_action";
    public static final String KEY_DATA = "data";
    /**
     * Every request class shown sends 1 under this key.
     */
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_NOTE = "note";
    public static final String KEY_ROOT_CAUSE = "root_cause";
    public static final String KEY_FIX_NOTE = "fix_note";
    /**
     * The key is sent exactly as spelled; changing the spelling changes the JSON key.
     */
    public static final String KEY_LONGTITUDE = "longtitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_REGION = "region";
    public static final String KEY_UPDATED_AT = "updated_at";
    public static final String KEY_ACCOUNT = "account";

    public static final String KEY_VENDOR = "vendor";


    /**
     * Of this group, VALUE_MATERIAL, VALUE_POLE_ID, VALUE_DEVICE_ID, VALUE_USER_ID and
     * VALUE_PLATFORM are written as request-body keys by the shown requests.
     */
    public static final String VALUE_LOGIN = "login";
    public static final String VALUE_FORGET_PASSWORD = "forgetPassword";
    public static final String VALUE_PERMISSION = "permission";
    public static final String VALUE_ROLE = "role";
    public static final String VALUE_VENDOR_ID = "vendor_id";
    public static final String VALUE_REPAIR_NOTE = "repair_note";
    public static final String VALUE_EVENT_TYPE = "event_type";
    public static final String VALUE_THUMB_URL = "thumb_url";
    public static final String VALUE_MATERIAL = "material";
    public static final String VALUE_PLATFORM = "platform";
    public static final String VALUE_STATE = "state";
    public static final String VALUE_DEVICE_ID = "device_id";
    public static final String VALUE_ERROR = "error";
    public static final String VALUE_SENDER = "sender";
    public static final String VALUE_POLE_ID = "pole_id";
    public static final String VALUE_IMAGE_URL = "img_url";


    public static final String VALUE_REPAIR = "repair";
    public static final String VALUE_REPAIRMAN = "repairman";
    /**
     * VALUE_ID and VALUE_CREATED_AT are the sort field names ListRepairRecord puts in its sort
     * array, with or without a leading minus.
     */
    public static final String VALUE_ID = "id";
    public static final String VALUE_CREATED_AT = "created_at";
    public static final String VALUE_REPORT_TIME = "report_time";
    public static final String VALUE_REGION_NAME = "region_name";
    public static final String VALUE_READ_AT = "read_at";
    public static final String VALUE_STATUS = "status";
    public static final String VALUE_USER_ID = "user_id";
    public static final String VALUE_UPDATER = "updater";
    public static final String VALUE_TOKEN = "token";
    public static final String VALUE_UNREAD = "unread";
    public static final String VALUE_TOTAL = "total";


    /**
     * UpdateToken sends BAIDU as the platform value.
     */
    public static final String BAIDU = "baidu";
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";

    public static final String NORMAL = "normal";
    public static final String ABNORMAL = "abnormal";

}
