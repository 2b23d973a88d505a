/*
 * Shows one repair case taken from Global.currentCase as read-only detail rows and lets the user
 * pick a root cause and a material through RepairReasonActivity, type a fix note and attach photos
 * from the gallery or camera, then sends the record with the review status. On resume it first
 * resolves thumbnail URLs and then full image URLs; responseSuccess chains the two steps. Sending
 * first runs a removal request when photos were marked for removal, and that request's success
 * starts the full update. The final success opens CommandCompletedActivity and closes this screen.
 * attachedPhotos is shared by the grid adapter, the send rule and the background download threads.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.GetRepairImageUrl;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.UpdateRepairRecord;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.TimeConsumingTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class RepairFormUpdateActivity extends AppCompatActivity implements ServerResponseHandler {
    private static final String LOG_TAG = RepairFormUpdateActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy; passed as the context to the Global helpers and
     * page launches.
     */
    public static AppCompatActivity act;
    /**
     * Set to this in onCreate; UpdateRepairRecord gets it as its callback target, so its replies
     * arrive in responseSuccess, responseFailed or unknownError.
     */
    public static ServerResponseHandler handler;
    /**
     * Quality argument for Bitmap.compress in storageImageFilePath, on the 0 to 100 scale.
     */
    private static int JPG_QUALITY = 30; //0~100

    private CustomDialog mCustomDialog;
    private LinearLayout layoutBottomBtns;
    private TextView btnCancel, btnDone;

    private TextView topTitle;

    private Button btnBack;
    private Button buttonGps;

    private ConstraintLayout layoutNoticeTime;

    private EditText etItemRepairMaterial;
    private EditText etItemRootCause;
    private CustomEditText etItemRemarkDetail;

    /**
     * Length cap for the root cause field; the material field uses this plus 4, so 23 characters.
     */
    private int maxLengthofEditText = 19;

    /**
     * Request fields are kept because responseSuccess parses a reply through the same object that
     * sent it, so each must be assigned before its sendRequest.
     */
    private ServerRequest UpdateRepairRecordRequest;
    private ServerRequest GetRepairImageUrlRequest;

    final int LAYOUT_ID_NOTICE_TIME = R.id.itemNoticeTime;
    private int btnAttactedId = 0;

    private String imgAttach1 = "";
    private String imgAttach2 = "";
    private String imgAttach3 = "";

    private GridView gridView;
    private Button btnAdd;
    private TextView tvAttachLimit;
    private CustomGridViewAdapter mAdapter;
    private TimeConsumingTask uploadProgressTask = null;

    /**
     * True shows only send_button, relabelled as the review button; false shows the cancel and
     * done pair instead.
     */
    private boolean isSingleBottomBtn = true;
    /**
     * Set by showUIComponentByCaseStatus and read by showOrHideLayoutNotice.
     */
    private boolean isShowNoticeTime = false;
    /**
     * With this value getUpdateMode returns false, so the notice time row is shown.
     */
    private Global.CASE_STATUS_TYPE caseType = Global.CASE_STATUS_TYPE.CASE_STATUS_SYSTEM;

    /**
     * Filled by setGoogleMapLatLng; both stay 0 when the GPS string has no ';'.
     */
    private double devLat = 0;
    private double devLng = 0;

    private ArrayList<AttachedPhoto> attachedPhotos = new ArrayList<>();
    /**
     * True means the next get_repair_image_url reply carries thumbnail URLs; runGetRepairImageUrl
     * sets it to false for the full image step.
     */
    private boolean isGetThumbnail = true;
    /**
     * Handed to the grid adapter, which shares the list; a non-empty list makes send run the
     * removal request first.
     */
    private ArrayList<AttachedPhoto> removePhotos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_detail_edit);
        // The statics are set before initUIComponent because it passes act to the Global helpers.
        act = this;
        handler = this;
        mCustomDialog = new CustomDialog();

        initUIComponent();

    }
    @Override
    protected void onResume() {
        super.onResume();

        Global.setLayoutRootTouchEventForOutSideEditTextToHideKB(act);

        // This is true on the first resume. Once the thumbnail step has run, the full image step
        // sets it to false if the case has image URLs, so later resumes do not fetch again.
        if (isGetThumbnail) {
            runGetThumbnailRepairImageUrl();
        }

        // Re-evaluates the send rule, since photos may have been added while another screen was in
        // front.
        updateBtnDoneStatus();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        act = null;

    }
    @Override
    public void onBackPressed () {
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or camera leaves the form unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only OK results reach here. 2001 and 2002 match the request codes used by the root cause
        // and material pickers below. The gallery and camera results come from the image source
        // chooser.
        switch (requestCode) {
            case Global.REQUEST_CODE_GALLERY:
                onSelectFromGalleryResult(data);
                break;
            case Global.REQUEST_CODE_CAMERA:
                onCaptureImageResult(data);
                break;
            case 2001:
                onUpdateRepairReason(data);
                break;
            case 2002:
                onUpdateRepairMaterial(data);
                break;
            default:
                break;
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a touch down is checked: it is compared with the focused EditText's screen
        // rectangle in raw screen coordinates, which is the space getGlobalVisibleRect uses.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    EditText edittext = (EditText) getCurrentFocus();
                    edittext.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tapped view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }
    // User Response
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            try {
                Uri selectedImageUriFromGallery = data.getData();
                // The bitmap is decoded from the content URI. The path from Global.handleImage is
                // used for the orientation fix and becomes the photo's file name.
                Bitmap bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), selectedImageUriFromGallery);
                String path = Global.handleImage(act, data.getData());
                bm = Global.modifyOrientation(bm, path);
                storageImageFilePath(bm, path);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private void onCaptureImageResult(Intent data) {
        try {
            Bitmap bm = null;
            // The camera result is read from a file named temp.jpg in the public DCIM folder, not
            // from the intent.
            File destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            File [] files = destination.listFiles();
            for (File file :  files) {
                if (file.getName().equals("temp.jpg")) {
                    destination = file;
                    break;
                }
            }

            BitmapFactory.Options bitmapFactorOptions = new BitmapFactory.Options();
            bm = BitmapFactory.decodeFile(destination.getAbsolutePath(), bitmapFactorOptions);

            String newPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            // A timestamp name gives each capture its own file, and it frees temp.jpg for the next
            // capture.
            File newFile = new File(newPath, String.valueOf(System.currentTimeMillis()) + ".jpg");

            if (destination.exists()) {
                destination.renameTo(newFile);
            }

            try {
                // The orientation is read from the new path because the file has just been moved
                // there.
                bm = Global.modifyOrientation(bm, newFile.getAbsolutePath());
                storageImageFilePath(bm, newFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUpdateRepairReason(Intent data) {
        if (data != null) {
            // The picker returns its choice under selectionResult; Global writes it back into the
            // root cause row.
            String result = data.getStringExtra("selectionResult");
            Global.setDetailItemEdittextSpinnerAndValue(act, R.id.itemRootCause, R.string.title_root_cause, result, true);
        }
    }
    private void onUpdateRepairMaterial(Intent data) {
        if (data != null) {
            String result = data.getStringExtra("selectionResult");
            Global.setDetailItemEdittextSpinnerAndValue(act, R.id.itemRepairMaterial, R.string.title_material, result, true);
        }
    }
    // UI Function
    @SuppressLint("UseCompatLoadingForDrawables")
    private void setDetailItemLabelAndValue(int itemId, int titleResId, String value) {
        ConstraintLayout layout = findViewById(itemId);
        // A missing row is skipped silently.
        if (layout != null) {
            TextView itemTitle = layout.findViewById(R.id.textViewLabel);
            itemTitle.setText(titleResId);

            TextView itemValue = layout.findViewById(R.id.textViewValue);
            itemValue.setText(value);
            // Only the case status row gets a status drawable next to its text.
            if (titleResId == R.string.title_case_status) {
                Global.setTextDrawable(itemValue, Global.getCaseStatusDrawable(value), 2);
            }
        }
    }
    /**
     * Returns true only for CASE_STATUS_PROCESS and CASE_STATUS_WORKING; every other status gives
     * false.
     */
    private boolean getUpdateMode(Global.CASE_STATUS_TYPE type) {
        boolean result = false;
        switch (type) {
            case CASE_STATUS_PROCESS:
            case CASE_STATUS_WORKING:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Must run before showOrHideLayoutNotice, which reads the flag set here; initUIComponent calls
     * them in that order.
     */
    private void showUIComponentByCaseStatus() {
        isShowNoticeTime = !getUpdateMode(caseType);
    }
    private void showOrHideLayoutNotice(String time) {
        layoutNoticeTime = findViewById(LAYOUT_ID_NOTICE_TIME);

        if (isShowNoticeTime) {
            layoutNoticeTime.setVisibility(View.VISIBLE);
            setDetailItemLabelAndValue(R.id.itemNoticeTime, R.string.title_report_time, time);
        }
        else {
            layoutNoticeTime.setVisibility(View.GONE);
        }
    }
    /**
     * Expects "lat;lng", the string built by translateGPSToString. For example "25.1;121.7" gives
     * devLat 25.1 and devLng 121.7. A part that is not numeric makes Double.valueOf throw
     * NumberFormatException.
     */
    private void setGoogleMapLatLng(String location) {
        String[] gpsArray = location.split(";");
        if (gpsArray.length > 1) {
            devLng = Double.valueOf(gpsArray[1]);
            devLat = Double.valueOf(gpsArray[0]);
        }
    }
    private void bottomBtnVisibility(boolean isShow) {
        int visibility = View.VISIBLE;
        if (!isShow)
            visibility = View.GONE;

        layoutBottomBtns.setVisibility(visibility);
    }
    private void clearBtnImageToDefault(int id) {

    }
    /**
     * Compresses a mutable copy at JPG_QUALITY. It then stores the original, the path and the copy
     * as a new AttachedPhoto, and refreshes both the send rule and the grid.
     */
    private void storageImageFilePath(Bitmap imageBitmap, String imgFileName) {
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        Bitmap bmTemp = imageBitmap.copy(imageBitmap.getConfig(), true);
        bmTemp.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, imageBytes);
        AttachedPhoto attPhoto = new AttachedPhoto(imageBitmap, imgFileName, bmTemp, "");
        attachedPhotos.add(attPhoto);
        updateBtnDoneStatus();
        mAdapter.notifyDataChanged();
    }
    // View
    OnClickListener buttonHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_add:
                    // Attachments are capped at 5; a tap at the cap does nothing.
                    if (attachedPhotos.size() < 5) {
                        Global.createChooseImageSourceAlertDialog(act);
                    }
                    break;
                // Back, cancel and done in two-button mode all close the screen without sending.
                case R.id.left_top_button:
                    finish();
                    break;
                case R.id.left_bottom_button:
                    finish();
                    break;
                case R.id.right_bottom_button:
                    finish();
                    break;
                case R.id.send_button:
                    // The progress task started here is stopped by the last success step, by
                    // responseFailed or by unknownError.
                    startuploadProgress();
                    // Removals are sent first; when the removal succeeds, responseSuccess clears
                    // the list and calls runUpdateRepairRecord.
                    if (removePhotos.size() > 0) {
                        runUpdateRepairRecordToRemoveAttachedPhotos();
                    }
                    else {
                        runUpdateRepairRecord();
                    }
                    break;
                case R.id.button_gps:
                    // Uses the coordinates parsed in initUIComponent, or 0, 0 if parsing found no
                    // ';'.
                    Global.intentGoogleMap(act, devLat, devLng);
                    break;
            }
        }
    };
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change to the root cause or material text re-checks whether sending is allowed.
            updateBtnDoneStatus();
        }
    };

    private void initUIComponent() {
        // Header title bar
        topTitle = findViewById(R.id.top_title);
        // Global.currentCase must be set before this screen starts; every row below reads from it.
        topTitle.setText(getString(R.string.title_repair_no) + Global.currentCase.getCaseId());

        // Back button
        btnBack = findViewById(R.id.left_top_button);
        btnBack.setOnClickListener(buttonHandler);

        // bottom buttons
        layoutBottomBtns = findViewById(R.id.bottom_buttoms);
        bottomBtnVisibility(true);
        btnCancel = layoutBottomBtns.findViewById(R.id.left_bottom_button);

        if (!isSingleBottomBtn) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(buttonHandler);

            btnDone = layoutBottomBtns.findViewById(R.id.right_bottom_button);
            btnDone.setOnClickListener(buttonHandler);

            TextView btnSend = layoutBottomBtns.findViewById(R.id.send_button);
            btnSend.setVisibility(View.GONE);
        }
        else {
            btnCancel.setVisibility(View.GONE);
            TextView btnRightBottom = layoutBottomBtns.findViewById(R.id.right_bottom_button);
            btnRightBottom.setVisibility(View.GONE);

            btnDone = layoutBottomBtns.findViewById(R.id.send_button);
            btnDone.setText(R.string.done_waiting_review);
            btnDone.setOnClickListener(buttonHandler);
            btnDone.setBackgroundResource(R.drawable.login_btnd);
        }
        btnDone.setVisibility(View.VISIBLE);

        // case number and state initial
        setDetailItemLabelAndValue(R.id.itemClass, R.string.title_class, Global.translateClassStrFromApiToUI(act, Global.currentCase.getClassType()));

        // The status string is parsed as an index into CASE_STATUS_ARRAY. A non-numeric value
        // throws NumberFormatException and an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        int caseStatusIndex = Integer.valueOf(Global.currentCase.getCaseStatus());
        setDetailItemLabelAndValue(R.id.itemCaseStatus, R.string.title_case_status, Global.CASE_STATUS_ARRAY[caseStatusIndex]);

        setDetailItemLabelAndValue(R.id.itemNoticer, R.string.title_sender, Global.currentCase.getSender());
        setDetailItemLabelAndValue(R.id.itemIdPole, R.string.title_id_pole, Global.currentCase.getDeviceId());
        setDetailItemLabelAndValue(R.id.itemiStatus, R.string.title_status, Global.currentCase.getState());
        setDetailItemLabelAndValue(R.id.itemiErrorType, R.string.title_error_type, Global.translateErrorCodeFromApiToUI(act, Global.currentCase.getErrorCode()));
        setDetailItemLabelAndValue(R.id.itemArea, R.string.title_area, Global.currentCase.getRegion());
        // The same string is shown in the GPS row and then parsed for the map button.
        String latlng = Global.translateGPSToString(Global.currentCase.getLatitude(), Global.currentCase.getLongtitude());
        setDetailItemLabelAndValue(R.id.itemiGPS, R.string.title_gps, latlng);

        // Google Map button
        setGoogleMapLatLng(latlng);
        buttonGps = findViewById(R.id.button_gps);
        buttonGps.setOnClickListener(buttonHandler);

        // All are can't edit item
        setDetailItemLabelAndValue(R.id.itemRepairWindow, R.string.title_updater, Global.currentCase.getVendor());
        setDetailItemLabelAndValue(R.id.itemWorkingDays, R.string.title_working_days,
                String.valueOf(Global.currentCase.getWorkingDays()) + "天");
        setDetailItemLabelAndValue(R.id.itemRemark, R.string.title_repair_note, Global.currentCase.getRepairNote());

        // Show or hide UI component
        showUIComponentByCaseStatus();
        // Notice case time
        showOrHideLayoutNotice(Global.currentCase.getUpdated_at());

        ConstraintLayout rootCauseItem = findViewById(R.id.itemRootCause);
        Global.setDetailItemEdittextSpinnerAndValue(act, R.id.itemRootCause, R.string.title_root_cause, Global.currentCase.getRootCause(), true);
        etItemRootCause = rootCauseItem.findViewById(R.id.exittext_value);
        // TYPE_NULL keeps the soft keyboard away, so the value can only change through the picker.
        etItemRootCause.setInputType(InputType.TYPE_NULL);
        etItemRootCause.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLengthofEditText) });
        etItemRootCause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps in quick succession are ignored, so only one picker opens.
                if (AvoidFastDoubleClick.isFastDoubleClick()) {
                    return;
                }

                Bundle data = new Bundle();
                // repairClassId is 1 when the translated class equals the boat label and 0
                // otherwise.
                boolean isClassBoat = Global.translateClassStrFromApiToUI(act, Global.currentCase.getClassType())
                        .equalsIgnoreCase(getString(R.string.class_boat));
                int classType = isClassBoat ? 1 : 0;
                // The root cause picker sends 100 here and the material picker sends 101; this is
                // the only key whose value differs between the two.
                data.putInt("repairReasons", 100);
                data.putInt("repairClassId", classType);
                data.putString("SelectedItems", etItemRootCause.getText().toString());
                // Request code 2001 routes the result to onUpdateRepairReason; the material picker
                // uses 2002.
                Global.goNextPageForResult(act, RepairReasonActivity.class, data, 2001);
            }
        });

        etItemRootCause.addTextChangedListener(mTextWatcher);

        ConstraintLayout repairMatItem = findViewById(R.id.itemRepairMaterial);
        Global.setDetailItemEdittextSpinnerAndValue(act, R.id.itemRepairMaterial, R.string.title_material, Global.currentCase.getMaterial(), true);
        etItemRepairMaterial = repairMatItem.findViewById(R.id.exittext_value);
        etItemRepairMaterial.setInputType(InputType.TYPE_NULL);
        etItemRepairMaterial.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLengthofEditText + 4) });
        etItemRepairMaterial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AvoidFastDoubleClick.isFastDoubleClick()) {
                    return;
                }

                Bundle data = new Bundle();
                boolean isClassBoat = Global.translateClassStrFromApiToUI(act, Global.currentCase.getClassType())
                        .equalsIgnoreCase(getString(R.string.class_boat));
                int classType = isClassBoat ? 1 : 0;
                data.putInt("repairReasons", 101);
                data.putInt("repairClassId", classType);
                data.putString("SelectedItems", etItemRepairMaterial.getText().toString());
                Global.goNextPageForResult(act, RepairReasonActivity.class, data, 2002);
            }
        });

        etItemRepairMaterial.addTextChangedListener(mTextWatcher);

        ConstraintLayout remarkDetailItem = findViewById(R.id.itemRemarkDetail);
        Global.setDetailItemEdittextAndValue(act, R.id.itemRemarkDetail, R.string.title_fix_note, Global.currentCase.getFixNote());
        etItemRemarkDetail = remarkDetailItem.findViewById(R.id.EditTextValue);
        etItemRemarkDetail.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etItemRemarkDetail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key hides the keyboard and submits only when the send rule passes.
                // Returning false lets the default editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Global.hideKeyboard(act);
                    if (updateBtnDoneStatus()) {
                        btnDone.callOnClick();
                    }
                }
                return false;
            }
        });


        // Attached phots
        ConstraintLayout orderPhotosLayout = findViewById(R.id.itemUploadPhotos);
        gridView = orderPhotosLayout.findViewById(R.id.gridView_attached_photos);
        btnAdd = orderPhotosLayout.findViewById(R.id.button_add);
        btnAdd.setOnClickListener(buttonHandler);

        tvAttachLimit = orderPhotosLayout.findViewById(R.id.textViewErrorMsg);

        // The full and thumbnail lists are paired by index, so a shorter thumbnail list throws
        // IndexOutOfBoundsException.
        ArrayList<String> fileList_orig = Global.currentCase.getImgUrlArray();
        ArrayList<String> fileList_thumbnail = Global.currentCase.getThumbUrlArray();

        for (int i=0; i< Global.currentCase.getImgUrlArray().size(); i++) {
            String attachedFile = fileList_orig.get(i);
            String attachedFile_thumbnail = fileList_thumbnail.get(i);
            // Server photos start with their stored paths; the URL steps in responseSuccess later
            // fill in bitmaps and URLs.
            AttachedPhoto attachedPhoto = new AttachedPhoto(attachedFile, attachedFile_thumbnail);
            attachedPhotos.add(attachedPhoto);
        }
        // The adapter gets the same attachedPhotos and removePhotos lists, so its additions and
        // removals are seen here directly.
        mAdapter = new CustomGridViewAdapter(act, attachedPhotos, true, tvAttachLimit, removePhotos);
        gridView.setAdapter(mAdapter);
        // A photo removed in the grid changes the count that the send rule reads.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateBtnDoneStatus();
            }
        });

    }
    private boolean updateBtnDoneStatus() {
        boolean enable;

        // Sending needs a valid root cause, a valid material and at least 3 photos. For example,
        // with both fields set, 2 photos keep the button disabled and a third enables it.
        enable = Global.checkStringIsValid(etItemRootCause.getText().toString()) // root cause
                && Global.checkStringIsValid(etItemRepairMaterial.getText().toString())  // material
                && attachedPhotos.size() >= 3;          // attached photos

        Global.setBtnSendStatus(act, enable, btnDone);
        return enable;
    }

    private void runGetThumbnailRepairImageUrl() {
        // With no thumbnail paths nothing is sent, and the full image step is not reached either.
        if (Global.currentCase.getThumbUrlArray().size() > 0) {
            isGetThumbnail = true;
            GetRepairImageUrlRequest = new GetRepairImageUrl(this, Global.currentCase.getThumbUrlArray());
            GetRepairImageUrlRequest.sendRequest();
        }
    }
    private void runGetRepairImageUrl() {
        if (Global.currentCase.getImgUrlArray().size() > 0) {
            // Set before sending, so the reply is handled as the full image step.
            isGetThumbnail = false;
            GetRepairImageUrlRequest = new GetRepairImageUrl(this, Global.currentCase.getImgUrlArray());
            GetRepairImageUrlRequest.sendRequest();
        }
    }
    private void runUpdateRepairRecord() {
        // Only valid values overwrite currentCase, so an emptied field sends the value the case
        // already had.
        if (Global.checkStringIsValid(etItemRootCause.getText().toString())) {
            Global.currentCase.setRootCause(etItemRootCause.getText().toString());
        }
        if (Global.checkStringIsValid(etItemRepairMaterial.getText().toString())) {
            Global.currentCase.setMaterial(etItemRepairMaterial.getText().toString());
        }
        if (Global.checkStringIsValid(etItemRemarkDetail.getText().toString())) {
            Global.currentCase.setFixNote(etItemRemarkDetail.getText().toString());
        }

        // The record is sent with CASE_STATUS_REVIEW and the full attachedPhotos list. The stored
        // coordinates are parsed with Float.valueOf, which throws on a non-numeric string.
        UpdateRepairRecordRequest = new UpdateRepairRecord(handler,
                Global.currentCase.getCaseId(),
                Global.currentCase.getClassType(),
                Global.CASE_STATUS_REVIEW,
                Global.currentCase.getRootCause(),
                Global.currentCase.getMaterial(),
                Global.currentCase.getFixNote(),
                attachedPhotos,
                Float.valueOf(Global.currentCase.getLatitude()),
                Float.valueOf(Global.currentCase.getLongtitude())
        );
        UpdateRepairRecordRequest.sendRequest(true);
    }
    private void runUpdateRepairRecordToRemoveAttachedPhotos() {
        UpdateRepairRecordRequest = new UpdateRepairRecord(handler,
                Global.currentCase.getCaseId(),
                "remove",
                removePhotos
        );
        // The two-argument sendRequest is used only for the removal request.
        UpdateRepairRecordRequest.sendRequest(true, true);
    }
    private void startuploadProgress() {
        // Any running progress task is stopped first, so only one is tracked at a time.
        stopUploadProgress();
        uploadProgressTask = new TimeConsumingTask(act, R.string.uploading, 300);
        uploadProgressTask.execute();
    }
    private void stopUploadProgress() {
        if (uploadProgressTask != null) {
            // Sets the task's interrupt flag and drops the reference; a second call does nothing.
            uploadProgressTask.isInterrupted = true;
            uploadProgressTask = null;
        }
    }
    @Override
    public void responseSuccess(int requestCode, String jsonString) {
        String command = "";
        Global.dismissCustomDialog(mCustomDialog);

        // The command is chosen by a substring match on the raw JSON and then read through the
        // request that sent it. If neither name appears, command stays empty and no branch runs.
        if (jsonString.contains("update_repair_record")) {
            command = UpdateRepairRecordRequest.getResponseValue(jsonString, "command");
        }
        else if (jsonString.contains("get_repair_image_url")) {
            command = GetRepairImageUrlRequest.getResponseValue(jsonString, "command");
        }
        if (command.equalsIgnoreCase("update_repair_record")) {
            // The removal step is done. Clearing the list sends the next update_repair_record
            // reply to the else branch, which finishes the flow.
            if (removePhotos.size() > 0) {
                removePhotos.clear();
                runUpdateRepairRecord();
            }
            else {
                stopUploadProgress();
                Bundle data = new Bundle();
                data.putString("titleName", getString(R.string.update_success));
                data.putString("msg", getString(R.string.back_to_homepage));
                data.putBoolean("backToPreviousPage", true);
                Global.goNextPage(act, CommandCompletedActivity.class, data);
                // The screen is closed after the completion page opens, so back does not return to
                // the form.
                finish();
            }
        }
        else if (command.equalsIgnoreCase("get_repair_image_url")) {
            // The data object maps each stored path to an object that holds its url.
            String bodyString = GetRepairImageUrlRequest.getResponseValue(jsonString, "data");
            if (isGetThumbnail) {
                // Downloads run off the UI thread. Each thumbnail is looked up by its own path,
                // and a failed download only leaves that photo without a bitmap.
                Thread task = new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < attachedPhotos.size(); i++) {
                            AttachedPhoto photo = attachedPhotos.get(i);

                            String objectString = GetRepairImageUrlRequest.getResponseValue(bodyString, photo.getBmThumbnailFilePath());
                            if (Global.checkStringIsValid(objectString)) {
                                String urlString = GetRepairImageUrlRequest.getResponseValue(objectString, "url");
                                if (Global.checkStringIsValid(urlString)) {
                                    try {
                                        URL url = new URL(urlString);
                                        InputStream in = url.openConnection().getInputStream();
                                        Bitmap imageBitmap = BitmapFactory.decodeStream(in);
                                        in.close();
                                        photo.setBmThumbnail(imageBitmap);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The grid is refreshed on the UI thread, and the full image URL step
                        // starts only after every thumbnail has been tried.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataChanged();
                                runGetRepairImageUrl();
                            }
                        });
                    }
                };
                task.start();
            }
            else {
                Thread task = new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < attachedPhotos.size(); i++) {
                            AttachedPhoto photo = attachedPhotos.get(i);
                            // Paths that already begin with http are kept. Others are looked up by
                            // path and replaced when a URL comes back; locally added photos find
                            // no entry and are skipped.
                            if (!photo.getBmFilePath().startsWith("http")) {
                                String objectString = GetRepairImageUrlRequest.getResponseValue(bodyString, photo.getBmFilePath());
                                if (Global.checkStringIsValid(objectString)) {
                                    String urlString = GetRepairImageUrlRequest.getResponseValue(objectString, "url");
                                    if (Global.checkStringIsValid(urlString)) {
                                        photo.setBmFilePath(urlString);
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataChanged();
                            }
                        });
                    }
                };
                task.start();
            }
        }
    }
    @Override
    public void responseFailed(int requestCode, String jsonString) {
        // On failure the form stays open with its data, and removePhotos is kept, so sending again
        // repeats the removal request.
        Global.dismissCustomDialog(mCustomDialog);
        stopUploadProgress();
    }
    @Override
    public void unknownError(String jsonString) {
        Global.dismissCustomDialog(mCustomDialog);
        stopUploadProgress();
    }

}
