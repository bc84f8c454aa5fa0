/*
 * Drives the settings screen of the running app against an in-process backend and checks logout,
 * phone change and password change. Each check looks at both the server's stored data and the
 * local preferences. Every test starts from setUp, which stores bob's sign-in values, launches the
 * main pager and waits until a device id is stored. It then taps the settings button and follows
 * to the detail pager kept in settings. Dialog-driven steps wait for a dialog whose visible text
 * contains an expected string, so a test moves on only once the app has shown that prompt or
 * result.
 */
package com.ralrano.views;

import static com.ralrano.model.login.AccountTesting.follow;
import static com.ralrano.model.login.AccountTesting.launch;
import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.model.login.AccountTesting.user;
import static com.ralrano.model.login.AccountTesting.waitForStart;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.midh.MidhDetailPager;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The account parts of the settings page (home screen, settings tile): logging out
 * (SettingMainView) and changing the password (SettingUserView).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAccountTest {

    /**
     * Backend shared by setup and assertions; tests read its user records and device list directly
     * to see what the app changed.
     */
    private BackendServer server;
    /**
     * Token issued to bob at setup; the logout test later checks that the server no longer maps it
     * to any user.
     */
    private String token;
    private MidhDetailPager settings;

    @Before
    public void setUp() {
        server = backend();
        token = server.issueToken(user(server, "bob"));
        // Written before launch, so the pager starts with this token, account and password already
        // stored; the password test expects the stored password to move from bob-pass-2 to
        // bob-pass-3.
        Preferences.putString("token", token);
        Preferences.putString("account_name", "bob");
        Preferences.putString("password", "bob-pass-2");
        MPSMainPager main = launch(MPSMainPager.class);
        // Settings is only tapped once a non-empty device_id is stored.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Preferences.getString("device_id", "").length() > 0;
            }
        });
        main.findViewById(R.id.midh_setting_btn).performClick();
        // The pager every test clicks through and reads resource strings from.
        settings = follow(main, MidhDetailPager.class);
    }

    @After
    public void tearDown() {
        settle();
    }

    /**
     * Waits until the newest dialog is showing and any text under its window's decor view contains
     * text, then returns it. Only the latest dialog is inspected, so an older dialog left open
     * stops matching once a newer one appears.
     */
    private static Dialog waitForDialogWith(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.isShowing()
                        && screenText(latest.getWindow().getDecorView()).contains(text);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        // Logout asks for confirmation first: the wait keys on the confirmation message, and only
        // the positive button ends the session.
        settings.findViewById(R.id.setting_logout_btn).performClick();
        waitForDialogWith(settings.getString(ralrano.core.R.string.login_out_msg))
                .findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        // Confirming is expected to start another activity, and that activity must be the login
        // pager.
        waitForStart(settings);
        follow(settings, BaseLoginPager.class);
        // Logout must clear the local token, make the server forget it and leave the backend with
        // zero device records.
        assertEquals("", Preferences.getString("token", ""));
        assertNull(server.userOf(token));
        assertEquals(0, server.data().getAsJsonArray("devices").size());
    }

    @Test
    public void userPageChangesThePhoneToA17Number() {
        // ue_id is taken from the backend's own record of bob before the user page opens, so the
        // phone edit refers to that record.
        Preferences.putString("ue_id", user(server, "bob").get("ue_id").getAsString());
        settings.findViewById(R.id.setting_head_layout).performClick();
        settings.findViewById(R.id.setting_mobile_layout).performClick();
        Dialog form = waitForDialogWith(settings.getString(ralrano.core.R.string.edit_user_modify_phone));
        ((EditText) form.findViewById(R.id.change_user_name)).setText("17712345678");
        form.findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        waitForDialogWith(settings.getString(ralrano.core.R.string.change_phone_success));
        assertEquals("17712345678", user(server, "bob").get("phone").getAsString());
    }

    /**
     * Opens the user page and then the password row, fills the old, new and repeated passwords and
     * confirms. It returns the form so callers can check whether it stayed open.
     */
    private Dialog changePassword(String old, String fresh, String again) {
        settings.findViewById(R.id.setting_head_layout).performClick();
        settings.findViewById(R.id.setting_password_layout).performClick();
        Dialog form = waitForDialogWith(settings.getString(ralrano.core.R.string.edit_user_modify_password));
        ((EditText) form.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) form.findViewById(R.id.new_pwd)).setText(fresh);
        ((EditText) form.findViewById(R.id.re_pwd)).setText(again);
        form.findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        return form;
    }

    @Test
    public void userPageChangesThePassword() {
        // The old password matches what setUp stored and both new entries agree, so the change
        // should go through.
        changePassword("bob-pass-2", "bob-pass-3", "bob-pass-3");
        waitForDialogWith(settings.getString(ralrano.core.R.string.change_password_success));
        assertEquals("bob-pass-3", user(server, "bob").get("password").getAsString());
        assertEquals("bob-pass-3", Preferences.getString("password", ""));
        // The user page is expected to show the password masked as ten asterisks followed by a
        // line break.
        assertTrue(screenText(settings.findViewById(R.id.user_root_layout)).contains("**********\n"));
    }

    @Test
    public void userPageCatchesMismatchedNewPasswords() {
        // The new and repeated passwords differ, so the test expects a toast, the form still
        // showing and bob's server password unchanged.
        Dialog form = changePassword("bob-pass-2", "bob-pass-3", "bob-pass-4");
        assertEquals(settings.getString(ralrano.core.R.string.change_password_not_equal),
                ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals("bob-pass-2", user(server, "bob").get("password").getAsString());
    }
}
