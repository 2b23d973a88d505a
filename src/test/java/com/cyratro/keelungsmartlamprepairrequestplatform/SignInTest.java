/*
 * Tests the login screen (FirstLaunchActivity) against the test API server, along with the
 * forgotten-password screen, the completion screen and logout from the case list. Its static
 * helpers are also imported by SettingsTest. type and text reach into a password row's first
 * child, and nextScreen skips the permission request the login screen fires. connectedLogin waits
 * on the activity's private isInternetReachable field, and logInByHand chains the others. Dialogs
 * are found through ShadowDialog and matched by their visible texts. Login is driven either by a
 * typed send or by connectivity broadcasts that make the screen log in with saved credentials.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sign-in on the login screen: start, statement, log in per role and its errors, forgotten
 * password, completion page, log out, exit and the network broadcasts.
 */
public class SignInTest extends ScreenTest {

    /** Whether a showing dialog shows this text. */
    static boolean dialogShows(String text) {
        // ShadowDialog keeps every dialog shown so far, closed ones included, so isShowing leaves
        // out those already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the confirm button of the dialog on top. */
    static void confirmDialog() {
        // Relies on the latest dialog's layout holding R.id.confirm_button; otherwise findViewById
        // gives null and click fails with a NullPointerException.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
    }

    /** Taps the field (a password row's box where id is the row) and types the text. */
    static void type(Activity act, int id, String text) {
        // A password row is a ViewGroup whose first child is the edit box, so the id of the row is
        // resolved to that box.
        View field = act.findViewById(id);
        if (field instanceof ViewGroup) {
            field = ((ViewGroup) field).getChildAt(0);
        }
        // Clicking first gives the field focus as a tap would, and setText then runs the field's
        // text listeners, so validation tied to typing happens without key events.
        click(field);
        ((TextView) field).setText(text);
    }

    /** The text of a view (of a password row's box where id is the row). */
    static String text(Activity act, int id) {
        // Same row rule as type: for a ViewGroup id the first child is read, so a password row
        // returns its box's text.
        View view = act.findViewById(id);
        return ((TextView) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view)).getText().toString();
    }

