/*
 * Shows a checklist of either repair root causes or materials and returns the checked entries to
 * the caller as one string. The caller's extras pick one of four string-array resources and supply
 * the previously chosen entries. generateListData turns these into RepairReason rows in
 * repairReasonArrayList, the shared state read by the adapter, the counter badge and the save
 * handler. Tapping a row's checkbox or text toggles it and refreshes the count. The controller
 * row's scan button opens CodeScanActivity with request code 2000, and the scanned code is written
 * into that row's text. Save joins the checked texts with " ," and finishes with RESULT_OK, while
 * back finishes without setting a result.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.util.ArrayList;
import java.util.Collections;

public class RepairReasonActivity extends AppCompatActivity {
    // LOG TAG
    public static final String LOG_TAG = RepairReasonActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy; used as the context for reading the launch intent
     * and for starting the scanner.
     */
    public static AppCompatActivity act;

    private ConstraintLayout topBar;
    private TextView topTitle;
    private Button btnBack;
    private ListView listRepairReason;
    private ArrayList<RepairReason> repairReasonArrayList = new ArrayList<RepairReason>();
    private MyCustomAdapter mAdapter;
    /**
     * Index of the row whose scan button was tapped last, or -1 before any tap;
     * onUpdateControllerId writes the scanned ID into this row.
     */
    private int posOfScanBtn = -1;
    private int listMode = 0; // 0: Root Cause Mode, 101: Material Mode
    /**
     * A value of 1 selects the boat string arrays; any other value selects the general ones.
     */
    private int type = 0;
    private TextView btnSave;
    private TextView tvSelectedCount;
    /**
     * Entries parsed from the "SelectedItems" extra; they are only read while building the rows,
     * to restore text and check marks.
     */
    private ArrayList<String> previousSelectedItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_reason);

        act = this;
        // The row whose scan is still open when the screen is recreated.
        if (null != savedInstanceState) {
            posOfScanBtn = savedInstanceState.getInt("posOfScanBtn", -1);
        }

        // Must run before initUIComponent, because listMode, type and previousSelectedItems decide
        // the title and which rows are built and checked.
        getIntentFromPrevious();

        initUIComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("posOfScanBtn", posOfScanBtn);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(RESULT_OK == resultCode) {
            // 2000 is the request code the scan button passes to goNextPageForResult, so only
            // scanner results reach onUpdateControllerId.
            if(2000 == requestCode) {
                onUpdateControllerId(data);
            }
        }
    }

    private void generateListData() {
        // Clearing first keeps a rebuild from appending a second copy of every row.
        if(repairReasonArrayList.size() > 0)
            repairReasonArrayList.clear();

        String[] rootCauseArray;

        if (listMode == 101) {
            if (type == 1) {
                rootCauseArray = getResources().getStringArray(R.array.boat_material_group);
            } else {
                rootCauseArray = getResources().getStringArray(R.array.material_group);
            }
        } else {
            if (type == 1) {
                rootCauseArray = getResources().getStringArray(R.array.boat_root_cause_group);
            } else {
                rootCauseArray = getResources().getStringArray(R.array.root_cause_group);
            }
        }

        String strCause;
        for(String aRootCause : rootCauseArray) {
            strCause = aRootCause;
            boolean isScanCode = false;

            // The controller row gets a " / " suffix and a scan button, so a scanned ID can later
            // be appended after the slash; a previous item with a scanned ID gives the row its text.
            if(aRootCause.equalsIgnoreCase(getString(R.string.controller))) {
                strCause += " / ";
                isScanCode = true;
                // The last matching item wins. For example, a previous item "<controller> / A12"
                // becomes the row text, which the contains check below then finds, so the row
                // comes back checked with its ID.
                for (String item : previousSelectedItems) {
                    if (item.startsWith(strCause)) strCause = item;
                }
            }
            // Restores the check mark only when a previous item equals the built text exactly,
            // including the " / " suffix and any scanned ID on the controller row.
            boolean isChecked = previousSelectedItems.contains(strCause);

            RepairReason repairReason = new RepairReason(isChecked, strCause, isScanCode);
            repairReasonArrayList.add(repairReason);
        }
    }

    private void getIntentFromPrevious() {
        Intent in = act.getIntent();
        Bundle bundle = in.getExtras();

        if(null != bundle) {
            // Absent keys read as 0, so root-cause mode and the general arrays are the defaults.
            listMode = bundle.getInt("repairReasons");
            type = bundle.getInt("repairClassId");
            String selectedItems = bundle.getString("SelectedItems");
            if (Global.checkStringIsValid(selectedItems)) {
                // The separator mirrors the join in sendSelectionResultBack; an entry that itself
                // contains " ," would come back as two items.
                String[] items = selectedItems.split(" ,");
                Collections.addAll(previousSelectedItems, items);
            }
        }
    }

    private void initUIComponent() {
        topBar = findViewById(R.id.top_bar);
        topTitle = findViewById(R.id.top_title);

        int titleID = (listMode == 101 ? R.string.title_material : R.string.title_root_cause);

        String title = getResources().getString(titleID);
        // Strips the full-width colon that the resource title carries.
        title = title.replace("：", "");

        topTitle.setText(title);

        btnBack = findViewById(R.id.left_top_button);
        btnBack.setOnClickListener(buttonHandler);

        btnSave = findViewById(R.id.right_top_button_specfic);
        btnSave.setText(R.string.str_save);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setOnClickListener(buttonHandler);

        // Rows must exist before the adapter is created and before setSelectedCounter counts the
        // checked ones.
        generateListData();
        mAdapter = new MyCustomAdapter();

        tvSelectedCount = findViewById(R.id.item_numbers);
        setSelectedCounter();

        listRepairReason = findViewById(R.id.listRepairReason);
        listRepairReason.setSelector(new ColorDrawable(getColor(R.color.list_selected_color)));
        listRepairReason.setFooterDividersEnabled(false);
        listRepairReason.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
        listRepairReason.setAdapter(mAdapter);

        TextView footerView = new TextView(this);
        listRepairReason.addFooterView(footerView);
        listRepairReason.setFooterDividersEnabled(true);

    }

    private void setSelectedCounter() {
        int checkedCount = 0;
        for (int i=0; i<repairReasonArrayList.size(); i++) {
            if (repairReasonArrayList.get(i).isChecked()) {
                checkedCount++;
            }
        }

        // The badge is hidden rather than showing 0 when nothing is checked.
        if (checkedCount > 0) {
            tvSelectedCount.setVisibility(View.VISIBLE);
            tvSelectedCount.setText(String.valueOf(checkedCount));
        } else {
            tvSelectedCount.setVisibility(View.GONE);
        }
    }

    View.OnClickListener buttonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that come too soon after the previous one are ignored, so save or back cannot
            // run twice.
            if (AvoidFastDoubleClick.isFastDoubleClick()) return;

            switch (v.getId()) {
                case R.id.left_top_button :
                    finish();
                    break;
                case R.id.right_top_button_specfic :
                    sendSelectionResultBack();
                    break;
                default:
                    break;
            }
        }
    };

    private void onUpdateControllerId(Intent data) {
        if(null != data) {
            String controllerId = data.getStringExtra("codeResult");
            String itemName = getString(R.string.controller) + " / " + controllerId;
            // posOfScanBtn survives recreation through onSaveInstanceState, so the result still
            // lands on the row whose button was tapped.
            RepairReason repairReason = repairReasonArrayList.get(posOfScanBtn);
            // Only the text changes and the checked state is kept, so an unchecked controller row
            // stays out of the result until the user toggles it.
            repairReason.setStrCause(itemName);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void sendSelectionResultBack() {
        Intent data = new Intent();
        String selectedItems = "";

        int i = 0;
        for (RepairReason repairReason : repairReasonArrayList) {
            if (repairReason.isChecked()) {
                // The separator goes in only once something has been appended. For example, if
                // rows 0 to 2 are unchecked, checked and checked, nothing is added at i=1 because
                // the string is empty, and at i=2 " ," is added before the third text, giving "B
                // ,C".
                if (i != 0) {
                    if (Global.checkStringIsValid(selectedItems))
                        selectedItems += " ,";
                }
                selectedItems += repairReason.getStrCause();
            }
            i++;
        }

        // An empty string is returned when nothing is checked.
        data.putExtra("selectionResult", selectedItems);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * A new holder is built for each row on every bind and is not kept on the view.
     */
    private class ViewHolder {
        private Button buttonCheckBox;
        private TextView textViewCause;
        private Button buttonChangeControllerId;
    }

    private class MyCustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyCustomAdapter() {
            super();
            mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return repairReasonArrayList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return setupCellItem(position, convertView, parent);
        }

        public void notifyUpdate() {
            this.notifyDataSetChanged();
        }

        private View setupCellItem(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and ignores convertView, so IDs, images and listeners
            // are always set from the current data.
            convertView = mInflater.inflate(R.layout.list_item_error_cause, parent, false);
            ViewHolder viewholder = new ViewHolder();

            viewholder.buttonCheckBox = convertView.findViewById(R.id.buttonCheckBox);
            viewholder.textViewCause = convertView.findViewById(R.id.textViewCause);
            viewholder.buttonChangeControllerId = convertView.findViewById(R.id.buttonChangeControllerId);

            int imgSrc = repairReasonArrayList.get(position).isChecked() ? R.drawable.list_btnf_checkbox1 : R.drawable.list_btn_checkbox;
            viewholder.buttonCheckBox.setBackgroundResource(imgSrc);
            // The view ID is set to the row position so the shared checkboxClick can recover the
            // row index through getId.
            viewholder.buttonCheckBox.setId(position);
            viewholder.buttonCheckBox.setOnClickListener(checkboxClick);

            viewholder.textViewCause.setText(repairReasonArrayList.get(position).getStrCause());
            viewholder.textViewCause.setId(position);
            viewholder.textViewCause.setOnClickListener(checkboxClick);

            // INVISIBLE rather than GONE keeps the button's space, so every row keeps the same
            // layout.
            int visibility = repairReasonArrayList.get(position).isScanCode() ? View.VISIBLE : View.INVISIBLE;
            viewholder.buttonChangeControllerId.setVisibility(visibility);
            viewholder.buttonChangeControllerId.setId(position);

            if (visibility == View.VISIBLE) {
                viewholder.buttonChangeControllerId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (AvoidFastDoubleClick.isFastDoubleClick()) return;

                        // The position is stored before launching, since the result arrives later
                        // in onActivityResult with no row information.
                        posOfScanBtn = v.getId();

                        Bundle bundle = new Bundle();
                        // The scanner is launched with mode tag 101 and request code 2000, the
                        // code onActivityResult checks for.
                        bundle.putInt("modeTag", 101);
                        Global.goNextPageForResult(act, CodeScanActivity.class, bundle, 2000);
                    }
                });
            }

            convertView.setBackgroundColor(Color.TRANSPARENT);

            return  convertView;
        }

        private View.OnClickListener checkboxClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AvoidFastDoubleClick.isFastDoubleClick()) return;

                // The ID here is the row position assigned in setupCellItem, for both the checkbox
                // button and the text.
                int position = v.getId();

                boolean isChecked = repairReasonArrayList.get(position).isChecked();
                repairReasonArrayList.get(position).setChecked(!isChecked);

                // The badge is recounted before the list redraws, so it shows the new number of
                // checked rows right after the toggle.
                setSelectedCounter();
                mAdapter.notifyUpdate();
            }
        };
    }


}
