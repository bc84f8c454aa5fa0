/*
 * Shows one news item's HTML body in a WebView built in code, and lets the user like it, comment
 * on it and share it when the build package and the launch extras allow. onCreate reads the
 * extras, builds the share data, wires the views and then fetches the item from the news detail
 * URL. Liking, commenting and the first load each send a Volley request through mRequestHelper,
 * with the shared wait dialog shown until it answers. After a load, like or comment succeeds, the
 * news list listener is told to refresh. Scrolls and taps on the page slide the bottom bar out of
 * view or back.
 */
package com.ralrano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.views.emoji.FaceConversionUtil;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.ui.fragments.MPSNewsFragment;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.socialize.sso.UMSsoHandler;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import com.ralrano.views.SharedDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**  
 * 功能：资讯详情页
 */  
public class NewsDetailPager extends Activity implements View.OnClickListener{
	/**
	 * Tag handed to AppConfig.getRequestHelper when the request helper is created.
	 */
	private static final String TAG = NewsDetailPager.class.getSimpleName();
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private WebView mWebView;
	/**
	 * Static reference to the current instance, set in initViews and passed to FaceConversionUtil
	 * when a typed comment is converted.
	 */
	public static Context mContext = null;
	/**
	 * Tracks whether the bottom bar sits at its normal place (translation 0) or has been slid down
	 * by its own height, so each gesture only animates when the state really changes.
	 */
	private boolean mBarIsShowing = true;
	private int mNewsId;
	private int mPraiseCount;
	private int mCommentCount;
	private int mBrowseCount;
	private boolean mCommentAble;
	private boolean mFromPush;
	private boolean mIsPraise;
	/**
	 * Like record id from the detail response; it stays -1 until a response brings a "praise"
	 * object, and it is put into the like URL as is.
	 */
	private int mPraiseId = -1;
	/**
	 * Comment text to submit; kept in a field so the retry button in the failure dialog can send
	 * the same text again.
	 */
	private String mCommentText;
	private String bigCover=null;
	private String title =null;
	private String abstractTitle=null;
	private boolean isShareable;
	/**
	 * mNewsLoaded turns true on the first successful load; mLoadCancelled marks a load cut off by
	 * onPause so onResume can restart it.
	 */
	private boolean mNewsLoaded;
	private boolean mLoadCancelled;

	private ImageView mBackBtn;
	private ImageView mPraiseBtn;
	private ImageView mShareBtn;
	private TextView mCommentBtn;
	private LinearLayout mWebContainer;
	private LinearLayout mPraiseContainer;
	private LinearLayout mShareContainer;
	private LinearLayout mFeedbackBtn;
	private LinearLayout mFaceContainer;
	/**
	 * Bottom bar holding the comment, like and share controls; gestures move it and the inline
	 * comment box replaces it.
	 */
	private LinearLayout mQuickReturnView;
	private EditText commentEdt;
	private GestureDetector mGestureDetector;
	private Button commentConfirmBtn;

	private TextView feedbackTv;
	private TextView newsDetailTv;
	private SharedDialog shareDialog;
	private ReportParams reportParams;
	private ShareModel mModel; //分享model

