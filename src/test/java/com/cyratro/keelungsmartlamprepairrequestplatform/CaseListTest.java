/*
 * Exercises the case list screen against the API server's thirty seed cases: paging, sorting,
 * search conditions, opening a tapped row by role and status, and sending the push channel.
 * openList, settle, rows, ids and tap are shared with the detail test and build on one another.
 * settle waits for the last request's waiting dialog to close, rows draws each data row from the
 * adapter, ids takes each row's first visible text as its case id, and tap finds a row by that id.
 * Search results come back through searchResult, which replays the pause, result and resume calls
 * the system makes around a returned result. After each change the tests read the filter, sort or
 * page of the last list request from the server and compare the rows shown.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The case list: paging, sorting, search conditions, opening a case and the push token,
 * against the API stand-in's seed cases.
 */
public class CaseListTest extends ScreenTest {
    /** Logs in and waits for the list's first page. */
    static RepairCaseActivity openList(String email, String password) {
        // Settling before returning makes the first page's rows readable to the caller.
        RepairCaseActivity list = logIn(email, password);
        settle();
        return list;
    }

    /** Waits until the last request's waiting dialog is gone (its reply is shown). */
    static void settle() {
        // The latest dialog must exist, so settle only follows an action that showed a dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The rows of the list as the adapter draws them. */
    static List<View> rows(Activity list) {
        ListView view = list.findViewById(R.id.listRepairCase);
        List<View> rows = new ArrayList<>();
        // Footer views come after the data rows, so subtracting their count leaves only cases;
        // e.g. 10 cases plus one footer give getCount 11 and rows 0 to 9.
        for (int i = 0; i < view.getCount() - view.getFooterViewsCount(); i++) {
            rows.add(view.getAdapter().getView(i, null, view));
        }
        return rows;
    }

    static List<String> ids(Activity list) {
        List<String> ids = new ArrayList<>();
        // The case id is the first visible text of each row.
        rows(list).forEach(row -> ids.add(visibleTexts(row).get(0)));
        return ids;
    }

    /** Taps the row of this case and returns the intent of the screen it opens. */
    static Intent tap(Activity list, String id) {
        // Only the current page is searched; the assertion message names the id when it is
        // missing.
        int pos = ids(list).indexOf(id);
        assertTrue(id + " not on the page", pos >= 0);
        ((ListView) list.findViewById(R.id.listRepairCase)).performItemClick(rows(list).get(pos), pos, pos);
        return nextStarted(list);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void pickOption(int position) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(position);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling waits for any request the choice sends before the caller reads the rows.
        settle();
    }

    /** Returns the search page's result to the list as the system does: pause, result, resume. */
    private static void searchResult(RepairCaseActivity list, Intent request, Intent data) {
        // The result arrives between pause and resume, as it does on a device; settle then waits
        // for the list's request.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        settle();
    }

    /** Picks a date in the date field of a start or end time row. */
    private static void pickDate(View row, int year, int month, int day) {
        click(row.findViewById(R.id.EditTextDate).findViewById(R.id.exittext_value));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0)).updateDate(year, month - 1, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String conditionCount(Activity list) {
        // The headline row's value holds the number of active conditions as text.
        return ((TextView) list.findViewById(R.id.conditionHeadLine).findViewById(R.id.textViewValue)).getText().toString();
    }

    /** The values of the shown search conditions. */
    private static List<String> conditionValues(Activity list) {
        List<String> values = new ArrayList<>();
        // Only visible lines are read, so cleared or folded conditions are left out, and the
        // values come in line order 1 to 4.
        for (int id : new int[]{R.id.condition1, R.id.condition2, R.id.condition3, R.id.condition4}) {
            View line = list.findViewById(id);
            if (line.getVisibility() == View.VISIBLE) {
                values.add(((TextView) line.findViewById(R.id.textViewValue)).getText().toString());
            }
        }
        return values;
    }

    @Test
    public void pagesShowTheCasesTenAPage() throws Exception {
        RepairCaseActivity list = openList(OFFICER, OFFICER_PSWD);
        // The officer sees all thirty seed cases, ten a page, so there are three pages.
        assertEquals("總數共 30筆", text(list, R.id.textViewTotalCount));
        // The default sort is newest first, so the first page starts with the most recently
        // created case.
        assertEquals(Arrays.asList("1019", "1008", "1027", "1016", "1005", "1024", "1013", "1002", "1021", "1010"), ids(list));
        // Each row: status label and icon, "class / state / pole or device", creation time, as the stand-in has it.
        int[] icons = {R.drawable.ic_status_system, R.drawable.ic_status_manual, R.drawable.ic_status_process,
                R.drawable.ic_status_working, R.drawable.ic_status_review, R.drawable.ic_status_complete};
        for (View row : rows(list)) {
            JSONObject c = api.getCase(visibleTexts(row).get(0));
            int status = c.getInt("status");
            boolean lamp = c.getString("class").equals("lamp");
            // A row shows id, status label, a "class / state / pole or device" line and creation
            // time; lamp cases show their pole id and boat cases their device id.
            assertEquals(Arrays.asList(c.getString("id"), list.getResources().getStringArray(R.array.case_status_group)[status],
                    list.getString(lamp ? R.string.class_pole : R.string.class_boat) + " / " + c.getString("state") + " / "
                            + c.getString(lamp ? "pole_id" : "device_id"), c.getString("created_at")), visibleTexts(row));
            TextView label = row.findViewById(R.id.textViewCaseStatus);
            // Index 2 of getCompoundDrawables is the right-hand drawable, which carries the status
            // icon.
            assertEquals(icons[status], shadowOf(label.getCompoundDrawables()[2]).getCreatedFromResId());
        }
        View first = list.findViewById(R.id.button_first_page);
        View previous = list.findViewById(R.id.button_previous_page);
        View next = list.findViewById(R.id.button_next_page);
        View last = list.findViewById(R.id.button_tail_page);
        EditText page = list.findViewById(R.id.exittext_page_number);
        assertFalse(first.isEnabled() || previous.isEnabled());
        assertTrue(next.isEnabled() && last.isEnabled());

        // Each page change sends a new request, so the rows are read only after settle.
        click(next);
        settle();
        assertEquals("1029", ids(list).get(0));
        // With 30 cases in pages of ten, the last page is page 3, and the page field shows it.
        click(last);
        settle();
        List<String> page3 = Arrays.asList("1009", "1028", "1017", "1006", "1025", "1014", "1003", "1022", "1011", "1030");
        assertEquals(page3, ids(list));
        assertEquals("3", page.getText().toString());
        assertFalse(next.isEnabled() || last.isEnabled());
        click(previous);
        settle();
        assertEquals("1029", ids(list).get(0));
        click(first);
        settle();
        assertEquals("1019", ids(list).get(0));

        // Typing a page number and pressing done jumps straight to that page; the request names it
        // as current_page.
        page.setText("3");
        page.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(page3, ids(list));
        assertEquals(3, api.getLastRequest("list_repair_record").getInt("current_page"));
        // A page outside 1..3 is ignored: no request, the field shows the current page again.
        int sent = api.getReceivedCommands().size();
        for (String outside : new String[]{"4", "0"}) {
            page.setText(outside);
            page.onEditorAction(EditorInfo.IME_ACTION_DONE);
            settle();
            assertEquals("3", page.getText().toString());
        }
        assertEquals(sent, api.getReceivedCommands().size());
        assertEquals(page3, ids(list));
    }

    @Test
    public void tapBelowTheLastCaseOpensNothing() {
        RepairCaseActivity list = openList(OFFICER, OFFICER_PSWD);
        ListView view = list.findViewById(R.id.listRepairCase);
        // Each scroll moves half the list's height; repeated scrolling brings the blank footer row
        // to the end of the shown children.
        for (int i = 0; i < 50; i++) {
            view.scrollListBy(view.getHeight() / 2);    // down to the blank footer row
        }
        View blank = view.getChildAt(view.getChildCount() - 1);
        // The touch lands in the centre of the footer row, as a down and an up 50 ms apart at the
        // same point.
        float x = blank.getLeft() + blank.getWidth() / 2f;
        float y = blank.getTop() + blank.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of main looper time lets any click handling run, yet nothing may have been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void sortPickerStoresTheChoiceAndReorders() throws Exception {
        RepairCaseActivity list = openList(OFFICER, OFFICER_PSWD);
        String[] labels = list.getResources().getStringArray(R.array.sort_group);
        // sorts and firsts are indexed by the picker choice, giving the sort key sent and the case
        // expected first, e.g. choice 2 sends "id" and shows 1001 first.
        String[] sorts = {"-created_at", "created_at", "id", "-id"};
        String[] firsts = {"1019", "1030", "1001", "1030"};
        // Ending on choice 0 leaves the stored sort at the default, newest first.
        for (int choice : new int[]{1, 2, 3, 0}) {
            click(list.findViewById(R.id.textViewSortingType));
            pickOption(choice);
            // The choice is stored in preferences as its picker index.
            assertEquals(choice, Preferences.getSettingValueOfSortType());
            assertEquals(labels[choice], text(list, R.id.textViewSortingType));
            assertEquals(sorts[choice], api.getLastRequest("list_repair_record").getJSONArray("sort").getString(0));
            assertEquals(firsts[choice], ids(list).get(0));
        }
    }

    @Test
    public void searchPageReturnsConditionsAndTheListRefetches() throws Exception {
        RepairCaseActivity list = openList(OFFICER, OFFICER_PSWD);
        click(list.findViewById(R.id.right_top_button));
        // The search page is started for a result with request code 2003.
        assertEquals(2003, shadowOf(list).getNextStartedActivityForResult().requestCode);
        Intent request = nextStarted(list);
        SearchActivity search = start(SearchActivity.class, request);
        ((EditText) ((ViewGroup) search.findViewById(R.id.itemIDOrPole)).getChildAt(1)).setText("KL04"); // label, field
        click(search.findViewById(R.id.itemClass).findViewById(R.id.exittext_value));
        // Option 1 of the class picker chooses lamps, later sent as class:lamp.
        pickOption(1);
        click(search.findViewById(R.id.itemStatus).findViewById(R.id.exittext_value));
        // The status picker lists "all" first, so for the officer statuses 0 to 5 sit at options 1
        // to 6 and option 4 is status 3.
        pickOption(4);
        click(search.findViewById(R.id.radio_button_time_range));
        View start = search.findViewById(R.id.itemStartTime);
        View end = search.findViewById(R.id.itemEndTime);
        pickDate(start, 2025, 3, 10);
        click(start.findViewById(R.id.EditTextTime).findViewById(R.id.exittext_value));
        // The hour options run from 00:00 at index 0, so option 8 gives 08:00 and option 20 gives
        // 20:00.
        pickOption(8);
        pickDate(end, 2025, 3, 20);
        click(end.findViewById(R.id.EditTextTime).findViewById(R.id.exittext_value));
        pickOption(20);
        click(search.findViewById(R.id.send_button));
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        searchResult(list, request, shadowOf(search).getResultIntent());
        JSONObject sent = api.getLastRequest("list_repair_record");
        // The ID or pole text is sent as a device_id filter, and each chosen condition becomes one
        // "key:value" entry of the filter array.
        assertEquals("[\"device_id:KL04\",\"class:lamp\",\"status:3\"]", sent.getJSONArray("filter").toString());
        // Start and end are sent as "yyyy/MM/dd HH:mm", built from the picked date and hour.
        assertEquals("2025/03/10 08:00", sent.getString("start_date"));
        assertEquals("2025/03/20 20:00", sent.getString("end_date"));
        assertEquals(Arrays.asList("1004"), ids(list));
        assertEquals("總數共 1筆", text(list, R.id.textViewTotalCount));
        // Four conditions are shown: pole, class, status and time range, the range as one
        // "start~end" value.
        assertEquals("4", conditionCount(list));
        assertEquals(Arrays.asList("KL04", "路燈", "施工中", "2025/03/10 08:00~2025/03/20 20:00"), conditionValues(list));

        // Opened again, the search page shows the current conditions, the time range among
        // them, and sending keeps them all.
        click(list.findViewById(R.id.right_top_button));
        // The reopened page shows each condition, with the range split back into its date and time
        // fields.
        search = start(SearchActivity.class, nextStarted(list));
        List<String> shown = visibleTexts(search.findViewById(R.id.scrollview));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("KL04", "路燈", "施工中", "2025/03/10", "08:00",
                "2025/03/20", "20:00")));
        click(search.findViewById(R.id.send_button));
        assertEquals("2025/03/10 08:00~2025/03/20 20:00", shadowOf(search).getResultIntent().getStringExtra("time"));
    }

