package com.ralrano.model.login;

import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The base build's login page (the token-expired path opens it) and the layouts that share its form. */
@RunWith(RobolectricTestRunner.class)
public class MPSLoginPagerTest {

    @After
    public void restorePackage() {
        AppConfig.getConfig().setAppPackageName(AppConfig.MIDH_PACKAGE);
    }

    @Test
    public void baseLoginPageShowsItsWordsAndOtherBuildsHideTheDomainField() {
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        MPSLoginPager base = Robolectric.buildActivity(MPSLoginPager.class).setup().get();
        String shown = screenText(base.getWindow().getDecorView());
        assertTrue(shown, shown.contains("User name\nPassword\nCompany domain\nLog in\nForgot password?\nRegister\n"));
        assertTrue(base.findViewById(R.id.et_login_domain).isShown());

        AppConfig.getConfig().setAppPackageName(AppConfig.RYBBABY_PACKAGE);
        MPSLoginPager_Custom rybbaby = Robolectric.buildActivity(MPSLoginPager_Custom.class).setup().get();
        shown = screenText(rybbaby.getWindow().getDecorView());
        assertTrue(shown, shown.contains("User name\nPassword\nLog in\n"));
        assertFalse(rybbaby.findViewById(R.id.et_login_domain).isShown());
    }
}