	/**
	 * Reads the item's id, counts, flags and share fields from the extras; with no extras the
	 * fields keep their defaults, so mNewsId is 0 and commenting and sharing are off.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mNewsId = extras.getInt("news_id");
			mPraiseCount = extras.getInt("news_praise_count", 0);
			mCommentCount = extras.getInt("news_comment_count", 0);
			mBrowseCount = extras.getInt("news_browse_count", 0);
			mCommentAble = extras.getBoolean("news_comment_able", false);
			mFromPush = extras.getBoolean("news_from_push", false);
			bigCover = extras.getString("news_cover_url");

			title=extras.getString("news_title");
			abstractTitle =extras.getString("news_abstract");
			isShareable = extras.getBoolean("share_able", false);
		}

		// 仅部分定制包支持评论
		if(!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())&&!AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage()) 
				&&!AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
				&&!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE))
			mCommentAble=false;

		//初始化分享
		initShare();
		// Order matters: initShare needs the id and texts from the extras, and initData needs the
		// request helper, wait dialog and WebView made in initViews.
		initViews();
		initData(true);
	}

	/**
	 * Builds the share report data (notice id and stored token) and the share model; the model's
	 * link is the same detail URL initData fetches, and the picture is set only when a cover URL
	 * was passed.
	 */
	private void initShare() {
		//评论功能 的reports
		reportParams = new ReportParams();
		reportParams.setReportUrl(AppConfig.getHost()+"social/sharenotice/");
		reportParams.setNoticeId(mNewsId+"");
		reportParams.setToken(Preferences.getString("token", ""));
		// 设置实例
		mModel = new ShareModel();
		mModel.setUrl(AppConfig.getHost()+AppHttpUrls.URL_NEWS_DETAIL+mNewsId+"/");
		mModel.setTitle(title);
		if(bigCover!=null)
			mModel.setPic(bigCover);
		mModel.setDescription(abstractTitle);
	}

	/**
	 * Looks up and wires the views, applies per-package colors and texts, and chooses which bottom
	 * controls show from mCommentAble, isShareable and the package.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mContext = this;
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending request, which covers the load, like and
		// comment calls alike.
		mDialog = new MPSWaitDialog(this,
				R.string.aq_wait_msg,
				true,
				new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mBackBtn = (ImageView)findViewById(R.id.title_back_btn);
		mPraiseBtn = (ImageView)findViewById(R.id.news_praise_btn);
		mShareBtn = (ImageView)findViewById(R.id.news_share_btn);
		if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage()))
			mShareBtn.setImageResource(ralrano.core.R.drawable.share_do_red_selector);
		mCommentBtn = (TextView)findViewById(R.id.news_comment_btn);
		commentEdt = (EditText) findViewById(R.id.et_sendmessage);
		mWebContainer = (LinearLayout)findViewById(R.id.news_webview_container);
		mFaceContainer = (LinearLayout)findViewById(R.id.rl_bottom);
		commentConfirmBtn = (Button) findViewById(R.id.btn_send);
		mFeedbackBtn = (LinearLayout)findViewById(R.id.news_feedback_btn);
		mShareContainer = (LinearLayout)findViewById(R.id.news_share_lay);
		mPraiseContainer = (LinearLayout)findViewById(R.id.news_praise_lay);
		mQuickReturnView = (LinearLayout)findViewById(R.id.news_edit_bottom_layout);

		feedbackTv = (TextView) findViewById(R.id.feedback_tv);
		newsDetailTv = (TextView) findViewById(R.id.news_detail_tv);

		mBackBtn.setOnClickListener(this);
		mPraiseBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mCommentBtn.setOnClickListener(this);
		mFeedbackBtn.setOnClickListener(this);
		commentConfirmBtn.setOnClickListener(this);
		if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage()))
			mFeedbackBtn.setBackgroundColor(Color.parseColor("#db1513"));
		else 
			mFeedbackBtn.setBackgroundColor(Color.parseColor("#1ca8c1"));

		// A page opened from a push hides its back button; the back key still works.
		mBackBtn.setVisibility(mFromPush ? View.GONE : View.VISIBLE);
		mCommentBtn.setText(mCommentCount+"");

		// 部分定制包：更换评论按钮文字
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
				||AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
				||AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
				||AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
			feedbackTv.setText(ralrano.core.R.string.act_notice_dialog_comment_title);
		    if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage()))
		    	feedbackTv.setBackgroundColor(Color.parseColor("#db1513"));
		}

		// The comment count button, the feedback button and the like group show or hide together.
		if(mCommentAble) {
			mCommentBtn.setVisibility(View.VISIBLE);
			mFeedbackBtn.setVisibility(View.VISIBLE);
			mPraiseContainer.setVisibility(View.VISIBLE);
		}else{
			mCommentBtn.setVisibility(View.GONE);
			mFeedbackBtn.setVisibility(View.GONE);	
			mPraiseContainer.setVisibility(View.GONE);
		}
		//仅部分定制包有分享
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||
				AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
				||AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
				||AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
			if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()))
			    newsDetailTv.setText(ralrano.core.R.string.midh_news_detail_title);
			// Share visibility is set only for the four listed packages; for others the share
			// group keeps its layout visibility.
			if(isShareable)
				mShareContainer.setVisibility(View.VISIBLE);
			else
				mShareContainer.setVisibility(View.GONE);			
		}

		// With neither comments nor sharing, the whole bottom bar is hidden.
		if(!mCommentAble&&!isShareable)
			mQuickReturnView.setVisibility(View.GONE);

		// The WebView is built with the application context rather than this activity and added to
		// the layout at the end of this method.
		mWebView = new WebView(getApplicationContext());
		mGestureDetector = new GestureDetector(new WebViewGestureListener()); 
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// This second call replaces LOAD_DEFAULT from above, so the page is loaded without the
		// cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		/*
         * 滚动条覆盖在正文之上显示
         */
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		/*
		 * 去掉WebView中的水平滚动条
		 */
		mWebView.setHorizontalScrollBarEnabled(false);

