/*
 * Drives RepairFormUpdateActivity for a repairman against the stub ApiServer. It opens the root
 * cause and material selection pages and passes their results back by hand with receiveResult,
 * because the pages return their results through intents. It adds photos from the camera or the
 * gallery, removes existing photos, and checks what the server stores after sending. Helpers
 * consume Robolectric's queue of started activities in order, so each tap that starts an activity
 * must be matched by exactly one started or link call. The photo helpers also rely on waiting
 * until the remote images have loaded.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static com.cyratro.keelungsmartlamprepairrequestplatform.CaseDetailTest.photos;
import static com.cyratro.keelungsmartlamprepairrequestplatform.CaseFormTest.field;
import static com.cyratro.keelungsmartlamprepairrequestplatform.CaseFormTest.openCase;
import static com.cyratro.keelungsmartlamprepairrequestplatform.CaseFormTest.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.api.ApiServer;

/**
 * The repairman's update of a working case: root cause and material pages, photos from
 * camera or gallery, removing existing photos, and the upload with status review.
 */
public class RepairUpdateTest extends ScreenTest {

    private static RepairFormUpdateActivity openUpdate(String caseId) {
        // openCase logs in with the repairman's credentials and returns the intent that opens the
        // given case, so the form starts as it would from the case list.
        return start(RepairFormUpdateActivity.class, openCase(REPAIRMAN, REPAIRMAN_PSWD, caseId));
    }

    /** The started request for result, checked against its request code. */
    private static IntentForResult started(Activity act, int requestCode) {
        // Takes the next queued request for result, which removes it from the queue. A mismatched
        // request code fails the test here instead of letting a later assertion fail less clearly.
        IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** A row of a RepairReasonActivity list: check box, text, scan button. */
    private static ViewGroup row(RepairReasonActivity page, int pos) {
        ListView list = page.findViewById(R.id.listRepairReason);
        // Passing a null convertView builds a new row each call. Clicks on it reach the row's
        // listeners, which act on the adapter's data, not on a view already on screen.
        return (ViewGroup) list.getAdapter().getView(pos, null, list);
    }

    private static List<String> rowTexts(RepairReasonActivity page) {
        List<String> texts = new ArrayList<>();
        // The loop stops one entry short of getCount(), so the texts cover every row except the
        // final list entry.
        for (int i = 0; i < ((ListView) page.findViewById(R.id.listRepairReason)).getCount() - 1; i++) {
            texts.add(((TextView) row(page, i).getChildAt(1)).getText().toString());
        }
        return texts;
    }

    private static String counter(RepairReasonActivity page) {
        TextView count = page.findViewById(R.id.item_numbers);
        // A hidden counter reads as the empty string. After its only checked row is cleared, the
        // counter is expected to be "" rather than "0".
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Opens the page of a root cause or material field and checks the list it shows. */
    private static RepairReasonActivity openReasons(Activity form, int item, int requestCode, String... rows) {
        click(field(form, item));
        // The page is built from the intent the form actually requested, so it receives the form's
        // current selection and extras.
        RepairReasonActivity page = start(RepairReasonActivity.class, started(form, requestCode).intent);
        assertEquals(Arrays.asList(rows), rowTexts(page));
        return page;
    }

    /** A real JPEG; with turned, its EXIF orientation says the camera was turned 90 degrees. */
    private static byte[] jpeg(int width, int height, boolean turned) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] plain = out.toByteArray();
        if (!turned) {
            return plain;
        }
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // Bytes 4–5 hold the big-endian length of the first segment, which counts its own two
        // length bytes. For example, a length of 16 gives at = 20, so the EXIF segment is spliced
        // in directly after that header.
        int at = 4 + ((plain[4] & 0xff) << 8 | plain[5] & 0xff);    // after SOI and the JFIF segment
        out.reset();
        out.write(plain, 0, at);
        out.write(exif);
        out.write(plain, at, plain.length - at);
        return out.toByteArray();
    }

    /** Taps add and picks the camera (0) or the gallery (1) in the image source dialog. */
    private static Intent addPhoto(Activity form, int source) {
        click(form.findViewById(R.id.button_add));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // Source 0 must start the camera request code; any other value is expected to start the
        // gallery one.
        return started(form, source == 0 ? Global.REQUEST_CODE_CAMERA : Global.REQUEST_CODE_GALLERY).intent;
    }

