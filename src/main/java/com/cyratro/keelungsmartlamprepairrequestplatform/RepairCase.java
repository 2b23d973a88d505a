/*
 * A mutable record for one repair case. The constructor copies each argument into its matching
 * field, and the getters and setters read or replace single fields. Every field is a String except
 * the int working-day count and two String lists. Four getters (note, root cause, fix note, repair
 * note) change the text "null", in any letter case, into an empty string and store it back, so
 * later reads also return the empty string.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import java.util.ArrayList;

public class RepairCase {
    private String caseId;
    private String caseStatus;
    private String description;
    private String createTime;
    private String classType;
    /**
     * Coordinates are kept as the text they arrived in. Nothing here parses or range-checks them,
     * so callers must convert them to numbers themselves.
     */
    private String latitude;
    private String longtitude;
    /**
     * This is the only primitive field. It is filled from the constructor's working_days_remain
     * argument, and it defaults to 0 only if a setter is never called, which cannot happen because
     * the constructor always assigns it.
     */
    private int workingDays;
    private String vendor;
    private String errorCode;
    private String note;
    private String deviceId;
    private String rootCause;
    private String fixNote;
    private String sender;
    private String updated_at;

    private String	region;
    private String	state;
    /**
     * The constructor, setter and getter all pass the same list reference through without copying.
     * A caller that adds to or clears a list it passed in, or one it got from a getter, changes
     * this case as well.
     */
    private ArrayList<String> imgUrlArray;
    private ArrayList<String> thumbUrlArray;
    private String repairNote;
    private String poleId;
    private String reportTime;
    private String updater;
    private String material;
    private String repairman;

    /**
     * All 26 arguments are positional, and most are Strings, so swapping two of them compiles and
     * silently stores values in the wrong fields. The arguments follow the field order. Null
     * arguments are stored as given, with no checks or defaults.
     */
    public RepairCase(String id, String status, String description, String create_time, String class_type, String lat, String longti
            , int working_days_remain, String vendor_name, String error_code, String note, String device_id, String root_cause
            , String fix_note, String sender, String updated_at, String region, String state, ArrayList<String> imgUrlArray
            , ArrayList<String> thumbUrlArray, String repairNote, String poleId, String reportTime, String updater, String material, String repairman){
        caseId = id;
        caseStatus = status;
        this.description = description;
        createTime = create_time;
        classType = class_type;
        latitude = lat;
        longtitude = longti;
        workingDays = working_days_remain;
        vendor = vendor_name;
        errorCode = error_code;
        this.note = note;
        deviceId = device_id;
        rootCause = root_cause;
        fixNote = fix_note;
        this.sender = sender;
        this.updated_at = updated_at;

        this.region = region;
        this.state = state;
        this.imgUrlArray = imgUrlArray;
        this.thumbUrlArray = thumbUrlArray;
        this.repairNote = repairNote;
        this.poleId = poleId;
        this.reportTime = reportTime;
        this.updater = updater;
        this.material = material;
        this.repairman = repairman;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getCaseStatus() {
        return caseStatus;
    }

    public void setCaseStatus(String caseStatus) {
        this.caseStatus = caseStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public int getWorkingDays() {
        return workingDays;
    }

    public void setWorkingDays(int workingDays) {
        this.workingDays = workingDays;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Reading can change the field. For example, a stored "NULL" becomes "" and is returned, while
     * "n/a" is returned unchanged. If the field is null, equalsIgnoreCase is called on null and
     * throws NullPointerException.
     */
    public String getNote() {
        if(note.equalsIgnoreCase("null")) note = "";
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * This applies the same "null" to empty-string rewrite as getNote, with the same requirement
     * that the field is not null.
     */
    public String getRootCause() {
        if(rootCause.equalsIgnoreCase("null")) rootCause = "";
        return rootCause;
    }

    public void setRootCause(String rootCause) {
        this.rootCause = rootCause;
    }

    /**
     * This follows the same pattern as getNote: a stored "Null" is replaced by "" and then
     * returned.
     */
    public String getFixNote() {
        if(fixNote.equalsIgnoreCase("null")) fixNote = "";
        return fixNote;
    }

    public void setFixNote(String fixNote) {
        this.fixNote = fixNote;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * The underscore in this name matches the updated_at field, unlike the camel-case names used
     * elsewhere.
     */
    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ArrayList<String> getImgUrlArray() {
        return imgUrlArray;
    }

    public void setImgUrlArray(ArrayList<String> imgUrlArray) {
        this.imgUrlArray = imgUrlArray;
    }

    public ArrayList<String> getThumbUrlArray() {
        return thumbUrlArray;
    }

    public void setThumbUrlArray(ArrayList<String> thumbUrlArray) {
        this.thumbUrlArray = thumbUrlArray;
    }

    /**
     * This is the fourth getter with the "null" rewrite. Any other value, including an empty
     * string, is returned unchanged.
     */
    public String getRepairNote() {
        if(repairNote.equalsIgnoreCase("null")) repairNote = "";
        return repairNote;
    }

    public void setRepairNote(String repairNote) {
        this.repairNote = repairNote;
    }

    public String getPoleId() {
        return poleId;
    }

    public void setPoleId(String poleId) {
        this.poleId = poleId;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getRepairman() {
        return repairman;
    }

    public void setRepairman(String repairman) {
        this.repairman = repairman;
    }
}
