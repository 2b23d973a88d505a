/*
 * Shows one repair case, taken from Global.currentCase, as a column of labeled rows, then chooses
 * which bottom buttons and field groups to show from the login role and the case status. It also
 * fetches the attached photos in two server round trips, thumbnails first and then full-size image
 * URLs, and can send an update that moves the case to the working status. onCreate fills the rows
 * once, while onResume recomputes visibility and starts the thumbnail request. The thumbnail
 * reply, handled in responseSuccess, starts the full-image request, and the shared isGetThumbnail
 * flag tells responseSuccess which of the two phases a reply belongs to.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyratro.keelungsmartlamprepairrequestplatform.commands.GetRepairImageUrl;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.UpdateRepairRecord;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class FormDetailActivity extends AppCompatActivity implements ServerResponseHandler{
    private static final String LOG_TAG = FormDetailActivity.class.getSimpleName();
    /**
     * Static references to the running instance: act is passed to Global helpers and the adapter
     * and is cleared in onDestroy, and handler receives the update request's responses.
     */
    public static AppCompatActivity act;
    public static ServerResponseHandler handler;
    private Button btnBack,buttonGps;
    private ScrollView scrollview;
    private ConstraintLayout topBar,itemClass, itemCaseStatus,itemNoticer,itemIdPole,itemiStatus,itemiErrorType,itemArea,itemiGPS,itemRemarkSender,itemSenderTime;
    private ConstraintLayout itemRepairWindow,itemWorkingDays,itemRemark,itemNoticeTime,itemRepairTime,itemRootCause,itemNoticerRemark;
    private ConstraintLayout itemUploadPhotos,itemFinishedTime;
    private TextView topTitle, btnCancel,btnDone;
    private GridView gridView;
    private LinearLayout bottomButtoms;
    /**
     * While true, initUIComponent shows only the send button with the confirm text; when false it
     * shows the cancel and done pair instead.
     */
    private boolean isSingleBottomBtn = true;
    /**
     * Set to true by showUIComponentByCaseStatus, which must run before showOrHideLayoutNotice
     * reads this flag.
     */
    private boolean isShowNoticeTime = false;
    private Global.CASE_STATUS_TYPE caseType = Global.CASE_STATUS_TYPE.CASE_STATUS_SYSTEM;
    final int LAYOUT_ID_NOTICE_TIME = R.id.itemNoticeTime;
    /**
     * Map target for the GPS button; it stays 0 unless setGoogleMapLatLng finds at least two
     * ';'-separated parts.
     */
    private double devLat = 0,devLng = 0;
    private CustomGridViewAdapter mAdapter;
    /**
     * Built once in initUIComponent with one entry per image URL, in the same order as the case's
     * URL lists; background threads later fill in bitmaps and resolved URLs.
     */
    private ArrayList<AttachedPhoto> attachedPhotos = new ArrayList<>();
    private ServerRequest GetRepairImageUrlRequest,UpdateRepairRecordRequest;
    private CustomDialog mCustomDialog;
    /**
     * Starts true so the first onResume requests thumbnails; runGetRepairImageUrl sets it to
     * false, so later resumes send no request and replies go to the full-image branch.
     */
    private boolean isGetThumbnail = true;
    private LinearLayout layoutUpdaterFields,layoutRepairFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set, and act assigned, before initUIComponent looks up views and
        // passes act to Global helpers and the adapter.
        setContentView(R.layout.activity_form_detail);
        act = this;
        handler = this;
        mCustomDialog = new CustomDialog();
        // Fills Global.CASE_STATUS_ARRAY, which initUIComponent indexes by the case's numeric
        // status.
        Global.initializeCASE_STATUS_ARRAY();
        initUIComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is recomputed from the current case on every resume and overrides the
        // bottomBtnVisibility(true) call made in initUIComponent.
        showBottomButtonsByCaseStatus();
        setUpdaterRepairFields();
        if(isGetThumbnail){
            runGetThumbnailRepairImageUrl();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        act = null;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each detail row is a ConstraintLayout holding textViewLabel and textViewValue; an id with no
     * matching layout is skipped silently. The case-status row also gets a status drawable from
     * Global.
     */
    private void setDetailItemLabelAndValue(int itemLayoutId ,int labelStrId, String itemValue){
        ConstraintLayout clayout = findViewById(itemLayoutId);
        if(clayout != null) {
            TextView label = clayout.findViewById(R.id.textViewLabel);
            label.setText(labelStrId);
            TextView value = clayout.findViewById(R.id.textViewValue);
            value.setText(itemValue);
            if (labelStrId == R.string.title_case_status) {
                Global.setTextDrawable(value, Global.getCaseStatusDrawable(itemValue), 2);
            }
        }
    }

    /**
     * Returns true only for the PROCESS and WORKING statuses and false for every other status.
     */
    private boolean getUpdateMode(Global.CASE_STATUS_TYPE caseStatus){
        boolean updateMode;
        switch (caseStatus){
            case CASE_STATUS_PROCESS:
            case CASE_STATUS_WORKING:
                updateMode = true;
                break;
            default:
                updateMode = false;
                break;
        }
        return updateMode;
    }

    /**
     * Sets isShowNoticeTime to true unconditionally, so showOrHideLayoutNotice always shows the
     * notice-time row.
     */
    private void showUIComponentByCaseStatus(){
        getUpdateMode(caseType);
        isShowNoticeTime = true;
    }

    private void showOrHideLayoutNotice(String reportTime){
        itemNoticeTime = findViewById(R.id.itemNoticeTime);
        if(isShowNoticeTime){
            itemNoticeTime.setVisibility(View.VISIBLE);
            setDetailItemLabelAndValue(R.id.itemNoticeTime,R.string.title_report_time,reportTime);
        } else {
            itemNoticeTime.setVisibility(View.GONE);
        }
    }

    /**
     * Expects latitude and longitude separated by ';'. For example, "25.13;121.74" gives devLat
     * 25.13 and devLng 121.74. With fewer than two parts, the previous values are kept, and a
     * non-numeric part throws NumberFormatException.
     */
    private void setGoogleMapLatLng(String value){
        String [] str = value.split(";");
        if(str.length > 1){
            devLng = Double.valueOf(str[1]);
            devLat = Double.valueOf(str[0]);
        }
    }

    private void bottomBtnVisibility(boolean show){
        int visibility = View.GONE;
        if(show){
            visibility = View.VISIBLE;
        }
        bottomButtoms.setVisibility(visibility);
    }

    /**
     * Reads every value from Global.currentCase, which must already be set before this activity
     * starts.
     */
    private void initUIComponent() {
        topBar = findViewById(R.id.top_bar);
        topTitle = findViewById(R.id.top_title);
// The title is the repair-number label followed directly by the case id.
topTitle.setText(getString(R.string.title_repair_no) + Global.currentCase.getCaseId());
        btnBack = findViewById(R.id.left_top_button);
        btnBack.setOnClickListener(buttonHandler);
        scrollview = findViewById(R.id.scrollview);
        itemClass = findViewById(R.id.itemClass);
        setDetailItemLabelAndValue(R.id.itemClass,R.string.title_class, Global.translateClassStrFromApiToUI(act,Global.currentCase.getClassType()));
        itemCaseStatus = findViewById(R.id.itemCaseStatus);
        Global.initializeCASE_STATUS_ARRAY();
        // The status is a numeric string used as an array index, so "2" shows
        // CASE_STATUS_ARRAY[2]; a non-numeric or out-of-range status throws.
        int idx = Integer.valueOf(Global.currentCase.getCaseStatus());
        setDetailItemLabelAndValue(R.id.itemCaseStatus,R.string.title_case_status,Global.CASE_STATUS_ARRAY[idx]);
        itemNoticer = findViewById(R.id.itemNoticer);
        setDetailItemLabelAndValue(R.id.itemNoticer,R.string.title_sender,Global.currentCase.getSender());
        itemIdPole = findViewById(R.id.itemIdPole);
        setDetailItemLabelAndValue(R.id.itemIdPole,R.string.title_id_pole,Global.currentCase.getDeviceId());
        itemiStatus = findViewById(R.id.itemiStatus);
        setDetailItemLabelAndValue(R.id.itemiStatus,R.string.title_status,Global.currentCase.getState());
        itemiErrorType = findViewById(R.id.itemiErrorType);
        setDetailItemLabelAndValue(R.id.itemiErrorType,R.string.title_error_type,Global.translateErrorCodeFromApiToUI(act,Global.currentCase.getErrorCode()));
        itemArea = findViewById(R.id.itemArea);
        setDetailItemLabelAndValue(R.id.itemArea,R.string.title_area,Global.currentCase.getRegion());
        itemiGPS = findViewById(R.id.itemiGPS);
        String gps = Global.translateGPSToString(Global.currentCase.getLatitude(),Global.currentCase.getLongtitude());
        setDetailItemLabelAndValue(R.id.itemiGPS,R.string.title_gps,gps);
        // The same string that is displayed is parsed for the map coordinates used by the GPS
        // button.
        setGoogleMapLatLng(gps);
        itemRemarkSender = findViewById(R.id.itemRemarkSender);
        setDetailItemLabelAndValue(R.id.itemRemarkSender,R.string.title_note,Global.currentCase.getNote());
        itemSenderTime = findViewById(R.id.itemSenderTime);
        setDetailItemLabelAndValue(R.id.itemSenderTime,R.string.title_created_at,Global.currentCase.getCreateTime());
        itemiGPS.setOnClickListener(buttonHandler);
        buttonGps = findViewById(R.id.button_gps);
        buttonGps.setOnClickListener(buttonHandler);
        itemRepairWindow = findViewById(R.id.itemRepairWindow);
        setDetailItemLabelAndValue(R.id.itemRepairWindow,R.string.title_updater,Global.currentCase.getVendor());
        itemWorkingDays = findViewById(R.id.itemWorkingDays);
        // The count is shown with a day-unit suffix appended.
        setDetailItemLabelAndValue(R.id.itemWorkingDays,R.string.title_working_days,String.valueOf(Global.currentCase.getWorkingDays())+"天");
        itemRemark = findViewById(R.id.itemRemark);
        setDetailItemLabelAndValue(R.id.itemRemark,R.string.title_repair_note,Global.currentCase.getRepairNote());
        itemNoticeTime = findViewById(R.id.itemNoticeTime);
        // Must run before showOrHideLayoutNotice, because it sets the flag that call reads.
        showUIComponentByCaseStatus();
        showOrHideLayoutNotice(Global.currentCase.getReportTime());
        itemRepairTime = findViewById(R.id.itemRepairTime);
        setDetailItemLabelAndValue(R.id.itemRepairTime,R.string.title_updated_at,Global.currentCase.getUpdated_at());
        itemRootCause = findViewById(R.id.itemRootCause);
        setDetailItemLabelAndValue(R.id.itemRootCause,R.string.title_root_cause,Global.currentCase.getRootCause());
        itemNoticerRemark = findViewById(R.id.itemNoticerRemark);
        setDetailItemLabelAndValue(R.id.itemNoticerRemark,R.string.title_fix_note,Global.currentCase.getFixNote());
        itemUploadPhotos = findViewById(R.id.itemUploadPhotos);
        gridView = itemUploadPhotos.findViewById(R.id.gridView_attached_photos);
        ArrayList<String>   imgUrlArray = Global.currentCase.getImgUrlArray();
        ArrayList<String> thumbUrlArray = Global.currentCase.getThumbUrlArray();
        // Pairs image i with thumbnail i, so the thumbnail list must be at least as long as the
        // image list or get throws IndexOutOfBoundsException.
        for (int index = 0; index < Global.currentCase.getImgUrlArray().size(); index++) {
            String url = imgUrlArray.get(index);
            String thumbUrl = thumbUrlArray.get(index);
            AttachedPhoto photo = new AttachedPhoto(url,thumbUrl);
            attachedPhotos.add(photo);
        }
        // The adapter holds the attachedPhotos list, so the background updates appear after
        // notifyDataChanged is called.
        mAdapter = new CustomGridViewAdapter(act, attachedPhotos,false,null, null);
        gridView.setAdapter(mAdapter);
        itemFinishedTime = findViewById(R.id.itemFinishedTime);
        setDetailItemLabelAndValue(R.id.itemFinishedTime,R.string.title_updated_at,"2020/2/9  10:10");

        bottomButtoms = findViewById(R.id.bottom_buttoms);
        bottomBtnVisibility(true);
        btnCancel = bottomButtoms.findViewById(R.id.left_bottom_button);//取消
        // Single-button mode hides cancel and right_bottom_button and reuses btnDone for
        // send_button; two-button mode wires cancel and done and hides send_button.
        if(!isSingleBottomBtn){
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(buttonHandler);
            btnDone = bottomButtoms.findViewById(R.id.right_bottom_button);//完成
            btnDone.setOnClickListener(buttonHandler);
            bottomButtoms.findViewById(R.id.send_button).setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.GONE);
            btnDone = bottomButtoms.findViewById(R.id.right_bottom_button);
            btnDone.setVisibility(View.GONE);
            // btnDone now refers to send_button, so the setVisibility call after the if/else shows
            // the send button rather than the hidden right button.
            btnDone = bottomButtoms.findViewById(R.id.send_button);
            btnDone.setText(R.string.confirm_construction);
            btnDone.setOnClickListener(buttonHandler);
        }
        btnDone.setVisibility(View.VISIBLE);
        // These two group layouts must be looked up here, because setUpdaterRepairFields uses them
        // in onResume, which runs after onCreate.
        layoutUpdaterFields = findViewById(R.id.itemUpdaterFields);
        layoutRepairFields = findViewById(R.id.itemRepairFields);
    }

    private void updateBtnDoneStatus(){

    }

    /**
     * set all button click handler.
     */
    View.OnClickListener buttonHandler = new View.OnClickListener() {
        // Dispatches on the view id: back, cancel and the right bottom button all close the page,
        // the GPS button opens the map at devLat/devLng, and send posts the status update.
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_top_button:
                    finish();
                    break;
                case R.id.button_gps:
                    Global.intentGoogleMap(act, devLat, devLng);
                    break;
                case R.id.left_bottom_button:
                    finish();
                    break;
                case R.id.right_bottom_button:
                    finish();
                    break;
                case R.id.send_button:
                    runUpdateRepairRecord();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A contact-window user sees the buttons for system, manual or process cases, and a government
     * officer never sees them. Any other role sees them when its stored email matches the case's
     * repairman (ignoring case) and the status is review, or whenever the status is working.
     */
    private void showBottomButtonsByCaseStatus(){//根據角色與案件，顯示底下會有php哪幾個button
        if( Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_REPAIR_CONTACT_WINDOW){//窗口單位
            if(Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_SYSTEM)
                    || Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_MANUAL)
                    || Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_PROCESS)){
                bottomButtoms.setVisibility(View.VISIBLE);
                return;
            }
            bottomButtoms.setVisibility(View.GONE);
        } else if( Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_GOV_OFFICER){//政府單位，無任何button(顯示空白)
            bottomButtoms.setVisibility(View.GONE);
        } else {//維修單位，可對已成案且案件狀態為"待審"的案件進行審核，可對施工中的案件進行編輯
            if(Global.currentCase.getRepairman().equalsIgnoreCase(Preferences.getSettingValueOfEmail())
                    && Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_REVIEW)) {//成案單位
                bottomButtoms.setVisibility(View.VISIBLE);
            } else if(Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_WORKING)){//施工中
                bottomButtoms.setVisibility(View.VISIBLE);
            } else {
                bottomButtoms.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The updater group is hidden only for system- or manually-filed cases, and the repair group
     * is shown only for review or complete cases.
     */
    private void setUpdaterRepairFields() {
        //系統或人工立案的案件不顯示更新者欄位
        if(!Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_SYSTEM)
                && !Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_MANUAL)) {
            layoutUpdaterFields.setVisibility(View.VISIBLE);
        } else {
            layoutUpdaterFields.setVisibility(View.GONE);
        }
        //根案件狀態，顯示更新欄位
        if(Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_REVIEW)
                || Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_COMPLETE)){
            layoutRepairFields.setVisibility(View.VISIBLE);
        } else {
            layoutRepairFields.setVisibility(View.GONE);
        }
    }

    private void runGetThumbnailRepairImageUrl(){
        // Nothing is sent when the case has no thumbnails. Because the full-image request is
        // started only from the thumbnail reply, neither request is sent in that case.
        if(Global.currentCase.getThumbUrlArray().size() > 0){
            isGetThumbnail = true;
            GetRepairImageUrlRequest = new GetRepairImageUrl(this,Global.currentCase.getThumbUrlArray());
            GetRepairImageUrlRequest.sendRequest();
        }
    }

    private void runGetRepairImageUrl(){
        if(Global.currentCase.getImgUrlArray().size() > 0){
            // Cleared before sending so that responseSuccess routes the reply to the full-image
            // branch.
            isGetThumbnail = false;
            GetRepairImageUrlRequest = new GetRepairImageUrl(this,Global.currentCase.getImgUrlArray());
            GetRepairImageUrlRequest.sendRequest();
        }
    }

    private void runUpdateRepairRecord(){
        // Resends the case's current fields unchanged except for the status, which is set to
        // working; the latitude and longitude strings are parsed to float, which throws on
        // non-numeric text.
        UpdateRepairRecordRequest = new UpdateRepairRecord(handler, Global.currentCase.getCaseId(), Global.currentCase.getClassType(), Global.CASE_STATUS_WORKING, Global.currentCase.getRootCause(), Global.currentCase.getMaterial(), Global.currentCase.getFixNote(), null, Float.valueOf(Global.currentCase.getLatitude()), Float.valueOf(Global.currentCase.getLongtitude()));
        UpdateRepairRecordRequest.sendRequest(true);
    }

    @Override
    public void responseSuccess(int requestType, String resultValue) {
        // Every response, whether success, failure or unknown error, dismisses the dialog first.
        Global.dismissCustomDialog(mCustomDialog);
        String value = "";
        // The reply type is first detected by substring and then confirmed from its "command"
        // field; a reply matching neither keeps value "" and is ignored.
        if(resultValue.contains("update_repair_record")){
            value = UpdateRepairRecordRequest.getResponseValue(resultValue,"command");
        } else if (resultValue.contains("get_repair_image_url")){
            value = GetRepairImageUrlRequest.getResponseValue(resultValue,"command");
        }

        if(value.equalsIgnoreCase("update_repair_record")){
            Bundle bundle = new Bundle();
            bundle.putString("titleName", getString(R.string.update_success));
            bundle.putString("msg", getString(R.string.back_to_homepage));
            bundle.putBoolean("backToPreviousPage", true);
            // Opens the completion page and then closes this one, so going back does not return to
            // the stale detail page.
            Global.goNextPage(act, CommandCompletedActivity.class,bundle);
            finish();
        } else if(value.equalsIgnoreCase("get_repair_image_url")){
            // The "data" field is looked up by each photo's file path to find an entry holding
            // that file's "url".
            final String data = GetRepairImageUrlRequest.getResponseValue(resultValue,"data");

            if (isGetThumbnail) {
                // Downloads run on a worker thread because Android forbids network access on the
                // main thread; a failed download only prints its stack trace and leaves that photo
                // without a bitmap.
                new Thread() {
                    public void run() {
                        for(int index = 0; index < attachedPhotos.size(); index++){
                            AttachedPhoto photo = attachedPhotos.get(index);
                            String picVaule = GetRepairImageUrlRequest.getResponseValue(data,photo.getBmThumbnailFilePath());
                            if(Global.checkStringIsValid(picVaule)) {
                                String url = GetRepairImageUrlRequest.getResponseValue(picVaule,"url");
                                if(Global.checkStringIsValid(url)) {
                                    try (InputStream in = new URL(url).openConnection().getInputStream()) {
                                        photo.setBmThumbnail(BitmapFactory.decodeStream(in));
                                    }
                                    catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The grid refresh and the chained full-image request go back to the UI
                        // thread, and the second request is sent only after every thumbnail has
                        // been attempted.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataChanged();
                                runGetRepairImageUrl();
                            }
                        });
                    }}.start();
            } else {
                new Thread() {
                    public void run() {
                        for(int index = 0; index < attachedPhotos.size(); index++){
                            AttachedPhoto photo = attachedPhotos.get(index);
                            // Paths already starting with "http" are treated as resolved and
                            // skipped, so only paths that are still unresolved are looked up in
                            // the reply.
                            if(!photo.getBmFilePath().startsWith("http")) {
                                String picVaule = GetRepairImageUrlRequest.getResponseValue(data, photo.getBmFilePath());
                                if (Global.checkStringIsValid(picVaule)) {
                                    String url = GetRepairImageUrlRequest.getResponseValue(picVaule, "url");
                                    if(Global.checkStringIsValid(url)) {
                                        photo.setBmFilePath(url);
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataChanged();
                            }
                        });
                    }}.start();
            }
        }
    }

    @Override
    public void responseFailed(int requestType, final String message) {
        // A failure only dismisses the dialog; the user is shown no message.
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void unknownError(String message) {
        Global.dismissCustomDialog(mCustomDialog);
    }

    /**
     * Calls updateBtnDoneStatus after each change to the text of any field this watcher is
     * attached to.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateBtnDoneStatus();
        }
    };
}
