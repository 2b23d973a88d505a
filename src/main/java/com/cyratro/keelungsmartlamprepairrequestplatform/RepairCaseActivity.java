/*
 * Shows a paged list of repair cases, ten per page. Each page comes from the server either
 * unfiltered or filtered by up to four search conditions (pole id, class, status, time), held in a
 * four-slot list. onCreate reads the starting conditions from the launching intent, builds the
 * views and starts a one-second timer; once Global.isBindingBaidu is true, that timer sends one
 * token update. Every fetch shows a waiting dialog and sends a request whose reply returns through
 * the ServerResponseHandler callbacks. There the total sets the page count and the case data
 * rebuilds the list. Pagination controls, the sort picker, the condition clear buttons and a
 * search result all change the page or the filter and then fetch again; tapping a case opens an
 * edit, update or detail screen chosen by role, status and the stored email.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ListRepairRecord;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.UpdateToken;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen is also the response handler for its own requests. The reference stored in handler is
 * given to each ListRepairRecord and UpdateToken, so their replies arrive in responseSuccess,
 * responseFailed or unknownError.
 */
public class RepairCaseActivity extends AppCompatActivity implements ServerResponseHandler {

//------------------------------------------------------------------------------------------------
// Activity Variables
//------------------------------------------------------------------------------------------------
    private static final String LOG_TAG = RepairCaseActivity.class.getSimpleName();
    /**
     * Holds the waiting dialog, or the logout confirmation once userExitAppDialog replaces it;
     * every response callback dismisses it through Global.dismissCustomDialog.
     */
    private CustomDialog mCustomDialog;
    /**
     * Set to this instance in onCreate and cleared in onDestroy. It serves as the context for
     * navigation, dialogs, the picker and string lookups.
     */
    public static AppCompatActivity act;
    /**
     * Set to this in onCreate and not cleared, so every request built here reports back to this
     * screen.
     */
    public static ServerResponseHandler handler;
    /**
     * Rows per page. It is sent with every list request and used to turn the server's total into a
     * page count.
     */
    final int perPage = 10;
    /**
     * Holds the most recent list request. responseSuccess reads command, total and data through it
     * for every reply that is not a token update.
     */
    private ServerRequest ListRepairRecordRequest;
    /**
     * Created only after the timer sees the binding flag; responseSuccess reads it only for
     * replies whose text contains update_token.
     */
    private ServerRequest UpdateTokenRequest;

    //Top bar
    private ConstraintLayout topBar;
    private TextView topTitle;
    private Button btnAccount;
    private Button btnSearch;

    //Search panel
    private LinearLayout searchPanel;
    private ConstraintLayout conditionHeadLine;
    private TextView textviewConditionCount;
    private LinearLayout conditionLine1;
    private TextView textViewTitleCondition1;
    private TextView textViewConditionValue1;
    private Button buttonConditionClear1;
    private LinearLayout conditionLine2;
    private TextView textViewTitleCondition2;
    private TextView textViewConditionValue2;
    private Button buttonConditionClear2;
    private LinearLayout conditionLine3;
    private TextView textViewTitleCondition3;
    private TextView textViewConditionValue3;
    private Button buttonConditionClear3;
    private LinearLayout conditionLine4;
    private TextView textViewTitleCondition4;
    private TextView textViewConditionValue4;
    private Button buttonConditionClear4;
    private Button buttonArrow;

    //Repair case list
    private ArrayList<RepairCase> repairCaseArrayList = new ArrayList<RepairCase>();
    private TextView textViewTotalCount;
    private TextView textViewSortingType;
    private ListView listRepairCase;
    private MyCustomAdapter mAdapter;
    private Button btnAddNew;

    //Pagination
    private LinearLayout pagination;
    private Button buttonFirstPage;
    private Button buttonPreviousPage;
    private Button buttonNextPage;
    private Button buttonTailPage;
    private KeyPreImeEditText etPageNumber;

    /**
     * True while the list is filtered by conditionArray. A search result sets it, and
     * getCountOfCondition clears it once every slot is empty.
     */
    private boolean isSearchingMode = false;
    /**
     * Whether the condition lines are expanded. The arrow button toggles it, and
     * displaySearchingMode resets it to match isSearchingMode.
     */
    private boolean isShowCondition = false;
    /**
     * True only for government officer logins; it switches the title and shows the add-new button.
     */
    private boolean isShowOfficeMode = false;

    /**
     * Picker over the sorting labels; the chosen index is stored in Preferences.
     */
    private MyOptionsPickerView sortingPicker;
    /**
     * Labels from R.array.sort_group; the stored sort type is used as an index into this list.
     */
    private ArrayList<String> sorting = new ArrayList<String>();
    /**
     * After getIntentFromPrevious it always has four slots: 0 pole id, 1 class, 2 status, 3 time.
     * An empty slot means no filter on that field.
     */
    private ArrayList<String> conditionArray = new ArrayList<String>();