		/*
		 * 设置WebViewClient，便于通过Intent处理跳转
		 */
		mWebView.setWebViewClient(new WebViewClient(){

			// Every link tapped in the body is sent to another app with a VIEW intent, and
			// returning true keeps the WebView from opening it itself; if no app can handle the
			// link, the tap does nothing.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 无可处理该链接的应用
				}
				return true;
			}
		});

		/*
		 * 接管WebView中Touch事件，实现上拉、下拉时状态栏的显示或隐藏 注：Touch事件先交由
		 * mGestureDetector处理，然后再把控制权转回给WebView。
		 */
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			// The gesture detector only watches events; returning false lets the WebView still
			// scroll and handle taps.
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				mGestureDetector.onTouchEvent(event);

				// 不消费事件，交回WebView处理
				return false;
			}
		});

		/*
		 * 屏蔽WebView中长按事件，防止出现系统自带的复制粘贴菜单
		 */
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			// Consuming the long click keeps the WebView's own long-press handling from running.
			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});

		/*
		 * 将WebView加入布局，用于显示新闻正文
		 */
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mWebContainer.addView(mWebView, lp);
	}

	/**
	 * Sets only the button text; the parameter shadows the field of the same name, so
	 * mCommentCount is left unchanged.
	 */
	public void refreshCommentCount(int mCommentCount){
		mCommentBtn.setText(mCommentCount+"");
	}


	/**
	 * Fetches the item with a 5-second timeout and the user token; isShow only decides whether the
	 * wait dialog opens first.
	 */
	private void initData(boolean isShow) {
		if (isShow && mDialog != null) {
			mDialog.show();
		}

		// 成功
		Response.Listener<JSONObject> sucListener = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Marks the load done so a later onPause does not schedule a reload.
				mNewsLoaded = true;
				// Tells the registered news list listener, if any, to refresh after the page
				// opens.
				OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
				if(listener!=null){
		             if(listener instanceof OnNewsRefreshListener){
		            	 ((OnNewsRefreshListener) listener).onNewsRefresh();
		             }
				}

				if (response != null) {
					String contentTxt = response.optString("content");
					// The content string is loaded as HTML with no base URL, so relative links in
					// it have nothing to resolve against.
					mWebView.loadDataWithBaseURL(null, contentTxt, "text/html",
							"utf-8", null);

					// When the response has no "praise" object, mPraiseId and mIsPraise keep their
					// current values and the button shows the not-liked image.
					JSONObject praiseJson = response.optJSONObject("praise");
					if (praiseJson != null) {
						mPraiseId = praiseJson.optInt("id",-1);
						mIsPraise = praiseJson.optBoolean("praise", false);
					}
					if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage()))
					    mPraiseBtn.setImageResource(mIsPraise? R.drawable.act_notice_favorite_red
							: R.drawable.act_notice_favorite_normal);
					else
						mPraiseBtn.setImageResource(mIsPraise ? R.drawable.act_notice_favorite_blue
							: R.drawable.act_notice_favorite_normal);
				}
			}
		};

		// 失败
		Response.ErrorListener errListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				// An HTTP 401 sends the user to log in again; other failures only close the wait
				// dialog, leaving the page blank.
				if(error!=null && error.networkResponse != null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(NewsDetailPager.this);
				}
			}
		};

		mRequestHelper.getJSONObject4Get(
				AppConfig.getHost()+AppHttpUrls.URL_NEWS_DETAIL+mNewsId+"/", // url地址
				5000, // timeout
				true, // token
				sucListener, // success listener
				errListener); // failed listener
	}

	/**
	 * Sends each bottom-bar and title button to its action; a click too soon after the last one is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		if (GeneralTools.isFastDoubleClick()) {
			return;
		}
		if (v == mBackBtn) {
			finish();
		} else if (v == mPraiseBtn) {
			togglePraiseStatus();
		} else if (v == mCommentBtn) {
			Intent intent = new Intent(NewsDetailPager.this,NewsCommentPager.class);
			intent.putExtra("news_id", mNewsId);
			startActivity(intent);
		} else if (v == mFeedbackBtn) {
			// The MIDH package comments inline: the bottom bar is replaced by the input row, which
			// starts with empty text.
			if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){
				mQuickReturnView.setVisibility(View.GONE);
				mFaceContainer.setVisibility(View.VISIBLE);
				commentEdt.setText("");
			}
			else{
				// Other packages take the comment in a dialog; pressing done stores the text and
				// submits it at once.
				ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(NewsDetailPager.this,
						new ActNoticeWriteDialog.OnCloseListener() {
					public void close(Dialog dialog) {
						dialog.dismiss();
					}
				},
				new ActNoticeWriteDialog.OnDoneListener() {
					public void done(Dialog dialog, String text) {
						dialog.dismiss();
						mCommentText = text;
						submitComment();
					}
				});
				dialog.show();
			}
		}
		else if(v == mShareBtn){
			//分享 url为 URL地址
			int notice = 38;
			if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){
				notice=38;
			}
			else if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
				notice=2;

			}
			else if(AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)){
				notice=56;
			}
			else if(AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
				notice=16;
			}
			// The share dialog uses the model and report data built in initShare, so its texts and
			// picture come from the launch extras.
			shareDialog = new SharedDialog(NewsDetailPager.this,mModel,reportParams, "news", null, true);
			shareDialog.show();
		}
		else if (v == commentConfirmBtn) {
			// Text that is empty after trimming is refused with a toast and no request is sent.
			if(GeneralTools.isEmpty(commentEdt.getText().toString().trim())){
				GeneralTools.showToast(NewsDetailPager.this, ralrano.core.R.string.midh_news_comment_empty, Gravity.CENTER);
			}
			else{
				TextPaint textPaint = commentEdt.getPaint();
				Paint.FontMetrics fm = textPaint.getFontMetrics();
				// Size for the emoji images is the line height from the font metrics times the
				// density; for example descent 6 and top -22 give ceil(28) = 28, and at density
				// 2.0 a size of 56.
				int txtSize = (int) (Math.ceil(fm.descent - fm.top)*textPaint.density);
				SpannableString sp = FaceConversionUtil.getInstace()
						.getExpressionString(mContext,commentEdt.getText().toString(),txtSize);
				// Only the string content of the converted text is kept, so the spans made by the
				// conversion are not sent.
				mCommentText= sp.toString();
				submitComment();
			}
		}
	}

	/**
	 * Leaving the screen cancels any pending request and closes the wait dialog; if the page had
	 * not loaded yet, onResume loads it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mRequestHelper.cancelRequest();
		mDialog.dismiss();
		if (!mNewsLoaded)
			mLoadCancelled = true;
	}

	/**
	 * Restarts the load cut off by onPause; once the page has loaded, coming back does nothing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mLoadCancelled) {
			mLoadCancelled = false;
			initData(true);
		}
	}

	/**
	 * Frees the WebView built in initViews when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.removeAllViews();
		mWebView.destroy();
	}

	/**
	 * Sends a PUT to the like URL built from mPraiseId, asking for the opposite of the current
	 * state; the local state changes only after the server answers.
	 */
	private void togglePraiseStatus() {
	    mDialog.show();
		Map<String,Object> params = new HashMap<String, Object>();
		// "1" asks to like and "0" to unlike, chosen from the current mIsPraise.
		params.put("praise", mIsPraise?"0":"1");

		// 成功
		Response.Listener<JSONObject> sucListener = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response!=null){
					int code = response.optInt("code");
					// Only code 0 counts as success; any other code, or a missing one read as 0 by
					// optInt, is checked here, and non-zero codes show the like error toast.
					if(code==0) {
						OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
						if(listener!=null){
				             if(listener instanceof OnNewsRefreshListener){
				            	 ((OnNewsRefreshListener) listener).onNewsRefresh();
				             }
						}
						// The state is flipped locally instead of being read back, so it stays
						// correct only while each toggle succeeds one at a time.
						mIsPraise = !mIsPraise;
						if (mIsPraise){
							if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage()))
								mPraiseBtn.setImageResource(R.drawable.act_notice_favorite_red);
							    else
								mPraiseBtn.setImageResource(R.drawable.act_notice_favorite_blue);
							
							GeneralTools.showToast(NewsDetailPager.this, ralrano.core.R.string.act_notice_praise_add, Gravity.CENTER);
						}
						else
							mPraiseBtn.setImageResource(R.drawable.act_notice_favorite_normal);
					}
					else
						GeneralTools.showToast(NewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
				}
			}
		};

		// 失败
		Response.ErrorListener errListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				
				// A 401 asks for a new login; any other failure shows the like error toast and
				// leaves the state as it was.
				if(error!=null && error.networkResponse != null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(NewsDetailPager.this);
				}
				else
					GeneralTools.showToast(NewsDetailPager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
			}
		};

		mRequestHelper.getJSONObject4Put(
				AppConfig.getHost()+AppHttpUrls.URL_NEWS_PRAISE+mPraiseId+"/", // url地址
				params, // params
				5000, // timeout
				true, // token
				sucListener, // success listener
				errListener); // failed listener

	}

	/**
	 * Posts mCommentText to the comment URL with a 10-second timeout; on success the button shows
	 * the server's new count and a notice follows.
	 */
	private void submitComment() {
		mDialog.show();
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("comment", mCommentText);

		// 成功
		Response.Listener<JSONObject> sucListener = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// For the four listed packages a code of 40201 shows the sensitive-words alert and
				// returns before the count, the bar or the list are touched, so the typed text
				// stays in the box.
				if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)||
						AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
						||AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
						||AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
					//敏感词汇返回code
					if(response.optInt("code")==40201){
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(NewsDetailPager.this);
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(ralrano.core.R.string.act_notice_dialog_sensitive_words);
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dialog) { dialog.dismiss(); }
						});
						MPSAlert1BDialog dialog = builder.create();
						dialog.show();
						return;
					}
					// Puts the bottom bar back in place of the inline input row and clears the
					// input.
					mQuickReturnView.setVisibility(View.VISIBLE);
					mFaceContainer.setVisibility(View.GONE);
					commentEdt.setText("");
				}
				// A missing "comment_num" reads as 0 through optInt and is shown as such.
				int numComment = response.optInt("comment_num");
				mCommentBtn.setText(numComment+"");

				OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
				if(listener!=null){
		             if(listener instanceof OnNewsRefreshListener){
		            	 ((OnNewsRefreshListener) listener).onNewsRefresh();
		             }
				}
				// The success text is the MIDH wording for that package and the general wording
				// otherwise.
				int msgId = ralrano.core.R.string.act_notice_comment_success;
				if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()))
					msgId =ralrano.core.R.string.act_notice_midh_comment_success; 
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(NewsDetailPager.this);
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(msgId);
				
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, 
						new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
					}
				});

				MPSAlert1BDialog dialog = builder.create();
				dialog.show();
			}
		};

		// 失败
		Response.ErrorListener errListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error!=null && error.networkResponse != null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(NewsDetailPager.this);
				}
				else
				{
					// On failure other than 401, a two-button dialog offers to retry; retry calls
					// submitComment again with the same stored text.
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(NewsDetailPager.this);
					builder.setTitle(ralrano.core.R.string.dialog_general_title);
					int msgId;
					if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE))
						msgId=ralrano.core.R.string.act_notice_midh_comment_failed;
					else
						msgId=ralrano.core.R.string.act_notice_comment_failed;
					builder.setMessage(msgId);
					builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again, 
							new MPSAlertInterface.PositiveClickListener() {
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

		// The comment URL is the comment path with the news id appended.
		mRequestHelper.getJSONObject4PostWithJsonParam(
				AppConfig.getHost()+AppHttpUrls.URL_NEWS_COMMENT+mNewsId, // url地址
				params, // params
				10000, // timeout
				true, // token
				sucListener, // success listener
				errListener); // failed listener

	}

	/**
	 * Drives the bottom bar from gestures on the page; every callback returns false so the WebView
	 * still gets the events, and nothing moves when commenting is off.
	 */
	class WebViewGestureListener implements GestureDetector.OnGestureListener {

		
		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {


		}

		/**
		 * Compares the start and current finger heights: moving up (y1 > y2, e.g. 400 to 300)
		 * slides the bar down by its height in 200 ms; moving down brings it back to 0.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			// The detector can pass a null start event; without both events there is nothing to
			// compare.
			if(e1==null||e2==null)
			  return false;
			if(mCommentAble) {
				// 根据手指移动方向显示或隐藏底部栏
				float y1 = e1.getY();
				float y2 = e2.getY();
				if (y1 > y2 && mBarIsShowing) {
					int moveTo = mQuickReturnView.getHeight();
					ViewPropertyAnimator.animate(mQuickReturnView)
					.setDuration(200)
					.translationY(moveTo);
					mBarIsShowing = false;
				}
				if (y1 < y2 && !mBarIsShowing) {
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(200)
					.translationY(0);
					mBarIsShowing = true;
				}
			}
			// Returning false leaves the scroll to the WebView.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		/**
		 * A single tap flips the bar between hidden and shown with a 300 ms animation, only when
		 * commenting is on.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
		   if(!mCommentAble)
			   return false;
		   if(mBarIsShowing) {
			    int moveTo = mQuickReturnView.getHeight();
			    ViewPropertyAnimator.animate(mQuickReturnView)
				    .setDuration(300)
				    .translationY(moveTo);
			    mBarIsShowing = false;
		   }
		   else{
			ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300)
				.translationY(0);
			mBarIsShowing = true;
		   }

			return false;

		}
	}

	/**
	 * In the MIDH package, back first closes an open inline comment box and restores the bottom
	 * bar; in every other case the key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					mFaceContainer!=null && mFaceContainer.isShown()) {
				mFaceContainer.setVisibility(View.GONE);
				mQuickReturnView.setVisibility(View.VISIBLE);
				handled = true;
			}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}


	/**
	 * Passes login results from the share dialog to its SSO handler; before any share dialog has
	 * been opened the result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		if(shareDialog == null)
			return;
		// The handler is looked up by request code, and results that match no handler are dropped.
		UMSsoHandler ssoHandler = shareDialog.mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
