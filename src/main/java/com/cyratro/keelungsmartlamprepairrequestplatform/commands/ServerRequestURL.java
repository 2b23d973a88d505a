/*
 * Pairs each API command name with its endpoint URL, formed by appending the name to a shared
 * prefix. Request classes send the name as the command field and post to the matching URL, so one
 * constant drives both.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

public class ServerRequestURL {
    /**
     * The prefix ends in a slash, so each command name becomes the last path segment.
     */
    private static final String URL_PREFIX = "https://api.lamprepair.example/api/";
    public static final String LOGIN = "login";
    public static final String URL_LOGIN = URL_PREFIX + LOGIN;
    /**
     * The command string differs from the constant's name; the string, not the name, is what is
     * sent and appended.
     */
    public static final String MODIFY_PASSWORD = "update_user";
    public static final String URL_MODIFY_PASSWORD = URL_PREFIX + MODIFY_PASSWORD;
    public static final String FORGET_PASSWORD = "forget_password";
    public static final String URL_FORGET_PASSWORD = URL_PREFIX + FORGET_PASSWORD;
    public static final String UPDATE_TOKEN = "update_token";
    public static final String URL_UPDATE_TOKEN = URL_PREFIX + UPDATE_TOKEN;

    public static final String LIST_REPAIR_RECORD = "list_repair_record";
    public static final String URL_LIST_REPAIR_RECORD = URL_PREFIX + LIST_REPAIR_RECORD;
    public static final String ADD_REPAIR_RECORD = "add_repair_record";
    public static final String URL_ADD_REPAIR_RECORD = URL_PREFIX + ADD_REPAIR_RECORD;


    public static final String UPDATE_REPAIR_RECORD = "update_repair_record";
    public static final String URL_UPDATE_REPAIR_RECORD = URL_PREFIX + UPDATE_REPAIR_RECORD;

    public static final String CHANGE_TOKEN_STATE = "change_token_state";
    public static final String URL_CHANGE_TOKEN_STATE = URL_PREFIX + CHANGE_TOKEN_STATE;


    public static final String GET_VENDOR_LIST = "get_vendor_list";
    public static final String URL_GET_VENDOR_LIST = URL_PREFIX + GET_VENDOR_LIST;

    /**
     * As with MODIFY_PASSWORD, only the string value reaches the server.
     */
    public static final String GET_REGION_LIST = "get_region";
    public static final String URL_GET_REGION_LIST = URL_PREFIX + GET_REGION_LIST;


    public static final String GET_REPAIR_IMAGE_URL = "get_repair_image_url";
    public static final String URL_GET_REPAIR_IMAGE_URL = URL_PREFIX + GET_REPAIR_IMAGE_URL;

}