    /**
     * One-based number of the page to fetch next.
     */
    private int currentPage = 1;
    /**
     * Derived by setTotalCountAndPages from the last list reply; it bounds the next, tail and
     * typed page moves.
     */
    private int totalPages = 1;

    /**
     * Non-null only while the token monitor is waiting for its next tick.
     */
    private Timer baiduTimer = null; //計時器物件, 為了計時

//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
// General Activity Override Method
//------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_case_list);

        // Both statics must be set before getIntentFromPrevious, which reads the intent through
        // act, and before any request is built with handler.
        act = this;
        handler = this;
        mCustomDialog = new CustomDialog();

        // The conditions and office mode must be known before initUIComponent writes them into the
        // views.
        getIntentFromPrevious();
        Global.initializeCASE_STATUS_ARRAY();
        initUIComponent();
        startTimerForUpdateTokenMonitor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and also after onActivityResult, so a new search result is fetched
        // here with currentPage already reset to 1.
        getRepairRecords();
        // Runs after the request is sent. In search mode getRepairRecords has already run
        // getCountOfCondition, which may have ended search mode.
        displaySearchingMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the monitor so no later tick starts a request for a destroyed screen.
        stopTimerForUpdateTokenMonitor();
        act = null;
    }

    @Override
    public void onBackPressed() {
        // The back key never closes this screen directly; it asks for logout confirmation instead.
        userExitAppDialog();
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled search leaves the current filter and page as they are.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 2003 is the request code used when the search button opens SearchActivity.
                case 2003:
                    isSearchingMode = true;
                    isShowCondition = true;
                    // set, not add, keeps the list at exactly four slots.
                    conditionArray.set(0, data.getStringExtra("idPole"));
                    conditionArray.set(1, data.getStringExtra("class"));
                    conditionArray.set(2, data.getStringExtra("status"));
                    conditionArray.set(3, data.getStringExtra("time"));
                    // A new filter always starts from the first page.
                    currentPage = 1;
                    break;
            }
        }
    }
//------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------
// Timer Operation
//------------------------------------------------------------------------------------------------
    private synchronized void startTimerForUpdateTokenMonitor(){

        // A tick still running when the screen is destroyed must not start a new timer.
        if(isDestroyed())
            return;
        // Each tick first cancels its own timer. If binding is not done yet, it builds a fresh
        // timer, giving a poll every second; once Global.isBindingBaidu is true, it sends the
        // token update and polling ends.
        TimerTask monitorTask = new TimerTask() {
            @Override
            public void run() {

                stopTimerForUpdateTokenMonitor(); //Step 1. 停止監控
                // Once binding is done the timer is not restarted, so one monitor run sends the
                // token at most once.
                if(Global.isBindingBaidu){
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // The request is started on the UI thread; the timer thread only
                            // decides whether to send it.
                            runUpdateTokenProcess();
                        }
                    });
                }else{
                    startTimerForUpdateTokenMonitor(); //Step 2-A.繼續監控
                }
            }
        };
        baiduTimer = new Timer();
        // First run after one second. The repeat period never matters, because the task cancels
        // this timer on its first run.
        baiduTimer.schedule(monitorTask, 1000, 1000);
    }

    /**
     * synchronized with the start method, so the timer thread and onDestroy cannot interleave
     * cancelling and reassigning baiduTimer. A second call does nothing once the field is null.
     */
    private synchronized void stopTimerForUpdateTokenMonitor(){

        if(baiduTimer == null)
            return;

        baiduTimer.cancel();
        // Clears the cancelled task from the timer's queue before the reference is dropped.
        baiduTimer.purge();
        baiduTimer = null;
    }
