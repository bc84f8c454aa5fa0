/*
 * Covers the exam flow across three screens: the editor pager with its question fragment, a push
 * pager it starts for title, duration, pass condition and receivers, and a preview pager started
 * from the push pager. The publish test fills one question with a correct and a wrong option,
 * moves forward, previews, sets the push fields and works through the dialogs. It then hands the
 * push result back to the editor, which must finish, and checks the stored exam content. The
 * second test leaves the wrong option empty and checks that the editor refuses to move on.
 */
package com.ralrano.model.admin.create;

import static com.ralrano.model.admin.AdminTestSupport.clickNegative;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Creating an exam from the admin home: questions, preview, push settings, publish. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateExamPagerTest {

    private BackendServer server;
    private SuperCreateExamPager editor;

    @Before
    public void setUp() {
        server = backend();
        logInManager(server);
        // The editor is the first screen; the later screens are separate activities reached
        // through openStarted.
        editor = createFromAdminHome(R.id.create_entry_exam, SuperCreateExamPager.class);
    }

    @Test
    public void publishesAnExamAliceThenSeesInHerTasks() throws Exception {
        View question = step(editor, SuperCreateExamEditFragment.class);
        type(question, R.id.question_content_edit, "How many years is the engine warranty?");
        // Index 0 is the first option row in the correct-answer container; the other container
        // holds the wrong answers.
        typeOption(question, R.id.correct_option_container, 0, "Five");
        typeOption(question, R.id.other_option_container, 0, "Two");
        tap(editor, R.id.titlebar_right_btn);
        SuperCreateExamPushPager push = openStarted(editor, SuperCreateExamPushPager.class);

        tap(push, R.id.titlebar_right_btn);
        SuperCreateExamPreviewPager preview = openStarted(push, SuperCreateExamPreviewPager.class);
        // The preview letters the options and marks the correct one; "Five" was entered first, so
        // it shows as A.
        assertTrue(screenText(preview.getWindow().getDecorView()).contains(
                "A. Five  " + preview.getString(R.string.admin_preview_correct)));

        type(push.getWindow().getDecorView(), R.id.exam_title_edit, "Warranty quiz");
        type(push.getWindow().getDecorView(), R.id.exam_duration_edit, "10");
        // The pass-condition dialog is accepted unchanged; the publish check then expects a
        // passmark of 100.
        tap(push, R.id.exam_pass_condition_btn);
        clickPositive(dialogWith(push.getString(ralrano.core.R.string.exam_pass_condition_setting)));
        tap(push, R.id.exam_sendto_btn);
        pickMember(push, "Alice Wang");
        tap(push, R.id.exam_submit_btn);
        // The negative choice here still leads on to the success dialog and a stored exam.
        clickNegative(dialogWith(push.getString(ralrano.core.R.string.exam_push_title)));
        clickPositive(dialogWith(push.getString(ralrano.core.R.string.push_success)));
        // The editor finishes only after the push pager's result is delivered back to it.
        deliverResult(editor, push);
        assertTrue(editor.isFinishing());

        JsonObject exam = publishedTask(server, "Warranty quiz").getAsJsonObject("content");
        assertEquals(10, exam.get("time_limit").getAsInt());
        assertEquals(100, exam.get("passmark").getAsInt());
        // Only the correct option carries is_correct, the wrong one has just its text, and the
        // correct option comes first.
        assertEquals("[{\"text\":\"Five\",\"is_correct\":true},{\"text\":\"Two\"}]",
                exam.getAsJsonArray("questions").get(0).getAsJsonObject().get("optiontext").toString());
        assertTrue(learnerTaskTitles(server, "alice").contains("Warranty quiz"));
    }

    @Test
    public void aQuestionWithABlankAnswerStaysInTheEditor() {
        View question = step(editor, SuperCreateExamEditFragment.class);
        type(question, R.id.question_content_edit, "How many years is the engine warranty?");
        typeOption(question, R.id.correct_option_container, 0, "Five");
        tap(editor, R.id.titlebar_right_btn);
        // The error text is built from the question number, 1 here, and the reason string for an
        // empty option.
        assertEquals(editor.getString(R.string.admin_question_error, 1,
                editor.getString(R.string.admin_question_option_empty)), ShadowToast.getTextOfLatestToast());
        // No started activity means the push pager was never opened.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
