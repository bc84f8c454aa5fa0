/*
 * Shows the comments of one news item in a pull-to-refresh list and lets the user post a new one.
 * onCreate reads the news id, builds views and listeners, then initDatas fetches the first page
 * into mListDatas, which the adapter renders. When a scroll stops at the end of the list,
 * loadingMore appends the page named by the server's next URL; pull-to-refresh reloads from the
 * first page. Posting goes through submitComment, fed either by a write dialog or by the inline
 * input bar, and reloads the list on success. Many texts and colors depend on which app package
 * AppConfig reports.
 */
package com.ralrano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.ralrano.views.emoji.FaceConversionUtil;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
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
 * Acts as its own click, refresh and scroll listener, so all three callbacks share the paging
 * fields below.
 */
public class NewsCommentPager extends Activity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener {
    /**
     * Passed to AppConfig.getRequestHelper to obtain this page's request helper.
     */
    private static final String TAG = "NewsCommentPager";
    private ImageView mBackBtn;
    /**
     * Bar that onScrollStateChanged slides out by its own height when the user scrolls down, and
     * that is hidden while the inline input bar is open.
     */
    private LinearLayout mQuickReturnView;
    private LinearLayout mWriteCommentBtn;
    private TextView mCommentTitle;
    private TextView feedbackTv;
    
    private VolleyRequestHelper mRequestHelper;
    private PullToRefreshListView mPullRefreshView;
    private ListView mListView;
    /**
     * The same list instance the adapter holds; it is only cleared and appended in place, never
     * replaced, so notifyDataSetChanged sees every change.
     */
    private List<JSONObject> mListDatas;
    private NewsCommentAdapter mAdapter;
    private MPSWaitDialog mDialog;
    
    /**
     * Loading footer, visible only while a next-page request is running.
     */
    private View mFooterView;
    /**
     * Set on every onScroll and read only when scrolling stops, to decide whether to fetch the
     * next page.
     */
    private boolean mLastItemVisible;
    /**
     * True from the start of a next-page request until either of its callbacks runs; it blocks a
     * second, overlapping page request.
     */
    private boolean mIsLoading;
    
    /**
     * Read from the news_id extra, 0 when absent; appended to the comment URL for both reading and
     * posting.
     */
    private int mNewsId;
    /**
     * Next page URL from the last response's next field; empty or the literal text null means
     * there are no more pages.
     */
    private String mNextUrl;
    /**
     * Inline bar with the text field and send button, opened only on the MIDH_PACKAGE path.
     */
    private LinearLayout mFaceContainer;
    private EditText commentEdt;
    private Button commentConfirmBtn;
    /**
     * Text sent by submitComment; it is set just before each call.
     */
    private String mCommentText;
    
