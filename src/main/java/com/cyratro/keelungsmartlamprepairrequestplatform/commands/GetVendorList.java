/*
 * Builds the authorised get_vendor_list request, which, unlike the other commands here, carries no
 * project_id.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class GetVendorList extends ServerRequest
{
    public GetVendorList(ServerResponseHandler handler)
    {
        super(ServerRequestURL.URL_GET_VENDOR_LIST, handler);
        setToken(Preferences.getToken());
        setRequestBody("command", "get_vendor_list");
    }
}
