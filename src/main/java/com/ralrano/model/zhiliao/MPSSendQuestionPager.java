/*
 * Posts either a new question or an answer to one, with the mode chosen once in onCreate from the
 * intent. Reply mode hides the subject field and swaps the title and hints, while question mode
 * prefills the subject from the keywords. send validates the trimmed text, builds the JSON body
 * and URL for the chosen mode, and posts it while a wait dialog covers the screen. Both listeners
 * close the dialog: success returns RESULT_OK and closes, a 401 or 403 shows the token alert, and
 * any other failure shows a toast. Leaving the foreground cancels any pending post.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes a new question (a "plane") or, with "reply_mode", an answer to the question "reply_id".
 * A new question starts from the search text given as "keywords". After a successful post the
 * pager finishes with RESULT_OK, on which the caller reloads its list.
 */
public class MPSSendQuestionPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPSSendQuestionPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private TextView mSendBtn;
    private EditText mSubjectEdit;
    private EditText mContentEdit;

    /**
     * Read once in onCreate; it decides which field is required and which body and URL send
     * builds.
     */
    private boolean mReplyMode;
    /**
     * Id of the question being answered; it is -1 when the extra is missing and is sent only in
     * reply mode.
     */
    private int mReplyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_send_question_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mReplyMode = getIntent().getBooleanExtra("reply_mode", false);
        mReplyId = getIntent().getIntExtra("reply_id", -1);
        String keywords = getIntent().getStringExtra("keywords");

        mBackBtn = (ImageView) findViewById(R.id.send_question_back);
        mSendBtn = (TextView) findViewById(R.id.send_question_send);
        mSubjectEdit = (EditText) findViewById(R.id.send_question_subject);
        mContentEdit = (EditText) findViewById(R.id.send_question_content);
        TextView title = (TextView) findViewById(R.id.send_question_title);

        mSendBtn.setText(R.string.model_send_question_send);
        if (mReplyMode) {
            title.setText(R.string.model_send_reply_title);
            mSubjectEdit.setVisibility(View.GONE);
            mContentEdit.setHint(R.string.model_send_reply_content_hint);
        } else {
            title.setText(ralrano.core.R.string.zhiliao_add_question);
            mSubjectEdit.setHint(R.string.model_send_question_subject_hint);
            mContentEdit.setHint(R.string.model_send_question_content_hint);
            if (!GeneralTools.isEmpty(keywords)) {
                mSubjectEdit.setText(keywords);
                // Puts the cursor after the prefilled text, so keywords "wifi" leave the cursor at
                // 4.
                mSubjectEdit.setSelection(keywords.length());
            }
        }

        mBackBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
    }

    private void send() {
        String subject = mSubjectEdit.getText().toString().trim();
        String content = mContentEdit.getText().toString().trim();
        // In reply mode only the content is required, since the subject field is hidden; for a
        // question only the subject is, so a question may be sent with empty content. Both are
        // trimmed first, so "   " counts as empty.
        String required = mReplyMode ? content : subject;
        if (GeneralTools.isEmpty(required)) {
            GeneralTools.showToast(this, R.string.model_send_question_empty);
            return;
        }
        // Both fields are checked whatever the mode; in reply mode the hidden subject is never
        // filled and stays empty.
        if (GKUtils.containsEmoji(subject) || GKUtils.containsEmoji(content)) {
            GeneralTools.showToast(this, "内容含非法字符或表情(emoji)，请重新输入标准字符或表情");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        String url;
        if (mReplyMode) {
            // Reply body, for example {"plane": 57, "content": "..."}, posted to the shared
            // discussion endpoint; the question is named in the body, not in the URL.
            params.put("plane", mReplyId);
            params.put("content", content);
            url = AppConfig.getHostV2() + "social/plane/discuss/";
        } else {
            // Question body with title and content, posted to the plane endpoint.
            params.put("title", subject);
            params.put("content", content);
            url = AppConfig.getHostV2() + "social/plane/";
        }

        // Shown only after validation has passed, so the early returns above never leave it open.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // The response body is not read; only the result code goes back to the caller.
                setResult(RESULT_OK, new Intent());
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSSendQuestionPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(MPSSendQuestionPager.this, ralrano.core.R.string.zhiliao_http_error);
            }
        };
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true,
                success, error);
    }

    @Override
    public void onClick(View v) {
        // When GKUtils.isFastDoubleClick reports a rapid repeat tap, the click is dropped, which
        // keeps a double tap on send from posting twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            onBackPressed();
        } else if (v == mSendBtn) {
            send();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels on pause rather than on destroy, so a post still in flight is dropped as soon as
        // the screen leaves the foreground.
        mRequestHelper.cancelRequest();
    }
}
