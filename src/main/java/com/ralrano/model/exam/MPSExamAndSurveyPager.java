/*
 * Runs one exam or survey as a ViewPager of question pages. loadData fetches the questions for the
 * filter type, buildPages turns each question into an open-question page or a
 * ChoiceQuestionFragment and starts the clock for a timed exam, and submit and doSubmit gather
 * every page's answer into one POST. Choice ticks live in the activity's mChoiceAnswers by
 * question index, so a page whose view is rebuilt shows them again. Open answers stay inside their
 * fragments and are read back when answers are counted or sent. A submission, whether accepted or
 * stored for later because there is no network, marks the screen submitted, stops the clock and
 * asks the task list to reload the task.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.GridMaterialAdapter;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ExpandGridView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes an exam or a survey of a task, or shows one already done, one question a page.
 * <p>
 * Extras (from TaskItemClickListener and HistoryItemClickListener): "exam_filter_type" 0 take the
 * exam, 1 fill in the survey, 2 review the exam's answers, 3 see the survey's answers;
 * "data_id" the exam or survey; "result" its exam_result / survey_result (the learner's answer
 * sheet); "single_task_id" and "fire_task" the task to refresh in the task list after a
 * submission; for an exam, "left_spent_time" the attempts left (255 unlimited),
 * "left_abandon_time" how often the learner may still leave it unsubmitted, "expired_date" the
 * task's expiry; for a review, "exam_filter_is_show_answer" whether right answers are shown.
 * <p>
 * Questions ("question_type" 1 single choice, 2 multiple choice, 3 open) have "id", "text",
 * "score", "candidates" (option texts), "candidates_v2" (each option's "material") and "material"
 * (category 1 video, 2 audio, 3 picture, 4 PDF, "id", "url"). Open questions are pages of
 * MPSExamOpenFragment, whose type argument is the filter type; choice questions are pages of
 * ChoiceQuestionFragment. A choice answer is its option numbers from 1, comma separated ("1,3").
 * <p>
 * API: GET quiz/learner/exam/&lt;id&gt;/?exam_result=&lt;r&gt; ({"name", "duration" minutes, 0 no
 * limit, "passmark", "questions"}); GET quiz/learner/exam/answer/&lt;id&gt;/?exam_result=&lt;r&gt;
 * &amp;my_answer=1&amp;omit=1 (the same with each question's "my_answer", "my_score", "answer",
 * "my_answer_material"); GET survey/learner/survey/&lt;id&gt;/?survey_result=&lt;r&gt; ({"name",
 * "questions", "my_answer": {"answers": [{"question_id", "answers", "materials"}]}} once filled
 * in); POST quiz/v2/learner/exam/answer/ {"exam_result", "answers"} answering {"code": 0,
 * "score", "passmark", "is_passed", "status" (1 while open answers are being graded)}; POST
 * survey/learner/survey/answers/ {"survey_result", "answers"} answering {"detail": "Success"}.
 * Each answer is {"question", "answers", "materials"}. A submission that finds no network is kept
 * (ExamOrSurveyCacheEntity) for NetStateService to send later.
 */
public class MPSExamAndSurveyPager extends BaseActivity implements ExamOrSurveyActionListener, View.OnClickListener {

    /**
     * Also passed to AppConfig.getRequestHelper as the tag of this screen's request helper.
     */
    public static final String TAG = MPSExamAndSurveyPager.class.getSimpleName();

    /**
     * Values of the "exam_filter_type" extra; ChoiceQuestionFragment compares against them through
     * getFilterType.
     */
    static final int FILTER_EXAM = 0;
    static final int FILTER_SURVEY = 1;
    static final int FILTER_EXAM_ANSWER = 2;
    static final int FILTER_SURVEY_ANSWER = 3;

    /**
     * Values of a question's "question_type". Any type other than QUESTION_OPEN is built as a
     * choice page, and only QUESTION_MULTI gets check boxes, so an unknown type shows as single
     * choice.
     */
    static final int QUESTION_SINGLE = 1;
    static final int QUESTION_MULTI = 2;
    static final int QUESTION_OPEN = 3;

    /** An attempt count of 255 means the exam may be taken any number of times. */
    private static final int UNLIMITED_TIMES = 255;

    private ImageView mBackBtn;
    private TextView mTitleTv;
    private TextView mCountDownTv;
    private TextView mSubmitBtn;
    private ViewPager mViewPager;
    private TextView mPrevBtn;
    private TextView mNextBtn;
    private TextView mIndexTv;
    private TextView mAnsweredTv;

    private VolleyRequestHelper mRequestHelper;
    /**
     * One wait dialog shared by loading, submitting and opening media; cancelling it cancels the
     * helper's pending request.
     */
    private MPSWaitDialog mDialog;