//------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------
// Custom UI Operation
//------------------------------------------------------------------------------------------------
    private void getIntentFromPrevious(){
        String idPole;
        String classKind;
        String caseStatus;
        String time;

        // Reads the extras of the intent that launched this screen through act, so onCreate must
        // set act first.
        Bundle bundle = act.getIntent().getExtras();
        if(bundle != null) {
            // Absent keys read as an empty string, so slots 0 to 3 are always filled in order.
            idPole = bundle.getString("idPole", "");
            conditionArray.add(0, idPole);

            classKind = bundle.getString("class", "");
            conditionArray.add(1, classKind);

            caseStatus = bundle.getString("status", "");
            conditionArray.add(2, caseStatus);

            time = bundle.getString("time", "");
            conditionArray.add(3, time);
        }
        else{
            // Without extras all four slots start empty, so conditionArray always has size 4 for
            // the later get and set calls.
            for(int i=0;i<4;i++) {
                conditionArray.add("");
            }
        }

        //Check current state
        if (Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_GOV_OFFICER)
            isShowOfficeMode = true; //開啟政府承辦人比較專業的編輯與上傳功能
    }

    private void initUIComponent() {

        topBar = findViewById(R.id.top_bar);
        topTitle = findViewById(R.id.top_title);
        // Officers see the notice system title instead of the repair system title.
        int titleResId = R.string.repair_system_name;
        if(isShowOfficeMode) titleResId = R.string.notice_system_name;
        topTitle.setText(titleResId);

        btnAccount = findViewById(R.id.left_top_button);
        btnAccount.setBackgroundResource(R.drawable.btn_account);
        btnAccount.setOnClickListener(buttonHandler);

        btnSearch = findViewById(R.id.right_top_button);
        btnSearch.setBackgroundResource(R.drawable.btn_search);
        btnSearch.setOnClickListener(buttonHandler);
        btnSearch.setVisibility(View.VISIBLE);

        //Search panel
        searchPanel = findViewById(R.id.search_panel);
        conditionHeadLine = findViewById(R.id.conditionHeadLine);
        // Shows how many slots are non-empty; getCountOfCondition writes it.
        textviewConditionCount = conditionHeadLine.findViewById(R.id.textViewValue);
        conditionLine1 = findViewById(R.id.condition1);
        textViewTitleCondition1 = conditionLine1.findViewById(R.id.textViewTitle);
        textViewTitleCondition1.setText(R.string.title_case_id_pole_id);
        textViewConditionValue1 = conditionLine1.findViewById(R.id.textViewValue);
        // Preloaded from the launching intent; setTextOnConditionPanel refreshes it later.
        textViewConditionValue1.setText(conditionArray.get(0));
        buttonConditionClear1 = conditionLine1.findViewById(R.id.button_clear);
        // Each clear button empties its slot, hides its line and fetches page 1 again. If this was
        // the last condition, getRepairRecords drops search mode.
        buttonConditionClear1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conditionLine1.setVisibility(View.GONE);
                conditionArray.set(0, "");
                currentPage = 1;
                getRepairRecords();
            }
        });

        conditionLine2 = findViewById(R.id.condition2);
        textViewTitleCondition2 = conditionLine2.findViewById(R.id.textViewTitle);
        textViewTitleCondition2.setText(R.string.title_class);
        textViewConditionValue2 = conditionLine2.findViewById(R.id.textViewValue);
        textViewConditionValue2.setText(conditionArray.get(1));
        buttonConditionClear2 = conditionLine2.findViewById(R.id.button_clear);
        // Same pattern as the first condition, for slot 1, the class.
        buttonConditionClear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conditionLine2.setVisibility(View.GONE);
                conditionArray.set(1, "");
                currentPage = 1;
                getRepairRecords();
            }
        });

        conditionLine3 = findViewById(R.id.condition3);
        textViewTitleCondition3 = conditionLine3.findViewById(R.id.textViewTitle);
        textViewTitleCondition3.setText(R.string.title_status);
        textViewConditionValue3 = conditionLine3.findViewById(R.id.textViewValue);
        textViewConditionValue3.setText(conditionArray.get(2));
        buttonConditionClear3 = conditionLine3.findViewById(R.id.button_clear);
        // Same pattern, for slot 2, the status.
        buttonConditionClear3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conditionLine3.setVisibility(View.GONE);
                conditionArray.set(2, "");
                currentPage = 1;
                getRepairRecords();
            }
        });

        conditionLine4 = findViewById(R.id.condition4);
        textViewTitleCondition4 = conditionLine4.findViewById(R.id.textViewTitle);
        textViewTitleCondition4.setText(R.string.title_time);
        textViewConditionValue4 = conditionLine4.findViewById(R.id.textViewValue);
        textViewConditionValue4.setText(conditionArray.get(3));
        buttonConditionClear4 = conditionLine4.findViewById(R.id.button_clear);
        // Same pattern, for slot 3, the time.
        buttonConditionClear4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conditionLine4.setVisibility(View.GONE);
                conditionArray.set(3, "");
                currentPage = 1;
                getRepairRecords();
            }
        });

        buttonArrow = conditionHeadLine.findViewById(R.id.button_arrow);
        buttonArrow.setOnClickListener(buttonHandler);

        //Repair case list
        textViewTotalCount = findViewById(R.id.textViewTotalCount);
        textViewSortingType = findViewById(R.id.textViewSortingType);
        Global.setTextDrawable(textViewSortingType, R.drawable.main_btn_down_2, 0);
        // The labels must be loaded before the picker receives them and before the stored index is
        // looked up below.
        initSortingItem();
        initSortingPicker();
        int defaultSorting = Preferences.getSettingValueOfSortType();
        // The stored sort type is used directly as an index into the labels, so it must lie inside
        // the array.
        textViewSortingType.setText(sorting.get(defaultSorting));
        textViewSortingType.setOnClickListener(buttonHandler);
        listRepairCase = findViewById(R.id.listRepairCase);
        // Attaches the adapter to an empty list; rows appear after the first reply.
        configureListViewAndAdapter();

        //Pagination
        pagination = findViewById(R.id.pagination);
        buttonFirstPage = pagination.findViewById(R.id.button_first_page);
        buttonFirstPage.setOnClickListener(buttonHandler);
        buttonPreviousPage = pagination.findViewById(R.id.button_previous_page);
        buttonPreviousPage.setOnClickListener(buttonHandler);
        buttonNextPage = pagination.findViewById(R.id.button_next_page);
        buttonNextPage.setOnClickListener(buttonHandler);
        buttonTailPage = pagination.findViewById(R.id.button_tail_page);
        buttonTailPage.setOnClickListener(buttonHandler);
        etPageNumber = pagination.findViewById(R.id.exittext_page_number);
        // Handles the keyboard Done action on the page field. Unparseable text keeps the current
        // page, and a number outside 1..totalPages is ignored. Example: with 3 pages on page 2,
        // typing 5 leaves currentPage at 2 and rewrites the field to 2, while typing 3 fetches
        // page 3.
        etPageNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {

                    Global.hideKeyboard(act);
                    int page = currentPage;
                    try {
                        page = Integer.valueOf(etPageNumber.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(!Global.checkStringIsValid(etPageNumber.getText().toString())) { //避免 UI 沒有輸入任何數值的情況
                        etPageNumber.setText(String.valueOf(currentPage));
                    }

                    if(page > 0 && page <= totalPages) {
                        currentPage = page;
                        getRepairRecords();
                    }
                    // The field is always rewritten, so a rejected entry is replaced by the page
                    // still in use.
                    etPageNumber.setText(String.valueOf(currentPage));
                    etPageNumber.clearFocus();

                }
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });
        etPageNumber.setText(String.valueOf(currentPage));

        btnAddNew = findViewById(R.id.floatingActionButton);
        // The add-new button is shown only in office mode.
        int newVisisbility = View.GONE;
        if(isShowOfficeMode) newVisisbility = View.VISIBLE;
        btnAddNew.setVisibility(newVisisbility);
        btnAddNew.setOnClickListener(buttonHandler);
    }

    private void configureListViewAndAdapter(){

        mAdapter = new MyCustomAdapter();
        // Pressed rows are highlighted with the list selected color.
        final Drawable customSelector = new ColorDrawable(getColor(R.color.list_selected_color));
        listRepairCase.setSelector(customSelector);
        listRepairCase.setFooterDividersEnabled(false);
        listRepairCase.setOverscrollFooter(new ColorDrawable(0));
        listRepairCase.setAdapter(mAdapter);
        listRepairCase.setOnItemClickListener(itemClickListener);
        // The empty footer is added as not selectable, so item clicks arrive only for case rows,
        // whose positions match indexes in repairCaseArrayList.
        TextView footerView = new TextView(this);
        listRepairCase.addFooterView(footerView, null, false);
        listRepairCase.setFooterDividersEnabled(true);
    }

    /**
     * Called from setTotalCountAndPages with a count that has already been clamped to zero or
     * more.
     */
    private void updateTotalCaseCountString(int total){
        String totalCountString = Global.addCommaOnNumbers(total);
        textViewTotalCount.setText("總數共 " + totalCountString + "筆");
    }

    private void initSortingItem() {

        // Clearing first keeps the labels from doubling if this runs again.
        if(sorting.size() > 0)
            sorting.clear();

        String[] sortTextArr = getResources().getStringArray(R.array.sort_group);
        Collections.addAll(sorting, sortTextArr);
    }

    private void initSortingPicker() {

        sortingPicker = new MyOptionsPickerView(act);
        sortingPicker.setPicker(sorting);
        sortingPicker.setTitle("");
        sortingPicker.setSubmitButtonText(R.string.ok);
        sortingPicker.setCancelButtonText(R.string.cancel);
        sortingPicker.setCyclic(false);

        // The picker opens with the stored sort type preselected.
        int sortType = Preferences.getSettingValueOfSortType();
        sortingPicker.setSelectOptions(sortType);

        // A new choice is saved and the list is fetched again from page 1. Picking the option
        // already stored only updates the label text.
        sortingPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                textViewSortingType.setText(sorting.get(options1));
                if (options1 > -1 && options1 < sorting.size()){

                    int current = Preferences.getSettingValueOfSortType();
                    if(current != options1) {
                        Preferences.setSettingValueOfSortType(options1); //將排序記錄下來
                        currentPage = 1;
                        getRepairRecords();
                    }
                }
            }
        });
    }

    /**
     * The condition header is shown only in search mode, and the lines expand or collapse to
     * match, so a new search opens with its conditions visible.
     */
    private void displaySearchingMode(){
        int goneOrVisible = View.VISIBLE;
        if(!isSearchingMode) {
            goneOrVisible = View.GONE;
        }
        isShowCondition = isSearchingMode;
        conditionHeadLine.setVisibility(goneOrVisible);
        conditionPanelVisibility();
    }

    /**
     * Counts the slots that Global.checkStringIsValid accepts and shows that count. At zero it
     * also leaves search mode and hides the header, for example after the last clear button. The
     * getRepairRecords call in progress still sends the conditional request; later fetches take
     * the unfiltered path.
     */
    private void getCountOfCondition(){
        int counter = 0;
        for(int i=0;i<conditionArray.size();i++){
            if(Global.checkStringIsValid(conditionArray.get(i)))
                counter += 1;
        }
        textviewConditionCount.setText(String.valueOf(counter));

        if(counter == 0){
            isSearchingMode = false;
            isShowCondition = false;
            conditionHeadLine.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the four slots, in slot order, into their value labels.
     */
    private void setTextOnConditionPanel(){
        textViewConditionValue1.setText(conditionArray.get(0));
        textViewConditionValue2.setText(conditionArray.get(1));
        textViewConditionValue3.setText(conditionArray.get(2));
        textViewConditionValue4.setText(conditionArray.get(3));
    }

    private void setConditionLineVisibility(){
        // Index i of ordering matches slot i of conditionArray; the loop relies on both having
        // four entries.
        LinearLayout[] ordering = {conditionLine1, conditionLine2, conditionLine3, conditionLine4};
        for(int i=0;i<conditionArray.size();i++){
            // When expanded, only lines with a value show; when collapsed, all four are hidden.
            if(isShowCondition){
                int visibility = View.GONE;
                if(Global.checkStringIsValid(conditionArray.get(i))) {
                    visibility = View.VISIBLE;
                }
                ordering[i].setVisibility(visibility);
            }
            else{
                ordering[i].setVisibility(View.GONE);
            }
        }
        // Texts and the count are refreshed only when expanded, and the count may end search mode
        // if every slot is empty.
        if(isShowCondition){
            setTextOnConditionPanel();
            getCountOfCondition();
        }
    }

    private void conditionPanelVisibility(){
        // The arrow points up while the lines are expanded and down while they are collapsed.
        int levelId = R.drawable.btn_down;
        if(isShowCondition) levelId = R.drawable.btn_up;
        buttonArrow.setBackgroundResource(levelId);
        setConditionLineVisibility();
    }

//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
// Server Request
//------------------------------------------------------------------------------------------------
    private void getRepairRecords(){

        // The waiting dialog stays up until one of the three response callbacks dismisses it.
        showWaitingDialog();

        // Both paths request page currentPage with perPage rows; only the search path adds the
        // four conditions.
        if(!isSearchingMode)
            runListRepairRecord();
        else{
            getCountOfCondition();
            runListRepairRecordBySettingConditions();
        }
    }

    private void runListRepairRecord() {

        // Replaces the stored request, which responseSuccess later uses to parse the reply.
        ListRepairRecordRequest = new ListRepairRecord(handler, perPage, currentPage);
        ListRepairRecordRequest.sendRequest();
    }

    private void runListRepairRecordBySettingConditions(){

        ListRepairRecordRequest = new ListRepairRecord(handler, perPage, currentPage, conditionArray);
        ListRepairRecordRequest.sendRequest();
    }

    /**
     * Called from the timer once binding is done. responseSuccess recognises its reply by the
     * update_token text and takes no further action on it.
     */
    private void runUpdateTokenProcess() {

        UpdateTokenRequest = new UpdateToken(handler);
        UpdateTokenRequest.sendRequest();
    }
//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
// Button Clicking
//------------------------------------------------------------------------------------------------
    View.OnClickListener buttonHandler = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            // Taps that AvoidFastDoubleClick reports as too quick are dropped, so one press cannot
            // send two requests or open two screens.
            if (AvoidFastDoubleClick.isFastDoubleClick())
                return;

            Bundle bundle;
            switch (v.getId()) {
                case R.id.left_top_button:
                    Global.goNextPage(act, SettingActivity.class, null);
                    break;
                case R.id.right_top_button:
                    bundle = new Bundle();
                    // The current conditions go to the search screen so it can show them; its
                    // result comes back in onActivityResult under code 2003.
                    bundle.putString("idPole", conditionArray.get(0).toString());
                    bundle.putString("class", conditionArray.get(1).toString());
                    bundle.putString("status", conditionArray.get(2).toString());
                    bundle.putString("time", conditionArray.get(3).toString());
                    Global.goNextPageForResult(act, SearchActivity.class, bundle, 2003);
                    break;
                case R.id.textViewSortingType:
                    sortingPicker.show();
                    break;
                // First and tail always fetch, even when already on that page.
                case R.id.button_first_page:
                    currentPage = 1;
                    etPageNumber.setText(String.valueOf(currentPage));
                    getRepairRecords();
                    break;
                case R.id.button_previous_page:
                    // Previous and next move and fetch only inside 1..totalPages; on page 3 of 3,
                    // for example, next does nothing.
                    if(currentPage > 1) {
                        currentPage -= 1;
                        etPageNumber.setText(String.valueOf(currentPage));
                        getRepairRecords();
                    }
                    break;
                case R.id.button_next_page:
                    if(currentPage < totalPages) {
                        currentPage += 1;
                        etPageNumber.setText(String.valueOf(currentPage));
                        getRepairRecords();
                    }
                    break;
                case R.id.button_tail_page:
                    currentPage = totalPages;
                    etPageNumber.setText(String.valueOf(currentPage));
                    getRepairRecords();
                    break;
                case R.id.floatingActionButton: //Go to the page to create a new case
                    Global.goNextPage(act, RepairFormEditActivity.class, null);
                    break;
                case R.id.button_arrow:
                    //toggle the condition bar
                    isShowCondition = !isShowCondition;
                    // Changes only what is shown; the filter and the loaded list stay as they are.
                    conditionPanelVisibility();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stores the tapped case in Global.currentCase for the next screen, then chooses that screen.
     * An officer's own case in manual status opens the edit form with updateExistedCase set. For
     * other roles, a working case, or a review case whose repairman is the stored email, opens the
     * update form. Every other case opens the read-only detail.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            //----
            //- The logic of where to go ------
            //----
            Global.currentCase = repairCaseArrayList.get(pos);
            //Repairmen -> 施工中 -> 施工單更新(檢視-2)
            //Repairmen -> 審核中 -> 施工單更新(檢視-2)
            //Gov officer -> 草稿(手動) -> 修改(檢視-3)
            //其他 -> 報修單詳細資料(檢視-1)
            if(Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_GOV_OFFICER){
                // The sender must equal the stored login email, ignoring case.
                if(Global.currentCase.getSender().equalsIgnoreCase(Preferences.getSettingValueOfEmail()) &&
                   Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_MANUAL)){
                    //開放上傳功能, 要有編輯權限欄位　檢視-3
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("updateExistedCase", true);
                    Global.goNextPage(act, RepairFormEditActivity.class, bundle);
                    return;
                }
            }
            else{
                // For other roles any working case opens the update form, without a repairman
                // check.
                if(Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_WORKING)) {
                    Global.goNextPage(act, RepairFormUpdateActivity.class, null); //施工單更新 -> 施工中 (檢視-2)
                    return;
                }else if(Global.currentCase.getRepairman().equalsIgnoreCase(Preferences.getSettingValueOfEmail()) &&
                        Global.currentCase.getCaseStatus().equalsIgnoreCase(Global.CASE_STATUS_REVIEW)){
                    Global.goNextPage(act, RepairFormUpdateActivity.class, null); //施工單更新 -> 審核中 (檢視-2)
                    return;
                }
            }
            // Reached whenever no branch above returned, including officers' cases that are not
            // their own manual drafts.
            Global.goNextPage(act, FormDetailActivity.class, null); //default - 報修單內容詳細資料(只檢視) (檢視-1)
        }
    };

    private void sendSelectionResultBack() {
        // Returns RESULT_OK with an empty selectionResult extra to the caller and closes this
        // screen.
        Intent intent = new Intent();
        intent.putExtra("selectionResult", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void userExitAppDialog() {
        // A fresh confirmation dialog is built on each back press and stored in mCustomDialog.
        mCustomDialog = new CustomDialog();
        mCustomDialog.createOneMessageTwoButtonDialog(act, R.string.are_you_sure_you_want_to_logout, R.string.ok, R.string.no,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCustomDialog.dismiss();
                        // Dismisses the dialog first, then passes the activity to
                        // Global.userLogout.
                        Global.userLogout(act);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCustomDialog.dismiss();
                    }
                }
        );
        mCustomDialog.show();
    }
