/*
 * Final screen for publishing an exam push. It gathers the title, time limit, pass threshold,
 * recipients, category, start time and deadline, turns the exam questions into a request body and
 * posts it. Questions come from one of two places: the edit fragments of the SuperCreateExamPager
 * held in mRootPager, or, when the screen is opened from a review, the "detail.questions" array in
 * mReviewJsonObj. Every input handler updates the shared fields and then re-enables or disables
 * the submit button through isSubmitButtonEnable. Submitting shows a preview dialog, builds the
 * parameters in BuildExamParamsTask and posts them in publishExam, which opens a success, retry or
 * token-expired dialog. Leaving with the left title button hands the current form back to the
 * caller as a JSON cache under PUSH_CACHE, and onCreate can rebuild the form from that cache.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.MPSSuperHistoryFragment;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.WheelView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.datepicker.CalendarPickerView;
import ralrano.core.datetimepicker.SlideDateTimeListener;
import ralrano.core.datetimepicker.SlideDateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperCreateExamPushPager extends BaseActivity implements View.OnClickListener {

    /**
     * Also serves as the request tag for mRequestHelper, so cancelRequest in onDestroy only drops
     * this screen's requests.
     */
    public final static String TAG = SuperCreateExamPushPager.class.getSimpleName();

    /**
     * The same key is used for the incoming cache extra read in onCreate and for the outgoing
     * extra set when the left title button is pressed.
     */
    public final static String PUSH_CACHE = "push_cache";

    /**
     * Request codes that onActivityResult uses to tell the recipient picker apart from the
     * category picker.
     */
    public final static int ADD_MEMBER_CODE = 0;
    public final static int ADD_TYPE_CODE = 1;

    /**
     * Result code sent with the saved form cache when leaving through the left title button; the
     * success path sends RESULT_OK instead, so the caller can tell the two apart.
     */
    public final static int RESULT_PUSH = 0x100;

    /**
     * Selected recipients. Entries of member type 0 count as users and type 1 as groups, both in
     * setSendToMembers and in BuildExamParamsTask.
     */
    private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
    /**
     * Minimum number of correct answers needed to pass. 0 means not chosen yet and keeps the
     * submit button disabled.
     */
    private int mExamPassMinCount = 0;
    /**
     * Chosen start time in epoch millis; 0 means no time was picked, which is the case while the
     * label shows the immediate-start text.
     */
    private long mStartTimeMillis;
    /**
     * Deadline in epoch millis. It is only kept for the MIDH package variants, which use a full
     * date-time picker; the plain calendar dialog changes only the label text.
     */
    private long mDeadlineMillis;

    /**
     * Calendar view inflated by ShowDatePickerDialogThread and read again when its dialog is
     * confirmed.
     */
    private CalendarPickerView mDatePickView;

    private MPSCustom2BDialog mDatePickDialog;

    // 发送对象是否为全部学员
    private boolean mIsSelectAllMode;
    // 发送对象为全部学员时的过滤条件参数
    private String mSelectAllFilterParams;
    // true->考试回顾, false->普通考试
    private boolean mFromRecordReviewPager;
    // 考试回顾过来的考试数据
    private JSONObject mReviewJsonObj;

    // 按钮
    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private TextView mTitleCountTip;
    private RelativeLayout mPassConditionBtn;
    private RelativeLayout mSendToBtn;
    private RelativeLayout mTypeBtn;
    private RelativeLayout mDeadlineBtn;
    private RelativeLayout mStartTimeBtn;
    private Button mSubmitBtn;

    // 考试显示数据
    private TextView mStartTimeTv;
    private TextView mPassConditionTv;
    private TextView mSendToTv;
    private TextView mTypeTv;
    private TextView mDeadlineTv;
    private EditText mTitleEdit;
    private EditText mDurationEdit;

    private JSONObject mTypeJsonObj;

    private MPSWaitDialog mWaitDialog;

    private VolleyRequestHelper mRequestHelper;

    /**
     * Limit on the title in calculateLength units: 64 ASCII characters or 32 other characters.
     */
    private final int MAX_COUNT = 32;

    /**
     * Taken from the static SuperCreateExamPager.mContext. When it is null, the non-review paths
     * have no question list to read.
     */
    private SuperCreateExamPager mRootPager = null;

    /**
     * initViews runs first, because restoring the cache writes straight into the views it looks
     * up. Review mode hides the preview button and turns the left button into a cancel that asks
     * for confirmation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_exam_push_pager);

        initViews();

        if (SuperCreateExamPager.mContext != null) {
            mRootPager = (SuperCreateExamPager) SuperCreateExamPager.mContext;
        }

        // Chooses where questions come from for the rest of the screen's life: false uses
        // mRootPager's fragments, true uses mReviewJsonObj.
        mFromRecordReviewPager = getIntent().getBooleanExtra("from_review_pager", false);

        if (mFromRecordReviewPager) {
            // 从录屏回顾点过来, 禁用预览功能
            // 将title的左按钮改成 “取消”， 将title的右按钮改成隐藏
            mTitleLeftBtn.setText(ralrano.core.R.string.dialog_btn_cancel);
            mTitleRightBtn.setVisibility(View.GONE);
        } else {
            mTitleLeftBtn.setText(ralrano.core.R.string.survey_back);
            mTitleRightBtn.setVisibility(View.VISIBLE);
        }

        // 从录屏过来的参数
        if (mFromRecordReviewPager) {
            try {
                // If parsing fails, mReviewJsonObj stays null. showPassConditionSelectView and
                // submit then return early and the build task yields null, so nothing is posted.
                mReviewJsonObj = new JSONObject(getIntent().getStringExtra("review_root_data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Cache in the format written by saveExamPushInfo. Any parse or date error jumps
                // to the catch and leaves the remaining fields at their defaults.
                String exampushCache = getIntent().getStringExtra(PUSH_CACHE);
                if (!GeneralTools.isEmpty(exampushCache)) {

                    JSONObject jsonObj = new JSONObject(exampushCache);

                    String title = jsonObj.optString("title");
                    mTitleEdit.setText(title);

                    // A saved 0 means no threshold was chosen, so the grey hint label is left
                    // untouched.
                    int passMinCount = jsonObj.optInt("pass_min_count", 0);
                    if (passMinCount != 0) {
                        this.mExamPassMinCount = passMinCount;
                        mPassConditionTv.setTextColor(Color.parseColor("#313131"));
                        mPassConditionTv.setText(getString(ralrano.core.R.string.push_correct_condition, passMinCount));
                    }

                    int duration = jsonObj.optInt("duration", 0);
                    if (duration != 0) {
                        // The cached duration was saved as a string; optInt converts numeric
                        // strings, so "45" comes back as 45.
                        mDurationEdit.setText(""+duration);
                    }

                    // Each saved entry holds type, id and the member's own JSON under "info",
                    // which is turned back into a SuperMemberEntity.
                    JSONArray sendToArr = jsonObj.optJSONArray("send_to");
                    if (sendToArr != null && sendToArr.length() > 0) {
                        List<SuperMemberEntity> members = new ArrayList<SuperMemberEntity>();
                        for (int i=0; i<sendToArr.length(); i++) {
                            JSONObject sendToObj = sendToArr.optJSONObject(i);

                            int type = sendToObj.optInt("type");
                            String id = sendToObj.optString("id");
                            JSONObject info = sendToObj.optJSONObject("info");

                            SuperMemberEntity entity = new SuperMemberEntity();
                            entity.setMemberType(type);
                            entity.setMemberId(id);
                            entity.setMemberJson(info.toString());

                            members.add(entity);
                        }

                        // Replaces mMembers and refreshes the recipient summary and the submit
                        // state in one step.
                        setSendToMembers(members);
                    }

                    JSONObject typeObj = jsonObj.optJSONObject("type");
                    // A missing "type" key gives null here, and setTypeValue then keeps any
                    // category already set.
                    setTypeValue(typeObj);

                    String startTime = jsonObj.optString("start_time");
                    // The start text is restored exactly as saved. Only a real date string, not
                    // the immediate-start text, is parsed into millis.
                    mStartTimeTv.setText(startTime);
                    if (!GeneralTools.isEmpty(startTime)
                            && !"立即".equals(startTime)) {
                        // This pattern matches the one the date-time pickers use to format their
                        // labels, so saved labels parse back cleanly.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = format.parse(startTime);
                        mStartTimeMillis = date.getTime();
                    }

                    String expireTime = jsonObj.optString("expire_time");
                    // For non-MIDH variants the saved label is date only, so this parse throws.
                    // The exception is caught below, after the label has already been restored.
                    mDeadlineTv.setText(expireTime);
                    if (!GeneralTools.isEmpty(expireTime)) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = format.parse(expireTime);
                        mDeadlineMillis = date.getTime();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels in-flight requests under this screen's tag when it is destroyed.
        mRequestHelper.cancelRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The question count is read again on every resume. A threshold above it is cleared: for
        // example, 5 with 4 questions goes back to 0 and the hint label. With no questions at all
        // the screen closes.
        if (mRootPager != null) {
            List<Fragment> fragments = mRootPager.getFragments();

            if (fragments != null && fragments.size() != 0) {
                if (mExamPassMinCount > fragments.size()) {
                    mExamPassMinCount = 0;
                    mPassConditionTv.setText(ralrano.core.R.string.survey_sendto_hint);
                    mPassConditionTv.setTextColor(Color.parseColor("#b5b5b5"));
                    mSubmitBtn.setEnabled(isSubmitButtonEnable());
                }
            } else {
                finish();
            }
        }
    }

    // 保存考试推送信息
    private String saveExamPushInfo() {
        // Writes the keys that onCreate reads back. title and duration are left out when blank,
        // while pass_min_count, send_to, start_time and expire_time are always written.
        JSONObject jsonObj = new JSONObject();
        try {
            String title = mTitleEdit.getText().toString().trim();
            if (title.length() > 0) {
                jsonObj.put("title", title);
            }

            // Written even when 0; onCreate treats 0 as not set.
            jsonObj.put("pass_min_count", mExamPassMinCount);

            String durationTime = mDurationEdit.getText().toString().trim();
            if (durationTime.length() > 0) {
                jsonObj.put("duration", durationTime);
            }

            JSONArray sendToArr = new JSONArray();
            for (SuperMemberEntity entity: mMembers) {
                int type = entity.getMemberType();
                String id = entity.getMemberId();
                String memberJsonStr = entity.getMemberJson();

                JSONObject sendToObj = new JSONObject();
                sendToObj.put("type", type);
                sendToObj.put("id", id);
                // The member JSON string is parsed back into an object. If parsing throws, the
                // catch below ends the build and the keys not yet written are missing from the
                // result.
                sendToObj.put("info", new JSONObject(memberJsonStr));

                sendToArr.put(sendToObj);
            }
            jsonObj.put("send_to", sendToArr);

            if (mTypeJsonObj != null) {
                jsonObj.put("type", mTypeJsonObj);
            }

            // The label text is stored as shown, including the immediate-start text, and onCreate
            // skips parsing that value.
            jsonObj.put("start_time", mStartTimeTv.getText().toString().trim());
            jsonObj.put("expire_time", mDeadlineTv.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Looks up the views, sets the default start and deadline, wires every clickable row to
     * onClick, and installs the watchers that validate duration and limit the title length.
     */
    private void initViews() {
        // A single wait dialog is shared by BuildExamParamsTask, publishExam's listeners and
        // ShowDatePickerDialogThread.
        mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, null);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Title
        mTitleLeftBtn = (TextView)findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView)findViewById(R.id.titlebar_right_btn);

        // Content
        mTitleEdit = (EditText)findViewById(R.id.exam_title_edit);
        mTitleCountTip = (TextView)findViewById(R.id.exam_title_tip);
        mDurationEdit = (EditText)findViewById(R.id.exam_duration_edit);
        mPassConditionBtn = (RelativeLayout)findViewById(R.id.exam_pass_condition_btn);
        mSendToBtn = (RelativeLayout)findViewById(R.id.exam_sendto_btn);
        mTypeBtn = (RelativeLayout)findViewById(R.id.exam_type_btn);
        mDeadlineBtn = (RelativeLayout)findViewById(R.id.exam_deadline_btn);
        mStartTimeBtn = (RelativeLayout)findViewById(R.id.exam_starttime_btn);
        mStartTimeTv = (TextView)findViewById(R.id.exam_starttime);
        // A custom start time is offered only when AppConfig.getPackage() equals MIDH_PACKAGE or
        // MIDH_TEST_PACKAGE; other variants always start immediately.
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            mStartTimeBtn.setVisibility(View.VISIBLE);
        } else {
            mStartTimeBtn.setVisibility(View.GONE);
        }
        mPassConditionTv = (TextView)findViewById(R.id.exam_pass_condition);
        mSendToTv = (TextView)findViewById(R.id.exam_sendto);
        mTypeTv = (TextView)findViewById(R.id.exam_type);
        mDeadlineTv = (TextView)findViewById(R.id.exam_deadline);
        mSubmitBtn = (Button)findViewById(R.id.exam_submit_btn);

        // Default start label. BuildExamParamsTask leaves start_time out of the request while this
        // text is shown.
        mStartTimeTv.setText("立即");
        // Default deadline seven days ahead: 86400000 * 7 = 604800000 ms, formatted as a date
        // only, for example seven days after the current day.
        String deadlineDate = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()+86400000*7);
        // MIDH variants append a fixed time and record the millis so the date-time pickers can
        // compare against it. Other variants keep the date-only label, and the build task later
        // adds " 23:59:59".
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            deadlineDate += " 23:59:00";
            mDeadlineTv.setText(deadlineDate);
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = format.parse(deadlineDate);
                mDeadlineMillis = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            mDeadlineTv.setText(deadlineDate);
        }

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mPassConditionBtn.setOnClickListener(this);
        mSendToBtn.setOnClickListener(this);
        mTypeBtn.setOnClickListener(this);
        mStartTimeBtn.setOnClickListener(this);
        mDeadlineBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);

        // Duration is in minutes and must be 1..120. A 0 opens an alert whose confirm clears the
        // field; a value like 150 opens an alert whose confirm sets it to 120. The submit state is
        // recomputed after either alert is confirmed, or at once for valid input.
        mDurationEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!GeneralTools.isEmpty(s.toString())) {
                    if (Integer.parseInt(s.toString()) == 0) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperCreateExamPushPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder.setMessage(ralrano.core.R.string.push_time_min_limit);
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dlg) {
                                dlg.dismiss();
                                mDurationEdit.setText(null);
                                mSubmitBtn.setEnabled(isSubmitButtonEnable());
                            }
                        });
                        builder.create().show();
                    } else if (Integer.parseInt(s.toString()) > 120) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperCreateExamPushPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder.setMessage(ralrano.core.R.string.push_time_max_limit);
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dlg) {
                                dlg.dismiss();
                                mDurationEdit.setText("120");
                                mDurationEdit.setSelection(mDurationEdit.length());
                                mSubmitBtn.setEnabled(isSubmitButtonEnable());
                            }
                        });
                        builder.create().show();
                    } else {
                        mSubmitBtn.setEnabled(isSubmitButtonEnable());
                    }
                }
            }
        });

        // Caps the title at MAX_COUNT units by deleting characters before the cursor until it
        // fits, then updates the remaining-count label and the submit state.
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            private int editStart;
            private int editEnd;

            public void afterTextChanged(Editable s) {
                // Cursor positions taken before trimming. The deletion loop moves them back one
                // step per removed character.
                editStart = mTitleEdit.getSelectionStart();
                editEnd = mTitleEdit.getSelectionEnd();

                // 先去掉监听器，否则会出现栈溢出
                mTitleEdit.removeTextChangedListener(this);

                // 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
                while (calculateLength(s.toString()) > MAX_COUNT) {
                    // 当输入字符个数超过限制的大小时，进行截断操作
                    s.delete(editStart - 1, editEnd);
                    // Both ends move back together, so each pass removes the single character just
                    // before the cursor. Pasting 70 ASCII characters at the end removes the last 6
                    // to get back to 64.
                    editStart--;
                    editEnd--;
                }
                // Puts the cursor where the last deletion left it, rather than wherever Android
                // put it after the edit.
                mTitleEdit.setSelection(editStart);

                // 恢复监听器
                mTitleEdit.addTextChangedListener(this);

                // Remaining units for the hint, for example a title of 10 CJK characters leaves 32
                // - 10 = 22.
                long count = calculateLength(mTitleEdit.getText().toString());
                mTitleCountTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_COUNT - count));

                mSubmitBtn.setEnabled(isSubmitButtonEnable());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Sets the counter before any typing, so an empty title shows the full 32.
        mTitleEdit.setSelection(mTitleEdit.length());
        long count = calculateLength(mTitleEdit.getText().toString());
        mTitleCountTip.setText(String.format(getString(ralrano.core.R.string.mps_qa_send_input), MAX_COUNT - count));
    }

    // 计算内容的长度，一个汉字=两个英文字符长度
    private long calculateLength(CharSequence c) {
        // Characters with codes 1..126 add 0.5 and all others add 1; the total is rounded down.
        // "ab中" gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, which becomes 1.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return (long) Math.floor(len);
    }

    /**
     * Submit needs a title, a threshold, a duration, a non-empty deadline label, and recipients.
     * In select-all mode the member list is not checked.
     */
    private boolean isSubmitButtonEnable() {
        return  mTitleEdit.length() != 0 &&
                mExamPassMinCount != 0 &&
                mDurationEdit.length() != 0 &&
                (mIsSelectAllMode || (mMembers != null && mMembers.size() != 0)) &&
                !GeneralTools.isEmpty(mDeadlineTv.getText().toString().trim());
    }

    /**
     * 设置分类
     */
    public void setTypeValue(JSONObject jsonObj) {
        // A null argument keeps the current category, so callers can refresh the label without
        // replacing the selection.
        if (jsonObj != null) {
            mTypeJsonObj = jsonObj;
        }

        if (mTypeJsonObj != null) {
            // Only "name" is shown here; "id" is used later for the picker's preselection and as
            // the request's category.
            mTypeTv.setText(mTypeJsonObj.optString("name"));
        }

        mSubmitBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * Clears mMembers and refills the same list object instead of swapping in a new one, so the
     * reference that onClick passes to the member picker stays the current list.
     */
    private void setSendToMembers(List<SuperMemberEntity> memberList) {
        mMembers.clear();
        if (memberList != null && memberList.size() > 0) {
            mMembers.addAll(memberList);
        }

        String sendToStr = "";

        int memberCount = 0;
        int groupCount = 0;
        // Entries whose type is neither 0 nor 1 stay in the list but are not counted in the
        // summary.
        for (SuperMemberEntity memberEntity : mMembers) {
            if (memberEntity.getMemberType() == 0) {
                memberCount = memberCount + 1;
            }
            if (memberEntity.getMemberType() == 1) {
                groupCount = groupCount + 1;
            }
        }

        // Example: 2 users and 1 group give "2" + member label + "," + "1" + group label. With no
        // users or groups the hint label is shown in grey.
        if (memberCount != 0  && groupCount != 0) {
            sendToStr = memberCount + getString(ralrano.core.R.string.super_course_one_member) + ","+groupCount+getString(ralrano.core.R.string.super_course_one_group);
        } else if (memberCount != 0) {
            sendToStr = memberCount + getString(ralrano.core.R.string.super_course_one_member);
        } else if (groupCount != 0) {
            sendToStr = groupCount + getString(ralrano.core.R.string.super_course_one_group);
        } else {
            sendToStr = getString(ralrano.core.R.string.survey_sendto_hint);
        }

        mSendToTv.setText(sendToStr);
        if (memberCount == 0 && groupCount == 0) {
            mSendToTv.setTextColor(Color.parseColor("#b5b5b5"));
        } else {
            mSendToTv.setTextColor(Color.parseColor("#313131"));
        }
        mSubmitBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * The system back key closes the screen without setting a result, so unlike the left title
     * button it does not return the form cache.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * Routes each wired view to its action. When GKUtils.isFastDoubleClick returns true, the click
     * is dropped before any branch runs.
     */
    @Override
    public void onClick(View view) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        // In normal mode the left button returns the saved form to the caller with RESULT_PUSH. In
        // review mode it first asks for confirmation and returns no data.
        if (view == mTitleLeftBtn) {
            if (mFromRecordReviewPager) {
                // 录屏回顾过来的，提示是否放弃推送
                MPSAlert2BDialog.Builder builder2 = new MPSAlert2BDialog.Builder(this);
                builder2.setTitle(ralrano.core.R.string.dialog_general_title2);
                builder2.setMessage(ralrano.core.R.string.push_giveup_tip);
                builder2.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        finish();
                        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                    }
                });
                builder2.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                Dialog d = builder2.create();
                d.show();
            } else {
                // 保存推送数据
                String pushCache = saveExamPushInfo();
                // 测验回传activity
                Intent resultIntent = new Intent();
                resultIntent.putExtra(PUSH_CACHE, pushCache);
                setResult(RESULT_PUSH, resultIntent);
                this.finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        } else if (view == mTitleRightBtn) {
            // Preview is started without any extras; the button is hidden in review mode.
            Intent previewIntent = new Intent(this, SuperCreateExamPreviewPager.class);
            startActivity(previewIntent);
            this.overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (view == mPassConditionBtn) {
            // 点了之后弹一个框
            showPassConditionSelectView();
        } else if (view == mSendToBtn) {
            // The picker is told to start in select-all mode only when select-all has no filter,
            // the same condition under which the request sets send_to_all.
            Intent sendToIntent = new Intent(this, SuperCreateAddMemberPager.class);
            sendToIntent.putExtra("is_pushtask_feature", true);
            sendToIntent.putExtra("is_select_all_mode", mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams));
            // mMembers is created as an ArrayList, so this cast succeeds; the current selection is
            // handed over for preselection.
            sendToIntent.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>) mMembers);
            startActivityForResult(sendToIntent, ADD_MEMBER_CODE);
            this.overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (view == mTypeBtn) {
            Intent typeIntent = new Intent(this, SuperCreateAddTypePager.class);
            if (mTypeJsonObj != null) {
                // Passes the current category id so the picker can mark it.
                typeIntent.putExtra("selected_id", mTypeJsonObj.optString("id"));
            }
            startActivityForResult(typeIntent, ADD_TYPE_CODE);
            this.overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (view == mStartTimeBtn) {
            // Start time must be after now and before the deadline millis. The row is only visible
            // for MIDH variants, and those always set mDeadlineMillis in initViews or from the
            // cache.
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(new SlideDateTimeListener() {

                        @Override
                        public void onDateTimeSet(Date date) {
                            if (date.getTime() <= System.currentTimeMillis()) {
                                GeneralTools.showToast(SuperCreateExamPushPager.this, "开始时间不能小于当前时间！");
                            } else if (date.getTime() >= mDeadlineMillis) {
                                GeneralTools.showToast(SuperCreateExamPushPager.this, "开始时间不能大于过期时间！");
                            } else {
                                mStartTimeMillis = date.getTime();
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String dateStr = format.format(date);
                                mStartTimeTv.setText(dateStr);

                                // 验证提交按钮是否可用
                                mSubmitBtn.setEnabled(isSubmitButtonEnable());
                            }
                        }
                    })
                    .setInitialDate(new Date(mStartTimeMillis == 0 ? System.currentTimeMillis() : mStartTimeMillis))
                    .setIs24HourTime(true)
                    .build()
                    .show();
        } else if (view == mDeadlineBtn) {
            // MIDH variants pick date and time and keep mDeadlineMillis. Other variants open a
            // date-only calendar dialog built in ShowDatePickerDialogThread.
            if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {

                            @Override
                            public void onDateTimeSet(Date date) {
                                if (date.getTime() <= System.currentTimeMillis()) {
                                    GeneralTools.showToast(SuperCreateExamPushPager.this, "过期时间不能小于当前时间！");
                                } else if (date.getTime() <= mStartTimeMillis) {
                                    GeneralTools.showToast(SuperCreateExamPushPager.this, "过期时间不能小于开始时间！");
                                } else {
                                    mDeadlineMillis = date.getTime();
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String dateStr = format.format(date);
                                    mDeadlineTv.setText(dateStr);

                                    // 验证提交按钮是否可用
                                    mSubmitBtn.setEnabled(isSubmitButtonEnable());
                                }
                            }
                        })
                        .setInitialDate(new Date(mDeadlineMillis))
                        .setIs24HourTime(true)
                        .build()
                        .show();
            } else {
                new ShowDatePickerDialogThread().execute();
            }
        } else if (view == mSubmitBtn) {
            // Works out the pass score only for the preview text; BuildExamParamsTask repeats the
            // same arithmetic for the request. Example: with 3 questions each scores 100 / 3 = 33,
            // so a threshold of 2 shows 66 and a threshold of 3 shows 100 rather than 99.
            List<Fragment> fragments = null;
            int titleScore = 0;
            int passScore = 0;
            int fullScore = 100;

            if (!mFromRecordReviewPager) {
                if (mRootPager != null) {
                    fragments = mRootPager.getFragments();
                }
                // A missing root pager means there is no question source, so no preview is shown.
                if (fragments == null) { return; }
                titleScore = 100/fragments.size();
                if (mExamPassMinCount == fragments.size()) {
                    passScore = fullScore;
                } else {
                    passScore = mExamPassMinCount*titleScore;
                }
            } else {
                if (mReviewJsonObj == null) { return; }
                JSONObject detailObj = mReviewJsonObj.optJSONObject("detail");
                if (detailObj == null) { return; }
                JSONArray quesArr = detailObj.optJSONArray("questions");
                if (quesArr == null) { return; }
                titleScore = 100/quesArr.length();
                if (mExamPassMinCount == quesArr.length()) {
                    passScore = fullScore;
                } else {
                    passScore = mExamPassMinCount*titleScore;
                }
            }

            // 点击提交后进行提交预览弹窗
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.exam_push_title);
            // The message shows the full score, the pass score, a fixed 3 attempts (which matches
            // max_times in the request) and the duration text.
            builder.setMessage(getString(ralrano.core.R.string.push_condition_preview, fullScore, passScore, 3, mDurationEdit.getText().toString().trim()));
            builder.setGravity(Gravity.CENTER_VERTICAL);
            // The positive button carries the give-up label and only closes the dialog; the
            // negative button carries the submit label and starts the build.
            builder.setOnPositiveClickListener(ralrano.core.R.string.survey_push_failed_drop, null);
            builder.setOnNegativeClickListener(ralrano.core.R.string.survey_submit, new MPSAlertInterface.NegativeClickListener() {
                @Override
                public void onNegativeClick(Dialog dialog) {
                    dialog.dismiss();
                    // 测验请求参数生成
                    new BuildExamParamsTask().execute();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Opens a wheel for the minimum number of correct answers, ranging from 1 to the number of
     * questions in the active source. The dialog is not shown when that source is empty or
     * unreadable.
     */
    private void showPassConditionSelectView() {
        View passConditionView = getLayoutInflater().inflate(R.layout.v4_super_create_exam_pass_select, null);
        final WheelView minQuestionView = (WheelView)passConditionView.findViewById(R.id.pass_min_ques);

        if (!mFromRecordReviewPager) {
            List<Fragment> fragments = null;

            if (mRootPager != null) {
                fragments = mRootPager.getFragments();
            }

            // With no questions the wheel would have an empty range, so the method returns without
            // showing anything.
            if (fragments == null || fragments.size() == 0) {
                return;
            }

            minQuestionView.setCyclic(false);// 不可循环滚动
            minQuestionView.setVisibleItems(3);// 显示3个
            minQuestionView.setAdapter(new NumericWheelAdapter(1, fragments.size(), "%01d"));// 设置显示内容

            minQuestionView.setLeftLabel(getString(ralrano.core.R.string.push_pass_select_left, fragments.size()));
            minQuestionView.setLabel(getString(ralrano.core.R.string.push_pass_select_right));
        } else {
            if (mReviewJsonObj == null) { return; }
            JSONObject detailObj = mReviewJsonObj.optJSONObject("detail");
            if (detailObj == null) { return; }
            JSONArray quesArr = detailObj.optJSONArray("questions");
            if (quesArr == null) { return; }

            minQuestionView.setCyclic(false);// 不可循环滚动
            minQuestionView.setVisibleItems(3);// 显示3个
            minQuestionView.setAdapter(new NumericWheelAdapter(1, quesArr.length(), "%01d"));// 设置显示内容

            minQuestionView.setLeftLabel(getString(ralrano.core.R.string.push_pass_select_left, quesArr.length()));
            minQuestionView.setLabel(getString(ralrano.core.R.string.push_pass_select_right));
        }

        // 对话框
        MPSCustom2BDialog.Builder mpsDialog = new MPSCustom2BDialog.Builder(this);
        mpsDialog.setTitle(ralrano.core.R.string.exam_pass_condition_setting);

        mpsDialog.setCustomView(passConditionView);
        mpsDialog.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // 通过的最低题数目
                int minCount = minQuestionView.getCurrentItem()+1;
                mExamPassMinCount = minCount;
                mPassConditionTv.setTextColor(Color.parseColor("#313131"));
                mPassConditionTv.setText(getString(ralrano.core.R.string.push_correct_condition, minCount));
                mSubmitBtn.setEnabled(isSubmitButtonEnable());
            }
        });
        mpsDialog.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        mpsDialog.create().show();
    }

    /**
     * Builds the publish parameters from the form, then hands them to publishExam. A null map,
     * whether from a missing question source or from any exception, only closes the wait dialog.
     */
    class BuildExamParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wait dialog stays open through the network call and is closed by publishExam's
            // listeners, or in onPostExecute when the build yields nothing.
            mWaitDialog.show();
        }

        /**
         * Keys built here: name, an optional start_time, expired_time, an optional category,
         * recipients as either send_to_all or user_search plus groups/users, and content with the
         * exam settings and questions.
         */
        @Override
        protected Map<String, Object> doInBackground(Void... voids) {
            Map<String, Object> params = new HashMap<String, Object>();

            try{
                params.put("name", mTitleEdit.getText().toString().trim());

                // start_time is only sent for MIDH variants, and only when a real time was picked
                // instead of the immediate-start text.
                if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                        || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                    String start_time = mStartTimeTv.getText().toString().trim();
                    if (!GeneralTools.isEmpty(start_time) && !"立即".equals(start_time)) {
                        params.put("start_time", start_time);
                    }
                }

                // MIDH labels already hold a full date-time. Date-only labels get the end of that
                // day, for example "…-15" becomes "…-15 23:59:59".
                if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                        || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                    params.put("expired_time", mDeadlineTv.getText().toString().trim());
                } else {
                    params.put("expired_time", mDeadlineTv.getText().toString().trim() + " 23:59:59");
                }

                if (mTypeJsonObj != null) {
                    // The category id is sent as an int, while the type picker receives it as a
                    // string.
                    params.put("category", mTypeJsonObj.optInt("id"));
                }

                // send_to_all is used only for select-all with no filter. Otherwise user_search
                // carries the filter, or an empty object, alongside any explicit groups and users.
                if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
                    params.put("send_to_all", true);
                } else {
                    if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
                        params.put("user_search", new JSONObject());
                    } else {
                        params.put("user_search", new JSONObject(mSelectAllFilterParams));
                    }
                    if (mMembers != null && mMembers.size() > 0) {
                        JSONArray groupArr = new JSONArray();
                        JSONArray userArr = new JSONArray();
                        // Groups send the "id" from their member JSON, and users send "user". A
                        // group or users key is only added when its array is not empty.
                        for (SuperMemberEntity entity: mMembers) {
                            if (entity.getMemberType() == 1) {
                                JSONObject json = new JSONObject(entity.getMemberJson());
                                groupArr.put(json.optInt("id"));
                            }
                        }
                        for (SuperMemberEntity entity: mMembers) {
                            if (entity.getMemberType() == 0) {
                                JSONObject json = new JSONObject(entity.getMemberJson());
                                userArr.put(json.optInt("user"));
                            }
                        }

                        if (groupArr.length() > 0) {
                            params.put("groups", groupArr);
                        }
                        if (userArr.length() > 0) {
                            params.put("users", userArr);
                        }
                    }
                }

                if (!mFromRecordReviewPager) {
                    List<Fragment> fragments = null;

                    if (mRootPager != null) {
                        fragments = mRootPager.getFragments();
                    }

                    if (fragments == null || fragments.size() == 0) {
                        params = null;
                    } else {
                        // Integer division leaves a remainder, which the last question receives.
                        // With 7 questions each scores 14, and the last scores 14 + 100 % 7 = 16,
                        // so 6 * 14 + 16 = 100.
                        int titleScore = 100/fragments.size();
                        int passScore = 0;
                        // When all questions must be correct the pass mark is set to 100.
                        // Otherwise, with 3 questions and a threshold of 3, it would be 99.
                        if (mExamPassMinCount == fragments.size()) {
                            passScore = 100;
                        } else {
                            passScore = mExamPassMinCount*titleScore;
                        }
                        int maxTitleScore = titleScore + (100%fragments.size());

                        JSONObject contentObj = new JSONObject();
                        contentObj.put("type", "exam");
                        contentObj.put("fullmark", 100);
                        contentObj.put("passmark", passScore);
                        contentObj.put("max_times", 3);
                        contentObj.put("show_answer", true);
                        contentObj.put("show_score", true);
                        // The duration has been checked to be 1..120 by its watcher. A parse error
                        // here is caught below and cancels the publish.
                        contentObj.put("time_limit", Integer.parseInt(mDurationEdit.getText().toString().trim()));
                        contentObj.put("assess_type", 1);

                        JSONArray quesArr = new JSONArray();
                        for (int h=0; h<fragments.size(); h++) {
                            // Every fragment is treated as SuperCreateExamEditFragment; any other
                            // type throws and ends up in the catch, which nulls the parameters.
                            SuperCreateExamEditFragment frag = (SuperCreateExamEditFragment)fragments.get(h);
                            LinearLayout correctOptionView = frag.getCorrentOptionContainer();
                            LinearLayout otherOptionView = frag.getOtherOptionContainer();

                            JSONObject questionObj = new JSONObject();

                            String title = frag.getQuestionContent();

                            questionObj.put("text", title);
                            questionObj.put("options_random", true);
                            questionObj.put("question_type", frag.getQuestionType());
                            if (h == fragments.size() - 1) { // 如果是最后一题 就补齐分数
                                questionObj.put("score", maxTitleScore);
                            } else {
                                questionObj.put("score", titleScore);
                            }


                            JSONArray optionArr = new JSONArray();
                            // Options in the correct-answer container get is_correct true. Those
                            // in the other container get no is_correct key at all.
                            for (int i=0; i<correctOptionView.getChildCount(); i++) {
                                View itemView = correctOptionView.getChildAt(i);
                                EditText editText = (EditText)itemView.findViewById(R.id.option_edit);
                                JSONObject optionObj = new JSONObject();
                                optionObj.put("text", editText.getText().toString().trim());
                                optionObj.put("is_correct", true);
                                optionArr.put(optionObj);
                            }

                            for (int i=0; i<otherOptionView.getChildCount(); i++) {
                                View itemView = otherOptionView.getChildAt(i);
                                EditText editText = (EditText)itemView.findViewById(R.id.option_edit);
                                JSONObject optionObj = new JSONObject();
                                optionObj.put("text", editText.getText().toString().trim());
                                optionArr.put(optionObj);
                            }
                            questionObj.put("optiontext", optionArr);

                            quesArr.put(questionObj);
                        }
                        contentObj.put("questions", quesArr);

                        params.put("content", contentObj);
                    }
                } else {
                    if (mReviewJsonObj == null) {
                        params = null;
                    } else {
                        JSONObject detailObj = mReviewJsonObj.optJSONObject("detail");
                        if (detailObj == null) {
                            params = null;
                        } else {
                            JSONArray quesArr = detailObj.optJSONArray("questions");
                            if (detailObj == null || detailObj.length() == 0) {
                                params = null;
                            } else {

                                int titleScore = 100/quesArr.length();
                                int passScore = 0;
                                if (mExamPassMinCount == quesArr.length()) {
                                    passScore = 100;
                                } else {
                                    passScore = mExamPassMinCount*titleScore;
                                }
                                int maxTitleScore = titleScore + (100%quesArr.length());

                                JSONObject contentObj = new JSONObject();
                                contentObj.put("type", "exam");
                                contentObj.put("fullmark", 100);
                                contentObj.put("passmark", passScore);
                                contentObj.put("max_times", 3);
                                contentObj.put("show_answer", true);
                                contentObj.put("show_score", true);
                                contentObj.put("time_limit", Integer.parseInt(mDurationEdit.getText().toString().trim()));
                                contentObj.put("assess_type", 1);

                                JSONArray quesArrObj = new JSONArray();
                                for(int h=0; h<quesArr.length();h++) {
                                    JSONObject ques = quesArr.optJSONObject(h);
                                    JSONObject questionObj = new JSONObject();
                                    questionObj.put("text", ques.optString("title"));
                                    questionObj.put("options_random", true);
                                    questionObj.put("question_type", ques.optInt("type"));

                                    // Same remainder rule as the fragment branch: the last
                                    // question receives the leftover points so the total is
                                    // exactly 100.
                                    if (h == quesArr.length() - 1) { // 如果是最后一题 就补齐分数
                                        questionObj.put("score", maxTitleScore);
                                    } else {
                                        questionObj.put("score", titleScore);
                                    }

                                    JSONArray options = ques.optJSONArray("candidate");
                                    JSONArray optiontext = new JSONArray();
                                    // Each candidate's text and is_correct are copied as given;
                                    // optBoolean yields false when the flag is missing.
                                    for (int i=0; i<options.length();i++) {
                                        JSONObject opt = options.optJSONObject(i);
                                        JSONObject answerObj = new JSONObject();
                                        answerObj.put("text", opt.optString("text"));
                                        answerObj.put("is_correct", opt.optBoolean("is_correct"));
                                        optiontext.put(answerObj);
                                    }
                                    questionObj.put("optiontext", optiontext);
                                    quesArrObj.put(questionObj);
                                }
                                contentObj.put("questions", quesArrObj);
                                params.put("content", contentObj);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building yields null, so onPostExecute closes the wait dialog
                // and nothing is posted.
                params = null;
            }

            return params;
        }

        /**
         * A non-null map goes to publishExam, which closes the wait dialog once a response or
         * error arrives.
         */
        @Override
        protected void onPostExecute(Map<String, Object> map) {
            super.onPostExecute(map);
            if (map != null) {
                publishExam(map);
            } else {
                mWaitDialog.dismiss();
            }
        }
    }

    /**
     * Posts the parameters as JSON to the quick-publish endpoint. Response code 0 shows success;
     * any other code, or an error other than 401, 403 or 400, opens the retry dialog, which
     * resends the same map.
     */
    private void publishExam(final Map<String, Object> params) {
        Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mWaitDialog.dismiss();
                // A null body only closes the wait dialog and shows neither outcome.
                if (jsonObject != null) {
                    if (jsonObject.optInt("code") == 0) {
                        showDialogWhenPublishSuccessed();
                    } else {
                        showDialogWhenPublishFailed(params);
                    }
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mWaitDialog.dismiss();

                if (volleyError != null && volleyError.networkResponse != null) {
                    int statuCode = volleyError.networkResponse.statusCode;
                    // 401 and 403 are handled as an expired token and return before the retry
                    // dialog.
                    if (statuCode == 401 || statuCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateExamPushPager.this);
                        return;
                    } else if (volleyError.networkResponse.statusCode == 400) {
                        // 创建推送任务失败
                        MPSAlert1BDialog.Builder oneBtnBuilder = new MPSAlert1BDialog.Builder(SuperCreateExamPushPager.this);
                        oneBtnBuilder.setTitle(ralrano.core.R.string.dialog_general_title);
                        oneBtnBuilder.setMessage(getString(ralrano.core.R.string.super_create_failed));
                        oneBtnBuilder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        MPSAlert1BDialog endDialog = oneBtnBuilder.create();
                        endDialog.show();
                        return;
                    }
                }

                // Errors without a network response, such as timeouts, also come here and can be
                // retried.
                showDialogWhenPublishFailed(params);
            }
        };


        String baseUrl = AppConfig.getHostV3();
        // The endpoint path is joined to the v3 host from AppConfig.
        String url = baseUrl + "notification/task/quick-publish/";

        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, okListener, errorListener);
    }

    /**
     * Retry resends the exact map built earlier, without rebuilding it from the form; the give-up
     * button only closes the dialog.
     */
    private void showDialogWhenPublishFailed(final Map<String, Object> params) {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(SuperCreateExamPushPager.this);
        builder.setTitle(ralrano.core.R.string.exam_push_title);
        builder.setMessage(ralrano.core.R.string.push_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.survey_push_failed_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                publishExam(params);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.survey_push_failed_drop, null);
        builder.create().show();
    }

    /**
     * On confirm it clears the "exam_cache_data" preferences, tells the history list to refresh if
     * a listener is registered, and closes with RESULT_OK.
     */
    private void showDialogWhenPublishSuccessed() {

        MPSAlert1BDialog.Builder mpsDialog1B = new MPSAlert1BDialog.Builder(SuperCreateExamPushPager.this);
        mpsDialog1B.setTitle(ralrano.core.R.string.exam_push_title);
        mpsDialog1B.setMessage(ralrano.core.R.string.push_success);
        mpsDialog1B.setOnPositiveClickListener(ralrano.core.R.string.survey_push_success_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();

                // 清除缓存
                SharedPreferences sps = getSharedPreferences("exam_cache_data", MODE_PRIVATE);
                sps.edit().clear().commit();

                // The listener is read from a static holder in MPSSuperHistoryFragment and may be
                // null when no history list is registered.
                OnTaskRefreshListener taskRefreshListener = (OnTaskRefreshListener) MPSSuperHistoryFragment.listeners.getListener();
                if (taskRefreshListener != null) {
                    taskRefreshListener.onTaskRefresh();
                }

                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                SuperCreateExamPushPager.this.finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        mpsDialog1B.create().show();
    }

    /**
     * Handles results from the two pickers started in onClick. Only RESULT_OK is acted on, so a
     * cancelled picker leaves the form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ADD_MEMBER_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The select-all flag and its filter are read before the mode branch, so
                        // the filter decides the send_to_all versus user_search choice at publish
                        // time.
                        mIsSelectAllMode = data.getBooleanExtra("is_select_all_mode", false);
                        mSelectAllFilterParams = data.getStringExtra("select_all_mode_filter");

                        // In select-all mode the label shows the all-members text, and the submit
                        // check passes without looking at mMembers.
                        if (mIsSelectAllMode) {
                            mSendToTv.setText(getString(ralrano.core.R.string.super_all_members));
                            mSendToTv.setTextColor(Color.parseColor("#313131"));
                            // 验证提交按钮是否可用
                            mSubmitBtn.setEnabled(isSubmitButtonEnable());
                        } else {
                            // The returned list replaces the current selection through
                            // setSendToMembers, which also refreshes the summary and the submit
                            // state.
                            List<SuperMemberEntity> memberList = data.getParcelableArrayListExtra("selected_members");
                            setSendToMembers(memberList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case ADD_TYPE_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The category picker returns its choice as a JSON string under
                        // "json_obj", containing at least the "id" and "name" used on this screen.
                        String typeJsonStr = data.getStringExtra("json_obj");
                        try {
                            JSONObject typeJson = new JSONObject(typeJsonStr);
                            setTypeValue(typeJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    /**
     * Builds the date-only deadline dialog for non-MIDH variants: the calendar runs from today to
     * one year ahead, with today selected. Confirming writes a yyyy-MM-dd label and re-checks
     * submit.
     */
    class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Upper bound of the calendar: the same date one year from now.
            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);

            mDatePickView = (CalendarPickerView) getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
            mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());

            // True unless inflation returned no view; onPostExecute shows the dialog only on true.
            return (mDatePickView != null);
        }

        /**
         * The wait dialog is closed whether or not the calendar could be built.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                MPSCustom2BDialog.Builder mpsDialog = new MPSCustom2BDialog.Builder(SuperCreateExamPushPager.this);
                mpsDialog.setTitle(ralrano.core.R.string.plantask_set_deadline);

                mpsDialog.setCustomView(mDatePickView);

                mpsDialog.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        // Only the label is updated; mDeadlineMillis keeps its old value because
                        // this path never compares against it, and the build task adds the
                        // end-of-day time.
                        String formateDate = formatter.format(mDatePickView.getSelectedDate().getTime());
                        mDeadlineTv.setText(formateDate);
                        mSubmitBtn.setEnabled(isSubmitButtonEnable());
                    }
                });
                mpsDialog.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                mDatePickDialog = mpsDialog.create();
                mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener(){
                    @Override
                    public void onShow(DialogInterface arg0) {
                        // Dimension adjustment is deferred to onShow, after the dialog window
                        // exists.
                        mDatePickView.fixDialogDimens();
                    }
                });
                mDatePickDialog.show();
                // The custom view height is applied after show, so the calendar is limited to
                // calendar_max_height pixels.
                int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
                mDatePickDialog.setCustomViewHeight(height);
            }

            mWaitDialog.dismiss();
        }
    }
}
