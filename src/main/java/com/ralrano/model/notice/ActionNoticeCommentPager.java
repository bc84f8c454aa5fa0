/*
 * Shows a paged list of comments on one notice and lets the user post a new one. The first page
 * comes from a GET built from the notice and task ids passed in the launching intent. Later pages
 * follow the server's "next" URL when the list is scrolled to its end. Pulling down reloads the
 * first page. The bottom quick-return view opens a write dialog whose text is posted as JSON,
 * after which the first page is reloaded. mListDatas is the one list shared with the adapter, and
 * mIsLoading with mNextUrl decide whether another page may be requested.
 */
package com.ralrano.model.notice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.ActionNoticeCommentAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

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

public class ActionNoticeCommentPager extends BaseActivity
        implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener {

    private static final String TAG = "ActionNoticeCommentPager";

    /**
     * Backing list handed to the adapter by reference; initDatas clears and refills it and
     * loadingMore appends to it, so it must never be reassigned or the adapter would stop seeing
     * changes.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private VolleyRequestHelper mRequestHelper;

    private ActionNoticeCommentAdapter mAdapter;

    private ListView mListView;
    private View mFooterView;
    /**
     * Set on every onScroll callback and only read when scrolling goes idle, so a page load starts
     * once per stop rather than on each scroll frame.
     */
    private boolean mLastItemVisible;
    /**
     * URL of the next page as returned in the response's "next" field; an empty value or the
     * literal text "null" is treated as no further pages.
     */
    private String mNextUrl;
    /**
     * True from the moment a next-page request is issued until its success or error callback runs,
     * so a second idle event cannot start an overlapping request.
     */
    private boolean mIsLoading;

    private TextView mCommentTitle;
    private PullToRefreshListView mPullRefreshView;

    private String mNoticeId;
    private String mTaskId;
    private String mNoticeTask;
    private int mNoticeStatus;
    private boolean mIsActive;
    private String mCommentText;

    private LinearLayout mQuickReturnView;
    private View mEmptyView;
    private TextView mCommentBtnText;

    /**
     * 开始滚动或者结束滚动前停止滚动的位置。
     */
    int startIndex;


    private ImageView mBackBtn;

    private MPSWaitDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_comment_pager);

        // Missing extras fall back to status 0 and inactive, which hides the write button in
        // initViews.
        mNoticeId = getIntent().getStringExtra("notice_id");
        mTaskId = getIntent().getStringExtra("notice_task_id");
        mNoticeTask = getIntent().getStringExtra("notice_task");
        mNoticeStatus = getIntent().getIntExtra("notice_status", 0);
        mIsActive = getIntent().getBooleanExtra("notice_active", false);
        // Extras must be read before initViews, which uses mIsActive and mNoticeStatus; initViews
        // must also precede initDatas because it creates mRequestHelper and mDialog.
        initViews();
        initListeners();
        initDatas(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled page load may never reach its callback, so the loading flag, footer and pull
        // mode that loadingMore's callbacks normally reset are reset here instead.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mFooterView.setVisibility(View.GONE);
        mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    protected void initViews() {

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // The wait dialog is cancellable, and cancelling it aborts whatever request is in flight.
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mBackBtn = (ImageView) findViewById(R.id.title_back_btn);

        mCommentTitle = (TextView) findViewById(R.id.act_notice_title);

        mQuickReturnView = (LinearLayout) findViewById(R.id.act_notice_quickreturn_view);

        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.act_notice_comment_list);
        mListView = mPullRefreshView.getRefreshableView();
        mListView.setSelector(R.drawable.mps_drawable_transparent);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.mps_list_footer, null);
        // The footer is added before any adapter is set, as older ListView versions require, and
        // is not selectable.
        mListView.addFooterView(mFooterView, null, false);

        mEmptyView = findViewById(R.id.act_notice_comment_empty);
        // Setting the empty view with no adapter makes the ListView show it at once, so it is
        // hidden again below until real data arrives.
        mListView.setEmptyView(mEmptyView);

        mFooterView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        // The write-comment view appears only for an active notice whose status is not 4.
        if (mIsActive && mNoticeStatus != 4) {
            mQuickReturnView.setVisibility(View.VISIBLE);
        } else {
            mQuickReturnView.setVisibility(View.GONE);
        }

        mCommentBtnText = (TextView) findViewById(R.id.comment_btn_txt);

        // This package uses "feedback" wording instead of "comment" throughout the screen.
        if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
            mCommentBtnText.setText(R.string.act_notice_write_feedback);
        }

    }

    protected void initListeners() {
        mBackBtn.setOnClickListener(this);
        mQuickReturnView.setOnClickListener(this);
        mPullRefreshView.setOnRefreshListener(this);
        mListView.setOnScrollListener(this);
    }

    /**
     * Loads the first page. showDialog is true for the initial load and the retry dialog, and
     * false for pull-to-refresh and the reload after a successful post.
     */
    private void initDatas(boolean showDialog) {

        if (mDialog != null && showDialog) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both callbacks dismiss the wait dialog and end the refresh animation whichever
                // of them started the load, since dismissing an unshown dialog or ending an idle
                // refresh is harmless here.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();

                if (response != null) {

                    // The total goes into the title, using the plural string only when count is
                    // above 1, so 0 and 1 both get the singular form; a missing count reads as 0.
                    int count = response.optInt("count");
                    if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                        if (count > 1) {
                            mCommentTitle.setText(String.format(getString(R.string.act_notice_feedbacks), count));
                        } else {
                            mCommentTitle.setText(String.format(getString(R.string.act_notice_feedback), count));
                        }
                    } else {
                        if (count > 1) {
                            mCommentTitle.setText(String.format(getString(R.string.act_notice_midh_feedbacks), count));
                        } else {
                            mCommentTitle.setText(String.format(getString(R.string.act_notice_midh_feedback), count));
                        }
                    }

                    mNextUrl = response.optString("next");

                    JSONArray jsonArr = response.optJSONArray("results");
                    // The first page replaces everything shown, including any pages appended by
                    // loadingMore.
                    mListDatas.clear();
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }
                        // The adapter is created on the first response that carries results and
                        // bound to mListDatas; afterwards only a change notification is needed.
                        if (mAdapter == null) {
                            mAdapter = new ActionNoticeCommentAdapter(ActionNoticeCommentPager.this, mListDatas);
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();

                // 401 and 403 raise the token-expired alert, other HTTP error codes show nothing,
                // and failures with no response at all (timeout, no network) offer a retry dialog.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticeCommentPager.this);
                    }
                } else {
                    showDialogWhenGetCommentFailed();
                }
            }
        };

        // Notice and task ids are inserted into the query string as they are, without encoding.
        String url = AppConfig.getHost() + "survey/notice/comment/?notice=" + mNoticeId + "&task=" + mNoticeTask;

        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Only called from onScrollStateChanged after mIsLoading is set, pull-to-refresh is disabled
     * and the footer is shown; results are appended, not replaced.
     */
    private void loadingMore() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNextUrl = response.optString("next");

                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }

                        if (mAdapter == null) {
                            mAdapter = new ActionNoticeCommentAdapter(ActionNoticeCommentPager.this, mListDatas);
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Reset after every response so the next scroll to the end can request another
                // page and pulling down works again.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                // Apart from the token-expired case, a failed page load is silent; scrolling to
                // the end again retries because mNextUrl is unchanged.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticeCommentPager.this);
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Posts mCommentText, set by the write dialog; the failure dialog calls this again with that
     * same text.
     */
    private void submitComment() {
        mDialog.show();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("comment", mCommentText);
        // The user id comes from preferences and is an empty string when none has been stored.
        params.put("user", Preferences.getString("u_id", ""));
        params.put("notice", mNoticeId);
        params.put("task", mNoticeTask);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Reloads the first page without the wait dialog so the new comment and updated
                // count appear, then shows the success alert.
                initDatas(false);
                showDialogWhenCommentSuccessed();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticeCommentPager.this);
                    }
                } else {
                    showDialogWhenCommentFailed();
                }
            }
        };
        // The comment goes as a JSON body, with the task id repeated in the query string.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "survey/notice/comment/?task=" + mNoticeTask, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void showDialogWhenGetCommentFailed() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
            builder.setMessage(R.string.act_notice_getcomment_failed);
        } else {
            builder.setMessage(R.string.act_notice_midh_getcomment_failed);
        }
        builder.setOnPositiveClickListener(R.string.act_notice_getcomment_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // Retries the first-page load with the wait dialog shown.
                initDatas(true);
            }
        });

        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }


    private void showDialogWhenCommentFailed() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
            builder.setMessage(R.string.act_notice_comment_failed);
        } else {
            builder.setMessage(R.string.act_notice_midh_comment_failed);
        }
        builder.setOnPositiveClickListener(R.string.act_notice_comment_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // Resubmits the text entered earlier; the user is not asked to type it again.
                submitComment();
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    private void showDialogWhenCommentSuccessed() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
            builder.setMessage(R.string.act_notice_comment_success);
        } else {
            builder.setMessage(R.string.act_notice_midh_comment_success);
        }
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();
                // The notice is recorded in the main pager's shared static collection, keyed by
                // task id followed directly by notice id, only when the confirm button is tapped.
                MPSMainPager.mHasSubmitCommentNoticeIds.add(mTaskId + mNoticeId);
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mQuickReturnView) {
            int titleID;
            int hintID;
            if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                titleID = R.string.act_notice_feedback_title;
                hintID = R.string.act_notice_write_feedback_hint;
            } else {
                titleID = R.string.act_notice_comment_title;
                hintID = R.string.act_notice_write_comment_hint;
            }
            // The close listener only dismisses; the done listener stores the typed text and posts
            // it.
            ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(this, new ActNoticeWriteDialog.OnCloseListener() {
                @Override
                public void close(Dialog dialog) {
                    dialog.dismiss();
                }
            }, new ActNoticeWriteDialog.OnDoneListener() {
                @Override
                public void done(Dialog dialog, String inputText) {
                    dialog.dismiss();
                    mCommentText = inputText;
                    submitComment();
                }
            }, titleID, hintID);
            dialog.show();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stamps the pull-to-refresh header with the current date and time before reloading.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        initDatas(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // When scrolling stops, the last visible position is compared with the one recorded at
            // touch start: for example from 7 to 12 slides the write view down by its own height
            // out of sight, from 12 to 7 brings it back, and an equal position leaves it as is.
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (mIsActive) {
                    int scrolled = view.getLastVisiblePosition();
                    if (scrolled > startIndex) { //上滑
                        int height = mQuickReturnView.getHeight();
                        ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(height);
                    } else if (scrolled < startIndex) {
                        ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0);
                    }
                }

                // A next page is requested only when the end of the list is visible, a next URL
                // exists and no load is already running.
                if (mLastItemVisible) {
                    boolean hasMore;
                    if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    if (hasMore && !mIsLoading) {

                        mIsLoading = true;
                        mPullRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                        mFooterView.setVisibility(View.VISIBLE);
                        loadingMore();

                    } else if (!mIsLoading) {
                        mFooterView.setVisibility(View.GONE);
                        mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }

                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // Records where a finger-driven scroll began, for the comparison made once
                // scrolling goes idle.
                startIndex = view.getLastVisiblePosition();
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer and the pull-to-refresh header rows, so reaching one
        // short of the total counts as the end; for example first 10, visible 8 and total 19 give
        // 18 ≥ 18, which is true, while a total of 0 never counts.
        mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
    }

}
