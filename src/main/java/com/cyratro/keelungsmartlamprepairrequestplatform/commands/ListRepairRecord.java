/*
 * Builds the paged repair-record list request: it reads the stored token, sort setting and login
 * role, then turns up to four positional search strings into a filter array of field:value strings
 * plus optional start and end dates. The request is only assembled here; a caller sends it with
 * sendRequest and gets the response through the ServerResponseHandler.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.JsonParameter.*;
import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL.*;

import com.cyratro.keelungsmartlamprepairrequestplatform.R;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.ApplicationContextProvider;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;

public class ListRepairRecord extends ServerRequest {
    private static final String LOG_TAG = ListRepairRecord.class.getSimpleName();

    /**
     * Passes an empty key list, so the request gets the default filter of both classes and the
     * role's full status set.
     */
    public ListRepairRecord(ServerResponseHandler serverResponseHandler, int perPage, int currentPage) {
        super(URL_LIST_REPAIR_RECORD, serverResponseHandler);
        setUpRequest(perPage, currentPage, new ArrayList<String>());
    }

    /**
     * recordSearchKeys is positional: index 0 device id, 1 class label, 2 status label, 3 date
     * range as start~end; indices past 3 are ignored.
     */
    public ListRepairRecord(ServerResponseHandler serverResponseHandler, int perPage, int currentPage, ArrayList<String> recordSearchKeys) {
        super(URL_LIST_REPAIR_RECORD, serverResponseHandler);
        setUpRequest(perPage, currentPage, recordSearchKeys);
    }

    private void setUpRequest(int perPage, int currentPage, ArrayList<String> recordSearchKeys) {
        // Any exception stops the remaining steps; fields already put stay in the body, and
        // KEY_FILTER is set only if the end is reached.
        try {
            setToken(Preferences.getToken());
            setRequestBody(KEY_COMMAND, ServerRequestURL.LIST_REPAIR_RECORD);
            setRequestBody(KEY_PROJECT_ID, 1);
            setRequestBody(KEY_PER_PAGE, perPage);
            setRequestBody(KEY_CURRENT_PAGE, currentPage);
            int sortType = Preferences.getSettingValueOfSortType();
            JSONArray sortType_json_array = new JSONArray();
            // Setting 1 gives [created_at], 2 gives [id], 3 gives [-id], and any other value gives
            // [-created_at].
            switch (sortType) {
                case 1:
                    sortType_json_array.put(JsonParameter.VALUE_CREATED_AT);
                    break;
                case 2:
                    sortType_json_array.put(JsonParameter.VALUE_ID);
                    break;
                case 3:
                    sortType_json_array.put("-" + JsonParameter.VALUE_ID);
                    break;
                default:
                    sortType_json_array.put("-" + JsonParameter.VALUE_CREATED_AT);
                    break;
            }
            setRequestBody(KEY_SORT, sortType_json_array);

            String[] temp_key;
            JSONArray filterJsonArray = new JSONArray();

            // A non-empty list adds only the filters its entries supply; a one-element list can
            // add only a device filter, with no class or status filter.
            if (recordSearchKeys != null && recordSearchKeys.size() > 0) {
                for (int i = 0; i < recordSearchKeys.size(); ++i) {
                    String temp_key_string = recordSearchKeys.get(i);

                    switch (i) {
                        case 0:
                            if (Global.checkStringIsValid(temp_key_string)) {
                                filterJsonArray.put("device_id:" + temp_key_string);
                            }
                            break;
                        case 1:
                            // A null entry here throws, which the outer catch swallows, so
                            // KEY_FILTER is not sent.
                            if (temp_key_string.equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.class_pole))) {
                                filterJsonArray.put("class:lamp");
                            } else if (temp_key_string.equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.class_boat))) {
                                filterJsonArray.put("class:boat");
                            } else {
                                // Any label that matches neither class string, including an empty
                                // one, asks for both classes.
                                filterJsonArray.put("class:boat,lamp");
                            }
                            break;
                        case 2:
                            // The all label or a blank value falls back to the role-based status
                            // set.
                            if (temp_key_string.equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.str_all)) || !Global.checkStringIsValid(temp_key_string)) {
                                filterJsonArray.put(getStatusAllFilterByRole());
                            } else {
                                // translate status from GUI to API
                                temp_key_string = translateCaseStatusFromGUIToAPI(temp_key_string);
                                // An unknown label translates to an empty string, so no status
                                // filter is added.
                                if (Global.checkStringIsValid(temp_key_string)) {
                                    filterJsonArray.put("status:" + temp_key_string);
                                }
                            }
                            break;
                        case 3:
                            if (Global.checkStringIsValid(temp_key_string)) {
                                // For example X~Y sends start X and end Y; a value with no ~
                                // splits into one part and sends no dates, and parts after the
                                // second are ignored.
                                temp_key = temp_key_string.split("~");
                                if (temp_key.length > 1) {
                                    setRequestBody(KEY_START_DATE, temp_key[0]);
                                    setRequestBody(KEY_END_DATE, temp_key[1]);
                                }
                            }
                            break;
                            default:
                                break;

                    }
                }

            } else {
                filterJsonArray.put("class:boat,lamp");
                filterJsonArray.put(getStatusAllFilterByRole());
            }


            // Once reached, the filter array is always set, even when empty, as with a list
            // holding only a blank device id.
            setRequestBody(KEY_FILTER, filterJsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also overwrites the shared Global.LOGIN_ROLE_TYPE from the stored role.
     * ROLE_REPAIR_CONTACT_WINDOW gets statuses 1 to 4, ROLE_GOV_OFFICER gets 0 to 5, and any other
     * role gets 2 to 4.
     */
    private String getStatusAllFilterByRole() {
        String statusAllFilterByRole = "";
        Global.LOGIN_ROLE_TYPE = Global.intToEnum(Preferences.getSettingValueOfRole());
        if (Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_REPAIR_CONTACT_WINDOW) {
            statusAllFilterByRole = "status:1,2,3,4";
        } else if (Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_GOV_OFFICER){
                statusAllFilterByRole = "status:0,1,2,3,4,5";
        } else {
            statusAllFilterByRole = "status:2,3,4";
        }

        return statusAllFilterByRole;
    }

    /**
     * Maps a status label to its position in the case_status_group array, compared
     * case-insensitively with the first match winning, so a label at position 3 yields "3"; a
     * blank or unmatched label yields an empty string.
     */
    private String translateCaseStatusFromGUIToAPI(String input_string) {
        String result = "";
        if (!Global.checkStringIsValid(input_string)) {
            return result;
        }

        String[] case_status_array = ApplicationContextProvider.getContext().getResources().getStringArray(R.array.case_status_group);

        int index = -1;
        for (int i = 0; i < case_status_array.length; ++i) {
            if (case_status_array[i].equalsIgnoreCase(input_string)) {
                index = i;
                break;
            }
        }

        if (index > -1) {
            result = String.valueOf(index);
        }
        return result;
    }
}
