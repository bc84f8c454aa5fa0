/*
 * Robolectric tests of the notice creator, run against the BackendServer from backend(). setUp
 * logs in a manager and opens the creator from the admin home. It types the notice text on the
 * first step, moves to the second step and picks a category and one receiver, so every test starts
 * on the publish step. pickDate drives the date-time dialog by searching its view tree for the
 * DatePicker and the OK button. The tests check the task the server stores, the deadline text, the
 * step shown after recreation, and the refusals of a start time not later than now and of a blank
 * title.
 */
package com.ralrano.model.admin.create;

import static com.ralrano.model.admin.AdminTestSupport.clickPositive;
import static com.ralrano.model.admin.AdminTestSupport.createFromAdminHome;
import static com.ralrano.model.admin.AdminTestSupport.dialogWith;
import static com.ralrano.model.admin.AdminTestSupport.learnerTaskTitles;
import static com.ralrano.model.admin.AdminTestSupport.logInManager;
import static com.ralrano.model.admin.AdminTestSupport.pickMember;
import static com.ralrano.model.admin.AdminTestSupport.pickType;
import static com.ralrano.model.admin.AdminTestSupport.publishedTask;
import static com.ralrano.model.admin.AdminTestSupport.step;
import static com.ralrano.model.admin.AdminTestSupport.tap;
import static com.ralrano.model.admin.AdminTestSupport.type;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Creating a notice from the admin home: its text, then title, category, receivers, deadline, publish. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateNoticePagerTest {

    private BackendServer server;
    private SuperCreateNoticePager pager;
    /**
     * The second step's view, left by setUp with a category and a receiver already chosen; each
     * test works on it.
     */
    private View publish;

    @Before
    public void setUp() {
        server = backend();
        logInManager(server);
        pager = createFromAdminHome(R.id.create_entry_notice, SuperCreateNoticePager.class);
        View text = step(pager, SuperCreateNoticeFragment1.class);
        type(text, R.id.create_content_edit, "The showroom closes at 18:00 this Friday.");
        // The title bar's right button moves from the text step to the publish step.
        tap(text.findViewById(R.id.titlebar_right_btn));
        publish = step(pager, SuperCreateNoticeFragment2.class);
        tap(publish.findViewById(R.id.create_type_btn));
        pickType(pager, "Customer care");
        tap(publish.findViewById(R.id.create_sendto_btn));
        pickMember(pager, "Alice Wang");
    }

    /** The date-time picker the row opened: the date set on its date page, then OK. */
    private static void pickDate(Calendar day) {
        // Idling the main looper first lets the dialog opened by the preceding tap be shown, so it
        // is the latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = find(picker.getWindow().getDecorView(), DatePicker.class);
        // A null day leaves the picker's current date, which the start-time test uses to choose a
        // time that is not later than now.
        if (day != null) {
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
        for (Button b : findAll(picker.getWindow().getDecorView())) {
            // Buttons are matched by the platform's OK label, and every matching button in the
            // dialog is tapped.
            if (b.getText().toString().equals(picker.getContext().getString(android.R.string.ok))) {
                tap(b);
            }
        }
    }

    /**
     * Depth-first search in child order: it returns the first view of the class, the root
     * included, or null if there is none.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects every Button in the tree, the root included, depth-first.
     */
    private static List<Button> findAll(View v) {
        List<Button> buttons = new ArrayList<Button>();
        if (v instanceof Button) {
            buttons.add((Button) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            buttons.addAll(findAll(((ViewGroup) v).getChildAt(i)));
        }
        return buttons;
    }

    @Test
    public void publishesANoticeAliceThenSeesInHerTasks() throws Exception {
        assertTrue(screenText(publish).contains("Customer care"));
        // Ten days ahead keeps the deadline in the future whatever day the test runs.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        tap(publish.findViewById(R.id.create_deadline_btn));
        pickDate(day);
        // The row is expected to show the chosen date with the time fixed at 23:59:00, so the time
        // on the picker's other page does not matter.
        String deadline = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 23:59:00";
        assertEquals(deadline, ((TextView) publish.findViewById(R.id.create_deadline)).getText().toString());
        type(publish, R.id.create_title_edit, "Friday closing time");
        tap(publish.findViewById(R.id.create_push_btn));
        // Confirming the success dialog is expected to finish the creator.
        clickPositive(dialogWith(pager.getString(ralrano.core.R.string.plantask_publish_success)));
        assertTrue(pager.isFinishing());

        // The server's copy of the task must carry the typed text, the chosen category, the same
        // deadline string as the screen, and be listed among the receiver's tasks.
        JsonObject task = publishedTask(server, "Friday closing time");
        assertEquals("The showroom closes at 18:00 this Friday.",
                task.getAsJsonObject("content").get("content_txt").getAsString());
        assertEquals("Customer care", task.getAsJsonObject("category").get("name").getAsString());
        assertEquals(deadline, task.get("expired_time").getAsString());
        assertTrue(learnerTaskTitles(server, "alice").contains("Friday closing time"));
    }

    @Test
    public void thePublishStepIsBackAfterTheScreenIsRecreated() {
        // A second screen is built from the setUp intent, so recreation is tested apart from the
        // pager that setUp already moved forward.
        ActivityController<SuperCreateNoticePager> screen =
                Robolectric.buildActivity(SuperCreateNoticePager.class, pager.getIntent()).setup();
        // Index 1 is the publish step; the test expects recreation to bring it back visible rather
        // than the first step.
        screen.get().switchToFragment(1);
        screen.recreate();
        assertEquals(View.VISIBLE, step(screen.get(), SuperCreateNoticeFragment2.class).getVisibility());
    }

    @Test
    public void aStartTimeThatIsNotLaterThanNowIsRefused() {
        tap(publish.findViewById(R.id.create_starttime_btn));
        // Today's date with the picker's current time is not later than now, so a refusal toast is
        // expected and the start label keeps its default text.
        pickDate(null);
        assertEquals("开始时间不能小于当前时间！", ShadowToast.getTextOfLatestToast());
        assertEquals("立即", ((TextView) publish.findViewById(R.id.create_start)).getText().toString());
    }

    @Test
    public void aBlankTitleIsRefusedBeforeAnythingIsSent() {
        // A title of a single space counts as blank.
        type(publish, R.id.create_title_edit, " ");
        tap(publish.findViewById(R.id.create_push_btn));
        assertEquals(pager.getString(ralrano.core.R.string.task_title_bar_notices)
                + pager.getString(ralrano.core.R.string.super_title_empty), ShadowToast.getTextOfLatestToast());
        // The refusal happens before any request: the server must have seen no quick-publish call.
        assertFalse(server.requests().toString().contains("quick-publish"));
    }
}
