/*
 * Drives the settings screen and the password-change screen after a real login through the base
 * class's logIn. Every test goes through openSettings: the case list's top-left button leads to
 * settings, and settings' change-password row leads to ChangePasswordActivity. Each next activity
 * is built by hand from the intent the previous one fired. Assertions read both the views and the
 * test API server's recorded state (token state, stored password). The password test ends on a
 * fresh login screen, using SignInTest's static helpers.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import static com.cyratro.keelungsmartlamprepairrequestplatform.SignInTest.connectedLogin;
import static com.cyratro.keelungsmartlamprepairrequestplatform.SignInTest.logInByHand;
import static com.cyratro.keelungsmartlamprepairrequestplatform.SignInTest.text;
import static com.cyratro.keelungsmartlamprepairrequestplatform.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/**
 * Settings (reached from the case list): email and version, notification switch, statement, and
 * changing the password.
 */
public class SettingsTest extends ScreenTest {

    /**
     * Robolectric does not start the activity a click asks for, so nextStarted captures the intent
     * the list fired and start builds settings from it. The list stays registered in the base
     * class and is destroyed after the test.
     */
    private static SettingActivity openSettings(String email, String password) {
        RepairCaseActivity list = logIn(email, password);
        click(list.findViewById(R.id.left_top_button));
        return start(SettingActivity.class, nextStarted(list));
    }

    /**
     * Always logs in as the officer, so the old-password checks in the tests below compare against
     * OFFICER_PSWD.
     */
    private static ChangePasswordActivity openChangePassword() {
        SettingActivity settings = openSettings(OFFICER, OFFICER_PSWD);
        click(settings.findViewById(R.id.viewChangePSWD));
        return start(ChangePasswordActivity.class, nextStarted(settings));
    }

    /** The error text under a field, or null when it is not shown. */
    private static String error(ChangePasswordActivity act, int id) {
        TextView view = act.findViewById(id);
        // Returning null for a hidden error row makes assertEquals against a message fail, instead
        // of matching stale text left in a hidden view.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void settingsShowEmailAndVersionAndHideSwitchFromOfficer() {
        // The officer is the role shown here with the notification row hidden; the window role in
        // the next test shows it.
        SettingActivity settings = openSettings(OFFICER, OFFICER_PSWD);
        assertEquals(OFFICER, text(settings, R.id.textViewEmail));
        assertEquals("版本 1.0", text(settings, R.id.version));   // the manifest's versionName
        assertEquals(View.GONE, settings.findViewById(R.id.viewNotificationSetting).getVisibility());
    }

    @Test
    public void notificationSwitchSendsAndStoresState() {
        SettingActivity settings = openSettings(WINDOW, WINDOW_PSWD);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewNotificationSetting).getVisibility());
        View notify = settings.findViewById(R.id.switchNotificationSetting);
        // The switch reaches the server off the main thread and click only idles the looper once,
        // so the test waits for the stored preference to flip before reading the server's token
        // state.
        click(notify);
        waitFor(() -> !Preferences.getSettingValueOfFcmNotify());
        assertEquals("disable", api.getTokenState(WINDOW));

        // A second click turns notifications back on, which checks that the switch toggles both
        // ways in the preference and on the server.
        click(notify);
        waitFor(Preferences::getSettingValueOfFcmNotify);
        assertEquals("enable", api.getTokenState(WINDOW));
    }

    @Test
    public void statementOpensFromSettingsWithoutAgreeControls() {
        SettingActivity settings = openSettings(REPAIRMAN, REPAIRMAN_PSWD);
        // This is the same statement layout as on the login screen, but opened from settings its
        // send button stays hidden.
        click(settings.findViewById(R.id.viewStatement));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_view_statement).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.send_button_statement).getVisibility());

        // Back closes the statement overlay instead of leaving settings, so the activity is not
        // finishing afterwards.
        settings.onBackPressed();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_view_statement).getVisibility());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void changePasswordChecksOldNewAndConfirm() {
        ChangePasswordActivity change = openChangePassword();
        View send = change.findViewById(R.id.send_button);
        // Each check fires while typing, before any send: a wrong old password, a new password
        // equal to the old one, then a confirmation that differs from the new one. Each of these
        // keeps send disabled.
        type(change, R.id.editTextPswdOld, "Wrong123");
        assertEquals(change.getString(R.string.warning_msg_old_pswd_not_match),
                error(change, R.id.textViewErrorMsgOriginalPSWD));
        assertFalse(send.isEnabled());

        type(change, R.id.editTextPswdOld, OFFICER_PSWD);
        type(change, R.id.editTextPswdNew, OFFICER_PSWD);
        assertEquals(change.getString(R.string.warning_msg_new_pswd_the_same_prevoius),
                error(change, R.id.textViewErrorMsgPswdNew));
        assertFalse(send.isEnabled());

        type(change, R.id.editTextPswdNew, "Officer789");
        // Officer780 differs from Officer789 only in its last character, which is enough to fail
        // the confirm match.
        type(change, R.id.editTextPswdConfirm, "Officer780");
        assertEquals(change.getString(R.string.warning_msg_new_pswd_the_same_confirm),
                error(change, R.id.textViewErrorMsgConfirmPSWD));
        assertFalse(send.isEnabled());
    }

    @Test
    public void changedPasswordIsSentThenLogsInFromLoginScreen() {
        ChangePasswordActivity change = openChangePassword();
        type(change, R.id.editTextPswdOld, OFFICER_PSWD);
        type(change, R.id.editTextPswdNew, "Officer789");
        type(change, R.id.editTextPswdConfirm, "Officer789");
        assertTrue(change.findViewById(R.id.send_button).isEnabled());
        click(change.findViewById(R.id.send_button));

        // The completion screen only starts after the server has answered the send, and
        // nextStarted waits up to 15 s for that.
        CommandCompletedActivity done = start(CommandCompletedActivity.class, nextStarted(change));
        // After a successful change the app clears the saved password and token but keeps the
        // email, so the login screen later shows the email with an empty password field.
        assertEquals("Officer789", api.getPassword(OFFICER));
        assertEquals("", Preferences.getSettingValueOfPSWD());
        assertEquals("", Preferences.getToken());
        List<String> texts = visibleTexts(done.getWindow().getDecorView());
        assertTrue(texts.contains(done.getString(R.string.success)));
        assertTrue(texts.contains(done.getString(R.string.back_to_homepage)));

        // The completion page moves on after 3 s of looper time; idleFor advances the paused
        // looper's clock instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(FirstLaunchActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // A new login screen, once connected, must accept the new password and lead to the case
        // list, proving the server really stored it.
        FirstLaunchActivity login = connectedLogin();
        assertEquals(OFFICER, text(login, R.id.email_input));
        assertEquals("", text(login, R.id.password_input));
        assertEquals(RepairCaseActivity.class.getName(),
                logInByHand(login, OFFICER, "Officer789").getComponent().getClassName());
    }
}
