package com.ralrano.model.home;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.waitForText;
import static com.ralrano.testing.MainTestSupport.badgeOf;
import static com.ralrano.testing.MainTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.MPSApplication;
import com.ralrano.graph.GraphArcView;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The home page, the start content of the builds without their own home (this build opens it
 * from the side menu): urgent task, GEI, the all-tasks page and the GEI page.
 */
@RunWith(RobolectricTestRunner.class)
public class MPSHomeFragmentTest {

    private BackendServer server;
    private MPSMainPager main;
    private View home;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        logIn(server, "alice");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        home = main.getSupportFragmentManager().findFragmentByTag(MPSHomeFragment.TAG).getView();
        final GraphArcView arc = (GraphArcView) home.findViewById(R.id.teiArcView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return arc.getTeiValue() == 63.5f
                        && ((ListView) home.findViewById(R.id.home_urgent_list)).getAdapter().getCount() == 3;
            }
        });
    }

    @Test
    public void homeShowsTheMostUrgentTaskWithItsItemsAndOpensAllTasks() {
        assertEquals("Brake service refresher", ((TextView) home.findViewById(R.id.home_urgent_title)).getText().toString());
        ListView items = (ListView) home.findViewById(R.id.home_urgent_list);
        shadowOf(items).populateItems();
        String rows = screenText(items);
        assertTrue(rows, rows.contains("40%\nBrake system basics") && rows.contains("Brake system quiz")
                && rows.contains("Workshop feedback"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_all_btn).getVisibility());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView badge = (TextView) badgeOf(home.findViewById(R.id.title_left_btn));
                // The home's count and the main screen's count both write this badge; either may come last.
                return badge != null && ("5".equals(badge.getText().toString()) || "3".equals(badge.getText().toString()));
            }
        });

        home.findViewById(R.id.home_all_btn).performClick();
        Intent all = nextStarted(MPSHomeAllTaskPager.class);
        MPSHomeAllTaskPager pager = Robolectric.buildActivity(MPSHomeAllTaskPager.class, all).setup().get();
        Fragment tasks = pager.getSupportFragmentManager().findFragmentById(R.id.urgent_content_frame);
        assertTrue(tasks instanceof MPSTaskFragment);
        assertTrue(tasks.getArguments().getBoolean("from_home_all"));
    }

    @Test
    public void geiPageShowsTheFiguresAndTheRank() {
        home.findViewById(R.id.gei_rank_layout).performClick();
        Intent intent = nextStarted(MPSGEIPager.class);
        assertTrue(intent.getBooleanExtra("show_rank_first", false));
        assertEquals("37.5%", intent.getStringExtra("accuracy_percent"));
        assertEquals(3, intent.getIntExtra("rank_company", 0));
        // The rank moved since the home page asked: the page refreshes it.
        server.data().getAsJsonObject("main_gei").getAsJsonObject("1001").addProperty("rank", 2);
        final MPSGEIPager gei = Robolectric.buildActivity(MPSGEIPager.class, intent).setup().get();
        final String rank = gei.getString(R.string.model_gei_rank, 2, 42);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(gei.findViewById(R.id.gei_root_layout)).contains(rank);
            }
        });
        String page = screenText(gei.findViewById(R.id.gei_root_layout));
        assertTrue(page, page.contains("63.5") && page.contains(gei.getString(R.string.model_gei_contribution, "7"))
                && page.contains(gei.getString(R.string.model_gei_accuracy, "37.5%")));
    }

    @Test
    public void theTaskListStillRefreshesAfterTheAllTasksPageCloses() {
        MPSTaskFragment tasks = new MPSTaskFragment();
        main.switchContent(tasks, MPSTaskFragment.TAG);
        waitForText(main, "Model X launch");
        home.findViewById(R.id.home_all_btn).performClick();
        Robolectric.buildActivity(MPSHomeAllTaskPager.class, nextStarted(MPSHomeAllTaskPager.class)).setup().pause().stop().destroy();
        server.data().getAsJsonArray("learning_tasks").get(0).getAsJsonObject().addProperty("title", "Model X launch day");
        // As NetStateService does once saved progress reaches the server.
        ((OnTaskRefreshListener) MPSTaskFragment.listeners.getListener()).onTaskRefresh();
        waitForText(main, "Model X launch day");
    }

    @Test
    public void figuresStillComeWhenTheAdminGuidePausesTheScreenDuringTheFirstLoad() {
        Preferences.putBoolean("admin_permisson", true);
        MPSApplication.hasShowSuperGuide = false;
        // The backend answers nothing until the guide has paused the screen.
        synchronized (server) {
            main = Robolectric.buildActivity(MPSMainPager.class).setup().pause().get();
        }
        assertTrue(nextStarted(MPSSuperPager.class) != null);
        final GraphArcView arc = (GraphArcView) main.getSupportFragmentManager().findFragmentByTag(MPSHomeFragment.TAG)
                .getView().findViewById(R.id.teiArcView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return arc.getTeiValue() == 63.5f;
            }
        });
    }

    private Intent nextStarted(Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }
}
