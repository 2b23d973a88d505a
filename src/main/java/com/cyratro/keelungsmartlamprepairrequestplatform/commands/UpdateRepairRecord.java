/*
 * Builds update_repair_record requests in three shapes: a repair progress update with status,
 * optional notes and new photos; an edit of the case's class, region, device and error code; and
 * an image action on a list of photos. Each attaches the stored token and project 1.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.commands;

import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.JsonParameter.*;
import static com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL.*;

import androidx.appcompat.app.AppCompatActivity;

import com.cyratro.keelungsmartlamprepairrequestplatform.AttachedPhoto;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;

public class UpdateRepairRecord extends ServerRequest {

    public UpdateRepairRecord(ServerResponseHandler serverResponseHandler, String repairID, String class_type, String repair_status, String rootCause, String materials, String repair_note, ArrayList<AttachedPhoto> new_added_photo_list, float new_lat, float new_lng) {
        super(URL_UPDATE_REPAIR_RECORD, serverResponseHandler);
        setToken(Preferences.getToken());
        setRequestBody(KEY_COMMAND, UPDATE_REPAIR_RECORD);
        setRequestBody(KEY_PROJECT_ID, 1);
        setRequestBody(KEY_REPAIR_ID, repairID);
        // Two fixed class labels are rewritten to lamp and boat; any other value is sent
        // unchanged, and a null class_type throws from this constructor.
        if (class_type.equalsIgnoreCase("\u8def\u71c8")) {
            class_type = "lamp";
        } else if (class_type.equalsIgnoreCase("\u8239\u8236\u76e3\u63a7")) {
            class_type = "boat";
        }
        setRequestBody(KEY_CLASS, class_type);
        setRequestBody(KEY_STATUS, repair_status);

        // optional fields are only sent when they are set
        if (Global.checkStringIsValid(rootCause)) {
            setRequestBody(KEY_ROOT_CAUSE, rootCause);
        }

        if (Global.checkStringIsValid(materials)) {
            setRequestBody(VALUE_MATERIAL, materials);
        }

        if (Global.checkStringIsValid(repair_note)) {
            setRequestBody(KEY_FIX_NOTE, repair_note);
        }

        if (new_added_photo_list != null) {
            // Shallow copy, so removing entries leaves the caller's list intact while the photo
            // objects stay shared.
            ArrayList<AttachedPhoto> photoListCopy = (ArrayList<AttachedPhoto>)new_added_photo_list.clone();
            // Walks backward so a removal does not shift entries not yet visited; with three
            // photos, removing index 2 leaves 0 and 1 in place.
            for (int i = photoListCopy.size() - 1; i > -1; --i) {

                AttachedPhoto temp_photoAttachment = photoListCopy.get(i);
                // Entries whose path contains http are dropped, leaving only the other photos to
                // send.
                if (temp_photoAttachment.getBmFilePath().contains("http")) {
                    photoListCopy.remove(i);
                }
            }

            // Overwrites shared Global state with the filtered list, even when it is empty.
            Global.attachedPhotos = photoListCopy;

            // No image fields are sent when nothing survives the filter.
            if (photoListCopy.size() > 0) {
                JSONArray photoJsonArray = Global.translatePhotoArrayToJsonArray(photoListCopy, true);
                setRequestBody(KEY_IMG_ACTION, "add");
                setRequestBody(KEY_IMG_ID, photoJsonArray);
            }
        }
    }

    public UpdateRepairRecord(ServerResponseHandler serverResponseHandler, String repairID, String class_type, String temp_region, String device_id, String error_code, String repair_note,
                              AppCompatActivity activity) {
        super(URL_UPDATE_REPAIR_RECORD, serverResponseHandler);
        setToken(Preferences.getToken());
        setRequestBody(KEY_COMMAND, UPDATE_REPAIR_RECORD);
        setRequestBody(KEY_PROJECT_ID, 1);
        setRequestBody(KEY_REPAIR_ID, repairID);
        setRequestBody(KEY_CLASS, class_type);
        setRequestBody(KEY_REGION, temp_region);
        // Any case of lamp sends the id under pole_id; every other class sends it under device_id.
        if (class_type.equalsIgnoreCase("lamp")) {
            setRequestBody(VALUE_POLE_ID, device_id);
        } else {
            setRequestBody(VALUE_DEVICE_ID, device_id);
        }
        // The error code is translated from its UI form using the activity before being sent.
        error_code = Global.translateErrorCodeFromUIToApi(activity, error_code);
        setRequestBody(KEY_ERROR_CODE, error_code);
        setRequestBody(KEY_NOTE, repair_note);
    }


    public UpdateRepairRecord(ServerResponseHandler serverResponseHandler, String repairID, String img_action, ArrayList<AttachedPhoto> photoList ) {
        super(URL_UPDATE_REPAIR_RECORD, serverResponseHandler);
        setToken(Preferences.getToken());
        setRequestBody(KEY_COMMAND, UPDATE_REPAIR_RECORD);
        setRequestBody(KEY_PROJECT_ID, 1);
        setRequestBody(KEY_REPAIR_ID, repairID);
        setRequestBody(KEY_IMG_ACTION, img_action);
        // A null list sends the action without an img_id array.
        if (photoList != null) {
            setRequestBody(KEY_IMG_ID, translatePhotoArrayToJsonArray(photoList));
        }
    }

    /**
     * Collects each photo's getBmFilePathBackup value in list order, unlike the first constructor,
     * which uses the Global translator.
     */
    private JSONArray translatePhotoArrayToJsonArray(ArrayList<AttachedPhoto> photoList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < photoList.size(); ++i) {
            jsonArray.put(photoList.get(i).getBmFilePathBackup());
        }
        return jsonArray;
    }
}
