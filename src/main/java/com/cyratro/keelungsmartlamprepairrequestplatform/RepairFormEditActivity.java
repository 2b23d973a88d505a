/*
 * Runs a form that either creates a new repair record or edits the case held in
 * Global.currentCase, chosen by the "updateExistedCase" intent extra. onCreate fills the class,
 * area and repair reason lists from string arrays and sends a request for the full region list,
 * then builds each field, its picker and its watcher. Every text change re-runs
 * updateBtnDoneStatus to enable or disable sending. Touching outside a focused EditText sends a
 * region lookup for the typed pole id. Server replies come back through the ServerResponseHandler
 * callbacks, which pick the last request object of the matching kind to parse them; a successful
 * add or update opens CommandCompletedActivity and closes the form.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.AddRepairRecord;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.GetRegionList;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.UpdateRepairRecord;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairFormEditActivity extends AppCompatActivity implements ServerResponseHandler {
  private static final String LOG_TAG = RepairFormEditActivity.class.getSimpleName();

  /**
   * Static references to the live instance, set in onCreate and cleared in onDestroy; act is also
   * the Context handed to the Global helpers and the pickers.
   */
  public static AppCompatActivity act;
  public static ServerResponseHandler handler;

  private CustomDialog mCustomDialog;

  /**
   * Each field holds the most recent request of its kind, and the response callbacks parse replies
   * through these objects, so a reply is read by whichever request of that kind was sent last.
   */
  private ServerRequest GetRegionListRequest, AddRepairRecordRequest, UpdateRepairRecordRequest;

  private MyOptionsPickerView
      classPicker, areaPicker, repairReasonPicker;

  /**
   * Option lists behind the three pickers; repairReasons is cleared and refilled when the class
   * changes, after which the reason picker is rebuilt over it.
   */
  private ArrayList classes = new ArrayList();
  private ArrayList areas = new ArrayList();
  private ArrayList repairReasons = new ArrayList();

  private ScrollView scrollview;
  private ConstraintLayout topBar;
  private TextView topTitle;
  private Button btnBack;
  private EditText etItemClass, etItemArea, etItemRepairReason;
  private ConstraintLayout itemClass, itemArea, itemIdPole, itemRepairReason, itemRemark;
  private CustomEditText etIdPole;
  private EditText etItemRemark;
  private Button btnScanPole;
  private TextView sendButton;

  /**
   * isClickOnRemark is set when the remark field is clicked and cleared when a picker or the
   * scanner is opened, and it decides the remark colour in mTextWatcher; isGetSingleRegion records
   * whether the last region request was a pole lookup or the full list.
   */
  private boolean isClickOnRemark = false;
  private boolean isUpdateExistedCase = false;
  private boolean isGetSingleRegion = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_form_edit);
    act = this;
    handler = this;

    mCustomDialog = new CustomDialog();

    // getIntentFromPrevious must run before initUIComponent, which reads isUpdateExistedCase, and
    // the lists must be filled before initUIComponent builds the pickers over them.
    getIntentFromPrevious();
    initClassItem();
    initAreaItem();
    initRepairReasonItem();
    initUIComponent();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Reapplied on every resume, so the outside-tap keyboard hiding from Global is set on the
    // current layout root.
    Global.setLayoutRootTouchEventForOutSideEditTextToHideKB(act);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    act = null;
    handler = null;
  }

  /**
   * Closes without setting a result.
   */
  @Override
  public void onBackPressed() {

    finish();
  }

  /**
   * Only RESULT_OK for request code 2000, the scan started from buttonHandler, is handled; every
   * other result is ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch(resultCode) {
      case Activity.RESULT_OK:
        switch (requestCode) {
          case 2000:
            onUpdateIdPole(data);
            break;
        }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // On a touch down outside the focused EditText's visible bounds, focus is cleared, the
    // keyboard hidden and a region lookup sent with the pole id text, whichever EditText had
    // focus. For example, with focus in a field spanning (0,300)-(1080,420), a tap at (500,800)
    // falls outside and triggers the lookup. The event still goes to super so the touched view
    // receives it.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      View focusView = getCurrentFocus();

      if (focusView instanceof EditText) {
        Rect outRect = new Rect();
        focusView.getGlobalVisibleRect(outRect);
        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
          // remove focus
          focusView.clearFocus();
          // hide KB
          InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

          runFindRegion();
        }
      }
    }

    return super.dispatchTouchEvent(event);
  }

  private void getIntentFromPrevious() {
    // Without extras the flag keeps its false default and the form opens in add mode; getBoolean
    // also gives false when the key is absent.
    Intent intent = act.getIntent();
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      isUpdateExistedCase = bundle.getBoolean("updateExistedCase");
    }
  }

  /**
   * Each row is a layout filled by a Global helper, after which its EditText is found by id inside
   * that row. Watchers are attached after the starting values are set, so prefilling does not run
   * them.
   */
  private void initUIComponent() {
    topBar = findViewById(R.id.top_bar);
    topTitle = findViewById(R.id.top_title);
    // Set title here
    String strTitle = getString(R.string.title_modify_new);
    // The title defaults to the modify text and is replaced with the add text in add mode.
    if (!isUpdateExistedCase)
      strTitle = getString(R.string.title_add_new);
    topTitle.setText(strTitle);
    btnBack = findViewById(R.id.left_top_button);
    btnBack.setOnClickListener(buttonHandler);

    scrollview = findViewById(R.id.scrollview);

    // set Class here
    itemClass = findViewById(R.id.itemClass);
    String strClass = getString(R.string.class_pole);
    if (isUpdateExistedCase) {
      // In update mode the class comes from the current case, translated from its API form into
      // the shown string.
      strClass = Global.translateClassStrFromApiToUI(
          act, Global.currentCase.getClassType());
    }
    Global.setDetailItemEdittextSpinnerAndValue(
        act, R.id.itemClass, R.string.title_class, strClass, false);
    etItemClass = itemClass.findViewById(R.id.exittext_value);
    // TYPE_NULL keeps the soft keyboard from opening, so the value changes only through the picker
    // opened by the click below.
    etItemClass.setInputType(InputType.TYPE_NULL);
    etItemClass.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        classPicker.show();
        isClickOnRemark = false;
      }
    });
    etItemClass.addTextChangedListener(mTextWatcher);
    initClassPicker();
    // set Area here
    itemArea = findViewById(R.id.itemArea);
    // A new case starts with a fixed area name; an edited case shows its stored region.
    String strValue = "暖暖區";
    if (isUpdateExistedCase) {
      strValue = Global.currentCase.getRegion();
    }
    Global.setDetailItemEdittextSpinnerAndValue(
        act, R.id.itemArea, R.string.title_area, strValue, false);
    etItemArea = itemArea.findViewById(R.id.exittext_value);
    etItemArea.setInputType(InputType.TYPE_NULL);
    etItemArea.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        areaPicker.show();
        isClickOnRemark = false;
      }
    });
    etItemArea.addTextChangedListener(mTextWatcher);
    initAreaPicker();

    // set Pole ID here
    itemIdPole = findViewById(R.id.itemIdPole);
    // Builds the pole id row with a scan button whose clicks go to buttonHandler.
    Global.setDetailItemEdittextAndValueWithCode(
        act, R.id.itemIdPole, R.string.title_id_pole, "", btnScanPole, buttonHandler);
    etIdPole = itemIdPole.findViewById(R.id.EditTextValue);
    etIdPole.setFocusable(true);
    etIdPole.setFocusableInTouchMode(true);
    etIdPole.isClearIconVisible = false;
    if (isUpdateExistedCase) {
      // A boat case shows its device id in the pole field; any other class shows the pole id.
      if (strClass.equalsIgnoreCase(getString(R.string.class_boat))) {
        etIdPole.setText(Global.currentCase.getDeviceId());
      } else {
        etIdPole.setText(Global.currentCase.getPoleId());
      }
    }
    etIdPole.addTextChangedListener(mTextWatcherPole);

    // set Repair Reason here
    itemRepairReason = findViewById(R.id.itemRepairReason);
    // Default reason for the class, overwritten below by the case's translated error code in
    // update mode.
    strValue = getInitRepairReason(strClass);
    // A boat case picks from the boat reasons, as after choosing boat in the class picker.
    if (strClass.equalsIgnoreCase(getString(R.string.class_boat))) {
      initRepairReasonItemForBoat();
    }
    if (isUpdateExistedCase) {
      strValue = Global.translateErrorCodeFromApiToUI(
          act, Global.currentCase.getErrorCode());
    }
    Global.setDetailItemEdittextSpinnerAndValue(
        act, R.id.itemRepairReason, R.string.title_repair_reason, strValue, false);
    etItemRepairReason = itemRepairReason.findViewById(R.id.exittext_value);
    etItemRepairReason.setInputType(InputType.TYPE_NULL);
    etItemRepairReason.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        repairReasonPicker.show();
        isClickOnRemark = false;
      }
    });
    etItemRepairReason.addTextChangedListener(mTextWatcher);
    initRepairReasonPicker();

    // set Note here
    itemRemark = findViewById(R.id.itemRemark);
    strValue = "";
    if (isUpdateExistedCase) {
      strValue = Global.currentCase.getNote();
    }
    Global.setDetailItemEdittextAndValue(
        act, R.id.itemRemark, R.string.title_note, strValue);
    etItemRemark = itemRemark.findViewById(R.id.EditTextValue);
    // The remark EditText takes the row's id so buttonHandler's R.id.itemRemark case recognises
    // its clicks.
    etItemRemark.setId(R.id.itemRemark);
    etItemRemark.setRawInputType(InputType.TYPE_CLASS_TEXT);
    etItemRemark.setOnClickListener(buttonHandler);
    etItemRemark.addTextChangedListener(mTextWatcher);
    etItemRemark.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Done hides the keyboard and presses send only when updateBtnDoneStatus reports
        // every required field valid; returning false leaves the editor's default handling in
        // place.
        switch (actionId) {
          case EditorInfo.IME_ACTION_DONE:
            Global.hideKeyboard(act);
            if (updateBtnDoneStatus()) {
              sendButton.callOnClick();
            }

            break;
        }

        return false;
      }
    });

    // set send here
    sendButton = findViewById(R.id.send_button);
    sendButton.setOnClickListener(buttonHandler);
    // The background is set first; updateBtnDoneStatus then applies the enabled or disabled state
    // through Global.setBtnSendStatus.
    sendButton.setBackground(getDrawable(R.drawable.login_btnd));
    // The fields were filled before their watchers were added, so the send state is set here once.
    updateBtnDoneStatus();
  }

  /**
   * Returns the lamp fault text unless the class matches the boat string, compared without case.
   */
  private String getInitRepairReason(String strClass) {
    String strRet = getString(R.string.user_error_light_ng);
    if (strClass.equalsIgnoreCase(getString(R.string.class_boat))) {
      strRet = getString(R.string.user_error_boat_ng);
    }

    return strRet;
  }

  private void initClassItem() {
    // Clearing first means a repeated call rebuilds the list instead of adding duplicates.
    if (classes.size() > 0) {
      classes.clear();
    }

    String[] classArr = getResources().getStringArray(R.array.class_group);
    Collections.addAll(classes, classArr);
  }

  private void initAreaItem() {
    if (areas.size() > 0) {
      areas.clear();
    }

    String[] areaArr = getResources().getStringArray(R.array.area_group);
    Collections.addAll(areas, areaArr);

    // The array only serves until the region list reply replaces the list in responseSuccess.
    runGetRegionList();
  }

  private void initRepairReasonItem() {
    if (repairReasons.size() > 0) {
      repairReasons.clear();
    }

    String[] reasonArr = getResources().getStringArray(R.array.user_error_group);
    Collections.addAll(repairReasons, reasonArr);
  }

  private void initRepairReasonItemForBoat() {
    if (repairReasons.size() > 0) {
      repairReasons.clear();
    }

    String[] boatReasonArr = getResources().getStringArray(R.array.user_error_boat_group);
    Collections.addAll(repairReasons, boatReasonArr);
  }

  /**
   * On selection the class text is set, which runs mTextWatcher. The reason list becomes the lamp
   * list only for the pole class and the boat list for any other choice, the reason field is reset
   * to that list's first entry, and a new reason picker is built over it. For example, choosing
   * boat sets the reason to item 0 of user_error_boat_group.
   */
  private void initClassPicker() {
    MyOptionsPickerView pickerView = new MyOptionsPickerView(act);
    pickerView.setPicker(classes);
    pickerView.setTitle("");
    pickerView.setSubmitButtonText(R.string.ok);
    pickerView.setCancelButtonText(R.string.cancel);
    pickerView.setCyclic(false);

    // The wheel always opens at the first option, not at the value currently in the field.
    pickerView.setSelectOptions(0);
    pickerView.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int options2, int options3) {
        String tx = (String) classes.get(options1);
        etItemClass.setText(tx);

        // to update repairReason list for lamp or boat
        if (tx.equalsIgnoreCase(getString(R.string.class_pole))) {
          // lamp
          initRepairReasonItem();
        } else {
          // boat
          initRepairReasonItemForBoat();
        }

        // Should be first element of the requestReason
        etItemRepairReason.setText((String) repairReasons.get(0));
        initRepairReasonPicker();
      }
    });

    classPicker = pickerView;
  }

  private void initAreaPicker() {
    MyOptionsPickerView pickerView = new MyOptionsPickerView(act);
    pickerView.setPicker(areas);
    pickerView.setTitle("");
    pickerView.setSubmitButtonText(R.string.ok);
    pickerView.setCancelButtonText(R.string.cancel);
    pickerView.setCyclic(false);

    pickerView.setSelectOptions(0);
    pickerView.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int options2, int options3) {
        // options1 indexes areas, which may by now be the list parsed from the server.
        String tx = (String) areas.get(options1);
        etItemArea.setText(tx);
      }
    });

    areaPicker = pickerView;
  }

  /**
   * Called again on every class change, so a fresh picker over the refilled repairReasons replaces
   * the previous one.
   */
  private void initRepairReasonPicker() {
    MyOptionsPickerView pickerView = new MyOptionsPickerView(act);
    pickerView.setPicker(repairReasons);
    pickerView.setTitle("");
    pickerView.setSubmitButtonText(R.string.ok);
    pickerView.setCancelButtonText(R.string.cancel);
    pickerView.setCyclic(false);

    pickerView.setSelectOptions(0);
    pickerView.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int options2, int options3) {
        String tx = (String) repairReasons.get(options1);
        etItemRepairReason.setText(tx);
      }
    });

    repairReasonPicker = pickerView;
  }

  /* Functions to handle server request and server response */
  private void runAddRepairRecord() {
    String strClass = etItemClass.getText().toString();
    String strClassApi = Global.translateClassStrFromUIToApi(act, strClass);

    AddRepairRecordRequest = new AddRepairRecord(
        this,
        strClassApi,
        etItemArea.getText().toString(),
        etIdPole.getText().toString(),
        etItemRepairReason.getText().toString(),
        etItemRemark.getText().toString(),
        act);
    AddRepairRecordRequest.sendRequest();
  }

  /**
   * Sends the same fields as runAddRepairRecord plus the current case id, so the server updates
   * that case instead of adding one.
   */
  private void runUpdateRepairRecord() {
    String strClass = etItemClass.getText().toString();
    String strClassApi = Global.translateClassStrFromUIToApi(act, strClass);

    UpdateRepairRecordRequest = new UpdateRepairRecord(
        this,
        Global.currentCase.getCaseId(),
        strClassApi,
        etItemArea.getText().toString(),
        etIdPole.getText().toString(),
        etItemRepairReason.getText().toString(),
        etItemRemark.getText().toString(),
        act);
    UpdateRepairRecordRequest.sendRequest(true);
  }

  private void runFindRegion() {
    // Set before sending so responseSuccess reads the reply as a single-pole lookup; the pole id
    // may be empty.
    isGetSingleRegion = true;
    GetRegionListRequest = new GetRegionList(this, etIdPole.getText().toString());
    GetRegionListRequest.sendRequest();
  }

  private void runGetRegionList() {
    // Cleared so responseSuccess treats the reply as the full region list.
    isGetSingleRegion = false;
    GetRegionListRequest = new GetRegionList(this);
    GetRegionListRequest.sendRequest();
  }
  /* Functions to handle server request and server response */

  /* ===================== Private Functions ===================== */
  private boolean updateBtnDoneStatus() {
    Boolean bClass = Global.checkStringIsValid(etItemClass.getText().toString());
    Boolean bArea = Global.checkStringIsValid(etItemArea.getText().toString());
    Boolean bPoleId = Global.checkStringIsValid(etIdPole.getText().toString());
    Boolean bRepairReason = Global.checkStringIsValid(etItemRepairReason.getText().toString());
    Boolean bNote = true;

    // To check NOTE
    if (bRepairReason && etItemRepairReason.getText().toString().equalsIgnoreCase(getString(R.string.user_error_others))) {
      if (!Global.checkStringIsValid(etItemRemark.getText().toString())) {
        // invalid note, hint missing input
        bRepairReason = false;
      }
    }

    boolean ret = bClass &&
        bArea &&
        bPoleId &&
        bRepairReason &&
        bNote;

    Global.setBtnSendStatus(act, ret, sendButton);
    return ret;
  }

  private void onUpdateIdPole(Intent data) {
    // A scan that returns no intent leaves the field unchanged.
    if (data == null) {
      return;
    }

    String codeId = data.getStringExtra("codeResult");

    etIdPole.setText(codeId);
    // setText runs mTextWatcherPole, which may set the editing colour; this later call puts the
    // normal colour back.
    Global.setEditTextColorByMode(etIdPole, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
  }

  /**
   * Returns "" when the key is missing, since getString then throws and the exception is only
   * printed, or when the value is null.
   */
  private String getJsonString(final JSONObject jsonObject, String iKey) {
    String result = "";

    try {
      result = jsonObject.getString(iKey);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (result == null) {
      result = "";
    }

    return result;
  }
  /* ===================== Private Functions ===================== */

  /* ===================== Handle User Event ===================== */
  private TextWatcher mTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {  }

    @Override
    public void afterTextChanged(Editable s) {
      // to check note input box
      if (Global.checkStringIsValid(s.toString()) && isClickOnRemark) {
        Global.setEditTextColorByMode(
            (CustomEditText)etItemRemark, Global.EDIT_TEXT_TYPE.COLOR_EDITING);
      } else {
        Global.setEditTextColorByMode(
            (CustomEditText)etItemRemark, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
      }

      // reset pole color
      Global.setEditTextColorByMode(
          etIdPole, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);

      updateBtnDoneStatus();
    }
  };

  /**
   * Pole field watcher: editing colour for valid text, normal for empty or invalid text, then the
   * send state is recomputed.
   */
  private TextWatcher mTextWatcherPole = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {  }

    @Override
    public void afterTextChanged(Editable s) {
      if (Global.checkStringIsValid(s.toString())) {
        Global.setEditTextColorByMode(
            etIdPole, Global.EDIT_TEXT_TYPE.COLOR_EDITING);
      } else {
        Global.setEditTextColorByMode(
            etIdPole, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
      }

      updateBtnDoneStatus();
    }
  };

  View.OnClickListener buttonHandler = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Clicks arriving too soon after the previous one, as judged by AvoidFastDoubleClick, are
      // dropped.
      if (AvoidFastDoubleClick.isFastDoubleClick()) {
        return;
      }

      Bundle bundle = null;

      switch(view.getId()) {
        case R.id.left_top_button:
          finish();
          break;

        case R.id.itemRemark:
          isClickOnRemark = true;
          break;

        // The pole row and the scan button both open CodeScanActivity with modeTag 100 under
        // request code 2000, which onActivityResult matches.
        case R.id.itemIdPole:
        case R.id.scan_button:
          isClickOnRemark = false;
          bundle = new Bundle();
          bundle.putInt("modeTag", 100);
          Global.goNextPageForResult(act, CodeScanActivity.class, bundle, 2000);
          break;

        case R.id.send_button:
          // Send updates the existing case in update mode and adds a new one otherwise.
          if (isUpdateExistedCase) {
            runUpdateRepairRecord();
          } else {
            runAddRepairRecord();
          }

          break;
      }
    }
  };
  /* ===================== Handle User Event ===================== */

  @Override
  public void responseSuccess(final int reqId, final String response) {
    // Dismisses the dialog and hides any earlier pole error. The reply is routed by substring:
    // text containing "update_repair_record" is parsed by the update request, "get_region" by the
    // region request, and anything else by the add request; its "command" field then picks the
    // branch.
    Global.dismissCustomDialog(mCustomDialog);

    // to clear the error message.
    itemIdPole.findViewById(R.id.textViewErrorMsg).setVisibility(View.GONE);

    String command = "";

    if (response.contains("update_repair_record")) {
      command = UpdateRepairRecordRequest.getResponseValue(response, "command");
    } else if (response.contains("get_region")) {
      command = GetRegionListRequest.getResponseValue(response, "command");
    } else  {
      command = AddRepairRecordRequest.getResponseValue(response, "command");
    }

    // Add and update success both show the add-success title and a back-to-home message, then this
    // form finishes.
    if (command.equalsIgnoreCase("add_repair_record") ||
        command.equalsIgnoreCase("update_repair_record")) {
      // Add Repair Record
      Bundle bundle = new Bundle();
      bundle.putString("titleName", getString(R.string.add_new_success));
      bundle.putString("msg", getString(R.string.back_to_homepage));
      bundle.putBoolean("backToPreviousPage", true);
      Global.goNextPage(act, CommandCompletedActivity.class, bundle);

      finish();
    } else if (command.equalsIgnoreCase("get_region")) {
      // Get Region List
      String responseValue = "";
      // The full list may still arrive after a pole lookup was sent; only its reply has "data".
      if (isGetSingleRegion && !response.contains("\"data\"")) {
        // region_name
        try {
          // A failed parse gives an empty area name.
          responseValue = GetRegionListRequest.getResponseValue(response, "region_name");
        } catch (Exception e) {
          e.printStackTrace();
          responseValue = "";
        }

        etItemArea.setText(responseValue);

        // With its listener removed the area field no longer opens the picker, and TYPE_NULL
        // leaves no other way to change it.
        etItemArea.setOnClickListener(null);
      } else {
        responseValue = GetRegionListRequest.getResponseValue(response, "data");
        // The region list is parsed on a worker thread; an invalid "data" value leaves the current
        // list unchanged.
        if (Global.checkStringIsValid(responseValue)) {
          final String dataStr = responseValue;
          new Thread(){
            @Override
            public void run() {
              JSONArray dataArray = GetRegionListRequest.invertString2JSONArray(dataStr);
              ArrayList<String> areaArrayList = new ArrayList<>();
              try {
                for (int i = 0; i < dataArray.length(); i++) {
                  JSONObject dataObject = dataArray.getJSONObject(i);
                  String regionNameStr = getJsonString(dataObject, "region_name");
                  // Only the text after the last underscore is kept as the area name. For example,
                  // "x_North" has its last '_' at index 1, so substring(2) gives "North"; a name
                  // with no underscore is kept whole.
                  int startIndex = regionNameStr.lastIndexOf('_') + 1;

                  areaArrayList.add(i, regionNameStr.substring(startIndex));
                }

                // The areas list is replaced only while the current one is non-empty, and that
                // list starts out filled from area_group. It is swapped on the UI thread, where
                // the area picker reads it.
                if (areas.size() > 0) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // The old list is emptied before areas points at the new one, then the
                      // picker is given the new list and reset to its first option.
                      areas.clear();
                      areas = areaArrayList;
                      areaPicker.setPicker(areas);
                      areaPicker.setSelectOptions(0);
                    }
                  });
                }
              } catch(Exception ex) {
                ex.printStackTrace();
              }
            }
          }.start();
        }
      }
    }
  }

  @Override
  public void responseFailed(final int reqId, final String response) {
    Global.dismissCustomDialog(mCustomDialog);

    String command = "";
    ServerRequest req = null;

    if (response.contains("update_repair_record")) {
      req = UpdateRepairRecordRequest;
    } else if (response.contains("get_region")) {
      req = GetRegionListRequest;
    } else  {
      req = AddRepairRecordRequest;
    }

    try {
      command = req.getResponseValue(response, "command");
      String errMsg = req.getResponseValue(response, "error");

      if (command.equalsIgnoreCase("add_repair_record") ||
          command.equalsIgnoreCase("update_repair_record")) {
        // add repair case failed
        TextView textViewErrorMsg = itemIdPole.findViewById(R.id.textViewErrorMsg);

        Global.setTextDrawable(textViewErrorMsg, R.drawable.login_img_error, 0);
        if (errMsg.equalsIgnoreCase("Pole not exist")) {
          textViewErrorMsg.setText(R.string.pole_not_exist);
        } else {
          textViewErrorMsg.setText(R.string.add_new_failed);
        }
        textViewErrorMsg.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void unknownError(final String response) {
    Global.dismissCustomDialog(mCustomDialog);
  }
}
