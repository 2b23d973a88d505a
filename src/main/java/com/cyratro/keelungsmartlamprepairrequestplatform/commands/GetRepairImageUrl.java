/*
 * Builds the authorised get_repair_image_url request for a list of image IDs.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.util.ArrayList;

public class GetRepairImageUrl extends ServerRequest
{
    public GetRepairImageUrl(ServerResponseHandler handler, ArrayList<String> alImgID)
    {
        super(ServerRequestURL.URL_GET_REPAIR_IMAGE_URL, handler);

        setToken(Preferences.getToken());
        setRequestBody("command", "get_repair_image_url");
        setRequestBody("project_id", 1);

        // A null list leaves img_id out entirely; any non-null list, even an empty one, goes
        // through Global.translateImgURLArrayToJsonArray and is sent.
        if (alImgID != null)
        {
            setRequestBody("img_id", Global.translateImgURLArrayToJsonArray(alImgID));
        }
    }
}
