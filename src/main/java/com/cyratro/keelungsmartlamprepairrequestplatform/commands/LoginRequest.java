/*
 * Builds the login request body from the email and password with command login and project 1;
 * unlike the other requests here it sets no token, so mToken stays null.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.JsonParameter.*;
import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL.*;

public class LoginRequest extends ServerRequest {
    public LoginRequest(ServerResponseHandler serverResponseHandler, String email, String password) {
        super(URL_LOGIN, serverResponseHandler);
        setRequestBody(KEY_COMMAND, ServerRequestURL.LOGIN);
        setRequestBody(KEY_PROJECT_ID, 1);
        setRequestBody(KEY_EMAIL, email);
        setRequestBody(KEY_PASSWORD, password);
    }
}
