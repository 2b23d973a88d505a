/*
 * Collects search filters (an ID or pole text, a class, a status and an optional time range) and
 * returns them to the calling activity as result extras. onCreate first reads any earlier filter
 * values from the launching intent and builds the hour, class and status option lists. It then
 * wires the views and the pickers that display those lists. Each picker selection writes straight
 * into a read-only text field. The send button copies those fields into a RESULT_OK intent under
 * the same extra keys that were read at start. Whether the time is "all" or a range lives in the
 * activated state of btnTimeRange, which decides whether a time string is returned.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.liuwan.customdatepicker.widget.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * This class sends no request of its own; it implements ServerResponseHandler only so that any
 * reply closes mCustomDialog, and the filters travel back through setResult.
 */
public class SearchActivity extends AppCompatActivity implements ServerResponseHandler {

    /**
     * Static handles to the live instance, set in onCreate and cleared in onDestroy, so code
     * reading them must expect null.
     */
    public static AppCompatActivity act;
    public static ServerResponseHandler handler;
    private static final String LOG_TAG = SearchActivity.class.getSimpleName();
    private Button btnBack, btnTimeAll, btnTimeRange;
    private EditText etItemClass, etItemStatus, etIdPole, etStartTimeDate, etStartTimeHour, etEndTimeDate, etEndTimeHour;

    private ConstraintLayout topBar, itemClass, itemStatus, itemIDOrPole;
    private ScrollView scrollview;
    private LinearLayout layoutTimeSelection, itemStartTime, itemEndTime;
    private TextView textViewLabelDatetime, topTitle, sendButton;
    private MyOptionsPickerView classPicker, statusPicker;
    private CustomDialog mCustomDialog;
    private String idPoleStr, classStr, statusStr, timeStr;

    /**
     * true means "all time" mode and false means range mode, so
     * setupRadioBtnSelection(BTN_RANGE_SELECTED) passes false and shows the time fields.
     */
    private final boolean BTN_ALL_SELECTED = true;
    private final boolean BTN_RANGE_SELECTED = false;

    /**
     * Index 0 holds the start picker and index 1 the end picker; setDateTimeSpinner fills both,
     * and the click listeners read them, so they must be built before the date or hour fields can
     * be tapped.
     */
    private CustomDatePicker[] DATE_PICKER_ARRAY = new CustomDatePicker[2];
    private MyOptionsPickerView[] TIME_PICKER_ARRAY = new MyOptionsPickerView[2];// 0:StartTime, 1:endTime

    /**
     * hours has 24 entries whose index equals the hour; classes and statuses get the "all" label
     * inserted at index 0, so picker index 0 always means no filter.
     */
    private ArrayList classes = new ArrayList(), statuses = new ArrayList(), hours = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        act = this;
        handler = this;
        mCustomDialog = new CustomDialog();