    @Test
    public void conditionPanelClearsOneConditionAtATimeAndCollapses() throws Exception {
        RepairCaseActivity list = openList(OFFICER, OFFICER_PSWD);
        click(list.findViewById(R.id.right_top_button));
        Intent request = nextStarted(list);
        // These extras mirror what the search page returns: idPole, class, status and time, with
        // time as "start~end".
        searchResult(list, request, new Intent().putExtra("idPole", "KL04").putExtra("class", "路燈")
                .putExtra("status", "施工中").putExtra("time", "2025/03/10 08:00~2025/03/20 20:00"));
        View arrow = list.findViewById(R.id.button_arrow);
        // The arrow folds the condition lines away, and a second tap shows all four again.
        click(arrow);
        assertEquals(Arrays.asList(), conditionValues(list));
        click(arrow);
        assertEquals(4, conditionValues(list).size());

        int[] lines = {R.id.condition1, R.id.condition4, R.id.condition2};
        List<List<String>> expected = Arrays.asList(Arrays.asList("1018", "1004"), Arrays.asList("1024", "1018", "1004"),
                Arrays.asList("1024", "1018", "1004", "1011", "1030"));
        for (int i = 0; i < lines.length; i++) {
            click(list.findViewById(lines[i]).findViewById(R.id.button_clear));
            settle();
            assertEquals(expected.get(i), ids(list));
            assertEquals(String.valueOf(3 - i), conditionCount(list));
            assertEquals(3 - i, conditionValues(list).size());
        }
        JSONObject sent = api.getLastRequest("list_repair_record");
        // With class cleared both classes come back as class:boat,lamp, only status 3 remains, and
        // no start_date is sent once the range is gone.
        assertEquals("[\"class:boat,lamp\",\"status:3\"]", sent.getJSONArray("filter").toString());
        assertFalse(sent.has("start_date"));
        // The last condition gone, the panel goes and the role's whole list comes back.
        click(list.findViewById(R.id.condition3).findViewById(R.id.button_clear));
        settle();
        assertEquals(View.GONE, list.findViewById(R.id.conditionHeadLine).getVisibility());
        assertEquals("總數共 30筆", text(list, R.id.textViewTotalCount));
    }