    private int mFilterType;
    private boolean mIsFireTask;
    private String mTaskRootId;
    private String mDataId;
    private String mResultId;
    /**
     * Defaults to UNLIMITED_TIMES when the extra is absent, so a failed exam then shows no
     * attempts-left line.
     */
    private int mLeftSpentTime;
    /**
     * Defaults to 0 when the extra is absent, so leaving such an exam hands it in.
     */
    private int mLeftAbandonTime;
    private String mExpiredDate;
    private boolean mIsShowAnswer;

    /**
     * The loaded exam or survey. It stays null until a response with questions arrives, and submit
     * and onBackPressed treat null as nothing to hand in.
     */
    private JSONObject mData;
    /**
     * Kept in step with mFragments: entry i of both lists belongs to the same question, and
     * isAnswered and buildAnswers rely on this pairing.
     */
    private final List<JSONObject> mQuestions = new ArrayList<JSONObject>();
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    /** The ticked options (from 0) of each choice question, by question index. */
    private final SparseArray<List<Integer>> mChoiceAnswers = new SparseArray<List<Integer>>();

    /**
     * While true, onClick and onBackPressed do nothing.
     */
    private boolean mIsRecording;
    /**
     * Set once an answer sheet has been accepted or stored for later; after that, submit returns
     * at once and back simply closes.
     */
    private boolean mSubmitted;

    private final Handler mTimeHandler = new Handler();
    /**
     * Stays -1 until a timed exam starts.
     */
    private int mLeftSeconds = -1;
    /**
     * While set, the ticks keep coming but do not count down.
     */
    private boolean mCountDownPaused;
    /**
     * Checked first by every tick, so a tick that is already posted does nothing after a
     * submission or onDestroy.
     */
    private boolean mCountDownRunning;

