/*
 * Shows one news item. On create it reads the news id, favorite flag, comment count and restart
 * flag from the intent extras, builds the views and a WebView, then fetches the item as JSON with
 * a GET. The response fills the HTML body, title, category, time, cover, and praise state and
 * count. It also decides which comment, praise and share controls are shown, and share data is
 * built last. One click handler routes to share, praise toggle (PUT), favorite toggle (POST), the
 * comment list, and comment entry, where the text is posted and the news list listener is told to
 * refresh. A bottom comment bar slides away on upward drags and back on downward ones, with
 * mBarIsShowing recording which state it is in.
 */
package com.ralrano.model.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.SharedDialog;
import com.ralrano.views.emoji.FaceConversionUtil;
import com.ralrano.views.emoji.FaceRelativeLayout;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.socialize.sso.UMSsoHandler;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MPSNewsDetailPager extends BaseActivity implements View.OnClickListener, OnEncampmentChangedListener {

    private static final String                         TAG = MPSNewsDetailPager.class.getSimpleName();

    private ImageView                                   mBackBtn;
    private ImageView                                   mShareBtn;
    private LinearLayout                                mFavoriteBtn;
    private ImageView                                   mFavoriteIcon;
    private LinearLayout                                mPraiseBtn;
    private ImageView                                   mPraiseIcon;
    private LinearLayout                                mCommentBtn;
    private TextView                                    mCommentCountTv;
    private TextView                                    mPraiseCountTv;
    private WebView                                     mWebView;
    private LinearLayout                                mWebContainer;
    private MPSWaitDialog                               mDialog;
    private LinearLayout                                mQuickReturnView;// 底部发表评论部分
    private int                                         mNewsId;
    private String                                      mNewsTitle;
    private String                                      mNewsThumb;
    private boolean                                     mCommentAble;
    private boolean                                     mShareAble;
    /**
     * Praise state, count and id are set from the detail response; after that each successful
     * toggle changes them locally by one, without reading the server again.
     */
    private boolean                                     mIsPraise;
    private int                                         mPraiseCount;
    /**
     * Taken from the launching intent and shown by updateView; after a comment is posted the label
     * shows the server's comment_num instead, while this field keeps the intent value.
     */
    private int                                         mCommentCount;
    private boolean                                     mFavorite;
    /**
     * Stays -1 until a detail response carries a praise object with an id; togglePraiseStatus puts
     * this value into the PUT path.
     */
    private int                                         mPraiseId          = -1;
    /**
     * Static, so every instance of this screen shares it; each instance adds itself in initViews,
     * and onDestroy removes all listeners from it.
     */
    public static MPSMonitorProxy                       listeners          = new MPSMonitorProxy(
                                                                                            OnEncampmentChangedListener.class);
    private VolleyRequestHelper                         mRequestHelper;
    private boolean                                     mBarIsShowing      = true;                                                       // 底部书写评论是否显示
    private ScrollView                                  mScroll;

    /**
     * Static and set to the current instance in initViews, so it refers to the most recently
     * created screen; it is used for date formatting and emoji conversion.
     */
    public static Context                               mContext;

    private LinearLayout                                mMidhEmojiLayout;                                                                // 最底部表情等布局
    private FaceRelativeLayout                          mMidhFaceLayout;                                                                 // this
                                                                                                                                         // layout
                                                                                                                                         // includes
                                                                                                                                         // edit_emoji
    private EditText                                    mMidhEmojiEdit;                                                                  // edit_emoji
    private Button                                      mMidhEmojiSendBtn;
    private String                                      mCommentText;
    /**
     * Built by initShare only when the item is shareable, then handed with mModel to the share
     * dialog.
     */
    private ReportParams                                reportParams;

    private TextView                                    mNewsTitleTv;
    private TextView                                    mNewsLabelTv;
    private TextView                                    mNewsTimeTv;
    private ImageView                                   mNewsThumbIv;
    private String                                      mNewsTime;
    private String                                      mNewsLable;
    /**
     * Kept after the share button opens it so onActivityResult can reach its controller.
     */
    private SharedDialog                                shareDialog;
    private ShareModel                                  mModel;
    /**
     * When true, leaving this screen starts the main screen before finishing.
     */
    private boolean                                     mReStartApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_news_detail_pager);
        // Missing extras leave the id at 0, favorite and restart false, and the comment count at
        // 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mNewsId = bundle.getInt("news_id");
            mFavorite = bundle.getBoolean("news_favorite", false);
            mCommentCount = bundle.getInt("news_comment_count", 0);
            mReStartApp = bundle.getBoolean("news_re_start", false);
        }
        // initViews must run before initData, because the request callbacks write into the views
        // it looks up and use the helper and wait dialog it creates.
        initViews();
        initData(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        // From here on this instance receives encampment-change callbacks through the shared
        // static proxy.
        mContext = this;
        listeners.addListener(this);
        // The request helper is keyed by this class's simple name.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The cancel callback is empty, so cancelling the wait dialog does not cancel any request
        // here; the request callbacks still dismiss it later.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
        mShareBtn = (ImageView) findViewById(R.id.news_share_btn);
        mPraiseIcon = (ImageView) findViewById(R.id.news_praise_icon);
        mFavoriteBtn = (LinearLayout) findViewById(R.id.news_favorite_btn);
        mFavoriteIcon = (ImageView) findViewById(R.id.news_favorite_icon);
        mPraiseBtn = (LinearLayout) findViewById(R.id.news_praise_btn);
        mPraiseCountTv = (TextView) findViewById(R.id.news_praise_count);
        mCommentBtn = (LinearLayout) findViewById(R.id.news_comment_btn);
        mCommentCountTv = (TextView) findViewById(R.id.news_comment_count);
        mWebContainer = (LinearLayout) findViewById(R.id.news_webview_container);
        mQuickReturnView = (LinearLayout) findViewById(R.id.news_edit_bottom_layout);
        mMidhEmojiLayout = (LinearLayout) findViewById(R.id.news_edit_emoji_layout);
        mMidhFaceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        mMidhEmojiEdit = (EditText) findViewById(R.id.et_sendmessage);
        mMidhEmojiSendBtn = (Button) findViewById(R.id.btn_send);
        mBackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mFavoriteBtn.setOnClickListener(this);
        mPraiseBtn.setOnClickListener(this);
        mCommentBtn.setOnClickListener(this);
        // Tapping the bottom bar opens comment entry, and the send button posts from the inline
        // emoji editor.
        mQuickReturnView.setOnClickListener(this);
        mMidhEmojiSendBtn.setOnClickListener(this);

        mNewsTitleTv = (TextView) findViewById(R.id.news_title);
        mNewsLabelTv = (TextView) findViewById(R.id.news_label);
        mNewsTimeTv = (TextView) findViewById(R.id.news_time);
        mNewsThumbIv = (ImageView) findViewById(R.id.news_thumb);
        // In either MIDH package the cover image is hidden and the favorite button shown; every
        // other package gets the reverse. updateView only loads the cover while it is visible.
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            mNewsThumbIv.setVisibility(View.GONE);
            mFavoriteBtn.setVisibility(View.VISIBLE);
        } else {
            mNewsThumbIv.setVisibility(View.VISIBLE);
            mFavoriteBtn.setVisibility(View.GONE);
        }
        // The favorite icon starts from the intent flag, before any request answers.
        if (mFavorite) {
            mFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_checked);
        } else {
            mFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_normal);
        }
        // The WebView is built with the application context, not this activity, and is added to
        // the container in code at the end of this method; onDestroy destroys it.
        mWebView = new WebView(getApplicationContext());

        mScroll = (ScrollView) findViewById(R.id.news_page_scroll);
        // Compares the oldest historical Y in this move batch with the current Y. A finger moving
        // up (e.g. 500 to 480) slides the bar down by its own height over 200 ms. A move down, or
        // no change, slides it back to 0. mBarIsShowing keeps the same animation from restarting
        // on every event.
        mScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events with no history carry no direction and are skipped.
                if (event.getHistorySize() > 0) {
                    float y1 = event.getHistoricalY(0);
                    float y2 = event.getY();
                    if (y1 > y2) {
                        if (mBarIsShowing) {
                            int height = mQuickReturnView.getHeight();
                            ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200)
                                    .translationY(height);
                            mBarIsShowing = false;
                        }
                    } else {
                        if (!mBarIsShowing) {
                            ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200)
                                    .translationY(0);
                            mBarIsShowing = true;
                        }
                    }
                }
                // Returning false leaves the event to the ScrollView, so scrolling still works
                // while the bar animates.
                return false;
            }
        });
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // JavaScript in the loaded HTML can run; the SuppressLint on this method covers this
        // setting.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高网页渲染的优先级
        // This later call replaces the LOAD_DEFAULT set above, so content is loaded without the
        // cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Every navigation the page requests is handed to the system as an ACTION_VIEW intent, and
        // returning true keeps the WebView itself from navigating. If no app can open the URI, the
        // exception is only printed.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Consuming long clicks keeps the WebView's own long-press behavior from running.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mWebContainer.addView(mWebView, params);

    }

    /**
     * Changes only the comment label text; mCommentCount is left as it was.
     */
    public void refreshCommentCount(int commentCount) {
        mCommentCountTv.setText("" + commentCount);
    }

    /**
     * Fetches the detail by GET from the host plus news/<id>/, e.g. id 42 gives news/42/, and
     * hands the JSON to updateView.
     */
    private void initData(boolean showProgress) {
        // The progress dialog is shown only when asked for and when it exists, while both
        // callbacks dismiss it unconditionally.
        if (showProgress && mDialog != null)
            mDialog.show();
        Response.Listener<JSONObject> callBack = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Every successful load tells the news list listener registered on MPSNewsFragment
                // to refresh, if one is present, before the view is filled.
                OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
                if (listener != null) {
                    listener.onNewsRefresh();
                }
                if (response != null) {
                    updateView(response);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only HTTP 401 or 403 triggers the token-expired alert. Other failures, including
                // errors with no HTTP response, just dismiss the dialog and leave the page
                // unfilled.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/" + mNewsId + "/", AppConfig.HTTP_TIMEOUT, true,
                callBack, errorListener);
    }

    /**
     * Builds the report parameters and share model only when share_able was 1 in the detail;
     * otherwise both keep their earlier values (null on the first load), and updateView has hidden
     * the share button.
     */
    private void initShare(){
        if (mShareAble) {
            reportParams = new ReportParams();
            reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
            reportParams.setId("" + mNewsId);
            // The stored token is sent with share reports, and is an empty string when none is
            // saved.
            reportParams.setToken(Preferences.getString("token", ""));

            mModel = new ShareModel();
            // The share model keeps a path relative to the host, not a full URL.
            mModel.setUrl("news/" + mNewsId + "/");
            mModel.setTitle(mNewsTitle);
            mModel.setDescription(mNewsLable);
            // mNewsThumb comes from optString, which gives an empty string rather than null when
            // big_cover is absent, so this guard lets that value through too.
            if (mNewsThumb != null) {
                mModel.setPic(mNewsThumb);
            }
            mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
            // The share link is built from the type "news", the id string and the picture already
            // set on the model, so this line must follow setPic.
            mModel.setShareLink(SharedDialog.getShareLinkUrl("news", reportParams.getId(), mModel.getPic()));


        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped before any branch runs.
        if (GKUtils.isFastDoubleClick()){
            return;
        }
        // Every tap handled here except back marks the news list for refresh, even if the action
        // later fails.
        if(v!=mBackBtn){
            MPSNewsFragment.mShouldRefresh = true;
        }
        if (v == mBackBtn) {
            finishActivity();
        } else if (v == mShareBtn) {
            // A new share dialog is made on each tap and stored in shareDialog for
            // onActivityResult.
            shareDialog = new SharedDialog(this,mModel, reportParams,"news", null,true);
            shareDialog.show();
        } else if (v == mPraiseBtn) {
            togglePraiseStatus();
        } else if (v == mCommentBtn) {
            // The comment list screen receives only the news id.
            Intent intent = new Intent(this, MPSNewsCommentPager.class);
            intent.putExtra("news_id", mNewsId);
            this.startActivity(intent);
        } else if (v == mFavoriteBtn) {
            setToggleFavoriteStatusRequest();
        } else if (v == mQuickReturnView) {

            // MIDH packages use the inline emoji editor: hide the bar, show the emoji layout,
            // clear and focus the text field, show the keyboard, and hide the face panel. Other
            // packages open a dialog whose done callback stores the text and posts it.
            if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                mQuickReturnView.setVisibility(View.GONE);
                mMidhEmojiLayout.setVisibility(View.VISIBLE);
                mMidhEmojiEdit.setText("");
                mMidhEmojiEdit.setFocusable(true);
                mMidhEmojiEdit.setFocusableInTouchMode(true);
                mMidhEmojiEdit.requestFocus();
                mMidhFaceLayout.showSoftInputWindow();
                mMidhFaceLayout.hideFaceView();
            } else {
                ActNoticeWriteDialog writeDialog = new ActNoticeWriteDialog(this,
                        new ActNoticeWriteDialog.OnCloseListener() {
                            @Override
                            public void close(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, new ActNoticeWriteDialog.OnDoneListener() {
                    @Override
                    public void done(Dialog dialog, String text) {
                        dialog.dismiss();
                        mCommentText = text;
                        submitComment();
                    }
                }, ralrano.core.R.string.act_notice_comment_title, ralrano.core.R.string.act_notice_write_comment_hint);
                writeDialog.show();
            }

        } else if (v == mMidhEmojiSendBtn) {
            // Blank or whitespace-only text sends nothing and leaves the editor open.
            if (GeneralTools.isEmpty(mMidhEmojiEdit.getText().toString().trim())) {
                return;
            }
            try {
                mMidhFaceLayout.hideSoftInputWindow();
                mMidhFaceLayout.hideFaceView();

                // Text height for emoji images: descent minus top (top is negative, so this spans
                // the line), rounded up and multiplied by paint.density. For example, top -30 and
                // descent 8 give ceil(38) = 38, and density 2 gives 76.
                TextPaint paint = mMidhEmojiEdit.getPaint();
                Paint.FontMetrics fm = paint.getFontMetrics();
                int textHeight = (int) (Math.ceil(fm.descent - fm.top) * paint.density);

                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext,
                        mMidhEmojiEdit.getText().toString().trim(), textHeight);
                // The spannable with emoji images is turned back into plain text, and that string
                // is what gets posted.
                mCommentText = spannableString.toString().trim();

                // Text that still holds emoji characters is refused with an alert and nothing is
                // sent; the keyboard and face panel have already been hidden above.
                if (GKUtils.containsEmoji(mCommentText)) {
                    String title = "内容含非法字符或表情(emoji)，请重新输入标准字符或表情";
                    AlertHelper.show1BAlert(this, title, null, ralrano.core.R.string.dialog_btn_confirm, "");
                } else {
                    submitComment();
                }

            } catch (Exception e) {
                // Any exception in conversion or submission is printed and the tap is otherwise
                // ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts collect=1 to add or 0 to remove, based on the current mFavorite; the flag flips only
     * after the server answers with success.
     */
    private void setToggleFavoriteStatusRequest() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("collect", !mFavorite ? 1 : 0);
        Response.Listener<JSONObject> callBack = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The message is chosen from the state before the flip, so a former favorite shows
                // the cancel-success text.
                if (mFavorite) {
                    AlertHelper.show1BAlert(MPSNewsDetailPager.this, ralrano.core.R.string.news_cancel_favorite_success, null,
                            ralrano.core.R.string.dialog_btn_confirm, "");
                } else {
                   AlertHelper.show1BAlert(MPSNewsDetailPager.this, ralrano.core.R.string.news_add_favorite_success, null,
                            ralrano.core.R.string.dialog_btn_confirm, "");
                }
                // The flag and icon change only here, so a failed request leaves both as they
                // were.
                mFavorite = !mFavorite;
                if (mFavorite) {
                    mFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_checked);
                } else {
                    mFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_normal);
                }
                //新闻模块list的刷新
                OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
                // Both the news list and the favorites page listeners are told to refresh, so
                // either one shows the new state.
                if (listener != null && listener instanceof OnNewsRefreshListener) {
                    listener.onNewsRefresh();
                }
                //新闻收藏页面的刷新
                OnNewsRefreshListener favoriteListener = (OnNewsRefreshListener) MPSNewsFavoritePager.listeners
                        .getListener();
                if (favoriteListener != null && favoriteListener instanceof OnNewsRefreshListener) {
                    favoriteListener.onNewsRefresh();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The flag is unchanged on failure, so the same test picks the matching failure
                // text.
                if (mFavorite) {
                    AlertHelper.show1BAlert(MPSNewsDetailPager.this, ralrano.core.R.string.news_cancel_favorite_failed, null,
                            ralrano.core.R.string.dialog_btn_confirm, "");
                } else {
                    AlertHelper.show1BAlert(MPSNewsDetailPager.this, ralrano.core.R.string.news_add_favorite_failed, null,
                            ralrano.core.R.string.dialog_btn_confirm, "");
                }
            }
        };
        // This request goes to the custom host, not getHost(), and the id appears both in the path
        // and as the news query value, e.g. id 42 gives news/collect/42/?news=42.
        String url = AppConfig.getCustomHost() + "news/collect/" + mNewsId + "/?news=" + mNewsId;
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, callBack, errorListener);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        // A first back closes the inline emoji editor and restores the bar; the screen finishes
        // only when that editor is not shown.
        if (mMidhEmojiLayout != null && mMidhEmojiLayout.isShown()) {
            mQuickReturnView.setVisibility(View.VISIBLE);
            mMidhEmojiLayout.setVisibility(View.GONE);
            mMidhFaceLayout.hideSoftInputWindow();
            mMidhFaceLayout.hideFaceView();
        } else {
            if(mReStartApp){
                Intent intent = new Intent(this,MPSMainPager.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard opened by the inline editor is hidden whenever the screen leaves the
        // foreground.
        mMidhFaceLayout.hideSoftInputWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every listener from the shared static proxy, not just this instance, then tears
        // down the WebView this screen created.
        listeners.removeAllListeners();
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    // 切换点赞状态
    private void togglePraiseStatus() {
        // Sends praise "1" to add or "0" to remove with a PUT to news/praise/<mPraiseId>/, where
        // mPraiseId is -1 if the detail had no praise object.
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("praise", !mIsPraise ? "1" : "0");

        Response.Listener<JSONObject> callBack = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // optInt gives 0 when code is absent, so a reply without a code counts as
                    // success.
                    int errorCode = response.optInt("code");
                    if (errorCode == 0) {
                        OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
                        if (listener != null && listener instanceof OnNewsRefreshListener) {
                            listener.onNewsRefresh();
                        }
                        // The local state flips and the count moves by one: e.g. 5 and not praised
                        // becomes 6 and praised, then back to 5 on the next toggle.
                        mIsPraise = !mIsPraise;
                        if (mIsPraise) {
                            mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_active);
                            mPraiseCount += 1;
                            mPraiseCountTv.setText("" + mPraiseCount);
                            GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_add,
                                    Gravity.CENTER);
                        } else {
                            mPraiseCount -= 1;
                            mPraiseCountTv.setText("" + mPraiseCount);
                            mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_normal);
                        }
                    } else {
                        // 点赞系统错误
                        GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error,
                                Gravity.CENTER);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // 点赞失败
                GeneralTools.showToast(MPSNewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error,
                        Gravity.CENTER);
                // An HTTP 401 or 403 also shows the token-expired alert after the failure toast.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "news/praise/" + mPraiseId + "/", params,
                AppConfig.HTTP_TIMEOUT, true, callBack, errorListener);
    }

    // 提交评论
    private void submitComment() {
        // Posts mCommentText as comment to news/comment/?news=<id>; the retry dialog calls this
        // again with the same stored text.
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("comment", mCommentText);

        Response.Listener<JSONObject> callBack = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                mDialog.dismiss();
                if (response != null) {

                    // The code is read as text here, so it must match 40201 exactly; any other
                    // code, or none, takes the success branch.
                    String errorCode = response.optString("code");
                    if ("40201".equals(errorCode)) {
                        // 内容不符合要求
                        MPSAlert1BDialog.Builder builder1 = new MPSAlert1BDialog.Builder(MPSNewsDetailPager.this);
                        builder1.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder1.setMessage(ralrano.core.R.string.send_question_input_error);
                        builder1.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        MPSAlert1BDialog dialog1 = builder1.create();
                        dialog1.show();

                    } else {
                        // The comment label takes the server's comment_num, which reads as 0 if
                        // absent.
                        int num = response.optInt("comment_num");
                        mCommentCountTv.setText("" + num);
                        // MIDH packages close the inline editor and clear it only after a
                        // successful post, so a rejected comment stays editable.
                        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                            mQuickReturnView.setVisibility(View.VISIBLE);
                            mMidhEmojiLayout.setVisibility(View.GONE);
                            mMidhEmojiEdit.setText("");
                        }
                        // 评论成功，刷新新闻列表
                        OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
                        if (listener != null) {
                            listener.onNewsRefresh();
                        }
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsDetailPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        // The CCFALM package gets one success text and every other package gets
                        // the MIDH text.
                        if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
                            builder.setMessage(ralrano.core.R.string.act_notice_comment_success);
                        }else{
                            builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
                        }
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        MPSAlert1BDialog dialog = builder.create();
                        dialog.show();

                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // HTTP 401 or 403 shows the token-expired alert, and other HTTP errors show
                // nothing. Errors with no HTTP response offer a retry that resubmits the same
                // text.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                    }
                } else {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSNewsDetailPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            submitComment();
                        }
                    });
                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                    MPSAlert2BDialog dialog = builder.create();
                    dialog.show();
                }
            }
        };
        mRequestHelper.getJSONObject4PostWithJsonParam(
                AppConfig.getHost() + "news/comment/?news=" + mNewsId,
                params, AppConfig.HTTP_TIMEOUT, true, callBack, errorListener);
    }

    /**
     * Fills the screen from the detail JSON: body, praise, title, category, time, cover, counts,
     * then the visibility of comment, praise and share controls, and last the share data.
     */
    private void updateView(JSONObject object) {
        // webView的加载
        String url = object.optString("content").trim();
        if (url == null)
            url = "";
        // The content field is HTML text loaded straight into the WebView with a null base URL.
        mWebView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);

        // 点赞信息
        JSONObject praise = object.optJSONObject("praise");
        // Without a praise object the earlier praise fields are kept: id -1, not praised, count 0
        // on the first load.
        if (praise != null) {
            mPraiseId = praise.optInt("id", -1);
            mIsPraise = praise.optBoolean("praise", false);
            mPraiseCount = praise.optInt("praise_number", 0);
        }
        mPraiseIcon.setImageResource(mIsPraise ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);

        mNewsTitle = object.optString("name");
        mNewsLable = object.optString("category_name");
        mNewsTime = object.optString("release_time");// 发布时间
        // An empty release time falls back to the creation time.
        if (TextUtils.isEmpty(mNewsTime)) {
            mNewsTime = object.optString("create_time");// 创建时间
        }
        mNewsThumb = object.optString("big_cover");// 大封面

        mNewsTitleTv.setText(mNewsTitle);
        mNewsLabelTv.setText(mNewsLable);
        mNewsTimeTv.setText(GKUtils.getFormatDate(mContext, mNewsTime));
        // The cover is loaded only where it is visible, in non-MIDH packages; an empty URL gets
        // the placeholder image instead.
        if (mNewsThumbIv.getVisibility() == View.VISIBLE) {
            if (GeneralTools.isEmpty(mNewsThumb)) {
                mNewsThumbIv.setImageResource(R.drawable.display_image_onloading_small);
            } else {
                MPSImageLoader.showHttpImage(mNewsThumb, mNewsThumbIv, true);
            }
        }

        // The comment count shown here is the intent value, not one from this response.
        mCommentCountTv.setText("" + mCommentCount);
        mPraiseCountTv.setText("" + mPraiseCount);

        // 底部发表评论是否可见
        mCommentAble = object.optBoolean("is_comment", false);
        // Only a share_able value of exactly 1 enables sharing, and a missing key reads as 0,
        // which hides the share controls.
        int shareAbleInteger = object.optInt("share_able");
        mShareAble = shareAbleInteger == 1;

        // The is_comment flag shows or hides three views together: the comment button, the praise
        // button and the bottom bar.
        if (mCommentAble) {
            mCommentBtn.setVisibility(View.VISIBLE);
            mPraiseBtn.setVisibility(View.VISIBLE);
            mQuickReturnView.setVisibility(View.VISIBLE);
        } else {
            mCommentBtn.setVisibility(View.GONE);
            mPraiseBtn.setVisibility(View.GONE);
            mQuickReturnView.setVisibility(View.GONE);
        }
        if (mShareAble) {
            mShareBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.news_favorite_gap).setVisibility(View.VISIBLE);
        } else {
            mShareBtn.setVisibility(View.GONE);
            findViewById(R.id.news_favorite_gap).setVisibility(View.GONE);
        }

        // 新闻评论对执行任务有权限时才显示底部发表评论
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            // In the FUTURE package only, the bar's visibility is recomputed by role and
            // encampment, which overrides the value set just above.
            onEncampmentChanged();
        }
        // Must run after mShareAble, title, label and thumb are set, since initShare reads all
        // four.
        initShare();

    }

    @Override
    public void onEncampmentChanged() {
        String roleIdStr = Preferences.getString("role_name", null);
        if ("领导".equals(roleIdStr) && mCommentAble) {
            mQuickReturnView.setVisibility(View.VISIBLE);
        } else {
            if (AppConfig.isMyEncampment() && mCommentAble) {
                mQuickReturnView.setVisibility(View.VISIBLE);
            } else {
                mQuickReturnView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the bottom bar on a single tap and shows or hides it on a fling, acting only when
     * comments are allowed; every callback returns false, so no gesture is consumed.
     */
    class WebViewGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Each tap flips the bar over 300 ms: slid down by its height when showing, back to 0
            // when hidden.
            if (mCommentAble) {
                if (mBarIsShowing) {
                    int height = mQuickReturnView.getHeight();
                    ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(height);
                    mBarIsShowing = false;
                } else {
                    ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0);
                    mBarIsShowing = true;
                }
            }

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Null events are ignored, and a fling with equal start and end Y changes nothing.
            if (e1 != null && e2 != null && mCommentAble) {
                float y1 = e1.getY();
                float y2 = e2.getY();
                if (y1 > y2) {
                    // 上滑时隐藏底部发表评论
                    if (mBarIsShowing) {
                        int height = mQuickReturnView.getHeight();
                        ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200).translationY(height);
                        mBarIsShowing = false;
                    }
                } else if (y1 < y2) {
                    if (!mBarIsShowing) {
                        ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200).translationY(0);
                        mBarIsShowing = true;
                    }
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** 使用SSO授权必须添加如下代码 */
        try {
            UMSsoHandler ssoHandler =  shareDialog.mController.getConfig().getSsoHandler(requestCode);
            if(ssoHandler != null){
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
