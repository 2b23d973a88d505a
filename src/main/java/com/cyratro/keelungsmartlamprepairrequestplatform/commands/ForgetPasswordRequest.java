package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

public class ForgetPasswordRequest extends ServerRequest
{
    /**
     * Unlike the other requests, this one sets no bearer token.
     */
    public ForgetPasswordRequest(ServerResponseHandler handler, String strValue)
    {
        super("https://api.lamp-repair.example/api/forget_password", handler);

        setRequestBody("command", "forget_password");
        setRequestBody("project_id", 1);
        setRequestBody("email", strValue);
    }
}
