/*
 * Covers the officer's case form and the code scanner that fills its pole field. Tests either log
 * in and open the form from the list, or store an officer token and start the form directly, then
 * work its fields through the field, pick and send helpers and check what reaches the API server.
 * Each picker is an AlertDialog whose view is a NumberPicker, so a choice is set by value and
 * confirmed with the positive button. The scanner is driven both through its manual entry panel
 * and by handing a decoded barcode straight to its capture callback, and its result goes back to
 * the form the way the system delivers it.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.commands.HttpResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The officer's case form (new case, own manual draft) and the code scanner.
 */
public class CaseFormTest extends ScreenTest {

    /** Logs in, waits for the list and taps the row of caseId; returns the intent the list starts. */
    static Intent openCase(String email, String password, String caseId) {
        RepairCaseActivity list = logIn(email, password);
        ListView rows = list.findViewById(R.id.listRepairCase);
        ListAdapter adapter = rows.getAdapter();
        // More than one row means the first page has arrived; without the wait the loop below
        // would read an empty adapter.
        waitFor(() -> adapter.getCount() > 1);
        // The loop has no upper bound, so caseId must be among the rows the adapter holds.
        for (int i = 0; ; i++) {
            View row = adapter.getView(i, null, rows);
            if (caseId.equals(((TextView) row.findViewById(R.id.textViewId)).getText().toString())) {
                // Position and id are both given as the row index, as the list's item click
                // listener receives them.
                rows.performItemClick(row, i, i);
                return nextStarted(list);
            }
        }
    }

    /** The value field of a spinner or edit row. */
    static EditText field(Activity act, int item) {
        ViewGroup row = act.findViewById(item);
        // Returns the first EditText among the row's direct children; the row must contain one.
        for (int i = 0; ; i++) {
            if (row.getChildAt(i) instanceof EditText) {
                return (EditText) row.getChildAt(i);
            }
        }
    }

