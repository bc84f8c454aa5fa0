/*
 * Loads one sign-up when the screen opens, fills the text views from it and decides what the
 * single action button says and whether it can be tapped. A tap asks for confirmation and then
 * posts the sign-up. On success the loaded JSON is edited in place so the screen redraws without a
 * new fetch, and then the task item's progress is sent and the task list is told. Both requests
 * share one request helper and one wait dialog; cancelling the dialog cancels the pending request.
 */
package com.ralrano.model.applysystem;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Attendance sign-up of a task item of type "applysystem": shows the training the learner may sign
 * up for (name, time, place, places taken, sign-up deadline, description) and signs the learner
 * up.
 * <p>
 * Extras: "apply_system_id" (the sign-up), "task_id" (the task item, whose progress becomes 100
 * once the learner is signed up), "task_root_id" and "task_is_fire" (the task to refresh in the
 * task list), "apply_from_history" (opened from the history: shown only, no sign-up).
 * <p>
 * API: GET course/applysystem/&lt;id&gt;/ gives the sign-up; POST course/applysystem/&lt;id&gt;/apply/
 * with {"task": task_id} signs up and answers {"code": 0}; a refusal answers 400 with
 * {"code", "detail"}, the reason shown to the learner.
 */
public class TaskAttendPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = TaskAttendPager.class.getSimpleName();
    /**
     * This is the progress sent for the task item once the learner is signed up, and the value
     * handed to the task list for a fire task.
     */
    private static final int SUBMIT_RATIO = 100;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private ImageView mBackBtn;
    private TextView mNameTv;
    private TextView mTimeTv;
    private TextView mAddressTv;
    private TextView mCountTv;
    private TextView mDeadlineTv;
    private TextView mDescriptionTv;
    private TextView mApplyBtn;

    private String mApplySystemId;
    private String mTaskId;
    private String mTaskRootId;
    private boolean mIsFireTask;
    private boolean mFromHistory;

    /**
     * Holds the last sign-up JSON, edited locally after a successful sign-up; it is null until the
     * first fetch succeeds, which is why the button starts hidden.
     */
    private JSONObject mApplyData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_task_attend_pager);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the helper's request, so backing out of a load or a
        // sign-up drops that request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        // Without extras an empty bundle is read instead, so every id is null and every flag false
        // rather than crashing on a null bundle.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        mApplySystemId = bundle.getString("apply_system_id");
        mTaskId = bundle.getString("task_id");
        mTaskRootId = bundle.getString("task_root_id");
        // A missing flag reads false, so by default the task is not a fire task and the sign-up is
        // not treated as history.
        mIsFireTask = bundle.getBoolean("task_is_fire");
        mFromHistory = bundle.getBoolean("apply_from_history");

        mBackBtn = (ImageView) findViewById(R.id.task_attend_back);
        mNameTv = (TextView) findViewById(R.id.task_attend_name);
        mTimeTv = (TextView) findViewById(R.id.task_attend_time);
        mAddressTv = (TextView) findViewById(R.id.task_attend_address);
        mCountTv = (TextView) findViewById(R.id.task_attend_count);
        mDeadlineTv = (TextView) findViewById(R.id.task_attend_deadline);
        mDescriptionTv = (TextView) findViewById(R.id.task_attend_description);
        mApplyBtn = (TextView) findViewById(R.id.task_attend_apply_btn);

        mBackBtn.setOnClickListener(this);
        mApplyBtn.setOnClickListener(this);
        // The button stays hidden until showApplyData runs, because onClick reads mApplyData and
        // needs it non-null.
        mApplyBtn.setVisibility(View.GONE);

        getApplyData();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled before the activity is torn down, so a late answer is not
        // delivered to its views or dialog.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

    private void getApplyData() {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed first on every path, including a null body.
                mDialog.dismiss();
                if (response != null) {
                    mApplyData = response;
                    showApplyData();
                } else {
                    GeneralTools.showToast(TaskAttendPager.this, ralrano.core.R.string.get_data_fail);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only answers with an HTTP status are told apart: 401 or 403 leads to the
                // expired-login alert, and 404 means the sign-up was deleted. Timeouts or no
                // network have no networkResponse and get the general failure toast.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                        return;
                    } else if (statusCode == 404) {
                        GeneralTools.showToast(TaskAttendPager.this, R.string.learn_attend_deleted);
                        return;
                    }
                }
                GeneralTools.showToast(TaskAttendPager.this, ralrano.core.R.string.get_data_fail);
            }
        };
        // With id "12", for example, the address is the host followed by "course/applysystem/12/".
        String url = AppConfig.getHost() + "course/applysystem/" + mApplySystemId + "/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void showApplyData() {
        // Every text field goes through text(), so a missing or JSON-null value shows blank
        // instead of the word "null".
        mNameTv.setText(text(mApplyData.optString("name")));
        mTimeTv.setText(getString(R.string.learn_attend_time,
                text(mApplyData.optString("begin_time")), text(mApplyData.optString("end_time"))));
        mAddressTv.setText(getString(R.string.learn_attend_address, text(mApplyData.optString("address"))));
        // optInt gives 0 for a missing field, so a sign-up without a limit counts as unlimited.
        int maxCount = mApplyData.optInt("max_count");
        int applyCount = mApplyData.optInt("apply_count");
        // A limit of 0 or less means places are not limited.
        if (maxCount > 0) {
            // For example, 18 of 30 places taken.
            mCountTv.setText(getString(R.string.learn_attend_count_limit, applyCount, maxCount));
        } else {
            mCountTv.setText(getString(R.string.learn_attend_count, applyCount));
        }
        mDeadlineTv.setText(getString(R.string.learn_attend_deadline, text(mApplyData.optString("apply_end_time"))));
        mDescriptionTv.setText(text(mApplyData.optString("description")));
        updateApplyButton();
    }

    /**
     * The branches are checked in order and the first match wins: signed up, opened from history,
     * deadline past, full, otherwise open. For example, max_count 30 and apply_count 30 gives
     * "full", while with max_count 0 the full branch never applies.
     */
    private void updateApplyButton() {
        if (mApplyData == null) {
            mApplyBtn.setVisibility(View.GONE);
            return;
        }
        mApplyBtn.setVisibility(View.VISIBLE);
        boolean applied = mApplyData.optBoolean("is_applied");
        int maxCount = mApplyData.optInt("max_count");
        int applyCount = mApplyData.optInt("apply_count");
        String deadline = mApplyData.optString("apply_end_time");
        if (applied) {
            // Being signed up wins over every other state, even in the history view or after the
            // deadline.
            mApplyBtn.setText(R.string.learn_attend_applied);
            mApplyBtn.setEnabled(false);
        } else if (mFromHistory) {
            mApplyBtn.setText(R.string.learn_attend_not_applied);
            mApplyBtn.setEnabled(false);
        } else if (!GeneralTools.isEmpty(deadline) && !"null".equals(deadline)
                && GeneralTools.getExpiredLeftDays(deadline) < 0) {
            // This branch is reached only when the deadline is set (not empty and not the text
            // "null") and getExpiredLeftDays counts fewer than 0 days left; a missing deadline
            // never closes the sign-up.
            mApplyBtn.setText(R.string.learn_attend_closed);
            mApplyBtn.setEnabled(false);
        } else if (maxCount > 0 && applyCount >= maxCount) {
            mApplyBtn.setText(R.string.learn_attend_full);
            mApplyBtn.setEnabled(false);
        } else {
            mApplyBtn.setText(R.string.learn_attend_apply);
            mApplyBtn.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mApplyBtn) {
            // Fast repeated taps are dropped, so two confirmation dialogs cannot stack up.
            if (GKUtils.isFastDoubleClick()) {
                return;
            }
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            // mApplyData is non-null here, because the button becomes visible only through
            // showApplyData.
            builder.setMessage(getString(R.string.learn_attend_confirm, text(mApplyData.optString("name"))));
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            apply();
                        }
                    });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
        }
    }

    private void apply() {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("task", mTaskId);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A successful HTTP answer counts as a sign-up only when "code" is 0; a missing
                // code defaults to -1 and is handled as a refusal.
                if (response != null && response.optInt("code", -1) == 0) {
                    GeneralTools.showToast(TaskAttendPager.this, R.string.learn_attend_apply_success);
                    try {
                        // The count goes up by one (17 becomes 18, for example) and is_applied
                        // turns true, so showApplyData redraws the button as signed up without
                        // fetching again.
                        mApplyData.put("is_applied", true);
                        mApplyData.put("apply_count", mApplyData.optInt("apply_count") + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showApplyData();
                    // submitRatio runs after the local update, so the screen already shows the
                    // sign-up while the progress is sent.
                    submitRatio();
                } else {
                    // A null body or a non-zero code falls back to the general failure message
                    // unless "detail" holds real text.
                    String detail = response == null ? null : response.optString("detail");
                    if (GeneralTools.isEmpty(detail) || "null".equals(detail)) {
                        GeneralTools.showToast(TaskAttendPager.this, R.string.learn_attend_apply_failed);
                    } else {
                        GeneralTools.showToast(TaskAttendPager.this, detail);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                        return;
                    }
                    // A refusal (signed up already, closed, full) gives its reason as "detail".
                    String detail = null;
                    try {
                        // The error body's raw bytes are read as UTF-8 JSON; a body that is not
                        // JSON throws and leaves detail null.
                        detail = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("detail");
                    } catch (Exception e) {
                        // No readable reason: the general message below.
                    }
                    if (!GeneralTools.isEmpty(detail) && !"null".equals(detail)) {
                        GeneralTools.showToast(TaskAttendPager.this, detail);
                        return;
                    }
                }
                GeneralTools.showToast(TaskAttendPager.this, R.string.learn_attend_apply_failed);
            }
        };
        String url = AppConfig.getHost() + "course/applysystem/" + mApplySystemId + "/apply/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Marks the task item done, and has the task list refresh the task. A progress that cannot be
     * sent is kept by NetStateService until the network is back.
     */
    private void submitRatio() {
        // Without a task item there is nothing to mark done, and the task list is not told either.
        if (GeneralTools.isEmpty(mTaskId)) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The ratio is sent as the text "100", not as a number.
        params.put("ratio", String.valueOf(SUBMIT_RATIO));
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On success any progress kept from an earlier failed send is dropped first, and
                // only then is the task list told.
                NetStateService.removePendingRatio(mTaskId);
                notifyTaskChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the task list is not notified; the ratio is parked under the task id
                // instead.
                NetStateService.putPendingRatio(mTaskId, SUBMIT_RATIO);
            }
        };
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mTaskId + "/",
                params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void notifyTaskChanged() {
        // The listeners identify the task by its root id, so without one no listener is called.
        if (GeneralTools.isEmpty(mTaskRootId)) {
            return;
        }
        // This listener may be null when that list is not open; notifyListener skips a null
        // listener.
        notifyListener((OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener());
        // The ShunFeng notice list is told as well, but only when the running package is the
        // ShunFeng one.
        if (AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
            notifyListener((OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener());
        }
    }

    private void notifyListener(OnSingleTaskChangedListener listener) {
        if (listener == null) {
            return;
        }
        // A fire task refreshes itself when the list comes back into view; the progress is already
        // sent, so it need not be sent again.
        if (mIsFireTask) {
            listener.onSingleTaskConfigChanged(false, false, SUBMIT_RATIO, mTaskId);
        } else {
            listener.onSingleTaskChanged(mTaskRootId);
        }
    }

    private static String text(String value) {
        // Android's org.json optString returns the text "null" for a JSON null; both that and a
        // Java null become an empty string.
        return value == null || "null".equals(value) ? "" : value;
    }
}