    /**
     * Ticks once a second on the main thread and reposts itself. Example: a 30 minute exam starts
     * at 1800 seconds; after 1800 unpaused ticks it reaches 0, shows the toast and forces submit
     * without the unanswered prompt.
     */
    private final Runnable mCountDownTask = new Runnable() {
        @Override
        public void run() {
            if (!mCountDownRunning) {
                return;
            }
            // Open exam pages do not report typing, so the answered count is refreshed here.
            updateIndicator();
            if (!mCountDownPaused) {
                mLeftSeconds--;
                showLeftTime();
                if (mLeftSeconds <= 0) {
                    mCountDownRunning = false;
                    GeneralTools.showToast(MPSExamAndSurveyPager.this, R.string.learn_exam_time_up);
                    submit(true);
                    return;
                }
            }
            mTimeHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the extras and wires the header and footer controls, then either refuses an expired
     * exam or starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built again from the server's data, so fragments of an earlier instance
        // are not restored.
        super.onCreate(null);
        setContentView(R.layout.v4_exam_survey_pager);

        // Without extras every field takes its default, so the screen loads as an exam to take
        // with unlimited attempts.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        mFilterType = args.getInt("exam_filter_type", FILTER_EXAM);
        mIsFireTask = args.getBoolean("fire_task");
        mTaskRootId = args.getString("single_task_id");
        mDataId = args.getString("data_id");
        mResultId = args.getString("result");
        mLeftSpentTime = args.getInt("left_spent_time", UNLIMITED_TIMES);
        mLeftAbandonTime = args.getInt("left_abandon_time");
        mExpiredDate = args.getString("expired_date");
        mIsShowAnswer = args.getBoolean("exam_filter_is_show_answer");

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mBackBtn = (ImageView) findViewById(R.id.exam_survey_back);
        mTitleTv = (TextView) findViewById(R.id.exam_survey_title);
        mCountDownTv = (TextView) findViewById(R.id.exam_survey_countdown);
        mSubmitBtn = (TextView) findViewById(R.id.exam_survey_submit);
        mViewPager = (ViewPager) findViewById(R.id.exam_survey_viewpager);
        mPrevBtn = (TextView) findViewById(R.id.exam_survey_prev);
        mNextBtn = (TextView) findViewById(R.id.exam_survey_next);
        mIndexTv = (TextView) findViewById(R.id.exam_survey_index);
        mAnsweredTv = (TextView) findViewById(R.id.exam_survey_answered);

        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        // The countdown and the submit button stay hidden until buildPages knows the questions and
        // the duration.
        mCountDownTv.setVisibility(View.GONE);
        mSubmitBtn.setVisibility(View.GONE);
        mAnsweredTv.setVisibility(isAnswering() ? View.VISIBLE : View.GONE);
        // Keeps the page index, the arrow buttons and the answered count current whenever the
        // learner swipes.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });

        // An exam whose task has expired can no longer be taken.
        if (mFilterType == FILTER_EXAM && !GeneralTools.isEmpty(mExpiredDate) && !"null".equals(mExpiredDate)
                && GeneralTools.getExpiredLeftDays(mExpiredDate) < 0) {
            // An empty or literal "null" expiry is skipped, and only a negative value from
            // getExpiredLeftDays ends the screen. The alert's only button closes it without
            // loading anything.
            showFinishAlert(getString(R.string.test_task_expired_reason), getString(R.string.test_task_expired));
            return;
        }
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and cancels requests so that no tick or callback reaches the closing
        // screen.
        mCountDownRunning = false;
        mTimeHandler.removeCallbacks(mCountDownTask);
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

    /** Whether the learner is answering (exam or survey), not looking at a done one. */
    private boolean isAnswering() {
        return mFilterType == FILTER_EXAM || mFilterType == FILTER_SURVEY;
    }

    /**
     * True for taking or reviewing an exam. It picks the exam URLs, the exam reply check, the
     * result dialog and the cache type.
     */
    private boolean isExam() {
        return mFilterType == FILTER_EXAM || mFilterType == FILTER_EXAM_ANSWER;
    }

    /**
     * Chooses the URL by filter type: a survey is read from one endpoint whether it is being
     * filled in or reviewed. Success without usable questions, or any failure, ends the screen
     * through showFinishAlert; a 401 or 403 shows the token-expiry alert instead.
     */
    private void loadData() {
        String url;
        if (mFilterType == FILTER_EXAM) {
            url = AppConfig.getHost() + "quiz/learner/exam/" + mDataId + "/?exam_result=" + mResultId;
        } else if (mFilterType == FILTER_EXAM_ANSWER) {
            url = AppConfig.getHost() + "quiz/learner/exam/answer/" + mDataId + "/?exam_result=" + mResultId
                    + "&my_answer=1&omit=1";
        } else {
            // Both survey filter types land here.
            url = AppConfig.getHost() + "survey/learner/survey/" + mDataId + "/?survey_result=" + mResultId;
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A null response, a missing "questions" key and an empty array are all treated as
                // having no questions.
                JSONArray questions = response == null ? null : response.optJSONArray("questions");
                if (questions == null || questions.length() == 0) {
                    showFinishAlert(getString(R.string.learn_exam_no_question), null);
                    return;
                }
                // mData is set only here, so it is non-null only when there is at least one
                // question.
                mData = response;
                buildPages(questions);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // An error without networkResponse, such as a timeout or no connection, falls
                // through to the generic failure alert.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSExamAndSurveyPager.this);
                        return;
                    }
                }
                showFinishAlert(getString(R.string.get_data_fail), null);
            }
        };
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Rebuilds all three collections from scratch so that index i in mQuestions, mFragments and
     * mChoiceAnswers is the same question. Null entries in the array are skipped and take no
     * index: questions [q0, null, q2] give two pages, with q2 at index 1.
     */
    private void buildPages(JSONArray questions) {
        mTitleTv.setText(text(mData.optString("name")));
        // Set only when reviewing a survey. The whole stored sheet goes to each open page, while
        // choice pages look up their own entry.
        JSONObject surveyAnswer = mFilterType == FILTER_SURVEY_ANSWER ? mData.optJSONObject("my_answer") : null;

        mQuestions.clear();
        mFragments.clear();
        mChoiceAnswers.clear();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question == null) {
                continue;
            }
            // Taken from the list size rather than i, so skipped null entries leave no gaps.
            int index = mQuestions.size();
            mQuestions.add(question);
            if (question.optInt("question_type") == QUESTION_OPEN) {
                MPSExamOpenFragment fragment = new MPSExamOpenFragment();
                Bundle args = new Bundle();
                args.putString("question", question.toString());
                args.putInt("type", mFilterType);
                args.putBoolean("isShowAnswer", mIsShowAnswer);
                if (surveyAnswer != null) {
                    args.putString("survey_answer", surveyAnswer.toString());
                }
                fragment.setArguments(args);
                mFragments.add(fragment);
            } else {
                // The learner's earlier choices: the exam's "my_answer", or the survey's stored
                // answer of this question.
                Object chosen = null;
                if (mFilterType == FILTER_EXAM_ANSWER) {
                    chosen = question.opt("my_answer");
                } else if (surveyAnswer != null) {
                    chosen = findSurveyAnswer(surveyAnswer, question.optString("id"));
                }
                // Stored before the page exists, so the page, the answered count and buildAnswers
                // all share one list. A fresh exam or survey starts with an empty list because
                // chosen stays null.
                mChoiceAnswers.put(index, toOptionIndexes(chosen));
                ChoiceQuestionFragment fragment = new ChoiceQuestionFragment();
                Bundle args = new Bundle();
                // The page gets only its index and reads the question and its ticks from the host
                // whenever its view is built.
                args.putInt("index", index);
                fragment.setArguments(args);
                mFragments.add(fragment);
            }
        }

        // getItem hands out the prebuilt instances, so the fragments the pager shows are the same
        // ones isAnswered and buildAnswers query.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        });
        mSubmitBtn.setVisibility(isAnswering() ? View.VISIBLE : View.GONE);
        updateIndicator();

        // Only an exam being taken with a positive duration is timed. For example, duration 45
        // gives 2700 seconds, shown as 45:00, and the first tick comes one second later.
        int duration = mData.optInt("duration");
        if (mFilterType == FILTER_EXAM && duration > 0) {
            mLeftSeconds = duration * 60;
            mCountDownTv.setVisibility(View.VISIBLE);
            showLeftTime();
            mCountDownRunning = true;
            mTimeHandler.postDelayed(mCountDownTask, 1000);
        }
    }

    /**
     * Returns the raw "answers" value of the first entry whose "question_id" equals the question
     * id as a string, or null when none matches or there is no "answers" array.
     */
    private static Object findSurveyAnswer(JSONObject surveyAnswer, String questionId) {
        JSONArray answers = surveyAnswer.optJSONArray("answers");
        if (answers == null) {
            return null;
        }
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.optJSONObject(i);
            if (answer != null && questionId.equals(answer.optString("question_id"))) {
                return answer.opt("answers");
            }
        }
        return null;
    }

    /**
     * Option numbers from 1 ("1,3", "[1, 3]" or a JSON array of numbers) as indexes from 0.
     */
    static List<Integer> toOptionIndexes(Object value) {
        // Every run of non-digits is a separator, so "1,3", "[1, 3]" and "1;3" all give [0, 2].
        // Duplicates and 0 are dropped, and first-seen order is kept.
        List<Integer> indexes = new ArrayList<Integer>();
        // JSONObject.NULL is how a JSON null value comes back from opt.
        if (value == null || value == JSONObject.NULL) {
            return indexes;
        }
        String textValue;
        // Array items are joined with commas so they pass through the same split: [2, "4"] becomes
        // "2,4," and gives [1, 3].
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                builder.append(array.optString(i)).append(',');
            }
            textValue = builder.toString();
        } else {
            textValue = String.valueOf(value);
        }
        for (String part : textValue.split("[^0-9]+")) {
            // Text that starts with a separator yields an empty first part, for example "[1"
            // splits into "" and "1".
            if (part.length() == 0) {
                continue;
            }
            try {
                // Option "0" becomes -1 and is dropped by the check below.
                int index = Integer.parseInt(part) - 1;
                if (index >= 0 && !indexes.contains(index)) {
                    indexes.add(index);
                }
            } catch (NumberFormatException e) {
                // Too long to be an option number.
            }
        }
        return indexes;
    }

    /** Option indexes from 0 as their letters, e.g. [0, 2] gives "AC". */
    static String toLetters(List<Integer> indexes) {
        StringBuilder builder = new StringBuilder();
        for (Integer index : indexes) {
            builder.append((char) ('A' + index));
        }
        return builder.toString();
    }

    /**
     * Shows the page number from 1, for example "1/5" on the first of five pages. Prev is disabled
     * on the first page and next on the last; with no pages the text is empty and both buttons are
     * disabled.
     */
    private void updateIndicator() {
        int count = mFragments.size();
        int current = mViewPager.getCurrentItem();
        mIndexTv.setText(count == 0 ? "" : (current + 1) + "/" + count);
        mPrevBtn.setEnabled(current > 0);
        mNextBtn.setEnabled(current < count - 1);
        if (isAnswering()) {
            // Only shown while answering, and every call recounts all pages.
            mAnsweredTv.setText(getString(R.string.learn_exam_answered, getAnsweredCount(), count));
        }
    }

    /**
     * Open pages report for themselves; a choice page counts as answered once at least one option
     * is ticked.
     */
    private boolean isAnswered(int index) {
        Fragment fragment = mFragments.get(index);
        if (fragment instanceof MPSExamOpenFragment) {
            return ((MPSExamOpenFragment) fragment).getQuestionHasDo();
        }
        List<Integer> chosen = mChoiceAnswers.get(index);
        return chosen != null && !chosen.isEmpty();
    }

    private int getAnsweredCount() {
        int answered = 0;
        for (int i = 0; i < mFragments.size(); i++) {
            if (isAnswered(i)) {
                answered++;
            }
        }
        return answered;
    }

    /**
     * Makes one entry per page, in page order. Choice ticks become numbers from 1 in the order
     * they were ticked: ticks [2, 0] give "3,1". An untouched choice page sends an empty "answers"
     * string and no materials.
     */
    private JSONArray buildAnswers() {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            JSONObject question = mQuestions.get(i);
            if (fragment instanceof MPSExamOpenFragment) {
                answers.put(((MPSExamOpenFragment) fragment).getAnswerObject(question));
            } else {
                JSONObject answer = new JSONObject();
                try {
                    StringBuilder builder = new StringBuilder();
                    List<Integer> chosen = mChoiceAnswers.get(i);
                    if (chosen != null) {
                        for (Integer index : chosen) {
                            if (builder.length() > 0) {
                                builder.append(',');
                            }
                            builder.append(index + 1);
                        }
                    }
                    answer.put("question", question.optString("id"));
                    answer.put("answers", builder.toString());
                    answer.put("materials", new JSONArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                answers.put(answer);
            }
        }
        return answers;
    }

    /**
     * Sends the answers. Unless forced (the time is up, or the learner leaves an exam that may not
     * be left unsubmitted), unanswered questions are pointed out first.
     */
    private void submit(boolean force) {
        // Nothing is sent again once mSubmitted is set, and nothing is sent before the questions
        // have loaded.
        if (mSubmitted || mData == null) {
            return;
        }
        // Counts pages, not options: a multiple choice question with one tick already counts as
        // answered.
        int unanswered = mFragments.size() - getAnsweredCount();
        if (!force && unanswered > 0) {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(R.string.dialog_general_title);
            builder.setMessage(getString(R.string.learn_exam_unanswered_confirm, unanswered));
            builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                    doSubmit();
                }
            });
            // Cancelling leaves the screen open and any countdown running.
            builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
            builder.create().show();
        } else {
            doSubmit();
        }
    }

    /**
     * Builds the sheet again on every call, so a retry sends the answers as they are at that
     * moment. The same array is what saveForLater stores when the server cannot be reached.
     */
    private void doSubmit() {
        final JSONArray answers = buildAnswers();
        final Map<String, Object> params = new HashMap<String, Object>();
        final String url;
        if (isExam()) {
            url = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
            params.put("exam_result", mResultId);
        } else {
            url = AppConfig.getHost() + "survey/learner/survey/answers/";
            params.put("survey_result", mResultId);
        }
        params.put("answers", answers);

        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // An exam reply must carry "code" 0 and a survey reply must carry "detail"
                // "Success"; a null or differently shaped reply counts as rejected and offers a
                // retry.
                boolean accepted;
                if (isExam()) {
                    accepted = response != null && response.optInt("code", -1) == 0;
                } else {
                    accepted = response != null && "Success".equals(response.optString("detail"));
                }
                if (!accepted) {
                    showSubmitFailed();
                    return;
                }
                // Marked submitted before the result dialog appears, so neither a pending tick nor
                // the back key can send the sheet a second time.
                onSubmitted();
                if (isExam()) {
                    showExamResult(response);
                } else {
                    GeneralTools.showToast(MPSExamAndSurveyPager.this, R.string.learn_survey_submit_success);
                    finish();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Any other HTTP status offers a retry, while no network response at all is
                // treated as offline and the sheet is stored.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSExamAndSurveyPager.this);
                        return;
                    }
                    showSubmitFailed();
                } else {
                    // No answer from the server: the answers are kept and sent once the network
                    // is back.
                    saveForLater(answers);
                    // A stored sheet counts as handed in for this screen and for the task list.
                    onSubmitted();
                    showFinishAlert(getString(R.string.learn_exam_saved_offline), null);
                }
            }
        };
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Shared by server acceptance and offline storing: it blocks later submits, stops the clock
     * and refreshes the task.
     */
    private void onSubmitted() {
        mSubmitted = true;
        mCountDownRunning = false;
        mTimeHandler.removeCallbacks(mCountDownTask);
        notifyTaskChanged();
    }

    /**
     * Retry calls doSubmit directly and skips the unanswered prompt. Cancel leaves the screen open
     * with mSubmitted still false, so the learner can submit again.
     */
    private void showSubmitFailed() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.learn_exam_submit_failed);
        builder.setOnPositiveClickListener(R.string.learn_exam_submit_retry, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                doSubmit();
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * Appends one JSON string entry to the ExamOrSurveyCacheEntity stored under
     * Constants.EXAM_SURVEY_CACHE_KEY. The entry holds type 0 for an exam or 1 for a survey, the
     * result id, the answers and the save time in milliseconds. The entity is created when the
     * cache holds none or holds another type.
     */
    private void saveForLater(JSONArray answers) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("type", isExam() ? 0 : 1);
            entry.put("result_id", mResultId);
            entry.put("json_data", answers);
            entry.put("save_time", System.currentTimeMillis());
            ACache cache = ACache.get(this);
            Object saved = cache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
            ExamOrSurveyCacheEntity entity = saved instanceof ExamOrSurveyCacheEntity
                    ? (ExamOrSurveyCacheEntity) saved : new ExamOrSurveyCacheEntity();
            entity.addCacheObject(entry.toString());
            cache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 means grading is still pending, so no score is shown. Otherwise the passmark comes
     * from the reply, or from the loaded exam when the reply lacks it. A failed exam with limited
     * attempts also shows the attempts left after this one: left_spent_time 3 shows 2, and the
     * count never goes below 0.
     */
    private void showExamResult(JSONObject response) {
        String title;
        String message;
        if (response.optInt("status") == 1) {
            // Open answers are graded by a person; the score comes later.
            title = getString(R.string.dialog_general_title);
            message = getString(R.string.task_exam_reviewing);
        } else {
            boolean passed = response.optBoolean("is_passed");
            int passmark = response.has("passmark") ? response.optInt("passmark") : mData.optInt("passmark");
            title = getString(passed ? R.string.test_task_passed : R.string.test_task_un_passed);
            message = getString(R.string.test_task_passed_score) + passmark + "\n"
                    + getString(R.string.test_task_your_score) + response.optInt("score");
            if (!passed && mLeftSpentTime != UNLIMITED_TIMES) {
                message += "\n" + getString(R.string.learn_exam_times_left, Math.max(0, mLeftSpentTime - 1));
            }
        }
        showFinishAlert(message, title);
    }

    /** A one-button alert that closes this screen. */
    private void showFinishAlert(String message, String title) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
        builder.setTitle(title == null ? getString(R.string.dialog_general_title) : title);
        builder.setMessage(message);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
        MPSAlert1BDialog dialog = builder.create();
        // Not cancelable, so the only way out is the button, which always finishes the screen.
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Has the task list reload the task this exam or survey belongs to. */
    private void notifyTaskChanged() {
        // Without a task id there is no task to refresh.
        if (GeneralTools.isEmpty(mTaskRootId)) {
            return;
        }
        // The task list's listener is always tried; a second list is notified only for one package
        // configuration.
        notifyListener((OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener());
        if (AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
            notifyListener((OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener());
        }
    }

    private void notifyListener(OnSingleTaskChangedListener listener) {
        // A missing listener is skipped.
        if (listener == null) {
            return;
        }
        // A fire task reloads itself when the list comes back into view; the server has counted
        // the submission, so no progress is sent.
        if (mIsFireTask) {
            listener.onSingleTaskConfigChanged(isExam(), false, 0, null);
        } else {
            listener.onSingleTaskChanged(mTaskRootId);
        }
    }

    /**
     * Clamps at 0 and shows hours only when there are any: 3725 seconds show as 1:02:05 and 125
     * seconds as 02:05.
     */
    private void showLeftTime() {
        int seconds = Math.max(0, mLeftSeconds);
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        String time = hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, secs)
                : String.format("%02d:%02d", minutes, secs);
        mCountDownTv.setText(time);
        // The last minute shows in red.
        mCountDownTv.setTextColor(seconds <= 60 ? Color.parseColor("#E70834") : Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        // Every control is ignored during a recording, so the page cannot change and the sheet
        // cannot be sent mid-recording.
        if (mIsRecording) {
            GeneralTools.showToast(this, R.string.exam_is_recording);
            return;
        }
        if (v == mBackBtn) {
            onBackPressed();
        } else if (v == mSubmitBtn) {
            // The fast double-click guard keeps one tap from opening two prompts or sending twice.
            if (!GKUtils.isFastDoubleClick()) {
                submit(false);
            }
        } else if (v == mPrevBtn) {
            int current = mViewPager.getCurrentItem();
            if (current > 0) {
                mViewPager.setCurrentItem(current - 1);
            }
        } else if (v == mNextBtn) {
            int current = mViewPager.getCurrentItem();
            if (current < mFragments.size() - 1) {
                mViewPager.setCurrentItem(current + 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mIsRecording) {
            return;
        }
        if (!isAnswering() || mSubmitted || mData == null) {
            finish();
            return;
        }
        String message;
        final boolean submitOnLeave;
        if (mFilterType == FILTER_SURVEY) {
            message = getString(R.string.learn_survey_leave_confirm);
            submitOnLeave = false;
        } else if (mLeftAbandonTime > 0) {
            message = getString(R.string.learn_exam_leave_confirm, mLeftAbandonTime - 1);
            submitOnLeave = false;
        } else {
            // No unsubmitted leave is left: leaving hands the exam in as it is.
            message = getString(R.string.learn_exam_leave_submit_confirm);
            submitOnLeave = true;
        }
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(message);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                if (submitOnLeave) {
                    submit(true);
                } else {
                    finish();
                }
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    // ExamOrSurveyActionListener

    @Override
    public void isLongClickRecord(boolean isRecording) {
        // Reports whether a recording is in progress.
        mIsRecording = isRecording;
    }

    @Override
    public void pauseCountDown() {
        // The ticks keep running but skip the decrement, so paused time is not counted while the
        // answered count still refreshes.
        mCountDownPaused = true;
    }

    @Override
    public void resumeCountDown() {
        mCountDownPaused = false;
    }

    @Override
    public void questionAnswerChanged() {
        // Open pages report answer changes through this call, in addition to the countdown ticks.
        updateIndicator();
    }

    // For the choice pages

    List<Integer> getChoiceAnswer(int index) {
        List<Integer> chosen = mChoiceAnswers.get(index);
        if (chosen == null) {
            chosen = new ArrayList<Integer>();
            mChoiceAnswers.put(index, chosen);
        }
        return chosen;
    }

    JSONObject getQuestion(int index) {
        return mQuestions.get(index);
    }

    int getFilterType() {
        return mFilterType;
    }

    boolean isShowAnswer() {
        return mIsShowAnswer;
    }

    void onChoiceChanged() {
        updateIndicator();
    }

    void openMedia(int category, String id, String url) {
        // Uses the same wait dialog and request helper as the rest of the screen.
        ExamOrSurveyOpenMedia.getInstance(this, mDialog, mRequestHelper).openMedia(category, id, url);
    }

    private static String text(String value) {
        // Shows null or the literal text "null" as empty.
        return value == null || "null".equals(value) ? "" : value;
    }

    /**
     * One single or multiple choice question: its text and materials, then its options (each with
     * its own materials). While answering, ticks go to the host; a done exam or survey shows the
     * learner's ticks, and for an exam the score and (when allowed) the right options.
     */
    public static class ChoiceQuestionFragment extends Fragment {

        /**
         * Set in onAttach; every view build reads the question, the ticks and the flags through
         * it.
         */
        private MPSExamAndSurveyPager mHost;
        private int mIndex;
        /**
         * The option buttons by option index, rebuilt with each view; onOptionChanged uses them to
         * clear the other radio buttons.
         */
        private final List<CompoundButton> mOptionButtons = new ArrayList<CompoundButton>();

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast ties this page to MPSExamAndSurveyPager; in any other activity it throws
            // ClassCastException.
            mHost = (MPSExamAndSurveyPager) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Missing arguments fall back to the first question.
            mIndex = getArguments() == null ? 0 : getArguments().getInt("index");
            View root = inflater.inflate(R.layout.v4_exam_choice_fragment, container, false);
            TextView titleTv = (TextView) root.findViewById(R.id.exam_choice_title);
            ExpandGridView materialGrid = (ExpandGridView) root.findViewById(R.id.exam_choice_material_grid);
            LinearLayout optionsLayout = (LinearLayout) root.findViewById(R.id.exam_choice_options);
            View resultLayout = root.findViewById(R.id.exam_choice_result_layout);
            ImageView resultImg = (ImageView) root.findViewById(R.id.exam_choice_result_img);
            TextView resultTv = (TextView) root.findViewById(R.id.exam_choice_result_tv);
            TextView rightAnswerTv = (TextView) root.findViewById(R.id.exam_choice_right_answer_tv);

            JSONObject question = mHost.getQuestion(mIndex);
            int filterType = mHost.getFilterType();
            boolean multi = question.optInt("question_type") == QUESTION_MULTI;
            boolean editable = filterType == FILTER_EXAM || filterType == FILTER_SURVEY;
            boolean exam = filterType == FILTER_EXAM || filterType == FILTER_EXAM_ANSWER;

            // For example, the first multiple choice question gets a title of "1. ", the multiple
            // choice label and the question text, followed by the score text for an exam.
            String title = (mIndex + 1) + ". "
                    + getString(multi ? R.string.learn_exam_type_multi : R.string.learn_exam_type_single) + " "
                    + text(question.optString("text"));
            if (exam) {
                title += String.format(getString(R.string.answer_single), question.optString("score"));
            }
            titleTv.setText(title);

            QuestionEntity entity = GeneralTools.getJsontoQuestionEntity(question);
            List<QuestionEntity.QuestionImage> images = entity.getQuestionImages();
            if (images != null && !images.isEmpty()) {
                materialGrid.setVisibility(View.VISIBLE);
                materialGrid.setAdapter(new TestTopicAdapter(getActivity(), images));
                materialGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        QuestionEntity.QuestionImage image = (QuestionEntity.QuestionImage) parent.getItemAtPosition(position);
                        mHost.openMedia(image.getImageCategory(), image.getImageID(), image.getImageUrl());
                    }
                });
            } else {
                materialGrid.setVisibility(View.GONE);
            }

            List<Integer> chosen = mHost.getChoiceAnswer(mIndex);
            // The right options in the "answer" field are parsed the same way as the learner's own
            // answer.
            List<Integer> rightOptions = toOptionIndexes(question.opt("answer"));
            // The right options are highlighted only when reviewing an exam whose answers may be
            // shown.
            boolean markRight = filterType == FILTER_EXAM_ANSWER && mHost.isShowAnswer();
            JSONArray candidates = question.optJSONArray("candidates");
            JSONArray candidatesV2 = question.optJSONArray("candidates_v2");
            mOptionButtons.clear();
            optionsLayout.removeAllViews();
            // The option count comes from "candidates"; "candidates_v2" only adds materials,
            // matched by the same index.
            int count = candidates == null ? 0 : candidates.length();
            for (int i = 0; i < count; i++) {
                // The radio buttons are not in a RadioGroup, so onOptionChanged keeps a single
                // choice to one tick.
                CompoundButton button = multi ? new CheckBox(getActivity()) : new RadioButton(getActivity());
                button.setText((char) ('A' + i) + ". " + text(candidates.optString(i)));
                button.setTextSize(15);
                button.setTextColor(markRight && rightOptions.contains(i) ? Color.parseColor("#1ca7c6") : Color.parseColor("#333333"));
                // The tick is set before the listener is attached, so restoring earlier ticks does
                // not call onOptionChanged.
                button.setChecked(chosen.contains(i));
                // Options can only be changed while answering; a review shows them disabled.
                button.setEnabled(editable);
                final int option = i;
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onOptionChanged(option, isChecked);
                    }
                });
                mOptionButtons.add(button);
                optionsLayout.addView(button, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // An option's material grid is inserted right after its button, so it sits under
                // that option.
                JSONObject candidate = candidatesV2 == null ? null : candidatesV2.optJSONObject(i);
                JSONArray materials = candidate == null ? null : candidate.optJSONArray("material");
                if (materials != null && materials.length() > 0) {
                    List<JSONObject> list = new ArrayList<JSONObject>();
                    for (int j = 0; j < materials.length(); j++) {
                        if (materials.optJSONObject(j) != null) {
                            list.add(materials.optJSONObject(j));
                        }
                    }
                    ExpandGridView grid = (ExpandGridView) inflater.inflate(R.layout.v4_exam_choice_option_grid, optionsLayout, false);
                    grid.setAdapter(new GridMaterialAdapter(getActivity(), list));
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            JSONObject material = (JSONObject) parent.getItemAtPosition(position);
                            mHost.openMedia(material.optInt("category"), material.optString("id"), material.optString("url"));
                        }
                    });
                    optionsLayout.addView(grid);
                }
            }

            if (filterType == FILTER_EXAM_ANSWER) {
                resultLayout.setVisibility(View.VISIBLE);
                // A positive my_score marks the question right and zero or less marks it wrong;
                // the score shown is never below 0.
                int myScore = question.optInt("my_score");
                if (myScore > 0) {
                    resultImg.setImageResource(R.drawable.ic_v4_exam_answer_right);
                    resultTv.setTextColor(Color.parseColor("#1ca7c6"));
                } else {
                    resultImg.setImageResource(R.drawable.ic_v4_exam_answer_error);
                    resultTv.setTextColor(Color.parseColor("#E70834"));
                }
                resultTv.setText(getString(R.string.task_exam_socre_new, Math.max(0, myScore)));
                if (mHost.isShowAnswer()) {
                    rightAnswerTv.setVisibility(View.VISIBLE);
                    // For example, an "answer" of "1,3" is shown as AC.
                    rightAnswerTv.setText(getString(R.string.learn_exam_right_answer, toLetters(rightOptions)));
                } else {
                    rightAnswerTv.setVisibility(View.GONE);
                }
            } else {
                resultLayout.setVisibility(View.GONE);
            }
            return root;
        }

        /**
         * Keeps the host's list in step with the buttons. Unchecking another radio button fires
         * this listener again with false, which removes that option: with A ticked, ticking B
         * first gives [0, 1], then clearing A leaves [1].
         */
        private void onOptionChanged(int option, boolean isChecked) {
            List<Integer> chosen = mHost.getChoiceAnswer(mIndex);
            if (isChecked) {
                if (!chosen.contains(option)) {
                    chosen.add(option);
                }
                // A single choice keeps one tick: the others are cleared.
                if (!(mOptionButtons.get(option) instanceof CheckBox)) {
                    for (int i = 0; i < mOptionButtons.size(); i++) {
                        if (i != option && mOptionButtons.get(i).isChecked()) {
                            mOptionButtons.get(i).setChecked(false);
                        }
                    }
                }
            } else {
                // The cast makes this remove the value rather than the element at that position.
                chosen.remove((Integer) option);
            }
            // Refreshes the answered count.
            mHost.onChoiceChanged();
        }
    }
}
