/*
 * Shows one live course's details and, unless the launching intent turns it off, reports this
 * task's progress to the server as soon as the screen opens. onCreate inflates the layout. initUI
 * then reads the intent extras, binds the views and may send the progress PUT. initData fetches
 * the course JSON; its success callback stores the JSON in allData and posts INIT_DATA, and the
 * handler fills the text views from it. A failed progress PUT is kept in NetStateService as a
 * pending ratio for the task, and a successful one clears it and notifies the task listeners.
 */
package com.ralrano.model.livecourse;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CoursVideoPager extends BaseActivity {
    public static final String TAG = CoursVideoPager.class.getSimpleName();
    /**
     * Message code posted by initData's success callback; handleMessage acts only on this value.
     */
    private static final int INIT_DATA = 0;
    /**
     * submitRatio sends this value, and it is also what listeners receive and what is stored as
     * pending on failure. It is private and never reassigned, so opening this screen always
     * reports 100.
     */
    private int submitRatio = 100;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private TextView courseTitleTxt;
    private ImageButton back;
    private TextView classStartTime;
    private TextView classEndTime;
    private TextView courseDes;
    private Button copyBtn;
    private TextView cvLink;

    private String taskID;
    private String mTaskRootId;
    private boolean liveCourseRatioFalse = false;// 为 true 时不提交进度

    private Context context;

    /**
     * Set from the task_is_fire extra. It chooses whether listeners get onSingleTaskConfigChanged
     * with the ratio and taskID, or onSingleTaskChanged with the root id.
     */
    private boolean mIsFireTask;
    private String liveCourseID;
    /**
     * Filled by initData's success callback before INIT_DATA is posted, so the handler always
     * reads a JSON object that has already been set.
     */
    private JSONObject allData;
    private String token;

    /**
     * PUTs the ratio to the user-task endpoint for taskID. It needs mRequestHelper and taskID,
     * which is why initUI calls it only after creating the helper and reading the extras.
     */
    private void submitRatio() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(submitRatio));

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // Listeners are notified only when a root id came with the intent; with an
                    // empty root id the response only clears the pending ratio.
                    if (!GeneralTools.isEmpty(mTaskRootId)) {
                        OnSingleTaskChangedListener itemListener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                        // A null listener is skipped, so a successful PUT still clears the pending
                        // ratio when no task fragment is listening.
                        if (itemListener != null) {
                            if (mIsFireTask) {
                                itemListener.onSingleTaskConfigChanged(false, true, submitRatio, taskID);
                            } else {
                                itemListener.onSingleTaskChanged(mTaskRootId);
                            }
                        }

                        // 顺丰版本同时通知 ShunFeng_NoticeFragment
                        if (AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
                            OnSingleTaskChangedListener itemListener3 = (OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener();
                            if (itemListener3 != null) {
                                if (mIsFireTask) {
                                    itemListener3.onSingleTaskConfigChanged(false, true, submitRatio, taskID);
                                } else {
                                    itemListener3.onSingleTaskChanged(mTaskRootId);
                                }
                            }
                        }
                    }
                    // Runs for any non-null response, with or without a root id, so any ratio
                    // stored for this task is dropped once the server has accepted one.
                    NetStateService.removePendingRatio(taskID);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Stores the ratio under taskID in NetStateService and shows nothing to the user;
                // the success path removes that entry again.
                NetStateService.putPendingRatio(taskID, submitRatio);
            }
        };

        // The URL is the host, then notification/user-task/, then taskID, then a trailing slash.
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + taskID + "/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video);
        // initUI must run first, because it creates mRequestHelper and reads liveCourseID, and
        // initData uses both.
        initUI();
        initData();
    }

    private void initData() {

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {

                    allData = response;
                    if (allData != null) {
                        // The callback only stores the JSON and posts a message; the text views
                        // are updated in handleMessage.
                        handler.sendEmptyMessage(INIT_DATA);
                    } else {
                        GeneralTools.showToast(CoursVideoPager.this, ralrano.core.R.string.get_data_fail);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null && error.networkResponse != null) {
                    final int kCode = error.networkResponse.statusCode;
                    // Only 401 and 403 are handled, by showing the token-expired alert. Any other
                    // failure leaves the fields empty and shows no message.
                    if (kCode == 401 || kCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(CoursVideoPager.this);
                        return;
                    }
                }

            }
        };

        String url = AppConfig.getHost() + "course/livecourse" + "/" + liveCourseID + "/";

        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);

    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_DATA:

                    // optString returns an empty string for a missing key, so an absent field
                    // shows as blank instead of throwing.
                    courseTitleTxt.setText(allData.optString("name"));
                    classStartTime.setText(allData.optString("begin_time"));
                    classEndTime.setText(allData.optString("end_time"));
                    // The copy button later reads this trial_url back from cvLink.
                    cvLink.setText(allData.optString("trial_url"));
                    courseDes.setText(allData.optString("description"));

                    break;
                default:
                    break;
            }
        }
    };

    private void initUI() {

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // When the user cancels the wait dialog, the helper's pending request is cancelled.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        context = this;

        token = Preferences.getString("token", "");

        // All extras are read before submitRatio and initData run, since both depend on taskID,
        // mTaskRootId, mIsFireTask or liveCourseID.
        Bundle bundle = getIntent().getExtras();
        mTaskRootId = bundle.getString("task_root_id");
        mIsFireTask = bundle.getBoolean("task_is_fire");
        taskID = bundle.getString("task_id");
        liveCourseID = bundle.getString("live_course_id");
        liveCourseRatioFalse = bundle.getBoolean("live_course_ratio_false");

        courseTitleTxt = (TextView) findViewById(R.id.course_title);
        classStartTime = (TextView) findViewById(R.id.cv_start_time);
        classEndTime = (TextView) findViewById(R.id.cv_end_time);
        courseDes = (TextView) findViewById(R.id.course_video_description);
        copyBtn = (Button) findViewById(R.id.copy_btn);
        cvLink = (TextView) findViewById(R.id.cv_link);
        back = (ImageButton) findViewById(R.id.course_video_back);

        // Progress is reported on every onCreate, so a recreated activity reports it again.
        if (!liveCourseRatioFalse) {
            submitRatio();
        }

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        copyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GeneralTools.showToast(CoursVideoPager.this, ralrano.core.R.string.course_video_copy_success);
                // The toast is shown before the copy happens, and the text is trimmed here and
                // again inside copy.
                copy(cvLink.getText().toString().trim(), context);
            }
        });
    }

    /**
     * 实现文本复制功能
     *
     * @param content
     */
    @SuppressLint("NewApi")
    public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // content must not be null, because trim is called on it.
        cmb.setText(content.trim());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
