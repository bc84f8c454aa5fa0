/*
 * Opens the first achievement page for an engineer and a non-engineer and checks the profile card
 * and the pager's title. alice gets midh_position 1 after logIn and before the pager opens, and
 * her title carries a month. bob, without it, gets the tip and a different title. imageOf and text
 * read a drawable's resource id and a TextView's string.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.midh.MidhDetailPager;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first achievement page: the profile card, and the month it gives the title. */
@RunWith(RobolectricTestRunner.class)
public class MidhUserInfoFragmentTest {

    private static int imageOf(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void engineerSeesCreditsFlowersAndTheMonthInTheTitle() {
        logIn("alice");
        // Stored before the pager opens, so its title and card are built with it.
        Preferences.putInt("midh_position", 1);
        MidhDetailPager pager = openAchievements();
        View page = showPage(pager, 0).getView();
        // 365 is alice's credit figure, and waiting for it means the profile has loaded.
        waitForText(page, "365");
        assertEquals("高级维修技师", text(page, R.id.user_name_zhiwei));
        assertEquals("狮子座", text(page, R.id.user_xingzuo_tv));
        assertEquals("我的开业时长: 1年3个月", text(page, R.id.user_time));
        assertEquals("本月新增35分", text(page, R.id.user_xinzen_tv));
        // The sign image has to match the sign text above it.
        assertEquals(R.drawable.midh_constellation_shizi, imageOf(page, R.id.user_xingzuo_img));
        assertEquals(R.drawable.midh_honor_zhuanshi, imageOf(page, R.id.user_degnji_img));
        // With the position set, the pager's title carries the month number, here 5.
        assertEquals("Achievements for month 5",
                ((TextView) pager.findViewById(R.id.midh_achievement_title)).getText().toString());
    }

    @Test
    public void othersGetTheTipAndAMissingSignKeepsTheUnknownOne() {
        logIn("bob");
        MidhDetailPager pager = openAchievements();
        View page = showPage(pager, 0).getView();
        waitForText(page, "120");
        // bob's opening time gives a different phrase from alice's years and months.
        assertEquals("我的开业时长: 刚开业", text(page, R.id.user_time));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ui_nonenigneer_tip).getVisibility());
        // Without a sign the text is empty and the unknown image stays.
        assertEquals("", text(page, R.id.user_xingzuo_tv));
        assertEquals(R.drawable.midh_constellation_unknown, imageOf(page, R.id.user_xingzuo_img));
        assertEquals("个人信息", ((TextView) pager.findViewById(R.id.midh_achievement_title)).getText().toString());
    }
}
