/*
 * Builds the authorised add_repair_record request for a reported fault, carrying the item's class,
 * region, ID, translated error code and note, plus a malfunction state taken from string
 * resources.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.R;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class AddRepairRecord extends ServerRequest
{
    public AddRepairRecord(ServerResponseHandler handler, String strClass, String strRegion,
                           String strID, String errorCode, String strNote, AppCompatActivity activity)
    {
        super(ServerRequestURL.URL_ADD_REPAIR_RECORD, handler);

        setToken(Preferences.getToken());
        setRequestBody("command", "add_repair_record");
        setRequestBody("project_id", 1);
        setRequestBody("class", strClass);
        setRequestBody("region", strRegion);

        // The ID goes out as pole_id when the class is "lamp" in any letter case and as device_id
        // otherwise, so exactly one of the two keys is present.
        if(strClass.equalsIgnoreCase("lamp"))
        {
            setRequestBody("pole_id", strID);
        }
        else
        {
            setRequestBody("device_id", strID);
        }

        // The error code is turned from its UI text into the API value using the activity's
        // resources.
        setRequestBody("error_code", Global.translateErrorCodeFromUIToApi(activity, errorCode));
        setRequestBody("note", strNote);
        setRequestBody("state", activity.getString(R.string.error_state_malfunction));
    }
}
