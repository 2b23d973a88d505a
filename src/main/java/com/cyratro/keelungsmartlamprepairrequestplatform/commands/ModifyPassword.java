/*
 * Builds an authenticated password-change request carrying the email and the old and new
 * passwords; the response reaches the given handler once a caller invokes sendRequest.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.JsonParameter.*;
import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL.*;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class ModifyPassword extends ServerRequest {
    public ModifyPassword(ServerResponseHandler serverResponseHandler, String email, String oldPassword, String newPassword) {
        super(URL_MODIFY_PASSWORD, serverResponseHandler);
        // The token is read from Preferences at construction time, so a later token change does
        // not affect this object.
        setToken(Preferences.getToken());
        setRequestBody(KEY_COMMAND, ServerRequestURL.MODIFY_PASSWORD);
        setRequestBody(KEY_PROJECT_ID, 1);
        setRequestBody(KEY_EMAIL, email);
        setRequestBody(KEY_OLD_PASSWORD, oldPassword);
        setRequestBody(KEY_NEW_PASSWORD, newPassword);
    }
}