    /** The next screen act starts, past the login screen's permission request. */
    static Intent nextScreen(Activity act) {
        // Permission requests carry an action and no target screen; the loop skips any number of
        // them before returning the real next screen.
        Intent next = nextStarted(act);
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = nextStarted(act);
        }
        return next;
    }

    /** The login screen once its network check has found the server (no saved password: no login yet). */
    static FirstLaunchActivity connectedLogin() {
        // Nothing saved here, so the connectivity broadcast only makes the screen check the
        // server; the wait reads the activity's own field, not Global's.
        FirstLaunchActivity login = start(FirstLaunchActivity.class, null);
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ReflectionHelpers.<Boolean>getField(login, "isInternetReachable"));
        return login;
    }

    /**
     * Ends in nextScreen, so it fails with a timeout if the login starts no screen within 15 s;
     * callers check which component came back.
     */
    static Intent logInByHand(FirstLaunchActivity login, String email, String password) {
        type(login, R.id.email_input, email);
        type(login, R.id.password_input, password);
        click(login.findViewById(R.id.send_button));
        return nextScreen(login);
    }

    @Test
    public void eachRoleLogsInAndIsStored() {
        String[][] users = {{OFFICER, OFFICER_PSWD}, {WINDOW, WINDOW_PSWD}, {REPAIRMAN, REPAIRMAN_PSWD}};
        Global.ROLE_TYPE[] roles = {Global.ROLE_TYPE.ROLE_GOV_OFFICER, Global.ROLE_TYPE.ROLE_REPAIR_CONTACT_WINDOW,
                Global.ROLE_TYPE.ROLE_REPAIRMAN};
        for (int i = 0; i < users.length; i++) {
            // Preferences are reset each round so the previous user's saved credentials cannot
            // trigger an automatic login. The statement flag is then set again so the statement
            // overlay does not stop the send.
            Preferences.reset();
            Preferences.setSettingValueOfStatement(true);
            Intent next = logInByHand(connectedLogin(), users[i][0], users[i][1]);

            assertEquals(RepairCaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(roles[i], Global.LOGIN_ROLE_TYPE);
            // The role is stored as the enum's ordinal, so it is compared with roles[i].ordinal()
            // rather than with the enum value.
            assertEquals(roles[i].ordinal(), Preferences.getSettingValueOfRole());
            // The token must pass the app's own validity check, and the server must also count the
            // user as logged in.
            assertTrue(Global.checkStringIsValid(Preferences.getToken()) && api.isLoggedIn(users[i][0]));
            assertEquals(users[i][0], Preferences.getSettingValueOfEmail());
            assertEquals(users[i][1], Preferences.getSettingValueOfPSWD());
        }
    }

    @Test
    public void startFillsSavedEmailAndPasswordElseEmailOnly() {
        // With both values saved, both fields are filled. Once the password is cleared, a new
        // screen fills only the email.
        Preferences.setSettingValueOfEmail(OFFICER);
        Preferences.setSettingValueOfPSWD(OFFICER_PSWD);
        FirstLaunchActivity login = start(FirstLaunchActivity.class, null);
        assertEquals(OFFICER, text(login, R.id.email_input));
        assertEquals(OFFICER_PSWD, text(login, R.id.password_input));

        Preferences.setSettingValueOfPSWD("");
        login = start(FirstLaunchActivity.class, null);
        assertEquals(OFFICER, text(login, R.id.email_input));
        assertEquals("", text(login, R.id.password_input));
    }

    @Test
    public void firstLoginShowsStatementAndAgreeingContinues() {
        FirstLaunchActivity login = connectedLogin();
        type(login, R.id.email_input, OFFICER);
        type(login, R.id.password_input, OFFICER_PSWD);
        // The statement flag is not set, so send opens the statement instead of contacting the
        // server; the empty command list below confirms nothing was sent.
        click(login.findViewById(R.id.send_button));

        View send = login.findViewById(R.id.send_button_statement);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_view_statement).getVisibility());
        assertFalse(send.isEnabled());
        assertTrue(api.getReceivedCommands().isEmpty());
        // Agreeing only enables the statement's send button; the flag is stored once that button
        // is pressed.
        click(login.findViewById(R.id.btn_agree));
        assertTrue(send.isEnabled());
        click(send);

        assertTrue(Preferences.getSettingValueOfStatement());
        assertEquals(View.GONE, login.findViewById(R.id.layout_view_statement).getVisibility());
        assertEquals(RepairCaseActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void loginReplyErrorsAreShown() {
        Preferences.setSettingValueOfStatement(true);
        FirstLaunchActivity login = connectedLogin();
        TextView error = login.findViewById(R.id.textViewErrorMsg);

        // No answer in 10 s: the notice; the late "Log in Failed" then shows as a wrong password.
        api.setReplyDelayMillis(10500);
        type(login, R.id.email_input, OFFICER);
        type(login, R.id.password_input, "Wrong123");
        click(login.findViewById(R.id.send_button));
        // waitFor allows 15 s, which covers the 10.5 s reply delay: the notice shows first, and
        // the late reply then shows the error text.
        waitFor(() -> dialogShows("無法連上伺服器！"));
        waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().toString().equals("帳密錯誤"));
        // With the delay back at 0, the next sends are answered at once.
        api.setReplyDelayMillis(0);

        // Only the email changes here; the password field still holds Wrong123 from the first
        // attempt.
        type(login, R.id.email_input, "nobody@lamprepair.example");
        click(login.findViewById(R.id.send_button));
        waitFor(() -> error.getText().toString().equals(login.getString(R.string.email_not_existed)));

        type(login, R.id.email_input, "noperm@lamprepair.example");
        type(login, R.id.password_input, "Noperm123");
        click(login.findViewById(R.id.send_button));
        waitFor(() -> dialogShows(login.getString(R.string.no_permission)));
        // Drains every started intent and requires that none names a component, so a permission
        // request may appear but no screen opens for this account.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void loginButtonChecksNetworkAndEmptyFields() {
        Preferences.setSettingValueOfStatement(true);
        // Started without the broadcast, the screen still treats the network as unreachable, so
        // the first click only shows the not-ready dialog.
        FirstLaunchActivity login = start(FirstLaunchActivity.class, null);
        View button = login.findViewById(R.id.send_button);
        type(login, R.id.email_input, OFFICER);
        // The button is enabled with only one field filled; the empty-field checks happen on
        // click, each through a dialog.
        assertTrue(button.isEnabled());
        click(button);
        assertTrue(dialogShows(login.getString(R.string.internet_not_ready)));

        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ReflectionHelpers.<Boolean>getField(login, "isInternetReachable"));
        assertFalse(dialogShows(login.getString(R.string.internet_not_ready)));
        click(button);
        assertTrue(dialogShows(login.getString(R.string.enter_password_please)));

        // The password dialog is confirmed first so that dialogShows then finds only the new email
        // dialog.
        confirmDialog();
        type(login, R.id.email_input, "");
        type(login, R.id.password_input, OFFICER_PSWD);
        assertTrue(button.isEnabled());
        click(button);
        assertTrue(dialogShows(login.getString(R.string.enter_email_please)));
        // None of the clicks in this test reached the server.
        assertTrue(api.getReceivedCommands().isEmpty());
    }

    @Test
    public void forgotPasswordSendsMailOrSaysEmailUnknown() {
        FirstLaunchActivity login = connectedLogin();
        // nextScreen is used because the login screen may fire its permission request before the
        // forgot-password screen.
        click(login.findViewById(R.id.textViewForgotPassword));
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, nextScreen(login));
        View send = forget.findViewById(R.id.send_button);
        click(send);
        assertTrue(dialogShows(forget.getString(R.string.enter_email_please)));
        confirmDialog();

        type(forget, R.id.email_input, "nobody@lamprepair.example");
        click(send);
        waitFor(() -> dialogShows(forget.getString(R.string.email_not_existed)));
        // Dismissed directly rather than through confirmDialog, so this check does not depend on
        // that dialog's buttons.
        ShadowDialog.getLatestDialog().dismiss();

        type(forget, R.id.email_input, WINDOW);
        click(send);
        CommandCompletedActivity done = start(CommandCompletedActivity.class, nextStarted(forget));
        // The server recorded exactly one reset, for WINDOW; the unknown-email attempt is not
        // among them.
        assertEquals(Collections.singletonList(WINDOW), api.getPasswordResets());
        List<String> texts = visibleTexts(done.getWindow().getDecorView());
        assertTrue(texts.contains(done.getString(R.string.pswd_send_success)));
        // The hint is built as head + email + tail and must appear as a single visible text.
        assertTrue(texts.contains(done.getString(R.string.pswd_send_hint_head) + WINDOW
                + done.getString(R.string.pswd_send_hint_tail)));
    }

    @Test
    public void completionPageLeavesAfterThreeSeconds() {
        // Detail and update screens ask to go back to them; the others open the login screen.
        Intent back = new Intent().putExtra("titleName", "t").putExtra("msg", "m").putExtra("backToPreviousPage", true);
        // The first intent asks to go back to the previous page; the empty one takes the default
        // path to the login screen.
        for (Intent intent : new Intent[]{back, new Intent()}) {
            CommandCompletedActivity done = start(CommandCompletedActivity.class, intent);
            // 2900 ms and then 200 ms more bracket the 3 s delay: the screen is not finishing just
            // before it and is finishing just after.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            assertFalse(done.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(done.isFinishing());
            Intent next = shadowOf(done).getNextStartedActivity();
            // Going back only finishes the screen and starts nothing; otherwise the login screen
            // is started.
            assertEquals(intent == back ? null : FirstLaunchActivity.class.getName(),
                    next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void listBackKeyLogsOutToLoginScreen() {
        RepairCaseActivity list = logIn(OFFICER, OFFICER_PSWD);
        // Back on the case list asks to confirm logout rather than leaving at once.
        list.onBackPressed();
        assertTrue(dialogShows(list.getString(R.string.are_you_sure_you_want_to_logout)));
        confirmDialog();

        assertEquals(FirstLaunchActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
        // Logout clears the password and token but keeps the email, so the next login screen shows
        // it.
        assertEquals("", Preferences.getSettingValueOfPSWD());
        assertFalse(Global.checkStringIsValid(Preferences.getToken()));
        assertEquals(OFFICER, Preferences.getSettingValueOfEmail());
    }

    @Test
    public void backOnLoginScreenExitsAfterConfirm() {
        FirstLaunchActivity login = start(FirstLaunchActivity.class, null);
        // Back on the login screen asks for confirmation; confirming finishes the activity.
        login.onBackPressed();
        assertTrue(dialogShows(login.getString(R.string.are_you_sure_you_want_to_exit)));
        confirmDialog();
        assertTrue(login.isFinishing());
    }

    @Test
    public void connectivityBroadcastLogsInWithSavedCredentials() {
        // The saved statement flag, email and password let the broadcast's server check go
        // straight on to login.
        FirstLaunchActivity login = openLoginAndConnect(WINDOW, WINDOW_PSWD);
        assertEquals(RepairCaseActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(api.isLoggedIn(WINDOW));
    }

    @Test
    public void wifiBroadcastsShowNotReadyThenLogIn() {
        Preferences.setSettingValueOfStatement(true);
        Preferences.setSettingValueOfEmail(REPAIRMAN);
        Preferences.setSettingValueOfPSWD(REPAIRMAN_PSWD);
        FirstLaunchActivity login = start(FirstLaunchActivity.class, null);
        // With no active network set, the disconnected Wi-Fi broadcast is taken as offline and
        // shows the not-ready dialog.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        login.sendBroadcast(wifi(NetworkInfo.State.DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShows(login.getString(R.string.internet_not_ready)));

        // The connected Wi-Fi broadcast starts the server check and the automatic login with the
        // saved repairman credentials, and the not-ready dialog is closed.
        login.sendBroadcast(wifi(NetworkInfo.State.CONNECTED));
        assertEquals(RepairCaseActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertFalse(dialogShows(login.getString(R.string.internet_not_ready)));
    }

    private static Intent wifi(NetworkInfo.State state) {
        // The detailed state follows the given state; the info is built as Wi-Fi type, subtype 0,
        // marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }
}
