/*
 * Shows the comment list for one news item, chosen by the news_id intent extra, and lets the user
 * post new comments. onCreate builds the views, wires the listeners and calls initDatas, which
 * fetches the first page, replaces mListDatas and updates the title count; scrolling to the bottom
 * calls loadingMore, which follows the next URL and appends. Comments are written either in an
 * ActNoticeWriteDialog or, for the MIDH packages, in an inline emoji editor; both paths store the
 * text in mCommentText and call submitComment, which posts it and reloads the first page on
 * success. mIsLoading and the pull-to-refresh mode keep paging and pulling from overlapping, and
 * each network callback undoes the progress state its own request set.
 */
package com.ralrano.model.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.NewsCommentAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.emoji.FaceConversionUtil;
import com.ralrano.views.emoji.FaceRelativeLayout;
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

/**
 * 评论、反馈界面
 */
public class MPSNewsCommentPager extends BaseActivity
        implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>,
        AbsListView.OnScrollListener, OnEncampmentChangedListener {

    /**
     * Passed to AppConfig.getRequestHelper as the tag for this screen's request helper.
     */
    private static final String TAG = MPSNewsCommentPager.class.getSimpleName();

    private ImageView        mBackBtn;

    private TextView         mCommentTitle;

    /**
     * Bar that opens the comment editor when clicked; onScrollStateChanged slides it out while
     * scrolling down and back while scrolling up, and onEncampmentChanged may hide it.
     */
    private LinearLayout     mQuickReturnView;

    private PullToRefreshListView mPullRefreshView;

    private ListView mListView;

    private NewsCommentAdapter mAdapter;

    /**
     * Falls back to 0 when the intent has no news_id extra; used to build both the GET and the
     * POST URL.
     */
    private int     mNewsId;

    /**
     * Backing list shared with mAdapter: initDatas clears and refills it, loadingMore appends to
     * it, and each change is followed by notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas;

    private VolleyRequestHelper mRequestHelper;

    /**
     * Written by onScroll on every scroll event and read by onScrollStateChanged when scrolling
     * stops, to decide whether to load the next page.
     */
    private boolean mLastItemVisible;

    /**
     * True from the start of a next-page load until either of its callbacks runs, so a second
     * loadingMore is not started meanwhile.
     */
    private boolean mIsLoading;

    /**
     * The next field of the latest response; initDatas resets it from the first page and
     * loadingMore advances it page by page.
     */
    private String  mNextUrl;

    /**
     * Shown for the first load and for submits; cancelling it cancels the helper's pending request
     * through the listener set in initViews.
     */
    private MPSWaitDialog mDialog;

    private View mFooterView;

    /**
     * Text to post; set by either input path and read again when the failure dialog retries
     * submitComment.
     */
    private String mCommentText;

    /**
     * Views of the inline emoji editor used instead of ActNoticeWriteDialog for the MIDH packages.
     */
    private LinearLayout mMidhEmojiLayout;
    private FaceRelativeLayout mMidhFaceLayout;
    private EditText mMidhEmojiEdit;
    private Button	 mMidhEmojiSendBtn;

    /**
     * Shared across instances; initViews adds this activity and onDestroy calls removeAllListeners
     * on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnEncampmentChangedListener.class);

    /**
     * mNewsId must be read before initDatas builds its URL, and initViews must run before
     * initListeners because the listeners are set on the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_news_comment_pager);
        mNewsId = getIntent().getIntExtra("news_id", 0);
        initViews();
        initListeners();
        initDatas(true);
    }

    /**
     * Creates the request helper and wait dialog first, then looks up the views, then builds the
     * adapter over the empty mListDatas.
     */
    protected void initViews(){
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                // Cancelling the wait dialog cancels the request that is running, so its callbacks
                // do not update the screen.
                mRequestHelper.cancelRequest();
            }
        });

        mBackBtn = (ImageView)findViewById(R.id.title_back_btn);
        mCommentTitle = (TextView)findViewById(R.id.news_comment_title);
        mQuickReturnView = (LinearLayout)findViewById(R.id.news_comment_quickreturn_view);
        mPullRefreshView = (PullToRefreshListView)findViewById(R.id.news_comment_list);
        mListView = mPullRefreshView.getRefreshableView();
        mListView.setSelector(ralrano.core.R.drawable.mps_drawable_transparent);

        mMidhEmojiLayout = (LinearLayout) findViewById(R.id.news_edit_emoji_layout);
        mMidhFaceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        mMidhEmojiEdit = (EditText) findViewById(R.id.et_sendmessage);
        mMidhEmojiSendBtn = (Button) findViewById(R.id.btn_send);

        mListDatas = new ArrayList<JSONObject>();
        mAdapter = new NewsCommentAdapter(this, mListDatas);
        //设置ListView的脚部，当列表滑动到底部的时候刷新
        mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // The false argument makes the footer unselectable; it is added before setAdapter, which
        // older ListView versions require.
        mListView.addFooterView(mFooterView, null, false);
        View emptyView = this.findViewById(R.id.news_comment_empty);
        // The empty view appears whenever the adapter has no rows, for example before the first
        // response arrives.
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);

        // 营地切换处理
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            // Only the FUTURE package applies the role and encampment rule at startup; other
            // packages keep the quick-return bar as the layout defines it.
            onEncampmentChanged();
        }
    }

    protected void initListeners(){
        mBackBtn.setOnClickListener(this);
        mQuickReturnView.setOnClickListener(this);
        mPullRefreshView.setOnRefreshListener(this);
        mListView.setOnScrollListener(this);
        mMidhEmojiSendBtn.setOnClickListener(this);
    }

    /**
     * Loads the first page of comments; showDialog is true for the first load and for a retry,
     * false for pull-to-refresh and after a successful submit.
     */
    private void initDatas(boolean showDialog) {
        if (mDialog != null && showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Ends both progress indicators, since this method serves the dialog load and the
                // pull-to-refresh load alike.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (response != null) {
                    int count = response.optInt("count");
                    // The plural title is used only above one: count 5 gives the feedbacks string,
                    // while 1 and 0 both use the singular string.
                    if(count > 1){
                    	mCommentTitle.setText(String.format(getString(ralrano.core.R.string.act_notice_midh_feedbacks), count));
                    }else{
                    	mCommentTitle.setText(String.format(getString(ralrano.core.R.string.act_notice_midh_feedback), count));
                    }

                    // Pushes the new total into the detail screen through its static mContext, so
                    // its comment count matches this list.
                    if(MPSNewsDetailPager.mContext != null){
                        ((MPSNewsDetailPager)MPSNewsDetailPager.mContext).refreshCommentCount(count);
                    }

                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    // Clearing before refilling makes a refresh replace the list instead of
                    // appending duplicates of page one.
                    mListDatas.clear();
                    if (jsonArr != null) {
                        JSONObject jsonObj;
                        for (int i = 0; i < jsonArr.length(); i++) {
                            jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @SuppressWarnings("static-access")
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                // An error with an HTTP response shows the token-expired alert only for 401 or 403
                // and nothing for other statuses; an error with no response offers the retry
                // dialog.
                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                MPSNewsCommentPager.this);
                    }
                }else{
                    showDialogWhenGetCommentFailed();
                }
            }
        };
        // The news id is a query parameter; the same URL is used for posting in submitComment.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost()+"news/comment/?news="+mNewsId,
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Fetches mNextUrl and appends its results; started only from onScrollStateChanged after it
     * sets mIsLoading, shows the footer and disables pulling.
     */
    private void loadingMore() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        JSONObject jsonObj;
                        for (int i = 0; i < jsonArr.length(); i++) {
                            jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Both callbacks clear the loading flag, hide the footer and turn pull-to-refresh
                // back on, so a failed page can be retried by scrolling again.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @SuppressWarnings("static-access")
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                MPSNewsCommentPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Posts mCommentText as a JSON body; on success the first page is reloaded without the wait
     * dialog and a confirmation is shown.
     */
    private void submitComment() {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("comment", mCommentText);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    String code = response.optString("code");
                    // A response code of 40201 shows the send_question_input_error message and
                    // keeps the editor open instead of reloading.
                    if ("40201".equals(code)) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                                MPSNewsCommentPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder.setMessage(ralrano.core.R.string.send_question_input_error);
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        builder.create().show();
                    } else {
                        // Reloads page one, which also refreshes the title count and the detail
                        // screen's count.
                        initDatas(false);

                        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig
                                .MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                            // Collapses the inline editor back to the quick-return bar and clears
                            // its text after a successful post.
                            mQuickReturnView.setVisibility(View.VISIBLE);
                            mMidhEmojiLayout.setVisibility(View.GONE);
                            mMidhEmojiEdit.setText("");
                        }

                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                                MPSNewsCommentPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        // The CCFALM package uses its own success string; all other packages share
                        // the midh string.
                        if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
                            builder.setMessage(ralrano.core.R.string.act_notice_comment_success);
                        }else{
                            builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
                        }
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        builder.create().show();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @SuppressWarnings("static-access")
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                MPSNewsCommentPager.this);
                        // After the token-expired alert no retry dialog follows.
                        return;
                    }
                }
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
                        MPSNewsCommentPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
                    builder.setMessage(ralrano.core.R.string.act_notice_comment_failed);
                }else{
                    builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
                }

                builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again,
                        new MPSAlertInterface.PositiveClickListener() {

                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // Retry resends the same mCommentText, since the field is not cleared
                        // after a failed post.
                        submitComment();
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                builder.create().show();
            }
        };
        String httpUrl = AppConfig.getHost()+"news/comment/?news="+mNewsId;
        mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params,
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Offers to reload the first page with the wait dialog, or to cancel and keep the current
     * list.
     */
    private void showDialogWhenGetCommentFailed(){
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
                MPSNewsCommentPager.this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
            builder.setMessage(ralrano.core.R.string.act_notice_getcomment_failed);
        }else{
            builder.setMessage(ralrano.core.R.string.act_notice_midh_getcomment_failed);
        }
        builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_getcomment_again,
                new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                initDatas(true);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving too soon after the previous one are ignored, which keeps a double tap
        // from posting twice.
        if (GKUtils.isFastDoubleClick()) { return; }
        if(v == mBackBtn){
            finishActivity();
        }else if(v == mQuickReturnView){
            // MIDH packages open the inline editor with the keyboard showing and the emoji panel
            // hidden, then return before the dialog path runs.
            if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig
                    .MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                mQuickReturnView.setVisibility(View.GONE);
                mMidhEmojiLayout.setVisibility(View.VISIBLE);
                mMidhEmojiEdit.setText("");
                mMidhEmojiEdit.setFocusable(true);
                mMidhEmojiEdit.setFocusableInTouchMode(true);
                mMidhEmojiEdit.requestFocus();
                mMidhFaceLayout.showSoftInputWindow();
                mMidhFaceLayout.hideFaceView();
                return;
            }

            int titleID;
            int hintID;
            // CCFALM titles the dialog as feedback; other packages title it as a comment.
            if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                titleID = ralrano.core.R.string.act_notice_feedback_title;
                hintID = ralrano.core.R.string.act_notice_write_feedback_hint;
            }else {
                titleID = ralrano.core.R.string.act_notice_comment_title;
                hintID = ralrano.core.R.string.act_notice_write_comment_hint;
            }
            ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(this,
                    new ActNoticeWriteDialog.OnCloseListener() {

                        @Override
                        public void close(Dialog dialog) {
                            dialog.dismiss();
                        }
                    },
                    new ActNoticeWriteDialog.OnDoneListener() {
                        @Override
                        public void done(Dialog dialog, String inputText) {
                            dialog.dismiss();
                            // The dialog's text goes straight to submitComment with no emptiness
                            // or emoji check here.
                            mCommentText = inputText;
                            submitComment();
                        }
                    }, titleID, hintID);
            dialog.show();
        } else if (v == this.mMidhEmojiSendBtn) {
            // A blank or all-space entry is ignored without any message.
            if (GeneralTools.isEmpty(mMidhEmojiEdit.getText().toString().trim())) {
                return;
            }

            try {
                mMidhFaceLayout.hideSoftInputWindow();
                mMidhFaceLayout.hideFaceView();
                //处理表情
                int defaultHight = (int) getResources().getDimension(R.dimen.emoji_show_size);
                SpannableString spannableString = FaceConversionUtil.getInstace()
                        .getExpressionString(MPSNewsCommentPager.this, mMidhEmojiEdit.getText()
                                .toString().trim(), defaultHight);
                // toString keeps only the characters of the spannable, so the posted text is the
                // plain trimmed input.
                mCommentText = spannableString.toString().trim();
                // Text that GKUtils.containsEmoji flags is refused with an alert, and nothing is
                // posted.
                if (GKUtils.containsEmoji(mCommentText)) {
                    AlertHelper.show1BAlert(this, "内容含非法字符或表情(emoji)，请重新输入标准字符或表情", null,
                            Integer.valueOf(ralrano.core.R.string.dialog_btn_confirm), "");
                } else {
                    submitComment();
                }
            } catch (Exception e) {
                // Any failure while converting or submitting is only printed; the editor stays
                // open with its text.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stamps the pull header with the current date and time in abbreviated form before
        // reloading page one.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        initDatas(false);
    }

    /**
     * Last visible position recorded when a touch scroll begins; compared with the position when
     * scrolling stops.
     */
    int startIndex;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fling state falls to default, so startIndex keeps the value from the touch that
        // started it.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 滑动
                startIndex = view.getLastVisiblePosition();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 停止

                int scrolled = view.getLastVisiblePosition();
                // Example: scrolling from last visible 8 to 14 hides the bar by moving it down its
                // own height; 14 back to 8 returns it to 0; equal positions leave it as is.
                if (scrolled > startIndex) {//往下滑动
                    int height = mQuickReturnView.getHeight();
                    ViewPropertyAnimator.animate(mQuickReturnView)
                            .setDuration(300).translationY(height);
                } else if (scrolled < startIndex) {//往上滑动
                    ViewPropertyAnimator.animate(mQuickReturnView)
                            .setDuration(300).translationY(0);
                }

                if (mLastItemVisible) {
                    // optString returns the text null for a JSON null, so that literal counts as
                    // no next page, like an empty string.
                    boolean hasMore = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
                    if (hasMore && !mIsLoading) {
                        mIsLoading = true;
                        // Pull-to-refresh is disabled during paging so initDatas cannot clear the
                        // list while a page is being appended.
                        mPullRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                        mFooterView.setVisibility(View.VISIBLE);
                        loadingMore();
                    } else if (!mIsLoading) {
                        // Reaching the end with no next page and no load running hides the
                        // footer and turns pull-to-refresh back on.
                        mFooterView.setVisibility(View.GONE);
                        mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
                break;
            default:
                break;
        }
    }
    @SuppressLint("NewApi")
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so the margin of one counts the last comment as
        // reached: first 15 plus 5 visible is 20, which is at least 21 minus 1.
        if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
            mLastItemVisible = true;
        } else {
            mLastItemVisible = false;
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Back first closes the inline editor if it is visible and only finishes the activity when it
     * is not.
     */
    private void finishActivity() {
        if (mMidhEmojiLayout != null && mMidhEmojiLayout.isShown()) {
            mQuickReturnView.setVisibility(View.VISIBLE);
            mMidhEmojiLayout.setVisibility(View.GONE);
            mMidhFaceLayout.hideSoftInputWindow();
            mMidhFaceLayout.hideFaceView();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard when the screen loses focus.
        mMidhFaceLayout.hideSoftInputWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled when the screen is destroyed.
        mRequestHelper.cancelRequest();
        // Removes every listener on the shared proxy, not only this activity.
        listeners.removeAllListeners();
    }

    @Override
    public void onEncampmentChanged() {
        // A stored role_name equal to the fixed role literal always shows the bar; any other role
        // shows it only when AppConfig.isMyEncampment returns true.
        String role = Preferences.getString("role_name", null);
        if ("领导".equals(role)) {
            mQuickReturnView.setVisibility(View.VISIBLE);
        } else {
            if (AppConfig.isMyEncampment()) {
                mQuickReturnView.setVisibility(View.VISIBLE);
            } else {
                mQuickReturnView.setVisibility(View.GONE);
            }
        }
    }
}
