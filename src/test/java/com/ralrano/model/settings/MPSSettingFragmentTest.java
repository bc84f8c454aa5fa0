/*
 * Drives the settings fragment of the main pager under Robolectric, against a BackendServer
 * instance created for each test. Each test sets the app package in AppConfig, logs a user in,
 * builds MPSMainPager and taps the side menu's head icon to show the fragment found by
 * MPSSettingFragment.TAG. The settings pages share one ViewFlipper, so the helpers look a page up
 * by its root layout inside the fragment view and open rows by clicking them and idling the main
 * looper. Dialog edits call editInDialog and then waitForMessage, in that order, because the wait
 * reads whichever dialog is latest. Checks then read screen text, Preferences and the server's
 * stored data.
 */
package com.ralrano.model.settings;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.MainTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/** The settings, opened from the side menu's head: its main page and the pages it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MPSSettingFragmentTest {

    /**
     * Replaced for every test in setUp; openSettings logs in against it and tests read its
     * requests and data back.
     */
    private BackendServer server;
    /**
     * The logged-in user's record as the server holds it; the edit test reads email and real_name
     * from it to see that a change reached the server.
     */
    private JsonObject alice;
    private MPSMainPager main;
    /**
     * Root view of the settings fragment; it stays null until openSettings has run, so every
     * helper below needs openSettings first.
     */
    private View settings;

    @Before
    public void setUp() {
        server = backend();
    }

    private void openSettings(String pkg) {
        // The package is set before login and before the activity is built, because the build's
        // package decides which rows the settings page shows; the camp and about tests pick their
        // package for that reason.
        AppConfig.getConfig().setAppPackageName(pkg);
        alice = logIn(server, "alice");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.headDefaultIcon).performClick();
        // Idling runs the pending fragment transaction, so the lookup by tag on the next line
        // finds the fragment and its view.
        ShadowLooper.idleMainLooper();
        settings = main.getSupportFragmentManager().findFragmentByTag(MPSSettingFragment.TAG).getView();
    }

    /**
     * Searches only inside the settings fragment's view, so ids used elsewhere in the main pager
     * are not matched.
     */
    private View page(int id) {
        return settings.findViewById(id);
    }

    /**
     * Rows are looked up under the main page's root layout; idling afterwards runs the page switch
     * before callers inspect the flipper.
     */
    private void openRow(int rowId) {
        page(R.id.main_root_layout).findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Falls back to an empty string when the latest dialog has no message view, so
     * waitForMessage's comparison simply fails while a wait dialog is on top instead of throwing.
     */
    private static String dialogMessage() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_message);
        return message == null ? "" : message.getText().toString(); // the wait dialog has none
    }

    /**
     * Opens the edit dialog of a user-page row, types the value and confirms; it does not wait for
     * the server's reply, which is left to waitForMessage.
     */
    private void editInDialog(int rowId, final String value) {
        ((View) page(R.id.user_root_layout).findViewById(rowId)).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.change_user_name);
        input.setText(value);
        dialog.findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
    }

    /**
     * Polls until the latest dialog is showing with exactly the given message, then dismisses it
     * before the test goes on.
     */
    private void waitForMessage(final int messageId) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog.isShowing() && main.getString(messageId).equals(dialogMessage());
            }
        });
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void userPageShowsTheProfileAndEditsEmailAndName() {
        openSettings(AppConfig.MIDH_PACKAGE);
        String mainPage = screenText(page(R.id.main_root_layout));
        // The main page already shows the user's name and phone before the user page is opened.
        assertTrue(mainPage, mainPage.contains("Alice Wang") && mainPage.contains("13800000001"));
        openRow(R.id.setting_head_layout);
        // Child 1 of the flipper is the user page; child 0 is the main page, as the check after
        // the back button shows.
        assertEquals(1, ((ViewFlipper) page(R.id.view_flipper)).getDisplayedChild());
        final View user = page(R.id.user_root_layout);
        // The profile fills in after a request, so the test waits for the company name before
        // reading the rest.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(user).contains("Midh Shanghai East");
            }
        });
        // Position and staff ID render as label, newline, value; the gender row must not appear
        // for this package.
        String profile = screenText(user);
        assertTrue(profile, profile.contains("Position\nService advisor+Trainer") && profile.contains("Staff ID\nE-1001")
                && !profile.contains("Gender") && profile.contains("alice@midh.example"));

        // An address another user already has is refused and the app shows the already-exists
        // message; the retry with a free address succeeds.
        editInDialog(R.id.setting_email_layout, "bob@midh.example");
        waitForMessage(ralrano.core.R.string.edit_user_email_exist);
        editInDialog(R.id.setting_email_layout, "alice.wang@midh.example");
        waitForMessage(ralrano.core.R.string.change_email_success);
        // The new address must reach both the server record and the email label on the user page.
        assertEquals("alice.wang@midh.example", alice.get("email").getAsString());
        assertEquals("alice.wang@midh.example", ((TextView) user.findViewById(R.id.setting_email)).getText().toString());

        editInDialog(R.id.setting_realname_rl, "Alice Li");
        waitForMessage(ralrano.core.R.string.change_name_success);
        assertEquals("Alice Li", alice.get("real_name").getAsString());
        // Going back flips to child 0, and the main page's account label must already carry the
        // new name.
        user.findViewById(R.id.setting_user_title_leftbtn).performClick();
        assertEquals(0, ((ViewFlipper) page(R.id.view_flipper)).getDisplayedChild());
        assertEquals("Alice Li", ((TextView) page(R.id.main_root_layout).findViewById(R.id.setting_account)).getText().toString());
    }

    @Test
    public void themeChangeRepaintsTheMainScreen() {
        openSettings(AppConfig.MIDH_PACKAGE);
        // Picking the pure theme marks its label as in use, stores 2 under theme_id and repaints
        // the main pager at once.
        openRow(R.id.setting_theme_layout);
        TextView pure = (TextView) page(R.id.theme_root_layout).findViewById(R.id.setting_theme_pure_statu);
        pure.performClick();
        assertEquals(main.getString(ralrano.core.R.string.setting_subject_using), pure.getText().toString());
        assertEquals(2, Preferences.getInt("theme_id", 0));
        // The themed background sits on the content frame's parent; the head image is hidden under
        // this theme.
        View background = (View) main.findViewById(R.id.content_frame).getParent();
        assertEquals(R.drawable.ic_v4_theme_pure_main_bg, shadowOf(background.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.head_image).getVisibility());
    }

    @Test
    public void campIsChosenFromTheCompanyList() {
        // Only the builds with camps show the row.
        openSettings(AppConfig.FUTURE_PACKAGE);
        // The camp row needs a package with camps, hence FUTURE_PACKAGE in openSettings.
        openRow(R.id.setting_encampment_layout);
        View camps = page(R.id.more_encampment_layout);
        final ListView list = (ListView) camps.findViewById(R.id.setting_encampment_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows mean the company's camp list has arrived.
                return list.getAdapter().getCount() == 3;
            }
        });
        // Saving before picking a camp sends nothing.
        camps.findViewById(R.id.setting_encampment_title_rightbtn).performClick();
        // Tapping save before any camp is picked must not post a choice to the server.
        assertFalse(server.requests().contains("POST /api/custom/company/camps/"));

        // Picking item 1 and saving stores org id 32 on the server and in AppConfig, names the
        // camp on the main page and sets skin_id to 2.
        shadowOf(list).performItemClick(1);
        camps.findViewById(R.id.setting_encampment_title_rightbtn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "North camp".equals(((TextView) page(R.id.main_root_layout).findViewById(R.id.setting_encampment_name)).getText().toString());
            }
        });
        assertEquals("32", server.data().getAsJsonObject("main_camp_choices").get("alice").getAsString());
        assertEquals("32", AppConfig.getMyEncampmentCheckedOrgId());
        assertEquals(2, Preferences.getInt("skin_id", 0));
    }

    @Test
    public void aboutAndSystemPages() throws Exception {
        // The about row belongs to the base build; the others show the version instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The base package is used because only it shows the about row.
        openSettings(AppConfig.PKG_BASE);
        openRow(R.id.setting_aboutus_layout);
        View about = page(R.id.about_root_layout);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.setting_version)).getText().toString());
        about.findViewById(R.id.setting_website).performClick();
        // The website click may start other activities first, so started intents are drained until
        // a VIEW intent turns up.
        Intent web;
        do {
            web = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(web.getAction()));
        assertEquals(Uri.parse("http://www.appvendor.example"), web.getData());
        about.findViewById(R.id.setting_about_title_leftbtn).performClick();

        openRow(R.id.setting_more_layout);
        View more = page(R.id.more_root_layout);
        String storage = ((TextView) more.findViewById(R.id.setting_sdcard_stroage)).getText().toString();
        // The storage label is two numbers, each made of digits, dots or commas and followed by G,
        // joined by a slash.
        assertTrue(storage, storage.matches("[\\d.,]+G/[\\d.,]+G"));
        ((CompoundButton) more.findViewById(R.id.setting_2g3g_download_switch)).setChecked(true);
        // The switch writes can_download as soon as it flips; no save step is needed.
        assertTrue(Preferences.getBoolean("can_download", false));

        // A file under the app's external media folder, which the clear-download row must delete
        // once its confirmation dialog is accepted.
        File media = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AppConfig.PKG_BASE + "/files/media/lesson.mp4");
        media.getParentFile().mkdirs();
        assertTrue(media.createNewFile());
        more.findViewById(R.id.setting_clear_download_layout).performClick();
        // Idling shows the confirmation dialog before its positive button is looked up.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        assertFalse(media.exists());
    }
}
