package com.ralrano.model.login;

import static com.ralrano.model.login.AccountTesting.follow;
import static com.ralrano.model.login.AccountTesting.launch;
import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.model.login.AccountTesting.user;
import static com.ralrano.model.login.AccountTesting.waitForStart;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Carol still has her default password: logging in sends her to change it first. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordPagerTest {

    private BackendServer server;
    private ChangePasswordPager page;

    @Before
    public void setUp() {
        server = backend();
        BaseLoginPager login = launch(BaseLoginPager.class);
        ((EditText) login.findViewById(R.id.login_user_input)).setText("carol");
        ((EditText) login.findViewById(R.id.login_psd_input)).setText("carol-default");
        login.findViewById(R.id.login_btn).performClick();
        // The login answer arrives asynchronously, so the started intent is awaited before follow
        // takes it.
        waitForStart(login);
        page = follow(login, ChangePasswordPager.class);
    }

    @After
    public void tearDown() {
        settle();
    }

    private void change(String old, String fresh, String again) {
        ((EditText) page.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) page.findViewById(R.id.new_pwd)).setText(fresh);
        ((EditText) page.findViewById(R.id.renew_pwd)).setText(again);
        page.findViewById(R.id.submit_new_pwd).performClick();
    }

    @Test
    public void newPasswordIsSetAndTheMainScreenOpens() {
        // The page first shows the warning that the default password must be changed.
        assertTrue(screenText(page.getWindow().getDecorView())
                .contains(page.getString(ralrano.core.R.string.change_default_pwd_worn)));
        change("carol-default", "carol-new-9", "carol-new-9");
        final String success = page.getString(ralrano.core.R.string.change_password_success);
        // The dialog is checked both for showing and for the success text, so an earlier dialog
        // that is still the latest does not pass.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.isShowing()
                        && screenText(latest.getWindow().getDecorView()).contains(success);
            }
        });
        // Only the dialog's positive button leads on to the main screen.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        follow(page, MPSMainPager.class);
        assertEquals("carol-new-9", user(server, "carol").get("password").getAsString());
        assertEquals(30, user(server, "carol").get("approved_status").getAsInt());
    }

    @Test
    public void mismatchedNewPasswordsAreCaughtOnThePage() {
        change("carol-default", "carol-new-9", "carol-new-8");
        assertEquals(page.getString(ralrano.core.R.string.change_password_not_equal),
                ShadowToast.getTextOfLatestToast());
        // The mismatch is caught on the page, so the server record keeps the default password.
        assertEquals("carol-default", user(server, "carol").get("password").getAsString());
    }
}
