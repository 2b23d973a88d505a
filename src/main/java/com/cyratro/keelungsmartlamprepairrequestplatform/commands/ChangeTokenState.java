/*
 * Builds the authorised change_token_state request that turns push notifications on or off for the
 * stored channel ID and user ID.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class ChangeTokenState extends ServerRequest
{
    public ChangeTokenState(ServerResponseHandler handler, boolean isEnable)
    {
        super(ServerRequestURL.URL_CHANGE_TOKEN_STATE, handler);

        setToken(Preferences.getToken());
        setRequestBody("command", "change_token_state");
        setRequestBody("project_id", 1);
        // The body's token field carries the push channel ID, separate from the bearer token set
        // above.
        setRequestBody("token", Preferences.getChannelID());

        // true sends "enable" and false sends "disable".
        setRequestBody("action", isEnable ? "enable" : "disable");

        setRequestBody("user_id", Preferences.getUserID());
        setRequestBody("platform", "baidu");
    }
}