    /** Opens the field's picker, picks the option at index and returns all options shown. */
    private static String[] pick(EditText field, int index) {
        click(field);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is the NumberPicker itself, so its displayed values are the
        // options in order.
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        String[] options = picker.getDisplayedValues();
        picker.setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's effects, such as refilling a dependent
        // field, run before the caller reads anything.
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    /** Taps send and returns the intent of the page that follows (older starts are dropped first). */
    static Intent send(Activity form) {
        // Without the clear, nextStarted could return an earlier start, such as the list's or the
        // scanner's, instead of the page that follows sending.
        shadowOf(form).clearNextStartedActivities();
        click(form.findViewById(R.id.send_button));
        return nextStarted(form);
    }

    private RepairFormEditActivity newForm() {
        // The form's requests need a session, so a token issued for the officer is stored instead
        // of logging in through the screens.
        Preferences.setToken(api.issueToken(OFFICER));
        return start(RepairFormEditActivity.class, null);
    }

    private static String[] array(Activity act, int id) {
        return act.getResources().getStringArray(id);
    }

    @Test
    public void newCaseIsAddedWithChosenValuesAndLookedUpArea() throws Exception {
        RepairCaseActivity list = logIn(OFFICER, OFFICER_PSWD);
        click(list.findViewById(R.id.floatingActionButton));
        RepairFormEditActivity form = start(RepairFormEditActivity.class, nextStarted(list));
        assertEquals(form.getString(R.string.title_add_new), ((TextView) form.findViewById(R.id.top_title)).getText());
        EditText area = field(form, R.id.itemArea);
        EditText reason = field(form, R.id.itemRepairReason);

        // The reason list follows the class.
        assertArrayEquals(array(form, R.array.class_group), pick(field(form, R.id.itemClass), 1));
        assertEquals(form.getString(R.string.user_error_boat_ng), reason.getText().toString());
        assertArrayEquals(array(form, R.array.user_error_boat_group), pick(reason, 1));

        // The area list is the stand-in's regions ("<city>_<area>").
        waitFor(() -> api.getReceivedCommands().contains("get_region"));
        JSONArray regions = api.getRegions();
        String[] names = new String[regions.length()];
        for (int i = 0; i < names.length; i++) {
            // Each name is "<city>_<area>" and only the part after the underscore is shown, e.g.
            // "A_B" gives "B".
            names[i] = regions.getJSONObject(i).getString("region_name").split("_")[1];
        }
        assertArrayEquals(names, pick(area, 3));
        assertEquals(names[3], area.getText().toString());

        // Leaving the pole field looks up the pole's area.
        EditText pole = field(form, R.id.itemIdPole);
        // The field is given focus and set as the window's current focus, then a touch elsewhere
        // on the form takes it away; the wait polls until the area field holds the pole's area.
        pole.setText("BT0201");
        pole.requestFocus();
        shadowOf(form).setCurrentFocus(pole);
        form.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> api.getAreaOfPole("BT0201").equals(area.getText().toString()));

        field(form, R.id.itemRemark).setText("鏡頭起霧");
        Intent done = send(form);
        assertEquals(CommandCompletedActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(form.getString(R.string.add_new_success), done.getStringExtra("titleName"));
        List<String> ids = api.getCaseIds();
        // The last id in the server's list is the case just added.
        JSONObject added = api.getCase(ids.get(ids.size() - 1));
        // The expected region is the pole's looked-up area rather than the one picked earlier, and
        // the new case is stored with status 1 and the officer as sender.
        assertEquals(Arrays.asList("boat", "BT0201", "信義區", "6", "鏡頭起霧", "1", OFFICER),
                Arrays.asList(added.getString("class"), added.getString("device_id"), added.getString("region"),
                        added.getString("error_code"), added.getString("note"), added.getString("status"),
                        added.getString("sender")));
    }

    @Test
    public void ownManualDraftOpensFilledAndSendsDetailsUpdate() throws Exception {
        // Case 1027 is the officer's own manual draft, so tapping it opens the edit form rather
        // than the detail screen.
        RepairFormEditActivity form = start(RepairFormEditActivity.class, openCase(OFFICER, OFFICER_PSWD, "1027"));
        assertTrue(visibleTexts(form.getWindow().getDecorView()).containsAll(Arrays.asList(
                form.getString(R.string.title_modify_new), form.getString(R.string.class_pole), "暖暖區", "KL0603",
                form.getString(R.string.user_error_light_ng), "燈具不亮")));

        pick(field(form, R.id.itemRepairReason), 2);
        field(form, R.id.itemRemark).setText("白天持續點亮");
        assertEquals(CommandCompletedActivity.class.getName(), send(form).getComponent().getClassName());
        // Editing a draft sends only its details: the request carries no status key, and the
        // stored case stays at status 1.
        assertFalse(api.getLastRequest("update_repair_record").has("status"));
        JSONObject draft = api.getCase("1027");
        assertEquals(Arrays.asList("2", "白天持續點亮", "KL0603", "暖暖區", "1"), Arrays.asList(draft.getString("error_code"),
                draft.getString("note"), draft.getString("pole_id"), draft.getString("region"), draft.getString("status")));
    }

    @Test
    public void ownBoatDraftOffersBoatReasons() {
        Preferences.setSettingValueOfSortType(2);   // by id, so 1007 is on the first page
        RepairFormEditActivity form = start(RepairFormEditActivity.class, openCase(OFFICER, OFFICER_PSWD, "1007"));
        EditText reason = field(form, R.id.itemRepairReason);
        // Case 1007 is a boat draft, so its reason is shown from the boat reasons and the picker
        // offers the boat group.
        assertEquals(form.getString(R.string.user_error_boat_video), reason.getText().toString());
        assertArrayEquals(array(form, R.array.user_error_boat_group), pick(reason, 0));
    }

    @Test
    public void areaListKeepsANameWithoutCity() {
        RepairFormEditActivity form = newForm();
        // Letting the form's background work finish first means its own region reply is in, so the
        // reply handed in next is the last one applied.
        waitForThreads();
        // The handed-in reply holds one region whose name has no underscore; the picker then shows
        // that name whole.
        form.responseSuccess(HttpResponseHandler.HTTP_SUCCESS, "{\"command\":\"get_region\",\"data\":[{\"id\":8,\"region_name\":\"港區\"}]}");
        waitForThreads();
        assertArrayEquals(new String[]{"港區"}, pick(field(form, R.id.itemArea), 0));
    }

    @Test
    public void scanButtonOpensScannerAndTypedCodeFillsPoleField() {
        RepairFormEditActivity form = newForm();
        click(form.findViewById(R.id.itemIdPole).findViewById(R.id.scan_button));
        IntentForResult scanRequest = shadowOf(form).getNextStartedActivityForResult();
        // The scan button starts the scanner for a result with request code 2000 and passes mode
        // 100 in the modeTag extra.
        assertEquals(2000, scanRequest.requestCode);
        assertEquals(100, scanRequest.intent.getIntExtra("modeTag", 0));

        CodeScanActivity scan = start(CodeScanActivity.class, scanRequest.intent);
        // The top right button switches the scanner to manual entry, whose title joins the input
        // text and the pole id label.
        click(scan.findViewById(R.id.right_top_button_specfic));
        assertEquals(scan.getString(R.string.str_input) + scan.getString(R.string.str_pole_id),
                ((TextView) scan.findViewById(R.id.top_title)).getText().toString());
        View manual = scan.findViewById(R.id.layoutManualEditor);
        assertEquals(View.VISIBLE, manual.getVisibility());
        ((EditText) manual.findViewById(R.id.email_input)).setText("KL0203");
        click(manual.findViewById(R.id.send_button));

        assertTrue(scan.isFinishing());
        // receiveResult feeds the scanner's result code and intent back to the form, matched to
        // the original request intent.
        shadowOf(form).receiveResult(scanRequest.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("KL0203", field(form, R.id.itemIdPole).getText().toString());
    }

    @Test
    public void cameraScanReturnsDecodedCodeAndFlashSettingIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager reports a camera flash before the scanner starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CodeScanActivity scan = start(CodeScanActivity.class, new Intent(app, CodeScanActivity.class).putExtra("modeTag", 100));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layoutQrCodeScan).getVisibility());