//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
// ListView Related
//------------------------------------------------------------------------------------------------
    private class ViewHolder {

        /**
         * Caches the four row views so that recycled rows skip findViewById.
         */
        private TextView textViewCaseId;
        private TextView textViewCaseStatus;
        private TextView textViewDescription;
        private TextView textViewDateTime;
    }

    /**
     * Reads rows directly from repairCaseArrayList; responseSuccess refills that list and calls
     * notifyUpdate to redraw it.
     */
    private class MyCustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return repairCaseArrayList.size();
        }

        @Override
        public String getItem(int position) {
            // Always null; rows are read from repairCaseArrayList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return setupCellItem(position, convertView, parent);
        }

        public void notifyUpdate() {
            this.notifyDataSetChanged();
        }

        private View setupCellItem(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A holder is built and tagged only for newly inflated rows; recycled views reuse
            // theirs.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_case, parent, false);
                holder = new ViewHolder();
                holder.textViewCaseId = convertView.findViewById(R.id.textViewId);
                holder.textViewCaseStatus = convertView.findViewById(R.id.textViewCaseStatus);
                holder.textViewDescription = convertView.findViewById(R.id.textViewDescription);
                holder.textViewDateTime = convertView.findViewById(R.id.textViewDateTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A position past the end of the list leaves the row's previous texts in place.
            if (repairCaseArrayList.size() > position) {
                RepairCase repairCase = repairCaseArrayList.get(position);

                holder.textViewCaseId.setText(repairCase.getCaseId());

                // A null status falls back to Global.CASE_STATUS_SYSTEM, and the status string is
                // then parsed as a numeric array index.
                String statusId = Global.CASE_STATUS_SYSTEM;
                if(repairCase.getCaseStatus() != null)
                    statusId = repairCase.getCaseStatus();
                int arrayIndex = Integer.valueOf(statusId);
                // Out-of-range indexes show entry 0. For example, with a five-entry array, status
                // 9 would display entry 0.
                if(arrayIndex < 0 || arrayIndex >= Global.CASE_STATUS_ARRAY.length)
                    arrayIndex = 0;
                // The status label and its icon both come from the same array entry.
                int drawableTypeId = Global.getCaseStatusDrawable(Global.CASE_STATUS_ARRAY[arrayIndex]);
                Global.setTextDrawable(holder.textViewCaseStatus, drawableTypeId, 2);
                holder.textViewCaseStatus.setText(Global.CASE_STATUS_ARRAY[arrayIndex]);

                holder.textViewDescription.setText(repairCase.getDescription());
                holder.textViewDateTime.setText(repairCase.getCreateTime());

            }
            // Set on every bind, so recycled rows are reset too.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }
    }
//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
// Utilities
//------------------------------------------------------------------------------------------------
    private void updatePaginationButtonStatusByCurrentPage() {

        // Called after each list reply. Page 1 of 3 disables first and previous and enables next
        // and tail; page 3 of 3 is the reverse. With zero pages, all four buttons are disabled,
        // because 1 is both at most 1 and at least 0.
        etPageNumber.setText(String.valueOf(currentPage));
        if(currentPage <= 1) {
            buttonFirstPage.setEnabled(false);
            buttonPreviousPage.setEnabled(false);
        }
        else {
            buttonFirstPage.setEnabled(true);
            buttonPreviousPage.setEnabled(true);
        }

        if (currentPage >= totalPages) {
            buttonTailPage.setEnabled(false);
            buttonNextPage.setEnabled(false);
        }
        else {
            buttonTailPage.setEnabled(true);
            buttonNextPage.setEnabled(true);
        }
    }

    private void showWaitingDialog() {
        // Builds the searching message into mCustomDialog; the response callbacks dismiss it.
        mCustomDialog.createWaitingMessageDialog(act, R.string.searching);
        mCustomDialog.show();
    }

    /**
     * Returns the value for key, or an empty string when the key is absent or getString throws.
     * The exception is printed and the caller goes on parsing the remaining fields.
     */
    private String getJsonString(JSONObject json, String key) {
        String string = "";
        try {
            string = json.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (string == null)
            string = "";

        return string;
    }

    /**
     * Returns the int for key, or -1 when the key is missing or its value cannot be read as an
     * int. The exception is not logged.
     */
    private int getJsonInt(JSONObject json, String key) {
        int value = -1;
        try {
             value = json.getInt(key);
        } catch (Exception e) {
        }
        if(value == -1)
            value = -1;

        return value;
    }

    /**
     * Example with perPage 10: a total of 25 gives 25/10 = 2, plus 1 for the remainder of 5, so 3
     * pages. A total of 30 gives exactly 3 pages. A total of 0 gives 0 pages and disables the page
     * field.
     */
    private void setTotalCountAndPages(int totalCount){

        if(totalCount < 0)
            totalCount = 0; //Reset the negative value

        //Update Total Count String
        updateTotalCaseCountString(totalCount);

        //Update total page
        totalPages = totalCount / perPage;
        // Rounds up so that a partly filled last page still counts.
        if(totalCount % perPage != 0)
            totalPages += 1;

        if(totalCount == 0) { //If no any search result, disable the page number input
            etPageNumber.setEnabled(false);
            etPageNumber.setTextColor(getColor(R.color.colorGray));
        }else {
            etPageNumber.setEnabled(true);
            etPageNumber.setTextColor(getColor(R.color.colorLightBlue));
        }

        //Reset the current page as 1, when current page is larger than total page
        if(currentPage > totalPages)
            currentPage = 1;
    }

    /**
     * Splits a comma-separated string into a JSONArray with one element per piece; "a,b", for
     * example, becomes two elements. Input that Global.checkStringIsValid rejects gives an empty
     * array. Used for the img_url and thumb_url fields.
     */
    public static JSONArray parseString2JSONArray(String strings){
        JSONArray jsonArray = new JSONArray();
        if(!Global.checkStringIsValid(strings))
            return jsonArray;

        // Pieces are kept exactly as written, with no trimming.
        String[] stringSet = strings.split(",");
        for(int i=0;i<stringSet.length;i++){
            jsonArray.put(stringSet[i]);
        }

        return jsonArray;
    }
//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
// Response
//------------------------------------------------------------------------------------------------
    @Override
    public void responseSuccess(int requestType, String response) {

        // Every reply closes the dialog, including token replies that did not open one.
        Global.dismissCustomDialog(mCustomDialog);

        String command = "";
        // Routes by the raw reply text. A reply mentioning update_token is read through
        // UpdateTokenRequest, and any other reply through ListRepairRecordRequest, so a list
        // request must already have been built.
        if(response.contains("update_token")){
            command = UpdateTokenRequest.getResponseValue(response, "command");
        }
        else{
            command = ListRepairRecordRequest.getResponseValue(response, "command");
        }

        // Token replies need nothing more from this screen.
        if(command.equalsIgnoreCase("update_token")){
            return;
        }

        // The total is applied before the command check below, and setTotalCountAndPages clamps
        // negative totals to zero.
        int total = ListRepairRecordRequest.getResponseIntValue(response, "total");
        setTotalCountAndPages(total);


        if(command.equalsIgnoreCase("list_repair_record")){

            String dataString = ListRepairRecordRequest.getResponseValue(response, "data");
            // The list is rebuilt from scratch for each page reply.
            if(repairCaseArrayList.size() > 0)
                repairCaseArrayList.clear();
            try {
                JSONArray dataArray = ListRepairRecordRequest.invertString2JSONArray(dataString);
                for (int i = 0; i < dataArray.length(); i++) {

                    JSONObject caseObject = dataArray.getJSONObject(i);

                    //====== Parsing Data from Response ======
                    String id = getJsonString(caseObject, "id");
                    String status = getJsonString(caseObject, "status");
                    String createdAt = getJsonString(caseObject, "created_at");
                    String kclass_apitype = getJsonString(caseObject, "class");
                    // Turns the API class value into its UI label; the description test below
                    // compares against that label.
                    String kclass_uitype = Global.translateClassStrFromApiToUI(act, kclass_apitype);
                    String latitude = getJsonString(caseObject, "latitude");
                    String longtitude = getJsonString(caseObject, "longtitude");
                    int workingDays = getJsonInt(caseObject, "working_days");
                    String vendor = getJsonString(caseObject, "vendor");
                    String errorCode = getJsonString(caseObject, "error_code");
                    String note = getJsonString(caseObject, "note");
                    String deviceId = getJsonString(caseObject, "device_id");
                    String poleId = getJsonString(caseObject, "pole_id");
                    String rootCause = getJsonString(caseObject, "root_cause");
                    String fixNote = getJsonString(caseObject, "fix_note");
                    String sender = getJsonString(caseObject, "sender");
                    String updatedAt = getJsonString(caseObject, "updated_at");
                    String region = getJsonString(caseObject, "region");
                    String state = getJsonString(caseObject, "state");
                    // An empty state falls back to the malfunction label.
                    if(!Global.checkStringIsValid(state)){
                        state = act.getString(R.string.error_state_malfunction);
                    }
                    String description;
                    // The description reads class / state / id. It uses the pole id when the class
                    // label equals the first entry of Global.classNameInHuman, and the device id
                    // otherwise.
                    if(kclass_uitype.equalsIgnoreCase(getString(Global.classNameInHuman[0]))){
                        description = kclass_uitype + " / " + state + " / " + poleId;
                    }else{
                        description = kclass_uitype + " / " + state + " / " + deviceId;
                    }

                    JSONArray imgJsonArray = parseString2JSONArray(getJsonString(caseObject, "img_url"));
                    // The image and thumbnail URLs are copied into new lists that the case keeps.
                    ArrayList<String> imgUrls = new ArrayList<String>(Global.invertJSONArray2List(imgJsonArray));

                    JSONArray thumbJsonArray = parseString2JSONArray(getJsonString(caseObject, "thumb_url"));
                    ArrayList<String> thumbUrls = new ArrayList<String>(Global.invertJSONArray2List(thumbJsonArray));

                    String repairNote = getJsonString(caseObject, "repair_note");
                    String reportTime = getJsonString(caseObject, "report_time");
                    String updater = getJsonString(caseObject, "updater");
                    String material = getJsonString(caseObject, "material");
                    String repairman = getJsonString(caseObject, "repairman");

                    RepairCase repairRecord = new RepairCase(id, status, description, createdAt, kclass_uitype, latitude, longtitude, workingDays, vendor, errorCode, note, deviceId, rootCause,
                            fixNote, sender, updatedAt, region, state, imgUrls, thumbUrls,
                            repairNote, poleId, reportTime, updater, material, repairman);

                    // Inserting at index i keeps the server's order.
                    repairCaseArrayList.add(i, repairRecord);
                }
            } catch (Exception e) {
                // A parse failure stops the loop but keeps the rows already added; the adapter and
                // buttons are still refreshed below.
                e.printStackTrace();
            }
            mAdapter.notifyUpdate();
            updatePaginationButtonStatusByCurrentPage();
        }

    }

    @Override
    public void responseFailed(int requestType, String response) {
        // A failed request only closes the dialog; the list, count and page stay as they were.
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void unknownError(String errorString) {
        // Same as a failed request: only the dialog is closed.
        Global.dismissCustomDialog(mCustomDialog);
    }
//------------------------------------------------------------------------------------------------
}