    private static void addFromGallery(Activity form, File file, byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
        Intent gallery = addPhoto(form, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The picked file's URI is delivered to the form's result handler, as a gallery app would
        // return it.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Taps a root cause or material field and returns the value as its page would. */
    private static void choose(Activity form, int item, int requestCode, String value) {
        click(field(form, item));
        // "selectionResult" is the extra the form reads, so the reason page is skipped and the
        // value lands in the field directly.
        shadowOf(form).receiveResult(started(form, requestCode).intent, Activity.RESULT_OK,
                new Intent().putExtra("selectionResult", value));
    }

    private static View photo(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid).findViewById(R.id.button_attached);
    }

    private static Bitmap thumbnail(GridView grid, int i) {
        // The thumbnail is read from the photo button's background drawable, which must be a
        // BitmapDrawable.
        return ((BitmapDrawable) photo(grid, i).getBackground()).getBitmap();
    }

    /** The link a tap on photo i opens. */
    private static String link(Activity form, GridView grid, int i) {
        click(photo(grid, i));
        // Each tap must start exactly one activity. Reading it also removes it from the queue, so
        // repeated calls see only their own tap.
        return shadowOf(form).getNextStartedActivity().getDataString();
    }

    /** The photo grid once its photos show thumbnails and open their full-size links (as in the detail screen). */
    private static GridView loaded(Activity form, String lastImage) {
        GridView grid = form.findViewById(R.id.gridView_attached_photos);
        int last = grid.getAdapter().getCount() - 1;
        // Remote photos count as loaded only once tapping the last one opens the server image URL
        // for the given name, so the polling ends only after the whole grid has loaded.
        waitFor(() -> (ApiServer.IMAGE_URL_PREFIX + lastImage).equals(link(form, grid, last)));
        return grid;
    }

    private static void remove(GridView grid, int i) {
        // The child at index 1 of the photo button's parent is tapped as the remove control for
        // that grid cell.
        click(((ViewGroup) photo(grid, i).getParent()).getChildAt(1));
    }

    @Test
    public void rootCauseAndMaterialPagesReturnTheSelection() {
        RepairFormUpdateActivity form = openUpdate("1010");   // boat, root cause 電源異常, material 電源供應器
        String controller = form.getString(R.string.controller) + " / ";
        String others = form.getString(R.string.user_error_others);
        RepairReasonActivity materials = openReasons(form, R.id.itemRepairMaterial, 2002,
                "攝影機", "網路設備", controller, "電源供應器", others);
        // One material is preselected from the case, so the counter starts at 1.
        assertEquals("1", counter(materials));

        RepairReasonActivity causes = openReasons(form, R.id.itemRootCause, 2001,
                "攝影機故障", "網路中斷", controller, "電源異常", others);
        assertEquals(form.getString(R.string.title_root_cause).replace("：", ""),
                ((TextView) causes.findViewById(R.id.top_title)).getText().toString());
        assertEquals("1", counter(causes));
        // Tapping the row text toggles its check, so unchecking the only preselected cause leaves
        // no selection.
        click(row(causes, 3).getChildAt(1));
        assertEquals("", counter(causes));

        // The controller row's scan button asks for a controller id and appends it.
        click(row(causes, 2).getChildAt(2));
        IntentForResult scan = started(causes, 2000);
        // The scan request carries modeTag 101 and request code 2000, and its "codeResult" is
        // appended after the controller label.
        assertEquals(101, scan.intent.getIntExtra("modeTag", 0));
        shadowOf(causes).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codeResult", "CT0001"));
        assertEquals(controller + "CT0001", rowTexts(causes).get(2));
        // The check box (child 0) and the text (child 1) both toggle a row. This leaves causes 0
        // and 2 checked, giving a count of 2.
        click(row(causes, 2).getChildAt(0));
        click(row(causes, 0).getChildAt(1));
        assertEquals("2", counter(causes));

        click(causes.findViewById(R.id.right_top_button_specfic));
        assertTrue(causes.isFinishing());
        // Robolectric does not route a finished activity's result back to its caller, so the
        // page's result code and intent are handed to the form explicitly.
        shadowOf(form).receiveResult(causes.getIntent(), shadowOf(causes).getResultCode(),
                shadowOf(causes).getResultIntent());
        assertEquals("攝影機故障 ," + controller + "CT0001", field(form, R.id.itemRootCause).getText().toString());

        // Opened again, the controller row keeps its scanned id and its check.
        causes = openReasons(form, R.id.itemRootCause, 2001, "攝影機故障", "網路中斷", controller + "CT0001", "電源異常", others);
        assertEquals("2", counter(causes));
    }

    @Test
    public void scanResultReachesTheRowAfterThePageIsRecreated() {
        RepairFormUpdateActivity form = openUpdate("1010");
        click(field(form, R.id.itemRootCause));
        ActivityController<RepairReasonActivity> page =
                Robolectric.buildActivity(RepairReasonActivity.class, started(form, 2001).intent).setup();
        click(row(page.get(), 2).getChildAt(2));
        Intent scan = started(page.get(), 2000).intent;
        // The scan result arrives only after recreation, so the test checks that the row waiting
        // for the id is remembered across the new instance.
        page.recreate();
        shadowOf(page.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codeResult", "CT0002"));
        assertEquals(form.getString(R.string.controller) + " / CT0002", rowTexts(page.get()).get(2));
        page.destroy();
    }

    @Test
    public void newPhotosAreUploadedWithReviewStatusAfterRemovedOnesAreGone() throws Exception {
        RepairFormUpdateActivity form = openUpdate("1004");   // working, photos 1004_1.jpg, 1004_2.jpg
        GridView grid = loaded(form, "1004_2.jpg");
        assertEquals(96, thumbnail(grid, 0).getWidth());
        remove(grid, 0);
        assertEquals(1, grid.getAdapter().getCount());

        // The camera app writes DCIM/temp.jpg; the photo is shown upright. (DCIM lies in external
        // storage, as on a device.)
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Pointing external storage at DCIM's parent makes the path the form expects for temp.jpg
        // the same file the test writes.
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        Intent camera = addPhoto(form, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] shot = jpeg(40, 20, true);
        Files.write(new File(dcim, "temp.jpg").toPath(), shot);
        // The camera result carries no data, so the form must read the photo from DCIM/temp.jpg
        // itself.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // The shot is 40×20 with a 90° EXIF orientation, so an upright thumbnail is 20 wide and 40
        // tall.
        assertEquals(Arrays.asList(20, 40), Arrays.asList(thumbnail(grid, 1).getWidth(), thumbnail(grid, 1).getHeight()));
        byte[] picked = jpeg(30, 30, false);
        addFromGallery(form, new File(form.getCacheDir(), "gallery.jpg"), picked);
        // A new photo opens in the viewer each time it is tapped; its bitmap stays usable.
        for (int tap = 0; tap < 2; tap++) {
            // New photos are opened through a MediaStore content URI, not the server's image URL.
            // Repeated taps must not recycle the bitmap that sending still needs.
            assertTrue(link(form, grid, 2).startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
            assertFalse(photos(form).get(2).getBmImg().isRecycled());
        }

        choose(form, R.id.itemRootCause, 2001, "燈泡損壞");
        choose(form, R.id.itemRepairMaterial, 2002, "燈泡");
        field(form, R.id.itemRemarkDetail).setText("更換燈泡");
        Intent done = send(form);
        assertEquals(CommandCompletedActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(form.getString(R.string.update_success), done.getStringExtra("titleName"));

        // A remove request, then the status form with the new files under their image ids.
        List<String> commands = api.getReceivedCommands();
        assertEquals(Collections.nCopies(2, "update_repair_record"), commands.subList(commands.size() - 2, commands.size()));
        JSONObject update = api.getLastRequest("update_repair_record");
        JSONArray ids = update.getJSONArray("img_id");
        // The status is "4", and two new images are listed in the order they were added. The
        // camera photo's id is generated, so it is read from ids instead of being named.
        assertEquals(Arrays.asList("4", 2, "gallery.jpg"), Arrays.asList(update.getString("status"), ids.length(), ids.getString(1)));
        assertArrayEquals(shot, api.getImage(ids.getString(0)));
        assertArrayEquals(picked, api.getImage("gallery.jpg"));
        // The removed photo must be deleted on the server, not merely hidden in the form.
        assertNull(api.getImage("1004_1.jpg"));
        JSONObject stored = api.getCase("1004");
        // img_url keeps the remaining old photo first, then the new ones in the order they were
        // added.
        assertEquals(Arrays.asList("4", "燈泡損壞", "燈泡", "更換燈泡", "1004_2.jpg," + ids.getString(0) + ",gallery.jpg"),
                Arrays.asList(stored.getString("status"), stored.getString("root_cause"), stored.getString("material"),
                        stored.getString("fix_note"), stored.getString("img_url")));
    }

    @Test
    public void leavingBeforeThePhotosArriveCrashesNothing() {
        Intent open = openCase(REPAIRMAN, REPAIRMAN_PSWD, "1004");
        // An empty list means that leaving before the photos finish downloading makes no late
        // callback crash.
        assertEquals(Arrays.asList(), crashesAfterLeaving(RepairFormUpdateActivity.class, open));
    }

    @Test
    public void sendNeedsRootCauseMaterialAndThreeToFivePhotos() throws Exception {
        RepairFormUpdateActivity form = openUpdate("1004");
        GridView grid = loaded(form, "1004_2.jpg");
        View send = form.findViewById(R.id.send_button);
        byte[] bytes = jpeg(30, 30, false);
        addFromGallery(form, new File(form.getCacheDir(), "p3.jpg"), bytes);
        // The grid now holds three photos, but sending also waits for a root cause and a material.
        assertFalse(send.isEnabled());
        choose(form, R.id.itemRootCause, 2001, "燈泡損壞");
        assertFalse(send.isEnabled());
        choose(form, R.id.itemRepairMaterial, 2002, "燈泡");
        assertTrue(send.isEnabled());
        // Removing a photo drops the count from 3 to 2, below the minimum, which disables sending
        // again.
        remove(grid, 2);
        assertFalse(send.isEnabled());

        // Adds three photos to the two that remain, bringing the grid to five, the maximum.
        for (int i = 3; i <= 5; i++) {
            addFromGallery(form, new File(form.getCacheDir(), "p" + i + ".jpg"), bytes);
        }
        assertEquals(5, grid.getAdapter().getCount());
        assertTrue(send.isEnabled());
        AlertDialog sourceDialog = ShadowAlertDialog.getLatestAlertDialog();
        click(form.findViewById(R.id.button_add));
        // At five photos the add button opens no new source dialog, so the latest dialog is still
        // the earlier one.
        assertSame(sourceDialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