        // The stored flash setting is read first, so the test works from whatever value is stored.
        boolean flash = Preferences.getSettingValueOfCameraFlash();
        View flashButton = scan.findViewById(R.id.buttonFlash);
        click(flashButton);
        assertEquals(!flash, Preferences.getSettingValueOfCameraFlash());
        // After the click the background is btn_flash_off when the flash was stored as on before,
        // and btn_flash_on when it was off.
        assertEquals(flash ? R.drawable.btn_flash_off : R.drawable.btn_flash_on,
                shadowOf(flashButton.getBackground()).getCreatedFromResId());

        // No camera here: hand the decoder's result in where zxing's capture callback delivers it
        // (the beep it plays gets a stand-in media info).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // capture is a private field of the scanner and callback a private field of
        // CaptureManager, so both are read by reflection to reach the callback the decoder reports
        // to.
        Field captureField = CodeScanActivity.class.getDeclaredField("capture");
        captureField.setAccessible(true);
        Field callbackField = CaptureManager.class.getDeclaredField("callback");
        callbackField.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) callbackField.get(captureField.get(scan));
        // The Result carries the text KL0101 in QR_CODE format with no raw bytes or result points,
        // and the BarcodeResult has no source image.
        callback.barcodeResult(new BarcodeResult(new Result("KL0101", null, null, BarcodeFormat.QR_CODE), null));
        // Idling runs the work the callback posted to the main looper, which includes finishing
        // the scanner.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The decoded text comes back in the codeResult extra together with RESULT_OK.
        assertEquals("KL0101", shadowOf(scan).getResultIntent().getStringExtra("codeResult"));
    }

    @Test
    public void sendNeedsPoleIdAndANoteForOtherReason() {
        RepairFormEditActivity form = newForm();
        View send = form.findViewById(R.id.send_button);
        // With an empty pole id send is disabled; any text in the field enables it.
        assertFalse(send.isEnabled());
        field(form, R.id.itemIdPole).setText("KL0101");
        assertTrue(send.isEnabled());
        // Option 4 is the other reason, which also needs a remark, so send turns off again until
        // the remark has text.
        String[] reasons = pick(field(form, R.id.itemRepairReason), 4);
        assertEquals(form.getString(R.string.user_error_others), reasons[4]);
        assertFalse(send.isEnabled());
        field(form, R.id.itemRemark).setText("燈罩脫落");
        assertTrue(send.isEnabled());
    }

    @Test
    public void sendErrorsShowUnderPoleField() {
        RepairFormEditActivity form = newForm();
        TextView error = form.findViewById(R.id.itemIdPole).findViewById(R.id.textViewErrorMsg);
        // KL9999 is not a pole the server knows, so the send fails and its error text appears
        // under the pole field.
        field(form, R.id.itemIdPole).setText("KL9999");
        click(form.findViewById(R.id.send_button));
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.pole_not_exist), error.getText().toString());

        // Any other error (here an expired session) gives the general failure text.
        Preferences.setToken("expired");
        field(form, R.id.itemIdPole).setText("KL0101");
        click(form.findViewById(R.id.send_button));
        waitFor(() -> form.getString(R.string.add_new_failed).equals(error.getText().toString()));
        // A failed send leaves the form open.
        assertFalse(form.isFinishing());
    }
}
