/*
 * Builds the authorised get_region request, either for all regions or narrowed to a single pole.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import org.json.JSONArray;

public class GetRegionList extends ServerRequest
{
    public GetRegionList(ServerResponseHandler handler)
    {
        super(ServerRequestURL.URL_GET_REGION_LIST, handler);
        setToken(Preferences.getToken());
        setRequestBody("command", "get_region");
        setRequestBody("project_id", 1);
    }

    public GetRegionList(ServerResponseHandler handler, String strPoleID)
    {
        super(ServerRequestURL.URL_GET_REGION_LIST, handler);

        setToken(Preferences.getToken());
        setRequestBody("command", "get_region");
        setRequestBody("project_id", 1);

        // With a valid pole ID the body gains filter ["pole_id:<id>"], e.g. ID 123 gives
        // ["pole_id:123"]; otherwise the request is the same as the one from the first
        // constructor.
        if(Global.checkStringIsValid(strPoleID))
        {
            JSONArray jsonArrayFilter = new JSONArray();
            jsonArrayFilter.put("pole_id:" + strPoleID);
            setRequestBody("filter", jsonArrayFilter);
        }
    }
}