        // Intent values are read before initUIComponent because the UI fills its fields from
        // idPoleStr, classStr, statusStr and timeStr; the three list builders also run first
        // because the pickers created inside initUIComponent are handed those lists.
        getIntentFromPrevious();
        initTimeItem();
        initClassItem();
        iniStatusItem();
        initUIComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, not only on creation.
        Global.setLayoutRootTouchEventForOutSideEditTextToHideKB(act);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        act = null;
        handler = null;
    }

    @Override
    public void onBackPressed() {
        // finish() without setResult, so the caller receives the default cancelled result and
        // keeps its old filters.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect r = new Rect();
                v.getGlobalVisibleRect(r);

                if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        }
        // The event is always passed on, so the tapped view still receives the press that closed
        // the keyboard.
        return super.dispatchTouchEvent(event);
    }

    private void getIntentFromPrevious(){
        // With no extras at all, the four strings keep their null defaults.
        Bundle b = (act).getIntent().getExtras();
        if (b != null) {
            idPoleStr = b.getString("idPole", "");
            classStr = b.getString("class", "");
            // A missing or invalid class falls back to the "all" label, which matches index 0 of
            // the classes list; status gets the same fallback below.
            if (!Global.checkStringIsValid(classStr)){
                classStr = getString(R.string.str_all);
            }
            statusStr = b.getString("status", "");
            if(!Global.checkStringIsValid(statusStr)){
                statusStr = getString(R.string.str_all);
            }
            // An empty or invalid time string later selects "all time" mode and fills the fields
            // with today's defaults.
            timeStr = b.getString("time", "");
        }

    }

    private void initUIComponent(){
        topBar = findViewById(R.id.top_bar);
        topTitle = findViewById(R.id.top_title);
        topTitle.setText(R.string.search);

        btnBack = findViewById(R.id.left_top_button);
        btnBack.setOnClickListener(buttonHandler);

        scrollview = findViewById(R.id.scrollview);
        layoutTimeSelection = findViewById(R.id.layoutTimeSelection);

        //id or pole item
        itemIDOrPole = findViewById(R.id.itemIDOrPole);
        // The Global helper sets the item's title and initial value; the inner EditText is fetched
        // afterwards so focus, listeners and the text watcher can be attached to it.
        Global.setDetailItemEdittextAndValue(act, R.id.itemIDOrPole, R.string.title_case_id_pole_id, idPoleStr);
        etIdPole = itemIDOrPole.findViewById(R.id.EditTextValue);

        etIdPole.setFocusable(true);
        etIdPole.requestFocus();
        etIdPole.setFocusableInTouchMode(true);
        etIdPole.setId(R.id.itemIDOrPole);
        etIdPole.setClickable(true);
        etIdPole.setOnClickListener(buttonHandler);
        etIdPole.addTextChangedListener(mTextWatcher);


        //class
        itemClass = findViewById(R.id.itemClass);
        Global.setDetailItemEdittextSpinnerAndValue(act, R.id.itemClass, R.string.title_class, classStr, false);
        etItemClass = itemClass.findViewById(R.id.exittext_value);
        // TYPE_NULL stops typing into the field; its text changes only through the class picker's
        // listener.
        etItemClass.setInputType(InputType.TYPE_NULL);
        etItemClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classPicker.show();
                // Opening the class picker returns the ID field to its normal colour, as the
                // status item and radio buttons do through resetEtpoleHightLight.
                Global.setEditTextColorByMode((CustomEditText)etIdPole, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
            }
        });
        // The picker always starts on index 0 ("all") even when classStr held another value; only
        // the field text reflects the earlier choice.
        initClassPicker();


        //status
        itemStatus = findViewById(R.id.itemStatus);
        Global.setDetailItemEdittextSpinnerAndValue(act, R.id.itemStatus, R.string.title_status, statusStr, false);
        etItemStatus = itemStatus.findViewById(R.id.exittext_value);
        etItemStatus.setInputType(InputType.TYPE_NULL);
        etItemStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusPicker.show();
                resetEtpoleHightLight();
            }
        });

        initStatusPicker();

        textViewLabelDatetime = findViewById(R.id.textViewLabelDatetime);
        TextView tvTimeAll = findViewById(R.id.textview_time_all);
        tvTimeAll.setOnClickListener(buttonHandler);
        btnTimeAll = findViewById(R.id.radio_button_time_all);
        btnTimeAll.setOnClickListener(buttonHandler);
        TextView tvTimeRange = findViewById(R.id.textview_time_range);
        tvTimeRange.setOnClickListener(buttonHandler);
        btnTimeRange = findViewById(R.id.radio_button_time_range);
        btnTimeRange.setOnClickListener(buttonHandler);
        // The screen opens in "all time" mode with the time fields hidden, unless a time range was
        // passed in; then it opens in range mode, so sending again keeps that range.
        setupRadioBtnSelection(Global.checkStringIsValid(timeStr) ? BTN_RANGE_SELECTED : BTN_ALL_SELECTED);

        //start time
        itemStartTime = findViewById(R.id.itemStartTime);
        etStartTimeDate = itemStartTime.findViewById(R.id.EditTextDate)
                .findViewById(R.id.exittext_value);
        etStartTimeDate.setInputType(InputType.TYPE_NULL);
        etStartTimeDate.setOnClickListener(startDateClick);
        // The same left inset of 14 × Global.dp2Px is given to all four date and hour fields.
        etStartTimeDate.setPadding(14* Global.dp2Px,0,0,0);
        // Builds the start date picker into DATE_PICKER_ARRAY[0]; the next call with false builds
        // the start hour picker into TIME_PICKER_ARRAY[0], and the end item repeats this for index
        // 1.
        setDateTimeSpinner(act, R.id.itemStartTime, true);

        etStartTimeHour = itemStartTime.findViewById(R.id.EditTextTime)
                .findViewById(R.id.exittext_value);
        etStartTimeHour.setInputType(InputType.TYPE_NULL);
        etStartTimeHour.setOnClickListener(startTimeClick);
        etStartTimeHour.setPadding(14* Global.dp2Px,0,0,0);
        setDateTimeSpinner(act, R.id.itemStartTime, false);

        //end time
        itemEndTime = findViewById(R.id.itemEndTime);
        etEndTimeDate = itemEndTime.findViewById(R.id.EditTextDate)
                .findViewById(R.id.exittext_value);
        etEndTimeDate.setInputType(InputType.TYPE_NULL);
        etEndTimeDate.setOnClickListener(endDateClick);
        etEndTimeDate.setPadding(14* Global.dp2Px,0,0,0);
        setDateTimeSpinner(act, R.id.itemEndTime, true);

        etEndTimeHour = itemEndTime.findViewById(R.id.EditTextTime)
                .findViewById(R.id.exittext_value);
        etEndTimeHour.setInputType(InputType.TYPE_NULL);
        etEndTimeHour.setOnClickListener(endTimeClick);
        etEndTimeHour.setPadding(14* Global.dp2Px,0,0,0);
        setDateTimeSpinner(act, R.id.itemEndTime, false);

        //send button
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(buttonHandler);
        sendButton.setBackground(getDrawable(R.drawable.login_btnd));

        // Called again from the text watcher on every edit.
        updateBtnDoneStatus();

        // Runs only after all four pickers exist, because updatePreviousSettingToScreen preselects
        // options on TIME_PICKER_ARRAY.
        if (!Global.checkStringIsValid(timeStr)){
            setDateTimeAtfirstTime();
        }
        else {
            //build the time settings
            updatePreviousSettingToScreen();
        }
    }


    /**
     * Colours the ID field by whether its text is valid: editing colour when it has content,
     * normal colour when emptied.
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
            if (Global.checkStringIsValid(editable.toString())){
                Global.setEditTextColorByMode((CustomEditText)etIdPole,
                        Global.EDIT_TEXT_TYPE.COLOR_EDITING);
            }
            else {
                Global.setEditTextColorByMode((CustomEditText)etIdPole,
                        Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
            }
            // Re-evaluates the send button after each change to the ID text.
            updateBtnDoneStatus();
        }
    };

    private void resetEtpoleHightLight(){
        Global.setEditTextColorByMode((CustomEditText)etIdPole,
                Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
    }
    /**
     * Builds the 24 hour labels; for i = 7 the entry is Global.formatTimeUnit(7) followed by
     * ":00", stored at index 7.
     */
    private void initTimeItem() {
        // Clearing first keeps a second call from adding another 24 entries.
        if (hours.size() > 0) hours.clear();
        for (int i = 0; i < 24; i++) {
            hours.add(Global.formatTimeUnit(i) + ":00");
        }
    }

    private void initClassItem() {
        if (classes.size() > 0) classes.clear();
        // Class options come from the class_group array resource, with the "all" label pushed in
        // front so every resource entry shifts up by one.
        String classArr[] = getResources().getStringArray(R.array.class_group);
        Collections.addAll(classes, classArr);
        classes.add(0, getString(R.string.str_all) );
    }

    private void iniStatusItem() {
        if (statuses.size() > 0) statuses.clear();
        String statusArr[];
        // Status choices depend on the logged-in role: officers, repair contact windows and all
        // other roles each get their own resource array, always with "all" prepended.
        if (Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_GOV_OFFICER){
            statusArr = getResources().getStringArray(R.array.case_status_group);
        }
        else if (Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_REPAIR_CONTACT_WINDOW){
            statusArr = getResources().getStringArray(R.array.case_status_group_window);
        }
        else {
            statusArr = getResources().getStringArray(R.array.case_status_group_worker);
        }
        Collections.addAll(statuses, statusArr);
        statuses.add(0, getString(R.string.str_all) );
    }

    private void initClassPicker() {
        classPicker = new MyOptionsPickerView(act);
        // The picker shows the same classes list that the listener indexes, so options1 maps
        // straight to the chosen label.
        classPicker.setPicker(classes);
        classPicker.setTitle("");
        classPicker.setSubmitButtonText(R.string.ok);
        classPicker.setCancelButtonText(R.string.cancel);
        classPicker.setCyclic(false);
        classPicker.setSelectOptions(0);
        classPicker.setOnoptionsSelectListener (new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect (int options1, int option2, int options3 ) {
                // The chosen label is written into the field, which is what sendSearchResultBack
                // later returns.
                etItemClass.setText((String)classes.get(options1));
            }
        });
    }

    private void initStatusPicker() {
        statusPicker = new MyOptionsPickerView(act);
        statusPicker.setPicker(statuses);
        statusPicker.setTitle("");
        statusPicker.setSubmitButtonText(R.string.ok);
        statusPicker.setCancelButtonText(R.string.cancel);
        statusPicker.setCyclic(false);
        statusPicker.setSelectOptions(0);
        statusPicker.setOnoptionsSelectListener (new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect (int options1, int option2, int options3 ) {
                // Same mapping as the class picker: options1 indexes statuses, whose entry 0 is
                // "all".
                etItemStatus.setText((String)statuses.get(options1));
            }
        });
    }

    /**
     * Restores a previous range: the parsed list holds start date, start hour index, end date and
     * end hour index at positions 0 to 3, as used below.
     */
    private void updatePreviousSettingToScreen(){
        ArrayList<String> timeInputStr = Global.parseTimeStringToArray(timeStr);
        etStartTimeDate.setText(timeInputStr.get(0));
        etEndTimeDate.setText(timeInputStr.get(2));
        // The hour is stored as a number and turned back into a label; a parsed "7" gives
        // hours.get(7) and also preselects option 7. A non-numeric value throws
        // NumberFormatException, and a value above 23 goes out of range.
        etStartTimeHour.setText((String) hours.get(Integer.valueOf(timeInputStr.get(1))));
        TIME_PICKER_ARRAY[0].setSelectOptions( Integer.valueOf(timeInputStr.get(1)) );
        etEndTimeHour.setText((String) hours.get(Integer.valueOf(timeInputStr.get(3))));
        TIME_PICKER_ARRAY[1].setSelectOptions( Integer.valueOf(timeInputStr.get(3)) );
    }

    /**
     * Shared setup for both hour pickers; the caller attaches the listener that decides which
     * field receives the choice.
     */
    private MyOptionsPickerView createTimePicker(){
        MyOptionsPickerView timePicker = new MyOptionsPickerView(act);
        timePicker.setPicker(hours);
        timePicker.setTitle("");
        timePicker.setSubmitButtonText(R.string.ok);
        timePicker.setCancelButtonText(R.string.cancel);
        timePicker.setCyclic(false);
        timePicker.setSelectOptions(0);
        return timePicker;
    }

    /**
     * Builds one picker for an item: a date picker when isDate is true, otherwise an hour picker,
     * stored by item (start at index 0, end at index 1).
     */
    private void setDateTimeSpinner(AppCompatActivity activity, int itemId, boolean isDate) {
        LinearLayout detailListItem = activity.findViewById(itemId);

        // If itemId is not found in the layout, nothing is built and that array slot stays null.
        if (detailListItem != null) {
            EditText EditTextValue = detailListItem.findViewById(
                    (isDate)? R.id.EditTextDate : R.id.EditTextTime)
                    .findViewById(R.id.exittext_value);

            int pickerIndex = 0;
            // getDateTimePickerIdx gives 0 for a date and 1 for an hour, so this branch is the
            // date case.
            if (getDateTimePickerIdx(itemId, isDate) == 0){
                // The current moment is the latest selectable time; the earliest is fixed below.
                String nowTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                        .format(new Date());
                // The type tag goes to the picker and comes back in handle(), which uses it to
                // choose between the start and end date field.
                String type = (itemId == R.id.itemStartTime)? "startTimer" : "endTimer";
                CustomDatePicker datePicker = new CustomDatePicker(activity,
                        new CustomDatePicker.ResultHandler() {
                            @Override
                            public void handle(String time, String type) {
                                // Keeps only the text before the first space, so a "yyyy/MM/dd
                                // HH:mm" result leaves just the date; a result without a space
                                // would make substring throw.
                                String sTime = time.substring(0, time.indexOf(" "));
                                if (type.equalsIgnoreCase("startTimer")){
                                    etStartTimeDate.setText(sTime);
                                }
                                else if (type.equalsIgnoreCase("endTimer")){
                                    etEndTimeDate.setText(sTime);
                                }
                            }
                        }, "2000/01/01 00:00", nowTimeStr, type);

                // Called with false on both date pickers, which show only date fields.
                datePicker.showSpecificTime(false);
                datePicker.setIsLoop(true);

                if (itemId == R.id.itemStartTime){
                    pickerIndex = 0;
                }
                else {
                    pickerIndex = 1;
                }
                DATE_PICKER_ARRAY[pickerIndex] = datePicker;
            }
            else {

                MyOptionsPickerView hoursPicker = createTimePicker();

                //set on options selected
                if (itemId == R.id.itemStartTime){
                    hoursPicker.setOnoptionsSelectListener (new MyOptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect (int options1, int option2, int options3 ) {
                            // The hour label at the chosen index goes into the start hour field;
                            // the end picker below writes the end hour field instead.
                            etStartTimeHour.setText((String)hours.get(options1));
                        }
                    });
                    pickerIndex = 0;
                }
                else {
                    hoursPicker.setOnoptionsSelectListener (new MyOptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect (int options1, int option2, int options3 ) {
                            etEndTimeHour.setText((String)hours.get(options1));
                        }
                    });
                    pickerIndex = 1;
                }
                TIME_PICKER_ARRAY[pickerIndex] = hoursPicker;
            }
        }
    }

    private void updateBtnDoneStatus() {
        // Always passes true, so the send button state does not depend on any field's content.
        Global.setBtnSendStatus(act, true, sendButton);
    }

    // 0: date picker, 1: hour picker
    private int getDateTimePickerIdx(int itemId, boolean isDate) {
        int idx = 0;
        if (itemId == R.id.itemStartTime){
            if (isDate){
                idx = 0;
            }
            else {
                idx = 1;
            }
        }
        else if (itemId == R.id.itemEndTime){
            if (isDate){
                idx = 0;
            }
            else {
                idx = 1;
            }
        }
        return idx;
    }

    /**
     * Switches the mode: the selected button gets the checked drawable, the other the unchecked
     * one, and the time fields show only in range mode.
     */
    private void setupRadioBtnSelection (boolean isSelectAllBtn) {

        boolean isBtnAllSelected = (isSelectAllBtn)? BTN_ALL_SELECTED : BTN_RANGE_SELECTED;
        boolean isBtnRangeSelected = !isBtnAllSelected;
        int BtnAllBkg = (isBtnAllSelected)? R.drawable.list_btnf_checkbox : R.drawable.list_btn_checkbox;
        int BtnRangeBkg = (isBtnAllSelected)? R.drawable.list_btn_checkbox : R.drawable.list_btnf_checkbox;
        // INVISIBLE rather than GONE keeps the hidden time block's space in the layout.
        int layoutTimeSelectionVisibility = (isBtnAllSelected)? View.INVISIBLE : View.VISIBLE;

        // The activated flag on btnTimeRange is what buildTimeString checks, so this call also
        // decides whether a time range is returned.
        btnTimeAll.setActivated(isBtnAllSelected);
        btnTimeAll.setBackgroundResource(BtnAllBkg);
        btnTimeRange.setActivated(isBtnRangeSelected);
        btnTimeRange.setBackgroundResource(BtnRangeBkg);
        layoutTimeSelection.setVisibility(layoutTimeSelectionVisibility);
    }

    /**
     * Default range for a fresh search: both dates are today's date part, start hour is hours[0]
     * and end hour is hours[1], the first and second labels of the 24.
     */
    private void setDateTimeAtfirstTime() {
        String nowTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                .format(new Date());
        etStartTimeDate.setText(nowTimeStr.split(" ")[0]);
        etEndTimeDate.setText(nowTimeStr.split(" ")[0]);
        etStartTimeHour.setText(hours.get(0).toString());
        etEndTimeHour.setText(hours.get(1).toString());

    }

    /**
     * Returns an empty string in "all time" mode; in range mode it joins the fields as start date,
     * space, start hour, "~", end date, space, end hour, so picking hours 8 and 9 gives
     * "<startDate> " + hours[8] + "~<endDate> " + hours[9].
     */
    private String buildTimeString() {
        String retStr = "";
        if (btnTimeRange.isActivated()){
            retStr += etStartTimeDate.getText().toString();
            retStr += " ";
            retStr += etStartTimeHour.getText().toString();
            retStr += "~";
            retStr += etEndTimeDate.getText().toString();
            retStr += " ";
            retStr += etEndTimeHour.getText().toString();
        }
        return retStr;
    }

    /**
     * Uses the same keys that getIntentFromPrevious reads, so a caller that passes these extras
     * back when reopening the screen restores the same filters.
     */
    private void sendSearchResultBack() {
        Intent intent = new Intent();
        intent.putExtra("idPole", etIdPole.getText().toString());
        intent.putExtra("class", etItemClass.getText().toString());
        intent.putExtra("status", etItemStatus.getText().toString());
        intent.putExtra("time", buildTimeString());
        setResult(Activity.RESULT_OK, intent);
        //finish itself
        finish();
    }

    //
    //  Click Event
    //

    View.OnClickListener startDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps that come too fast after the previous one are dropped so a picker is not opened
            // twice; every click listener here applies the same guard.
            if (AvoidFastDoubleClick.isFastDoubleClick()) return;
            String nowTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                    .format(new Date());
            // The picker is opened positioned on the current moment, not on the date already shown
            // in the field.
            DATE_PICKER_ARRAY[0].show(nowTimeStr);
        }
    };
    View.OnClickListener endDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AvoidFastDoubleClick.isFastDoubleClick()) return;
            String nowTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                    .format(new Date());
            DATE_PICKER_ARRAY[1].show(nowTimeStr);
        }
    };

    View.OnClickListener startTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AvoidFastDoubleClick.isFastDoubleClick()) return;
            MyOptionsPickerView picker = TIME_PICKER_ARRAY[0];
            // Each opening resets the highlighted hour to index 0, replacing any preselection from
            // updatePreviousSettingToScreen; the end picker resets to index 1.
            picker.setSelectOptions(0);
            picker.show();
        }
    };

    View.OnClickListener endTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AvoidFastDoubleClick.isFastDoubleClick()) return;
            MyOptionsPickerView picker = TIME_PICKER_ARRAY[1];
            picker.setSelectOptions(1);
            picker.show();
        }
    };

    View.OnClickListener buttonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AvoidFastDoubleClick.isFastDoubleClick()) return;
            // Both the radio button and its label map to the same mode, and each mode change also
            // resets the ID field's highlight.
            switch (view.getId()) {
                case R.id.left_top_button:
                    finish();
                    break;

                case R.id.radio_button_time_all:
                case R.id.textview_time_all:
                    resetEtpoleHightLight();
                    setupRadioBtnSelection(BTN_ALL_SELECTED);
                    break;

                case R.id.radio_button_time_range:
                case R.id.textview_time_range:
                    resetEtpoleHightLight();
                    setupRadioBtnSelection(BTN_RANGE_SELECTED);
                    break;

                case R.id.send_button:
                    // Only this path sets RESULT_OK; the back button and system back both finish
                    // without a result.
                    sendSearchResultBack();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void responseSuccess(int httpCode, String response) {
        // Each of the three server callbacks only dismisses the progress dialog.
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void responseFailed(int httpCode, String response) {
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void unknownError(String error) {
        Global.dismissCustomDialog(mCustomDialog);
    }
}