    /**
     * Last visible position captured when a touch scroll starts, compared against when the scroll
     * comes to rest.
     */
    int startIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_comment_pager);

        mNewsId = getIntent().getIntExtra("news_id", 0);

        // Order matters: the listeners need the views, and initDatas needs mDialog and
        // mRequestHelper, which initViews creates.
        initViews();
        initListeners();
        initDatas(true);
    }

    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // A cancelable wait dialog; cancelling it also cancels the helper's pending request.
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        
        mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
        mCommentTitle = (TextView) findViewById(R.id.news_comment_title);
        feedbackTv = (TextView) findViewById(R.id.feedback_tv);
        mQuickReturnView = (LinearLayout) findViewById(R.id.news_comment_quickreturn_view);
        mWriteCommentBtn = (LinearLayout) findViewById(R.id.news_write_comment);
        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.news_comment_list);
        mListView = mPullRefreshView.getRefreshableView();
        mListView.setSelector(ralrano.core.R.drawable.mps_drawable_transparent);
        mListDatas = new ArrayList<JSONObject>();
        // The adapter gets the shared list, so filling mListDatas is enough to change the rows.
        mAdapter = new NewsCommentAdapter(this, mListDatas);
       
      // The write button color is picked by package.
      if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
          mWriteCommentBtn.setBackgroundColor(Color.parseColor("#db1513"));
      }else{
          mWriteCommentBtn.setBackgroundColor(Color.parseColor("#1ca8c1"));
      }
        
        // For these four packages the feedback label gets a different text, and one of them also
        // gets the write button's color.
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())||AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
     		   ||AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
     	   feedbackTv.setText(ralrano.core.R.string.act_notice_dialog_comment_title);
     	  if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
     		 feedbackTv.setBackgroundColor(Color.parseColor("#db1513"));
     	  }
        }
		mFaceContainer = (LinearLayout) findViewById(R.id.rl_bottom);
		commentConfirmBtn = (Button) findViewById(R.id.btn_send);
		commentEdt = (EditText) findViewById(R.id.et_sendmessage);

        // Inflated without a parent and hidden at first, then added as a non-selectable footer
        // before setAdapter, so it is in place when the adapter is attached.
        mFooterView = LayoutInflater.from(this)
                .inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView, null, false);

        // The empty view shows whenever the adapter has no rows; three packages get their own
        // empty text.
        View emptyView = findViewById(R.id.news_comment_empty);
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())||AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)) {
            TextView tv = (TextView) emptyView.findViewById(R.id.empty_message_tv);
            tv.setText(ralrano.core.R.string.act_notice_midh_getcomment_empty);
        }
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);
    }

    protected void initListeners() {
        mBackBtn.setOnClickListener(this);
        mWriteCommentBtn.setOnClickListener(this);
        mPullRefreshView.setOnRefreshListener(this);
        mListView.setOnScrollListener(this);
        commentConfirmBtn.setOnClickListener(this);
    }

    /**
     * Fetches the first page and replaces the list. isShowDialog is true for the first load and
     * for retries, and false for pull-to-refresh and for the reload after posting.
     */
    private void initDatas(boolean isShowDialog) {
        if (null != mDialog && isShowDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The wait dialog and the refresh header are both closed before the body is
                // checked, so neither stays open on a null response.
                mDialog.dismiss();
                Log.v("sample", "news comment res:" + response);
                mPullRefreshView.onRefreshComplete();
                if (null != response) {
                    int count = response.optInt("count");
                    // A count above 1 picks the plural title string; 0 and 1 pick the singular
                    // one, e.g. count 1 fills the singular format with 1. Each form has a separate
                    // text for the four listed packages.
                    if (count > 1) {
                        if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
                        		&&!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
                            mCommentTitle
                                    .setText(String.format(
                                            getString(ralrano.core.R.string.act_notice_feedbacks),
                                            count));
                        } else {
                            mCommentTitle
                                    .setText(String.format(
                                            getString(ralrano.core.R.string.act_notice_midh_feedbacks),
                                            count));
                        }
                    } else {
                        if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
                        		&&!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
                            mCommentTitle.setText(String.format(
                                    getString(ralrano.core.R.string.act_notice_feedback), count));
                        } else {
                            mCommentTitle.setText(String.format(
                                    getString(ralrano.core.R.string.act_notice_midh_feedback), count));
                        }
                    }
                    // If a detail page is alive through its static context, its comment counter is
                    // set to the same count.
                    if (null != NewsDetailPager.mContext) {
                    	((NewsDetailPager) NewsDetailPager.mContext).refreshCommentCount(count);
					}
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    // Clearing before appending makes a refresh replace page one instead of adding
                    // it to the list a second time.
                    mListDatas.clear();

                    if (null != jsonArr) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                // A 401 status means the token expired and leads to the login flow; any other
                // failure, including a missing network response, offers the retry dialog.
                if (null != error && null != error.networkResponse
                        && 401 == error.networkResponse.statusCode) {
                    GeneralTools.loginWhenTokenExpired(NewsCommentPager.this);
                } else {
                    showDialogWhenGetCommentFailed();
                }
            }
        };

        // Reads the first page from the host, the comment path and the news id joined as text;
        // e.g. news id 42 gives a URL ending in 42.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + AppHttpUrls.URL_NEWS_COMMENT
                + mNewsId, 5000, true, success, error);
    }
    
    /**
     * Fetches mNextUrl, appends its results after the rows already shown and stores the following
     * page's URL. It is called only from onScrollStateChanged, after that method sets mIsLoading,
     * disables pull-to-refresh and shows the footer.
     */
    private void loadingMore() {
    	 Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
    		 @Override
    		 public void onResponse(JSONObject response) {
    			if (null != response) {
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");

                    if (null != jsonArr) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
    			// Reset on both success and failure, so the next scroll to the end can load again
    			// and pull-to-refresh comes back.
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
                // Errors other than 401 show nothing here; mNextUrl is unchanged, so the next stop
                // at the list's end requests the same page again.
                if (null != error && null != error.networkResponse
                        && 401 == error.networkResponse.statusCode) {
                    GeneralTools.loginWhenTokenExpired(NewsCommentPager.this);
                }
            }
		};
        mRequestHelper.getJSONObject4Get(mNextUrl, 5000,
        		true, success, error);
	}

    /**
     * Posts mCommentText as a JSON body under the key comment, to the same URL used for reading,
     * with the wait dialog shown until a callback runs.
     */
    private void submitComment() {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("comment", mCommentText);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Only these four packages check the response code and reset the inline bar; of
                // them, only MIDH_PACKAGE ever opens that bar.
                if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)||AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)||AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
                		||AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
                	 // 40201: the comment was rejected for sensitive words
                	 if(response.optInt("code")==40201){
                 		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                         		NewsCommentPager.this);
     	                builder.setTitle(ralrano.core.R.string.dialog_general_title);
     	                builder.setMessage(ralrano.core.R.string.act_notice_dialog_sensitive_words);
     	                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
     	                        new MPSAlertInterface.PositiveClickListener() {
     	                            @Override
     	                            public void onPositiveClick(Dialog dlg) {
     	                                dlg.dismiss();
     	                            }
     	                        });
     	                builder.create().show();
     	                // Returning here skips the reload and the success alert, and leaves the
     	                // input bar open with its text so the user can edit it.
     	                return;
                 	}
                	 // When the comment is accepted, the inline bar closes, the quick return bar
                	 // comes back and the text field is cleared.
                	 mQuickReturnView.setVisibility(View.VISIBLE);
                     mFaceContainer.setVisibility(View.GONE);
                     commentEdt.setText("");
                 }
                // Reloads page one without the wait dialog, so the new comment and the new count
                // show.
                initDatas(false);
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                        NewsCommentPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)) {
                    builder.setMessage(ralrano.core.R.string.act_notice_comment_success);
                } else {
                    builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
                }
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                        new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dlg) {
                                dlg.dismiss();
                            }
                        });
                builder.create().show();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 401 leads to login as on reading; other errors show a two-button alert whose
                // two buttons only close it.
                if (null != error && null != error.networkResponse
                        && 401 == error.networkResponse.statusCode) {
                    GeneralTools.loginWhenTokenExpired(NewsCommentPager.this);
                } else {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
                            NewsCommentPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
                    		&&!AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
                    		&&!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
                        builder.setMessage(ralrano.core.R.string.act_notice_comment_failed);
                    } else {
                        builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
                    }
                    builder.setOnPositiveClickListener(
                            ralrano.core.R.string.act_notice_comment_again,
                            new MPSAlertInterface.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setOnNegativeClickListener(
                            ralrano.core.R.string.dialog_btn_cancel, null);
                    builder.create().show();
                }
            }
        };

        mRequestHelper.getJSONObject4PostWithJsonParam(
                AppConfig.getHost() + AppHttpUrls.URL_NEWS_COMMENT + mNewsId, params,
                10000, true, success, error);
    }

    /**
     * Shown when the first page fails to load; its confirm button closes it and calls
     * initDatas(true) again, so the user can keep retrying until a load succeeds or they cancel.
     */
    private void showDialogWhenGetCommentFailed() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
        		&&!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            builder.setMessage(ralrano.core.R.string.act_notice_getcomment_failed);
        } else {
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
        // Dispatches by view identity to the back button, the write button or the inline send
        // button.
        if (v == mBackBtn) {
            finish();
        } else if (v == mWriteCommentBtn) {
            // For MIDH_PACKAGE the write button swaps the quick return bar for the inline input
            // bar; other packages open a dialog whose done callback stores the text and calls
            // submitComment.
            if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
        		mQuickReturnView.setVisibility(View.GONE);
                mFaceContainer.setVisibility(View.VISIBLE);
                commentEdt.setText("");
        	}else{
        	 ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(
                     this, new ActNoticeWriteDialog.OnCloseListener() {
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
                     });
             dialog.show();
        	}
        } else if(v == commentConfirmBtn) {
        	 // Blank or whitespace-only input shows a toast and sends nothing.
        	 if(GeneralTools.isEmpty(commentEdt.getText().toString().trim())){
             	GeneralTools.showToast(this,ralrano.core.R.string.midh_news_comment_empty, Gravity.CENTER);
             }else{
             	TextPaint paint = commentEdt.getPaint();
         		Paint.FontMetrics fm = paint.getFontMetrics();
         		// The emoji size is the font's descent minus top, rounded up, times the paint
         		// density; e.g. 20.3 and density 2 give 21 times 2, which is 42.
         		int textSize = (int) (Math.ceil(fm.descent - fm.top) * paint.density);
         		SpannableString spannableString = FaceConversionUtil.getInstace(
         				).getExpressionString(this, commentEdt.getText().toString(),textSize);
         		// toString keeps only the spannable's characters, without the image spans, and
         		// that plain text is what gets posted.
         		mCommentText = spannableString.toString();
                submitComment();
             }
        	
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stamps the refresh header with the current date and time in abbreviated form before
        // reloading page one without the wait dialog.
        String label = DateUtils.formatDateTime(this,
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        initDatas(false);
    }

    @Override
    @SuppressLint("NewApi")
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // True when the last visible row reaches the final position or the one before it; e.g.
        // first 5, visible 6, total 12 gives 11 >= 11. The one row of slack means the footer row
        // need not be fully in view.
        mLastItemVisible = (totalItemCount > 0)
                && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
        	// hide the quick return bar when scrolled down, show it again when scrolled up
        	int scrollY = view.getLastVisiblePosition();
            if (scrollY > startIndex) {
            	float y = mQuickReturnView.getHeight();
            	ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(y);
            } else if (scrollY < startIndex) {
            	ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0);
            }
            if (mLastItemVisible) {
            	// The literal text null counts as no next page, as does an empty URL.
            	boolean nextLoad = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
                if (nextLoad && !mIsLoading) {
                    mIsLoading = true;
                    // Pull-to-refresh is disabled while a page loads, so a refresh cannot clear
                    // the list while a page is being appended.
                    mPullRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                    mFooterView.setVisibility(View.VISIBLE);
                    
                    loadingMore();
                } else if (!mIsLoading) {
                    mFooterView.setVisibility(View.GONE);
                    mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
            break;
        case SCROLL_STATE_TOUCH_SCROLL:
            // Recorded only at the start of a finger drag, so a fling does not move the reference
            // point before the scroll comes to rest.
            startIndex = view.getLastVisiblePosition();
            break;
        default:
            break;
        }
    }
    

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled on destroy, so their listeners do not touch views or
        // dialogs of a page that is gone.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle;
		// For MIDH_PACKAGE the back key first closes an open inline input bar and restores the
		// quick return bar, and only leaves the page when the bar is closed.
		if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE) && keyCode == KeyEvent.KEYCODE_BACK
                && mFaceContainer != null && mFaceContainer.isShown()) {
            mFaceContainer.setVisibility(View.GONE);
            mQuickReturnView.setVisibility(View.VISIBLE);
            handle = true;
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
		return handle;
	}
}
