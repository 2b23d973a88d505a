/*
 * Sends the stored channel id under the token key, separate from the login token set via setToken,
 * along with the stored user id and BAIDU as the platform.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.JsonParameter.*;
import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL.*;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class UpdateToken extends ServerRequest {
    public UpdateToken(ServerResponseHandler serverResponseHandler) {
        super(URL_UPDATE_TOKEN, serverResponseHandler);
        setToken(Preferences.getToken());
        setRequestBody(KEY_COMMAND, UPDATE_TOKEN);
        setRequestBody(KEY_PROJECT_ID, 1);
        setRequestBody(KEY_TOKEN, Preferences.getChannelID());
        setRequestBody(VALUE_USER_ID, Preferences.getUserID());
        setRequestBody(VALUE_PLATFORM, BAIDU);
    }

}
