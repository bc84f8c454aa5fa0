/*
 * Covers survey creation: an editor pager holding one edit fragment per question, and a push pager
 * it starts for title and receivers, from which a preview can be opened. setUp writes a choice
 * question with two options, adds a second question switched to the open type, moves on to the
 * push pager and types the title. The publish test previews, picks a receiver, submits, confirms,
 * hands the result back to the editor and checks the stored questions. The other test checks that
 * the submit button is disabled while no receiver is chosen.
 */
package com.ralrano.model.admin.create;

import static com.ralrano.model.admin.AdminTestSupport.clickPositive;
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
import static com.ralrano.model.admin.AdminTestSupport.typeOption;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Creating a survey from the admin home: a choice and an open question, preview, publish. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateSurveyPagerTest {

    private BackendServer server;
    private SuperCreateSurveyPager editor;
    /**
     * Shared so both tests start on the push screen with the title already typed.
     */
    private SuperCreateSurveyPushPager push;

    @Before
    public void setUp() {
        server = backend();
        logInManager(server);
        editor = createFromAdminHome(R.id.create_entry_survey, SuperCreateSurveyPager.class);
        // The trailing index selects which edit fragment instance to use, 0 for the first
        // question.
        View first = step(editor, SuperCreateSurveyEditFragment.class, 0);
        type(first, R.id.question_content_edit, "Is the new coffee corner used?");
        typeOption(first, R.id.option_container, 0, "Often");
        typeOption(first, R.id.option_container, 1, "Rarely");
        // Adding a question creates a second edit fragment, reached with index 1.
        tap(editor, R.id.question_add_btn);
        View second = step(editor, SuperCreateSurveyEditFragment.class, 1);
        // The type is switched before the content is typed.
        tap(second.findViewById(R.id.question_type_open));
        type(second, R.id.question_content_edit, "What would you add?");
        tap(editor, R.id.titlebar_right_btn);
        push = openStarted(editor, SuperCreateSurveyPushPager.class);
        type(push.getWindow().getDecorView(), R.id.survey_title_edit, "Coffee corner survey");
    }

    @Test
    public void publishesASurveyAliceThenSeesInHerTasks() throws Exception {
        tap(push, R.id.titlebar_right_btn);
        SuperCreateSurveyPreviewPager preview = openStarted(push, SuperCreateSurveyPreviewPager.class);
        // The preview numbers questions from 1, so the open question shows as 2.
        assertTrue(screenText(preview.getWindow().getDecorView()).contains("2. What would you add?"));

        tap(push, R.id.survey_sendto_btn);
        pickMember(push, "Alice Wang");
        tap(push, R.id.survey_submit_btn);
        clickPositive(dialogWith(push.getString(ralrano.core.R.string.super_send_survey_success)));
        // The editor finishes only after the push pager's result is delivered back to it.
        deliverResult(editor, push);
        assertTrue(editor.isFinishing());

        JsonArray questions = publishedTask(server, "Coffee corner survey").getAsJsonObject("content")
                .getAsJsonArray("questions");
        assertEquals(2, questions.size());
        // The choice question keeps both typed options as candidates.
        assertEquals(2, questions.get(0).getAsJsonObject().getAsJsonArray("candidates").size());
        // The open question is stored with type value 3.
        assertEquals(3, questions.get(1).getAsJsonObject().get("type").getAsInt());
        assertTrue(learnerTaskTitles(server, "alice").contains("Coffee corner survey"));
    }

    @Test
    public void withoutReceiversThePublishButtonStaysOff() {
        // setUp picks no receiver, so the submit button is expected to be disabled.
        assertFalse(push.findViewById(R.id.survey_submit_btn).isEnabled());
    }
}