    @Test
    public void tapOpensTheScreenByRoleAndStatus() throws Exception {
        RepairCaseActivity list = openList(OFFICER, OFFICER_PSWD);
        // Case 1002 is the officer's own manual draft; tapping it opens the edit form flagged to
        // update an existing case and makes it Global.currentCase.
        Intent next = tap(list, "1002");    // own manual draft
        assertEquals(RepairFormEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("updateExistedCase", false));
        assertEquals("1002", Global.currentCase.getCaseId());
        assertEquals(FormDetailActivity.class.getName(), tap(list, "1008").getComponent().getClassName());
        click(list.findViewById(R.id.button_next_page));
        settle();
        assertEquals(FormDetailActivity.class.getName(), tap(list, "1012").getComponent().getClassName()); // another's draft

        // A fresh login as repairman replaces the officer's list within the same test.
        list = openList(REPAIRMAN, REPAIRMAN_PSWD);
        String[][] routes = {{"1024", "RepairFormUpdateActivity"}, {"1005", "RepairFormUpdateActivity"},
                {"1026", "FormDetailActivity"}, {"1019", "FormDetailActivity"}};  // working, own review, other's review, process
        for (String[] route : routes) {
            // The case id is the assertion message, so a failure names the route that went wrong.
            assertEquals(route[0], getClass().getPackage().getName() + "." + route[1], tap(list, route[0]).getComponent().getClassName());
        }
    }

