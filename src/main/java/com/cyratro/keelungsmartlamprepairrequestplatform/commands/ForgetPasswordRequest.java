/*
 * Builds the forget_password request for the given email; unlike the other commands here, it sets
 * no bearer token.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

public class ForgetPasswordRequest extends ServerRequest
{
    public ForgetPasswordRequest(ServerResponseHandler handler, String strValue)
    {
        super(ServerRequestURL.URL_FORGET_PASSWORD, handler);

        setRequestBody("command", "forget_password");
        setRequestBody("project_id", 1);
        setRequestBody("email", strValue);
    }
}
