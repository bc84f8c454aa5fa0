/*
 * Reads a notice's survey from the launching Intent, draws one answer widget per question and
 * posts the answers to the server. onCreate parses the extras and the notice JSON, then
 * showQuestions fills the layout and mAnswerViews in the same question order. collectAnswers later
 * walks that list by index to number each answer. submitAnswers sends a request only when every
 * question has an answer. The shared wait dialog and request helper let cancelling the dialog, or
 * pausing the screen, cancel the helper's request.
 */
package com.ralrano.model.notice;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The survey of a notice (question types 1 and 2 of a notice): its questions, read from the
 * notice's JSON ("questions", each with "text", "question_type" 1 single choice, 2 multiple
 * choice, 3 open, and "candidates"), answered here and posted to the notice's answers. A
 * successful post finishes with RESULT_OK and an Intent, which ActionNoticePager takes as the
 * survey done. An inactive notice ("notice_active" false) only shows the questions.
 */
public class NoticeSurveyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to AppConfig.getRequestHelper, so the helper this screen uses is obtained under this
     * class's simple name.
     */
    public static final String TAG = NoticeSurveyActivity.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private TextView mSubmitBtn;
    private LinearLayout mQuestionsLayout;

    /**
     * Sent as the "notice" parameter of the post.
     */
    private String mNoticeId;
    /**
     * Appended to the post URL as the "task" query value, or as an empty value when absent.
     */
    private String mTaskId;
    /**
     * Passed through unchanged as the "notice_result" parameter.
     */
    private String mNoticeResult;
    /**
     * Decides whether the submit button is shown and whether every answer widget can be edited.
     */
    private boolean mIsActive;

    /**
     * Starts empty, so a missing or unparsable notice draws no questions and collectAnswers
     * returns an empty array.
     */
    private JSONArray mQuestions = new JSONArray();
    /**
     * One answer view per question, in question order: a RadioGroup, a list of CheckBoxes or an
     * EditText.
     */
    private List<Object> mAnswerViews = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_notice_survey_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The dialog is cancellable, and cancelling it cancels the helper's request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        Bundle extras = getIntent().getExtras();
        // An empty Bundle makes every read below return its default (null strings, false) instead
        // of failing on a null Intent extra.
        if (extras == null) {
            extras = new Bundle();
        }
        mNoticeId = extras.getString("notice_id");
        mTaskId = extras.getString("notice_task_id");
        mNoticeResult = extras.getString("notice_result");
        // Defaults to false, so without the extra the survey is read-only.
        mIsActive = extras.getBoolean("notice_active", false);
        String noticeJson = extras.getString("notice_entity");

        mBackBtn = (ImageView) findViewById(R.id.notice_survey_back);
        mSubmitBtn = (TextView) findViewById(R.id.notice_survey_submit);
        mQuestionsLayout = (LinearLayout) findViewById(R.id.notice_survey_questions);
        TextView title = (TextView) findViewById(R.id.notice_survey_title);
        mSubmitBtn.setText(R.string.model_notice_survey_submit);
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        // An inactive notice has no way to submit, because the button is removed from the layout.
        mSubmitBtn.setVisibility(mIsActive ? View.VISIBLE : View.GONE);

        try {
            // A null JSON string parses as an empty object: the title becomes "" and no questions
            // are found. A parse failure is only logged, and mQuestions stays empty.
            JSONObject notice = new JSONObject(noticeJson == null ? "{}" : noticeJson);
            title.setText(notice.optString("name", ""));
            JSONArray questions = notice.optJSONArray("questions");
            // Falls back to survey.questions when the notice has no top-level "questions" array.
            if (questions == null && notice.optJSONObject("survey") != null) {
                questions = notice.optJSONObject("survey").optJSONArray("questions");
            }
            if (questions != null) {
                mQuestions = questions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure; with an empty mQuestions it adds nothing.
        showQuestions();
    }

    private void showQuestions() {
        // Radio ids start at 1 and keep rising across all groups, so every RadioButton gets a
        // distinct positive id. For example, a first question with three candidates uses 1 to 3,
        // and the next single-choice question starts at 4. collectAnswers relies on a positive id
        // meaning "checked".
        int nextButtonId = 1;
        for (int i = 0; i < mQuestions.length(); i++) {
            JSONObject question = mQuestions.optJSONObject(i);
            // A non-object entry is treated as an empty question: it shows "n. " and, having no
            // type key, becomes an open question.
            if (question == null) {
                question = new JSONObject();
            }
            TextView text = new TextView(this);
            text.setTextColor(Color.WHITE);
            text.setTextSize(16);
            // Only the first question has no top padding; each later one gets 24 above it to
            // separate it from the previous answers.
            text.setPadding(0, i == 0 ? 0 : 24, 0, 8);
            text.setText((i + 1) + ". " + question.optString("text"));
            mQuestionsLayout.addView(text);

            int type = questionType(question);
            JSONArray candidates = question.optJSONArray("candidates");
            // Single choice: the buttons sit in one RadioGroup, which is what keeps only one of
            // them checked.
            if (type == 1) {
                RadioGroup group = new RadioGroup(this);
                for (int j = 0; candidates != null && j < candidates.length(); j++) {
                    RadioButton button = new RadioButton(this);
                    button.setId(nextButtonId++);
                    button.setTextColor(Color.WHITE);
                    button.setText(candidateText(candidates, j));
                    // Disabled buttons show the candidates of an inactive notice without letting
                    // them be chosen.
                    button.setEnabled(mIsActive);
                    group.addView(button);
                }
                mQuestionsLayout.addView(group);
                mAnswerViews.add(group);
            } else if (type == 2) {
                List<CheckBox> boxes = new ArrayList<CheckBox>();
                for (int j = 0; candidates != null && j < candidates.length(); j++) {
                    CheckBox box = new CheckBox(this);
                    box.setTextColor(Color.WHITE);
                    box.setText(candidateText(candidates, j));
                    box.setEnabled(mIsActive);
                    mQuestionsLayout.addView(box);
                    boxes.add(box);
                }
                mAnswerViews.add(boxes);
            } else {
                EditText edit = new EditText(this);
                edit.setTextColor(Color.WHITE);
                edit.setMinLines(2);
                edit.setEnabled(mIsActive);
                mQuestionsLayout.addView(edit);
                mAnswerViews.add(edit);
            }
        }
    }

    /**
     * "question_type" wins whenever the key is present. Otherwise "type" is used, with 3 (open) as
     * the default. Examples: {"type": 2} gives 2; {} gives 3.
     */
    private static int questionType(JSONObject question) {
        return question.has("question_type") ? question.optInt("question_type")
                : question.optInt("type", 3);
    }

    /**
     * A candidate is either the text itself or an object with "candidate".
     */
    private static String candidateText(JSONArray candidates, int index) {
        // A non-object entry, or an index past the end, is read with optString and gives the plain
        // string or "".
        JSONObject obj = candidates.optJSONObject(index);
        if (obj != null) {
            return obj.optString("candidate");
        }
        return candidates.optString(index);
    }

    /**
     * The answers in question order: {"order": n, "answer": [chosen candidate numbers]} for
     * choices (1-based), {"order": n, "answer": "text"} for open questions. Returns null and
     * points at the question when one is unanswered.
     */
    @SuppressWarnings("unchecked")
    private JSONArray collectAnswers() throws Exception {
        // Each entry's "order" is its 1-based position in mAnswerViews, which matches the question
        // order from showQuestions.
        JSONArray answers = new JSONArray();
        for (int i = 0; i < mAnswerViews.size(); i++) {
            Object view = mAnswerViews.get(i);
            JSONObject answer = new JSONObject();
            answer.put("order", i + 1);
            if (view instanceof RadioGroup) {
                RadioGroup radioGroup = (RadioGroup) view;
                int checked = radioGroup.getCheckedRadioButtonId();
                // getCheckedRadioButtonId gives -1 when nothing is checked. Because showQuestions
                // assigns ids from 1, any value of 0 or less means this question is unanswered.
                if (checked <= 0) {
                    return unanswered(i);
                }
                JSONArray chosen = new JSONArray();
                // The answer is the checked button's 1-based position within its own group, not
                // its id. For example, with ids 4 to 6, choosing id 6 gives [3].
                chosen.put(radioGroup.indexOfChild(radioGroup.findViewById(checked)) + 1);
                answer.put("answer", chosen);
            } else if (view instanceof List) {
                JSONArray chosen = new JSONArray();
                List<CheckBox> boxes = (List<CheckBox>) view;
                // Positions are 1-based in display order; for example, checking the first and
                // third boxes gives [1, 3].
                for (int j = 0; j < boxes.size(); j++) {
                    if (boxes.get(j).isChecked()) {
                        chosen.put(j + 1);
                    }
                }
                // At least one box must be checked for a multiple-choice question to count as
                // answered.
                if (chosen.length() == 0) {
                    return unanswered(i);
                }
                answer.put("answer", chosen);
            } else {
                // The text is trimmed first, so an answer of only spaces counts as unanswered.
                String text = ((EditText) view).getText().toString().trim();
                if (GeneralTools.isEmpty(text)) {
                    return unanswered(i);
                }
                answer.put("answer", text);
            }
            answers.put(answer);
        }
        return answers;
    }

    /**
     * Shows the 1-based question number in the toast. The null return makes collectAnswers stop at
     * the first gap, so only that question is reported.
     */
    private JSONArray unanswered(int index) {
        GeneralTools.showToast(this, getString(R.string.model_notice_survey_unanswered, index + 1));
        return null;
    }

    private void submitAnswers() {
        JSONArray answers;
        try {
            // A JSON error while building the answers is logged and nothing is sent.
            answers = collectAnswers();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A null here means the user was already told which question is missing.
        if (answers == null) {
            return;
        }
        // The dialog is shown only once validation has passed, so an incomplete survey never
        // blocks the screen.
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("notice", mNoticeId);
        params.put("notice_result", mNoticeResult);
        params.put("answers", answers);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // RESULT_OK with an empty Intent is all the caller receives; no answer data is
                // returned.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 leads to the token-expired alert instead of the failure toast.
                    // Any other error, including one with no network response, shows the generic
                    // failure message.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(NoticeSurveyActivity.this);
                        return;
                    }
                }
                GeneralTools.showToast(NoticeSurveyActivity.this, R.string.model_notice_survey_failed);
            }
        };
        // The task id travels in the query string, while the notice id, result and answers go in
        // the parameter map.
        String url = AppConfig.getHost() + "survey/notice/answers/?task="
                + (mTaskId == null ? "" : mTaskId);
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true,
                success, error);
    }

    @Override
    public void onClick(View v) {
        // Dropping rapid repeat taps keeps a double tap on submit from posting the answers twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            finish();
        } else if (v == mSubmitBtn) {
            submitAnswers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the helper's request whenever the screen is paused.
        mRequestHelper.cancelRequest();
    }
}
