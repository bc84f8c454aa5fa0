/*
 * Covers creating a mobile task sent to a whole group instead of single members. setUp types the
 * task description on the first step, moves to the second step and picks a group as the receiver,
 * leaving only the title and publishing to each test. The publish test checks the receiver
 * summary, that the group expanded to its members' ids in the stored task, and that the
 * description was kept. The blank-title test checks that nothing is published.
 */
package com.ralrano.model.admin.create;

import static com.ralrano.model.admin.AdminTestSupport.clickPositive;
import static com.ralrano.model.admin.AdminTestSupport.createFromAdminHome;
import static com.ralrano.model.admin.AdminTestSupport.dialogWith;
import static com.ralrano.model.admin.AdminTestSupport.learnerTaskTitles;
import static com.ralrano.model.admin.AdminTestSupport.logInManager;
import static com.ralrano.model.admin.AdminTestSupport.pickGroup;
import static com.ralrano.model.admin.AdminTestSupport.publishedTask;
import static com.ralrano.model.admin.AdminTestSupport.step;
import static com.ralrano.model.admin.AdminTestSupport.tap;
import static com.ralrano.model.admin.AdminTestSupport.type;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Creating a mobile task from the admin home for a group of learners. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateMobileTaskPagerTest {

    private BackendServer server;
    private SuperCreateMobileTaskPager pager;
    /**
     * Second-step view shared by both tests, with the group already chosen.
     */
    private View publish;

    @Before
    public void setUp() {
        server = backend();
        logInManager(server);
        pager = createFromAdminHome(R.id.create_entry_mobiletask, SuperCreateMobileTaskPager.class);
        View first = step(pager, SuperCreateMobileTaskFragment1.class);
        type(first, R.id.create_content_edit, "Photograph the new price tags.");
        // Moving on from the description step; the text typed above ends up as the task's
        // description.
        tap(first.findViewById(R.id.titlebar_right_btn));
        publish = step(pager, SuperCreateMobileTaskFragment2.class);
        tap(publish.findViewById(R.id.create_sendto_btn));
        // Picking a group rather than a member; the stored recipients become that group's members.
        pickGroup(pager, "Shanghai stores");
    }

    @Test
    public void publishesAMobileTaskToAGroupAndAliceSeesIt() throws Exception {
        // The summary shows the group count, 1, followed by the group-unit label.
        assertTrue(screenText(publish).contains("1" + pager.getString(ralrano.core.R.string.super_course_one_group)));
        type(publish, R.id.create_title_edit, "Price tag check");
        tap(publish.findViewById(R.id.create_push_btn));
        clickPositive(dialogWith(pager.getString(ralrano.core.R.string.plantask_publish_success)));
        // The pager finishes only after the success dialog is confirmed.
        assertTrue(pager.isFinishing());

        JsonObject task = publishedTask(server, "Price tag check");
        // The group's members: Alice and Frank.
        assertEquals("[\"alice\",\"frank\"]", task.get("recipients").toString());
        assertEquals("Photograph the new price tags.",
                task.getAsJsonObject("content").get("description").getAsString());
        assertTrue(learnerTaskTitles(server, "alice").contains("Price tag check"));
    }

    @Test
    public void aBlankTitleIsRefusedBeforeAnythingIsSent() {
        // Whitespace only still counts as blank.
        type(publish, R.id.create_title_edit, "  ");
        tap(publish.findViewById(R.id.create_push_btn));
        // The toast puts the mobile-task label in front of the shared empty-title message.
        assertEquals(pager.getString(ralrano.core.R.string.mobiletask)
                + pager.getString(ralrano.core.R.string.super_title_empty), ShadowToast.getTextOfLatestToast());
        // Absence of the publish request shows the refusal happened before any network call.
        assertFalse(server.requests().toString().contains("quick-publish"));
    }
}
