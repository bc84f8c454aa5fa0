/*
 * Shows one answer of a question, fetched afresh from the server by its id rather than taken from
 * the passed object. onCreate binds the views, reads the answer from the intent and, when its id
 * is positive, calls getAnswerDetail. That method's success listener hands the JSON to showAnswer,
 * which fills the author, time and text labels. A wait dialog covers the screen while the request
 * runs, and cancelling it or destroying the activity cancels the pending request through the one
 * VolleyRequestHelper. A 401 or 403 reply leads to the expired-token alert instead of the generic
 * error toast.
 */
package com.ralrano.model.zhiliao;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

/**
 * One answer of a question in full: who wrote it, when, and its whole text. The answer comes as
 * "data" (a ZhiliaoReplyEntity.ReplyResults) and is loaded by its id.
 */
public class MPSAnswerDetailPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPSAnswerDetailPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private TextView mUser;
    private TextView mTime;
    private TextView mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_answer_detail_pager);
        // Set before any request is made, because the dialog's cancel listener and onDestroy both
        // call cancelRequest on it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = (ImageView) findViewById(R.id.answer_detail_back);
        mUser = (TextView) findViewById(R.id.answer_detail_user);
        mTime = (TextView) findViewById(R.id.answer_detail_time);
        mContent = (TextView) findViewById(R.id.answer_detail_content);
        TextView title = (TextView) findViewById(R.id.answer_detail_title);
        title.setText(ralrano.core.R.string.zhiliao_answer_detail);
        mBackBtn.setOnClickListener(this);

        ZhiliaoReplyEntity.ReplyResults answer =
                (ZhiliaoReplyEntity.ReplyResults) getIntent().getSerializableExtra("data");
        // With no answer, or an id of 0 or less, nothing is requested and the labels keep whatever
        // the layout gives them.
        if (answer != null && answer.getId() > 0) {
            getAnswerDetail(answer.getId());
        }
    }

    private void getAnswerDetail(int answerId) {
        // Both listeners dismiss the dialog first, so every way the request ends closes it.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    showAnswer(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A failure that carries no HTTP response has no status code to test and falls
                // through to the generic toast.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 401 or 403 means the login is no longer accepted, so the token alert is
                    // shown and the toast is skipped.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSAnswerDetailPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(MPSAnswerDetailPager.this, ralrano.core.R.string.zhiliao_http_error);
            }
        };
        // For answer id 57 this requests the host followed by social/plane/discuss/57/, with the
        // trailing slash as part of the path.
        String url = AppConfig.getHostV2() + "social/plane/discuss/" + answerId + "/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * The author is the owner's real name, or the account name when there is none.
     */
    private void showAnswer(JSONObject answer) {
        // optString gives "" for a missing key, and a JSON null comes back as the text "null", so
        // each value is also compared with "null". For example, real_name null and account_name
        // "li" shows "li", and a missing owner_info leaves the name "".
        JSONObject owner = answer.optJSONObject("owner_info");
        String name = "";
        if (owner != null) {
            name = owner.optString("real_name");
            if (GeneralTools.isEmpty(name) || "null".equals(name)) {
                name = owner.optString("account_name");
            }
        }
        mUser.setText(name);
        String createTime = answer.optString("create_time");
        // Without a usable time, the time label is left as it was.
        if (!GeneralTools.isEmpty(createTime) && !"null".equals(createTime)) {
            mTime.setText(GKUtils.getFormatDate(this, createTime));
        }
        String content = answer.optString("content");
        // Empty content is shown as it is; only the literal "null" is blanked.
        mContent.setText("null".equals(content) ? "" : content);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition must come right after finish to replace the default exit
        // animation of this close.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a request still in flight so its listeners are not run for a destroyed screen.
        mRequestHelper.cancelRequest();
    }
}
