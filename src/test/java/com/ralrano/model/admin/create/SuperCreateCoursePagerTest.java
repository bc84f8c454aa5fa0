/*
 * Drives the course-creation screens end to end against an in-process backend. setUp logs in a
 * manager and opens the course pager from the admin home. addChaptersAndGoOn fills the first step
 * with one library page and one typed address, then moves to the second step, and each test
 * finishes the publish step from there. The publish test checks the stored task's recipients and
 * sections and the learner's task list, while the blank-title test checks that validation stops
 * the flow before any publish request. Each test gets a fresh server and pager, so nothing carries
 * over between them.
 */
package com.ralrano.model.admin.create;

import static com.ralrano.model.admin.AdminTestSupport.clickPositive;
import static com.ralrano.model.admin.AdminTestSupport.clickRow;
import static com.ralrano.model.admin.AdminTestSupport.createFromAdminHome;
import static com.ralrano.model.admin.AdminTestSupport.deliverResult;
import static com.ralrano.model.admin.AdminTestSupport.dialogWith;
import static com.ralrano.model.admin.AdminTestSupport.learnerTaskTitles;
import static com.ralrano.model.admin.AdminTestSupport.logInManager;
import static com.ralrano.model.admin.AdminTestSupport.openStarted;
import static com.ralrano.model.admin.AdminTestSupport.pickMember;
import static com.ralrano.model.admin.AdminTestSupport.publishedTask;
import static com.ralrano.model.admin.AdminTestSupport.step;
import static com.ralrano.model.admin.AdminTestSupport.tap;
import static com.ralrano.model.admin.AdminTestSupport.type;
import static com.ralrano.testing.AppTestSupport.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Creating a course from the admin home: chapters, receivers, publish. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateCoursePagerTest {

    /**
     * Backend the tests query after acting; its requests() record lets tests assert both what was
     * sent and what was not.
     */
    private BackendServer server;
    private SuperCreateCoursePager pager;

    @Before
    public void setUp() {
        server = backend();
        // Login runs first so the pager is opened from the admin home within a manager's session.
        logInManager(server);
        pager = createFromAdminHome(R.id.create_entry_course, SuperCreateCoursePager.class);
    }

    /** A library page as the first chapter, a typed address as the second, then step two. */
    private View addChaptersAndGoOn() {
        // The chapters view is kept because both add buttons and the title-bar button are tapped
        // on it.
        View chapters = step(pager, SuperCreateCourseFragment1.class);
        tap(chapters.findViewById(R.id.course_add_html));
        // The library is a separate activity; its chosen row reaches the pager only once
        // deliverResult hands the picker's result back, so clicking the row must come before
        // delivering.
        SuperCreateAddHtmlMatrialPager picker = openStarted(pager, SuperCreateAddHtmlMatrialPager.class);
        clickRow((ListView) picker.findViewById(R.id.matrial_list), "Spring promotion page");
        deliverResult(pager, picker);
        tap(chapters.findViewById(R.id.course_add_url));
        // The address dialog is found by its title string, so changing that string breaks the
        // lookup.
        Dialog dialog = dialogWith(pager.getString(R.string.admin_course_add_url));
        type(dialog.getWindow().getDecorView(), R.id.chapter_title_edit, "Store tour");
        // Typed without a scheme; the publish test expects the stored URL to have gained an http
        // prefix.
        type(dialog.getWindow().getDecorView(), R.id.chapter_url_edit, "www.midh.example/tour");
        clickPositive(dialog);
        tap(chapters.findViewById(R.id.titlebar_right_btn));
        // Runs pending main-thread work so the switch to the second step has happened before step
        // looks for its view.
        ShadowLooper.idleMainLooper();
        return step(pager, SuperCreateCourseFragment2.class);
    }

    @Test
    public void publishesACourseAliceThenSeesInHerTasks() throws Exception {
        View publish = addChaptersAndGoOn();
        type(publish, R.id.create_title_edit, "Spring sales course");
        tap(publish.findViewById(R.id.create_sendto_btn));
        pickMember(pager, "Alice Wang");
        tap(publish.findViewById(R.id.create_push_btn));
        // The pager finishes only after the success dialog is confirmed, which is why isFinishing
        // is checked after the positive click.
        clickPositive(dialogWith(pager.getString(ralrano.core.R.string.plantask_publish_success)));
        assertTrue(pager.isFinishing());

        JsonObject task = publishedTask(server, "Spring sales course");
        // Recipients are stored as user ids, not display names: one member picked by name gives a
        // one-element array of ids.
        assertEquals("[\"alice\"]", task.get("recipients").toString());
        JsonArray sections = task.getAsJsonObject("content").getAsJsonArray("sections");
        // One section per chapter, in the order added: the library page first, the typed address
        // second.
        assertEquals(2, sections.size());
        assertEquals(701, sections.get(0).getAsJsonObject().get("material").getAsInt());
        // The typed address went into the material library on the way.
        assertEquals("http://www.midh.example/tour", sections.get(1).getAsJsonObject().get("url").getAsString());
        // The typed address was saved as a library material during publishing.
        assertTrue(server.requests().toString().contains("POST /api/v1/material/"));
        assertTrue(learnerTaskTitles(server, "alice").contains("Spring sales course"));
    }

    @Test
    public void aBlankTitleIsRefusedBeforeAnythingIsSent() {
        View publish = addChaptersAndGoOn();
        // A whitespace-only title counts as blank.
        type(publish, R.id.create_title_edit, "   ");
        tap(publish.findViewById(R.id.create_sendto_btn));
        pickMember(pager, "Alice Wang");
        tap(publish.findViewById(R.id.create_push_btn));
        // The toast puts the course label in front of the shared empty-title message.
        assertEquals(pager.getString(ralrano.core.R.string.task_title_bar_course)
                + pager.getString(ralrano.core.R.string.super_title_empty), ShadowToast.getTextOfLatestToast());
        // No publish request and no stored task confirm the refusal happened before any network
        // call.
        assertFalse(server.requests().toString().contains("quick-publish"));
        assertNull(publishedTask(server, "   "));
    }
}