    @Test
    public void boundPushSendsTheChannelIdOnce() throws Exception {
        RepairCaseActivity list = openList(WINDOW, WINDOW_PSWD);
        // The channel id and the binding flag are set after the list is open; the list then sends
        // them once as update_token.
        Preferences.setChannelID("channel-42");
        Global.isBindingBaidu = true;
        waitFor(() -> "channel-42".equals(api.getChannelId(WINDOW)));
        // After the first update arrives, a further 2.5 seconds of wall-clock time pass so any
        // repeated update would be counted.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, api.getReceivedCommands().stream().filter("update_token"::equals).count());
        assertEquals("baidu", api.getLastRequest("update_token").getString("platform"));
        // The token update leaves the list's ten rows in place.
        assertEquals(10, ids(list).size());
    }

    @Test
    public void eachRoleSeesOnlyItsStatuses() throws Exception {
        // Each entry holds account, password, the statuses the role may see and the total it is
        // shown; e.g. the window sees statuses 1 to 4, 22 cases.
        String[][] roles = {{OFFICER, OFFICER_PSWD, "0,1,2,3,4,5", "30"}, {WINDOW, WINDOW_PSWD, "1,2,3,4", "22"},
                {REPAIRMAN, REPAIRMAN_PSWD, "2,3,4", "16"}};
        for (String[] role : roles) {
            RepairCaseActivity list = openList(role[0], role[1]);
            boolean officer = role[0].equals(OFFICER);
            // Officers get the notice system title and the new-case button; the other roles get
            // the repair system title and no button.
            assertEquals(list.getString(officer ? R.string.notice_system_name : R.string.repair_system_name), text(list, R.id.top_title));
            assertEquals(officer, list.findViewById(R.id.floatingActionButton).getVisibility() == View.VISIBLE);
            assertEquals("[\"class:boat,lamp\",\"status:" + role[2] + "\"]",
                    api.getLastRequest("list_repair_record").getJSONArray("filter").toString());
            assertEquals("總數共 " + role[3] + "筆", text(list, R.id.textViewTotalCount));
            // The search page offers "all" and the role's statuses.
            click(list.findViewById(R.id.right_top_button));
            SearchActivity search = start(SearchActivity.class, nextStarted(list));
            click(search.findViewById(R.id.itemStatus).findViewById(R.id.exittext_value));
            NumberPicker picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // The expected options are "all" followed by each allowed status label, looked up by
            // code in the status array.
            List<String> offered = new ArrayList<>(Arrays.asList(search.getString(R.string.str_all)));
            for (String code : role[2].split(",")) {
                offered.add(search.getResources().getStringArray(R.array.case_status_group)[Integer.parseInt(code)]);
            }
            assertEquals(offered, Arrays.asList(picker.getDisplayedValues()));
        }
    }
}
