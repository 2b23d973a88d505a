/*
 * Drives the case detail screen through the list, as a user would: each test logs in, opens the
 * list, taps a case row and starts the screen from the intent that tap produced. It then checks
 * the shown values against the case record the API server holds. Photos are read from the screen's
 * private attachedPhotos list by reflection, since the test needs the bitmaps and links the grid
 * cells are built from. Starts the screen issues (full-size photo, map, completion page) are read
 * back as intents, and the completion page is started in turn to check its own behaviour.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static com.cyratro.keelungsmartlamprepairrequestplatform.CaseListTest.openList;
import static com.cyratro.keelungsmartlamprepairrequestplatform.CaseListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.api.ApiServer;

/**
 * The case detail: fields, photos from the stand-in's links, map, bottom button and
 * "confirm construction", opened from the list as the app does.
 */
public class CaseDetailTest extends ScreenTest {
    /**
     * Goes through login and the list, so the detail screen gets the same intent and shared state
     * a real tap sets up; the case must be on the list's first page.
     */
    private static FormDetailActivity openDetail(String email, String password, String id) {
        return start(FormDetailActivity.class, tap(openList(email, password), id));
    }

    /**
     * Every detail row has its own textViewValue child, so the lookup is scoped to the row first;
     * a lookup on the whole screen would find the first row's value only.
     */
    private static String value(FormDetailActivity detail, int row) {
        return ((TextView) detail.findViewById(row).findViewById(R.id.textViewValue)).getText().toString();
    }

    private static View bottomButtons(FormDetailActivity detail) {
        return detail.findViewById(R.id.bottom_buttoms);
    }

