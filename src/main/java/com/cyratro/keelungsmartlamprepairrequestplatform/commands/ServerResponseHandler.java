/*
 * Callbacks through which HttpResponseHandler reports a request's outcome and raw response body.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

public interface ServerResponseHandler {
    void responseSuccess(int operation_id, String result);

    void responseFailed(int status_code, String result);

    void unknownError(String result);
}
