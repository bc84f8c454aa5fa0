package com.ralrano.model.login;

import static com.ralrano.model.login.AccountTesting.follow;
import static com.ralrano.model.login.AccountTesting.lastMessage;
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.services.GetPasswdCountDownService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Finding a password from the login page's find-password button (this build, midh). */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordPagerTest {

    private BackendServer server;
    private BaseLoginPager login;
    private ServiceController<GetPasswdCountDownService> countdown;

    @Before
    public void setUp() {
        server = backend();
        login = launch(BaseLoginPager.class);
    }

    @After
    public void tearDown() {
        if (countdown != null) {
            countdown.destroy();
        }
        settle();
    }

    /** From the login page to the find-password page, which then sends the code. */
    private FindPasswordPager askCodeFor(String username) {
        ((EditText) login.findViewById(R.id.login_user_input)).setText(username);
        login.findViewById(R.id.find_psd_btn).performClick();
        waitForStart(login);
        final FindPasswordPager page = follow(login, FindPasswordPager.class);
        page.findViewById(R.id.get_mask_btn).performClick();
        countdown = Robolectric.buildService(GetPasswdCountDownService.class,
                shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.passwd_title_lay).getVisibility() == View.VISIBLE;
            }
        });
        return page;
    }

    private static void confirm(FindPasswordPager page, String code) {
        ((EditText) page.findViewById(R.id.passwd_mask_code_edt)).setText(code);
        page.findViewById(R.id.passwd_confirm_btn).performClick();
    }

    @Test
    public void aliceGetsACodeByPhoneAndANewPassword() {
        FindPasswordPager page = askCodeFor("alice");
        Button resend = (Button) page.findViewById(R.id.get_mask_btn);
        assertTrue(resend.getText().toString(), resend.getText().toString().matches("(59|60)S"));
        String shown = screenText(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains(page.getString(ralrano.core.R.string.passwd_input_mask_title1)
                + "\n13800000001"));

        confirm(page, lastMessage(server).get("code").getAsString());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.isShowing() && latest.findViewById(R.id.passwd_lable2) != null;
            }
        });
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(screenText(done.getWindow().getDecorView()).contains(
                page.getString(ralrano.core.R.string.passwd_to_phone) + "13800000001"));
        String sent = lastMessage(server).get("password").getAsString();
        assertEquals(sent, user(server, "alice").get("password").getAsString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(page.getString(ralrano.core.R.string.quick_ex_get_mask), resend.getText().toString());
    }

    @Test
    public void carolGetsTheCodeByMailAndAWrongCodeIsRefused() {
        FindPasswordPager page = askCodeFor("carol");
        String shown = screenText(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains(page.getString(ralrano.core.R.string.passwd_input_mask_title)
                + "\ncarol@midh.example"));

        confirm(page, "not-the-code");
        final String message = page.getString(ralrano.core.R.string.passwd_mask_cod_invalid);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("carol-default", user(server, "carol").get("password").getAsString());
    }

    @Test
    public void emptyUserNameIsAskedForFirst() {
        ((EditText) login.findViewById(R.id.login_user_input)).setText("");
        login.findViewById(R.id.find_psd_btn).performClick();
        assertEquals(login.getString(ralrano.core.R.string.find_psd_username_empty),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