    /** The photos of a detail or update screen. */
    @SuppressWarnings("unchecked")
    static List<AttachedPhoto> photos(Activity screen) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the screen's own class, so the screen
        // passed in must declare attachedPhotos itself rather than inherit it.
        Field field = screen.getClass().getDeclaredField("attachedPhotos");
        field.setAccessible(true);
        return (List<AttachedPhoto>) field.get(screen);
    }

    @Test
    public void detailShowsTheCaseThenItsThumbnailsAndFullSizeLinks() throws Exception {
        FormDetailActivity detail = openDetail(OFFICER, OFFICER_PSWD, "1005");
        JSONObject c = api.getCase("1005");
        String lat = c.getString("latitude");
        String lng = c.getString("longtitude");
        // The expected list follows screen order: the error type is item 3 of the error group
        // array, working days get a unit suffix, and the GPS row joins the record's latitude and
        // longtitude values with a semicolon.
        assertEquals(Arrays.asList("路燈", "審核中", c.getString("sender"), c.getString("pole_id"), c.getString("region"),
                lat + ";" + lng, detail.getResources().getStringArray(R.array.user_error_group)[3], c.getString("note"),
                c.getInt("working_days") + "天", c.getString("root_cause"), c.getString("fix_note"), c.getString("created_at")),
                Arrays.asList(value(detail, R.id.itemClass), value(detail, R.id.itemCaseStatus), value(detail, R.id.itemNoticer),
                        value(detail, R.id.itemIdPole), value(detail, R.id.itemArea), value(detail, R.id.itemiGPS),
                        value(detail, R.id.itemiErrorType), value(detail, R.id.itemRemarkSender), value(detail, R.id.itemWorkingDays),
                        value(detail, R.id.itemRootCause), value(detail, R.id.itemNoticerRemark), value(detail, R.id.itemSenderTime)));
        TextView status = detail.findViewById(R.id.itemCaseStatus).findViewById(R.id.textViewValue);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the status icon sits.
        assertEquals(R.drawable.ic_status_review, shadowOf(status.getCompoundDrawables()[2]).getCreatedFromResId());

        // Thumbnails are downloaded from their links first, then the full-size links replace the paths.
        List<AttachedPhoto> photos = photos(detail);
        // Thumbnails and links arrive asynchronously, so the test polls until every photo path
        // holds an http link before counting cells.
        waitFor(() -> photos.stream().allMatch(p -> p.getBmFilePath().startsWith("http")));
        GridView grid = detail.findViewById(R.id.gridView_attached_photos);
        assertEquals(3, grid.getAdapter().getCount());
        List<String> links = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(96, photos.get(i).getBmThumbnail().getWidth());   // the stand-in's thumbnail size
            View cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.button_attached);
            // assertSame proves each cell draws the very bitmap held in the photo list, not
            // another bitmap with the same pixels.
            assertSame(photos.get(i).getBmThumbnail(), ((BitmapDrawable) cell.getBackground()).getBitmap());
            links.add(photos.get(i).getBmFilePath());
        }
        assertEquals(Arrays.asList(ApiServer.IMAGE_URL_PREFIX + "1005_1.jpg", ApiServer.IMAGE_URL_PREFIX + "1005_2.jpg",
                ApiServer.IMAGE_URL_PREFIX + "1005_3.jpg"), links);
        // The link request names the images by file name, in attachment order.
        assertEquals("[\"1005_1.jpg\",\"1005_2.jpg\",\"1005_3.jpg\"]",
                api.getLastRequest("get_repair_image_url").getJSONArray("img_id").toString());
        // A tapped photo opens its full-size link.
        click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.button_attached));
        assertEquals(links.get(0), nextStarted(detail).getDataString());

        click(detail.findViewById(R.id.button_gps));
        Intent map = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent repeats the point as its query, e.g. latitude 25.13 and longitude 121.74
        // give geo:25.13,121.74?q=25.13,121.74.
        assertEquals("geo:" + lat + "," + lng + "?q=" + lat + "," + lng, map.getDataString());
    }

    @Test
    public void leavingBeforeThePhotosArriveCrashesNothing() {
        Intent open = tap(openList(OFFICER, OFFICER_PSWD), "1005");
        // Starts the same screen but leaves it at once, while the photo downloads may still be
        // running; the empty list means nothing failed afterwards.
        assertEquals(Arrays.asList(), crashesAfterLeaving(FormDetailActivity.class, open));
    }

    @Test
    public void bottomButtonShowsByRoleAndStatus() throws Exception {
        // Contact window: system, manual and process cases only.
        assertEquals(View.VISIBLE, bottomButtons(openDetail(WINDOW, WINDOW_PSWD, "1027")).getVisibility());    // manual
        // Case 1005 is in review, outside the contact window's system, manual and process
        // statuses.
        assertEquals(View.GONE, bottomButtons(openDetail(WINDOW, WINDOW_PSWD, "1005")).getVisibility());       // review
        // Officer: never.
        assertEquals(View.GONE, bottomButtons(openDetail(OFFICER, OFFICER_PSWD, "1019")).getVisibility());     // process
        // Repairman: own review or working cases (those open the update screen), so none here.
        assertEquals(View.GONE, bottomButtons(openDetail(REPAIRMAN, REPAIRMAN_PSWD, "1019")).getVisibility()); // process
        // Case 1026 is in review but belongs to another repairman, so it opens the detail screen
        // and the buttons stay hidden.
        assertEquals(View.GONE, bottomButtons(openDetail(REPAIRMAN, REPAIRMAN_PSWD, "1026")).getVisibility()); // other's review
    }

    @Test
    public void confirmConstructionStartsTheWorkAndShowsCompletion() throws Exception {
        FormDetailActivity detail = openDetail(WINDOW, WINDOW_PSWD, "1019");
        TextView confirm = detail.findViewById(R.id.send_button);
        assertEquals(View.VISIBLE, bottomButtons(detail).getVisibility());
        assertEquals(detail.getString(R.string.confirm_construction), confirm.getText().toString());
        click(confirm);
        // The screen finishing marks the end of sending, so the request and the stored case are
        // read only after that.
        waitFor(() -> detail.isFinishing());
        JSONObject sent = api.getLastRequest("update_repair_record");
        // Case 1019 is a boat case, and confirming construction moves it to status 3.
        assertEquals(Arrays.asList("1019", "boat", "3"),
                Arrays.asList(sent.getString("repair_id"), sent.getString("class"), sent.getString("status")));
        assertEquals("3", api.getCase("1019").getString("status"));
        // The server records the sending account as the case's updater.
        assertEquals(WINDOW, api.getCase("1019").getString("updater"));

        Intent next = nextStarted(detail);
        assertEquals(CommandCompletedActivity.class.getName(), next.getComponent().getClassName());
        CommandCompletedActivity done = start(CommandCompletedActivity.class, next);
        assertEquals(done.getString(R.string.update_success), ((TextView) done.findViewById(R.id.textViewTitle)).getText().toString());
        // The completion page must finish on its own within three seconds of main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(done.isFinishing());
        assertNull(shadowOf(done).getNextStartedActivity());   // back to the list, not the login screen
    }
}
