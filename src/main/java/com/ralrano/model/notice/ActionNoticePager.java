/*
 * Shows one notice inside a task: its HTML text in a WebView, plus a bottom bar for attachments,
 * praise, comments or a survey. onCreate parses the notice JSON from the launching intent into
 * fields, then initViews picks the visible controls from question type, active flag, ratio and
 * status. Progress is reported to the server as a ratio through submitRatio, and each success is
 * broadcast to listeners held by other screens. Share and attachment actions build ShareModel
 * objects. A PDF opens from a cached or fetched ".manlist" file, falling back to a ".gkp" image
 * document when that fails.
 */
package com.ralrano.model.notice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.BouncyLinearLayout;
import com.ralrano.views.SharedDialog;
import com.google.gson.Gson;
import com.nineoldandroids.view.ViewPropertyAnimator;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.HashMap;
import java.util.Map;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

/**
 * Every piece of state comes from intent extras read once in onCreate. All bar and title buttons
 * route to the single onClick, which tells them apart by view identity.
 */
public class ActionNoticePager extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ActionNoticePager";

	/**
	 * Request code for the survey screen, which is launched from three places; onActivityResult
	 * reacts only to this code.
	 */
	public static final int SURVEY_COMPLETED = 0;

	// whether the notice is editable
	private boolean mIsActive;
	
	/**
	 * The notice fields below are copied from the parsed entity. The literal text "null" is
	 * treated as absent wherever the code checks them.
	 */
	private String mNoticeId;
	private String mNoticeName;
	private String mNoticePic;
	private String mNoticeDes;
	private String mNoticePdf;

	private String mTaskId;
	private String mTaskRootId; // Task top root id
	/**
	 * Chooses which task-listener callback reports progress: the config-changed form carrying
	 * ratio and submit id, or the plain form carrying the task id.
	 */
	private boolean mIsFireTask;
	
	private boolean mNoticeShareable;
	/**
	 * Root layout that is handed mGestureDetector, so taps and flings over the content can move
	 * the quick return bar.
	 */
	private BouncyLinearLayout contextPager;
	private GestureDetector mGestureDetector;

	private LinearLayout mSeeAttachmentBtn;
	private LinearLayout mSeeCommentBtn;
	private LinearLayout mPraiseBtn;
	private LinearLayout mSubmitCommentBtn;
	private TextView mPraiseCountTv;
	private TextView mTitleCenterText;
	private ImageView mPraiseIcon;
	private ImageView mBackBtn;
	private ImageView mShareBtn;
	/**
	 * One request helper tagged with TAG serves every request here. Cancelling the wait dialog
	 * cancels its requests.
	 */
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private TextView mNoticeTitle;
	/**
	 * Bottom bar holding the action buttons. Gestures slide it by its own height, and it is hidden
	 * outright when neither attachment nor submit button is visible.
	 */
	private LinearLayout mQuickReturnView;
	private LinearLayout mWebviewContainer;
	private TextView mSubmitBtnTitle;
	/**
	 * Progress passed in by the caller. A value of 0 triggers the automatic submit in onCreate,
	 * and 100 or more counts as finished for types 1 and 2. It is set to 100 after a survey result
	 * so leaving no longer prompts.
	 */
	private int mRatio;
	// status of quick return view
	private boolean mBarIsShowing = true;

	private String mNoticeVideo;
	private int mNoticeStatus;


	private NoticeEntityNew mNoticeEntity;
	/**
	 * Stays -1 when no entity was parsed, so none of the type-specific branches in onCreate,
	 * initViews or onClick match.
	 */
	private int mNoticeQuestionType = -1;
	/**
	 * Path segment of the praise URL; it stays 0 when the entity has no praise status.
	 */
	private int mPraiseId;
	private int mPraiseCount = 0;
	private TextView mCommentCountTv;

	/**
	 * Sent as the "task" parameter of praise and comment requests and as part of the comment URLs;
	 * it is separate from mTaskId.
	 */
	private String mNoticeTask;
	
	private boolean mIsPraise;
	/**
	 * Raw entity JSON, forwarded unchanged to the survey screen.
	 */
	private String mJson;
	private String mNoticeResult;
	private WebView mWebView;
	/**
	 * Path segment of the ratio PUT, and the key under which a failed ratio is queued or cleared
	 * in NetStateService.
	 */
	private String mSubmitRatioId;
	/**
	 * Written by the write dialog just before submitComment, so a retry from the failure dialog
	 * resends the same text.
	 */
	private String mCommentText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_pager);
		// Missing boolean extras default to false, which leaves the notice read-only and not a
		// fire task.
		mIsActive = getIntent().getBooleanExtra("notice_editable", false);
		mTaskRootId = getIntent().getStringExtra("task_root_id");
		mIsFireTask = getIntent().getBooleanExtra("task_is_fire", false);
		
		mNoticeId = getIntent().getStringExtra("notice_id");
		mTaskId = getIntent().getStringExtra("task_id");
		mSubmitRatioId = getIntent().getStringExtra("notice_submit_ratio_id");
		mNoticeTask = getIntent().getStringExtra("notice_task");
		mNoticeResult = getIntent().getStringExtra("notice_result");
		mJson = getIntent().getStringExtra("notice_entity");

		mRatio = getIntent().getIntExtra("ratio", 0);

		// If the "notice_entity" extra is absent, Gson returns null and every notice field keeps
		// its default, including question type -1.
		mNoticeEntity = new Gson().fromJson(mJson, NoticeEntityNew.class);
		if (mNoticeEntity != null) {
			mNoticeName = mNoticeEntity.getName();

			mNoticePic = mNoticeEntity.getContent_pic();
			// Normalises the literal "null" to a real null, so the isEmpty checks on the picture
			// in the share and PDF paths treat it as missing.
			mNoticePic = "null".equals(mNoticePic) ? null : mNoticePic;

			mNoticeDes = mNoticeEntity.getContent_txt();
			mNoticePdf = mNoticeEntity.getContent_pdf();
			mNoticeVideo = mNoticeEntity.getContent_vid();
			mNoticeQuestionType = mNoticeEntity.getQuestion_type();
			mNoticeStatus = mNoticeEntity.getStatus();
			
			// notice shareable
			mNoticeShareable = mNoticeEntity.getShare_able() != 0;

			// notice praise status
			NoticeEntityNew.PraiseStatus status = mNoticeEntity.getPraise();
			// Without a praise object the count stays 0, the icon shows the normal state, and
			// mPraiseId stays 0.
			if (status != null) {
				mPraiseId = status.getId();
				mIsPraise = status.isPraise();
				mPraiseCount = status.getPraise_number();
			}
		}
		// Built before initViews because initViews hands this detector to contextPager.
		mGestureDetector = new GestureDetector(new WebViewGestureListener());
		// initViews must run first: initListener attaches listeners to the views it looks up.
		initViews();
		initListener();
		// Opening a never-started active notice reports progress at once. With type 3 and ratio 0
		// it PUTs "50"; with type 0 and ratio 0 it PUTs "100". isFinish is false in both cases, so
		// the screen stays open. A nonzero ratio skips both calls.
		if (mNoticeQuestionType == 3 && mIsActive) {
			if(mRatio == 0){
				submitRatio(50, false);
			}
		} else if (mNoticeQuestionType == 0 && mIsActive) {
			if(mRatio == 0){
				submitRatio(100, false);
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	protected void initViews() {
		// The helper must exist before the wait dialog's cancel callback or any request can use
		// it.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(ActionNoticePager.this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mWebviewContainer = (LinearLayout) findViewById(R.id.act_notice_webview_container);
		// The WebView is created in code and added to the container below; onDestroy removes and
		// destroys it.
		mWebView = new WebView(getApplicationContext());
		
		mSubmitCommentBtn = (LinearLayout) findViewById(R.id.act_notice_edit_btn);
		mSubmitBtnTitle = (TextView) findViewById(R.id.act_notice_edit_title);
		mTitleCenterText = (TextView) findViewById(R.id.title_center_text);
		mNoticeTitle = (TextView) findViewById(R.id.act_notice_title);
		mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
		mShareBtn = (ImageView) findViewById(R.id.act_notice_share_btn);
		mPraiseIcon = (ImageView) findViewById(R.id.act_notice_praise_icon);
		mQuickReturnView = (LinearLayout) findViewById(R.id.act_notice_quickreturn_view);
		mSeeAttachmentBtn = (LinearLayout) findViewById(R.id.act_notice_see_attachment_btn);
		mPraiseBtn = (LinearLayout) findViewById(R.id.act_notice_edit_praise_btn);
		mPraiseCountTv = (TextView) findViewById(R.id.act_notice_praise_count);
		mSeeCommentBtn = (LinearLayout) findViewById(R.id.act_notice_see_comment_btn);
		contextPager = (BouncyLinearLayout) findViewById(R.id.context_page);
		mCommentCountTv = (TextView) findViewById(R.id.act_notice_comment_count);
		
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);
		// Every link the page tries to follow goes to a VIEW intent for another app. Returning
		// true stops the WebView from loading it itself, and a missing handler is only logged.
		mWebView.setWebViewClient(new WebViewClient(){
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

		contextPager.setExtraGestureDetector(mGestureDetector);

		/**
		 * Disable the long key click listener for webview
		 */
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// Returning true consumes the long press, so the WebView shows no selection or
				// context behaviour.
				return true;
			}
		});
		// The description is rendered as HTML with no base URL, so relative links in it have
		// nothing to resolve against.
		mWebView.loadDataWithBaseURL(null, mNoticeDes, "text/html", "utf-8", null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebviewContainer.addView(mWebView, params);


		// notice name
		if (!GeneralTools.isEmpty(mNoticeName) && !"null".equals(mNoticeName)) {
			mNoticeTitle.setVisibility(View.VISIBLE);
			mNoticeTitle.setText(mNoticeName);
		} else {
			mNoticeTitle.setVisibility(View.GONE);
		}

		// praise
		mPraiseCountTv.setText(mPraiseCount + "");
		mPraiseIcon.setImageResource(mIsPraise ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);

		// buttons shown depend on the question type

		if (mNoticeQuestionType == 0) {
			mSeeCommentBtn.setVisibility(View.GONE);
			mPraiseBtn.setVisibility(View.GONE);
			mSubmitCommentBtn.setVisibility(View.GONE);
		} else if (mNoticeQuestionType == 1 || mNoticeQuestionType == 2) {
			mSubmitBtnTitle.setText(ralrano.core.R.string.act_notice_write_feedback);
			mSeeCommentBtn.setVisibility(View.GONE);
			mPraiseBtn.setVisibility(View.GONE);
			// The key is mTaskId followed by mNoticeId, for example "t1" + "n9" gives "t1n9".
			// showDialogWhenCommentSuccessed adds it, so the survey button stays hidden on later
			// openings of the same notice in the same task.
			if(mRatio >= 100 || MPSMainPager.mHasSubmitCommentNoticeIds.contains(mTaskId+mNoticeId)){
				mSubmitCommentBtn.setVisibility(View.GONE);
			}else{
				mSubmitCommentBtn.setVisibility(View.VISIBLE);
			}
		} else if (mNoticeQuestionType == 3) {//自由评论
			if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
				mSubmitBtnTitle.setText(ralrano.core.R.string.act_notice_write_feedback);
			} else {
				mSubmitBtnTitle.setText(ralrano.core.R.string.act_notice_write_comment);
			}
			mSeeCommentBtn.setVisibility(View.VISIBLE);
			mSubmitCommentBtn.setVisibility(View.VISIBLE);
			mPraiseBtn.setVisibility(View.VISIBLE);
		} 

		// Runs after the type branches so read-only notices always lose the submit button; onClick
		// also checks mIsActive before toggling praise.
		if (!mIsActive) {
			mPraiseBtn.setClickable(false);
			mSubmitCommentBtn.setVisibility(View.GONE);
		}

		// attachment
		if (hasAttachment()) {
			mSeeAttachmentBtn.setVisibility(View.VISIBLE);
		} else {
			mSeeAttachmentBtn.setVisibility(View.GONE);
		}

		// Hide the comment, praise and edit buttons when the notice status is 4
		if (mNoticeStatus == 4) {
			mSeeCommentBtn.setVisibility(View.GONE);
			mPraiseBtn.setVisibility(View.GONE);
			mSubmitCommentBtn.setVisibility(View.GONE);
		}
		
		// In case there are no see attachment/write comment options
		// The quick return view is not necessary for this case.
		if (mSeeAttachmentBtn.getVisibility() == View.GONE
				&& mSubmitCommentBtn.getVisibility() == View.GONE) {
			mQuickReturnView.setVisibility(View.GONE);
		}

		// Can share or not
		if (mNoticeShareable) {
			mShareBtn.setVisibility(View.VISIBLE);
		} else {
			mShareBtn.setVisibility(View.GONE);
		}

		// The centre title text is hidden only for type 3.
		if(mNoticeQuestionType == 3) {
			mTitleCenterText.setVisibility(View.GONE);
		} else {
			mTitleCenterText.setVisibility(View.VISIBLE);
		}
		if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
			mTitleCenterText.setText("活动和会议");
		}
	}

	// initialize listeners
	protected void initListener() {
		// All six listeners point at this activity; onClick decides what each one does.
		mBackBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mSeeAttachmentBtn.setOnClickListener(this);
		mPraiseBtn.setOnClickListener(this);
		mSeeCommentBtn.setOnClickListener(this);
		mSubmitCommentBtn.setOnClickListener(this);
	}

	/**
	 * True when either a PDF or a video URL is present and not "null"; seeAttachment and doShare
	 * test them in the same order, PDF first.
	 */
	private boolean hasAttachment() {
		return (!GeneralTools.isEmpty(mNoticePdf) && !"null".equals(mNoticePdf)
				|| !GeneralTools.isEmpty(mNoticeVideo) && !"null".equals(mNoticeVideo));
	}

	/**
	 * PUTs the ratio to the user-task endpoint. On success it notifies the search, task and
	 * package-specific listeners, clears any queued ratio, and finishes if isFinish is set. On
	 * failure it queues the ratio with NetStateService and the screen stays open.
	 */
	private void submitRatio(final int ratio, final boolean isFinish) {
		
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("ratio", String.valueOf(ratio));
		
		// Inform controller that task has been updated by calling the listener
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A null body does nothing: no listener call, no removal from the pending queue
				// and no finish.
				if (response != null) {
					OnTaskRefreshListener listener2 = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
					if (listener2 != null) {
						listener2.onTaskRefresh();
					}
					// Task-level listeners are notified only when a task id was supplied; the
					// search pager listener above is notified either way.
					if(!GeneralTools.isEmpty(mTaskId)) {
						OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
						if (listener != null) {
							if (mIsFireTask) {
								listener.onSingleTaskConfigChanged(false, true, ratio,mSubmitRatioId);
							} else {
								listener.onSingleTaskChanged(mTaskId);
							}
						}
						
						if(AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
							OnSingleTaskChangedListener listener3 = (OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener();
							if (listener3 != null) {
								if (mIsFireTask) {
									listener3.onSingleTaskConfigChanged(false, true, ratio,mSubmitRatioId);
								} else {
									listener3.onSingleTaskChanged(mTaskId);
								}
							}
						}
					}
					
					// Remove the pending ratio
					NetStateService.removePendingRatio(mSubmitRatioId);
					// Only the leave-confirmation dialogs pass true, so the screen closes only
					// after the server has accepted 100.
					if(isFinish){
						finish();
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failed, so put it in pending queue
				NetStateService.putPendingRatio(mSubmitRatioId, ratio);
			}
		};
		
		// The submit ratio id ends the path, so an empty id produces a URL with an empty segment.
		String url = AppConfig.getHost() + "notification/user-task/" + mSubmitRatioId + "/";
		mRequestHelper.getJSONObject4Put(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Runs on every resume, so the comment count is refreshed after returning from the comment
	 * pager or after the first creation.
	 */
	protected void onResume() {
		super.onResume();

		// Get comment count
		getCommentCount();
	};

	protected void onPause() {
		super.onPause();
		
	};

	protected void onDestroy() {
		// The WebView is detached from its container before destroy, and super.onDestroy is called
		// last.
		mWebviewContainer.removeView(mWebView);
		mWebView.removeAllViews();
		mWebView.destroy();
		super.onDestroy();
	};

	@Override
	public void onClick(View v) {
		// Types 1 and 2 open the survey for a result; type 3 opens the comment dialog; any other
		// type does nothing here.
		if (v == mSubmitCommentBtn) {
			if (mNoticeQuestionType == 1 || mNoticeQuestionType == 2) {
				// SURVEY
				Intent intent = new Intent(ActionNoticePager.this, NoticeSurveyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("notice_id", mNoticeId);
				bundle.putString("notice_task_id", mTaskId);
				bundle.putString("notice_entity", mJson);
				bundle.putString("notice_result", mNoticeResult);
				bundle.putBoolean("notice_active", mIsActive);
				intent.putExtras(bundle);
				startActivityForResult(intent, SURVEY_COMPLETED);
			} else if (mNoticeQuestionType == 3 ) {//自由评论
				int titleID,hintID;
				if(AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
					titleID = ralrano.core.R.string.act_notice_write_feedback;
					hintID = ralrano.core.R.string.act_notice_write_feedback_hint;
				} else {
					titleID = ralrano.core.R.string.act_notice_write_comment;
					hintID = ralrano.core.R.string.act_notice_write_comment_hint;
				}
				// Close only dismisses. Done dismisses, stores the text and posts it, with nothing
				// checked for empty input.
				ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(ActionNoticePager.this, new ActNoticeWriteDialog.OnCloseListener() {
					
					@Override
					public void close(Dialog dialog) {
						dialog.dismiss();
					}
				},new ActNoticeWriteDialog.OnDoneListener() {
					@Override
					public void done(Dialog dialog, String inputText) {
						dialog.dismiss();
						mCommentText = inputText;
						submitComment();
					}
				},titleID,hintID);
				dialog.show();
			}
			
		} else if (v == mBackBtn) {
			// Remind the user before leaving an unfinished notice
			if(mNoticeQuestionType == 3 && mRatio != 100 && mIsActive){
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
					builder.setTitle(ralrano.core.R.string.alert_title2);
					builder.setMessage(ralrano.core.R.string.notice_action_content);
					builder.setOnPositiveClickListener(ralrano.core.R.string.notice_action_content_no,
							new MPSAlertInterface.PositiveClickListener() {
								@Override
								public void onPositiveClick(Dialog dialog) {
									dialog.dismiss();
									submitRatio(100,true);
								}
							});
					builder.setOnNegativeClickListener(ralrano.core.R.string.notice_action_content_yes,
							new MPSAlertInterface.NegativeClickListener() {
								@Override
								public void onNegativeClick(Dialog dialog) {
									dialog.dismiss();
									finish();
								}
							});
					builder.create().show();
			}else if((mNoticeQuestionType == 1 || mNoticeQuestionType == 2)&& mRatio < 100 && mIsActive){
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
				builder.setTitle(ralrano.core.R.string.alert_title2);
				builder.setMessage(ralrano.core.R.string.dont_forget_notice_survey);
				builder.setOnPositiveClickListener(ralrano.core.R.string.SUS_CANCEL,
						new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
					    finish();
					}
				});
				builder.setOnNegativeClickListener(ralrano.core.R.string.dont_forget_notice_survey_now,
						new MPSAlertInterface.NegativeClickListener() {
							@Override
							public void onNegativeClick(Dialog dialog) {
								dialog.dismiss();
								Intent intent = new Intent(ActionNoticePager.this, NoticeSurveyActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("notice_id", mNoticeId);
								bundle.putString("notice_task_id", mTaskId);
								bundle.putString("notice_entity", mJson);
								bundle.putString("notice_result", mNoticeResult);
								bundle.putBoolean("notice_active", mIsActive);
								intent.putExtras(bundle);
								startActivityForResult(intent, SURVEY_COMPLETED);
							}
						});
				builder.create().show();
					
				}
				else {
					finish();
				}
			
		} else if (v == mShareBtn) {
			doShare();
		} else if (v == mSeeAttachmentBtn) {
			seeAttachment();
		} else if (v == mPraiseBtn) {
			// Praise taps are ignored on read-only notices, even though initViews already made the
			// button unclickable.
			if (mIsActive) {
				togglePraiseStatus();
			}
		} else if (v == mSeeCommentBtn) {
			// The comment pager gets the notice, both task ids, the status and the active flag, so
			// it can apply the same read-only rules.
			Intent intent = new Intent(ActionNoticePager.this, ActionNoticeCommentPager.class);
			intent.putExtra("notice_id", mNoticeId);
			intent.putExtra("notice_task_id", mTaskId);
			intent.putExtra("notice_task", mNoticeTask);
			intent.putExtra("notice_status", mNoticeStatus);
			intent.putExtra("notice_active", mIsActive);
			startActivity(intent);
		}
	}
	
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SURVEY_COMPLETED:
			// Only a RESULT_OK with non-null data counts as completion; cancelling the survey
			// changes nothing here.
			if (resultCode == RESULT_OK && data != null) {
				
				if(!GeneralTools.isEmpty(mTaskId)) {
					// Refresh the status on main panel
					OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
					if (listener != null) {
						if (mIsFireTask) {
							// Completion is always reported as 100, without a ratio request from
							// this screen.
							listener.onSingleTaskConfigChanged(false, true, 100,mSubmitRatioId);
						} else {
							listener.onSingleTaskChanged(mTaskId);
						}
					}
					
					if(AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
						OnSingleTaskChangedListener listener3 = (OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener();
						if (listener3 != null) {
							if (mIsFireTask) {
								listener3.onSingleTaskConfigChanged(false, true, 100,mSubmitRatioId);
							} else {
								listener3.onSingleTaskChanged(mTaskId);
							}
						}
					}
				}
				
				// Setting 100 here makes later back presses skip the reminder dialog.
				mRatio = 100;
				
				mSubmitCommentBtn.setVisibility(View.GONE);
				
				// Hides the bar once the submit button is gone and no attachment button remains.
				if (mSeeAttachmentBtn.getVisibility() == View.GONE
						&& mSubmitCommentBtn.getVisibility() == View.GONE) {
					mQuickReturnView.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
		// The superclass is called for every request code, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onBackPressed() {
		// Same decision as the back button in onClick; super.onBackPressed is never called, so
		// every exit goes through finish or a dialog.
		if(mNoticeQuestionType == 3 && mRatio != 100 && mIsActive){
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
			builder.setTitle(ralrano.core.R.string.alert_title2);
			builder.setMessage(ralrano.core.R.string.notice_action_content);
			builder.setOnPositiveClickListener(ralrano.core.R.string.notice_action_content_no,
					new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
					submitRatio(100,true);
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.notice_action_content_yes,
					new MPSAlertInterface.NegativeClickListener() {
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							finish();
						}
					});
			builder.create().show();
		}else if((mNoticeQuestionType == 1 || mNoticeQuestionType == 2)&& mRatio < 100 && mIsActive){
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
			builder.setTitle(ralrano.core.R.string.alert_title2);
			builder.setMessage(ralrano.core.R.string.dont_forget_notice_survey);
			builder.setOnPositiveClickListener(ralrano.core.R.string.SUS_CANCEL,
					new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
				    finish();
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dont_forget_notice_survey_now,
					new MPSAlertInterface.NegativeClickListener() {
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							Intent intent = new Intent(ActionNoticePager.this, NoticeSurveyActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("notice_id", mNoticeId);
							bundle.putString("notice_task_id", mTaskId);
							bundle.putString("notice_entity", mJson);
							bundle.putString("notice_result", mNoticeResult);
							bundle.putBoolean("notice_active", mIsActive);
							intent.putExtras(bundle);
							startActivityForResult(intent, SURVEY_COMPLETED);
						}
					});
			builder.create().show();
				
			}
			else {
				finish();
			}
	}
	
	// do share
	private void doShare() {
		
		// Picks the share type in priority order: PDF, then video, then plain notice. A PDF
		// without a cover fetches its ".gkp" file first and uses the first page image. For
		// example, pre "a/b" and fn "c.jpg" give "a/b/c.jpg".
		if (!GeneralTools.isEmpty(mNoticePdf) && !"null".equals(mNoticePdf)) {
			if (GeneralTools.isEmpty(mNoticePic)) {
				// No cover picture, so request the gkp file and use its
				// first page image as the cover
				mDialog.show();
				Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						if (response != null) {
							PDFGkp pdfGkp = GeneralTools.convertJsonToObject(response.toString(), PDFGkp.class);
							String imagePre = pdfGkp.getGkp().getPre();
							String imageFn = ((PDFGkp.PdfUrl) pdfGkp.getGkp().getDetail().get(0)).getFn();
							String imageUrl = imagePre + "/" + imageFn;
							
							// Storing the derived cover in mNoticePic lets later shares and PDF
							// opens skip this fetch.
							mNoticePic = imageUrl;
							doSharePdf();
						}
					}
					
				};
				Response.ErrorListener error = new Response.ErrorListener() {
					
					// A failed cover fetch ends the share attempt with no dialog.
					@Override
					public void onErrorResponse(VolleyError error) {
						// do nothing
					}
				};
				mRequestHelper.getJSONObject4Get(mNoticePdf + ".gkp", AppConfig.HTTP_TIMEOUT, false, success, error);
				
			} else {
				doSharePdf();
			}
		} else if (!GeneralTools.isEmpty(mNoticeVideo) && !"null".equals(mNoticeVideo)) {
			doShareVideo();
		} else {
			// Plain share of title, picture and HTML description, with a link built from the
			// notice id and picture.
			ShareModel model = new ShareModel();
			model.setTitle(mNoticeName);
			model.setPic(mNoticePic);
			model.setDescription( mNoticeDes);
			model.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
			model.setShareLink(SharedDialog.getShareLinkUrl("notice", mNoticeId, mNoticePic));
			ReportParams reportParams = new ReportParams(); 
			reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
			reportParams.setId(mNoticeId);
			// The report token comes from preferences, with an empty string when none is stored.
			reportParams.setToken(Preferences.getString("token", ""));
			SharedDialog shareDialog = new SharedDialog(this, model, reportParams, "notice", null);
			shareDialog.show();
		}
	}
	
	/**
	 * Marks the model as PDF with isPdf 1. mNoticePic may still be null here when the caller had a
	 * cover; nothing replaces it.
	 */
	private void doSharePdf() {
		ShareModel model = new ShareModel();
		model.setUrl(mNoticePdf);
		model.setTitle(mNoticeName);
		model.setPic(mNoticePic);
		model.setDescription(mNoticeDes);
		model.setIsPdf(1);
		model.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
		model.setShareLink(SharedDialog.getShareLinkUrl("notice", mNoticeId, mNoticePic));
		ReportParams reportParams = new ReportParams(); 
		reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
		reportParams.setId(mNoticeId);
		reportParams.setToken(Preferences.getString("token", ""));
		SharedDialog shareDialog = new SharedDialog(this, model, reportParams, "notice", null);
		shareDialog.show();
	}
	
	private void doShareVideo() {
		ShareModel model = new ShareModel();
		model.setUrl(mNoticeVideo);
		if(!GeneralTools.isEmpty(mNoticePic)) {
			model.setPic(mNoticePic);
		} else {
			// Without a cover picture, a fixed query suffix appended to the video URL serves as
			// the share picture.
			model.setPic(mNoticeVideo + "?vframe/jpg/offset/1/w/120/h/80");
		}
		model.setTitle(mNoticeName);
		model.setDescription( mNoticeDes);
		model.setIsPdf(0);
		model.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
		// Uses model.getPic() so the share link carries the derived frame picture when no cover
		// exists.
		model.setShareLink(SharedDialog.getShareLinkUrl("notice", mNoticeId, model.getPic()));
		ReportParams reportParams = new ReportParams(); 
		reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
		reportParams.setId(mNoticeId);
		reportParams.setToken(Preferences.getString("token", ""));
		SharedDialog shareDialog = new SharedDialog(this, model, reportParams, "notice", null);
		shareDialog.show();
	}
	
	// see attachment
	private void seeAttachment() {
		// A PDF wins over a video when both are set; with neither, nothing happens.
		if (!GeneralTools.isEmpty(mNoticePdf) && !"null".equals(mNoticePdf)) {
			openPDFDocument(mNoticeId, mNoticePdf);
		} else if (!GeneralTools.isEmpty(mNoticeVideo) && !"null".equals(mNoticeVideo)) {
			// The video player gets a ready share model and the shareable flag, so it can offer
			// sharing itself.
			ShareModel model = new ShareModel();
			model.setUrl(mNoticeVideo);
			if(!GeneralTools.isEmpty(mNoticePic)) {
				model.setPic(mNoticePic);
			}
			model.setTitle(mNoticeName);
			model.setDescription( mNoticeDes);
			model.setIsPdf(0);
			    Intent intent = new Intent(ActionNoticePager.this, ActivityVideoPlayer.class);
		        Bundle bundle = new Bundle();
		    	bundle.putString("video_url", mNoticeVideo);
		    	bundle.putString("play_type", "network");
		    	bundle.putBoolean("share_able", mNoticeShareable);
		    	bundle.putString("notice_id", mNoticeId);
		    	bundle.putSerializable("share_entity", model);
		    	intent.putExtras(bundle);
		        startActivity(intent);
		}
	}
	
	/**
	 * Sends the opposite of the current state, "0" to remove and "1" to add. Local state changes
	 * only after the server answers.
	 */
	private void togglePraiseStatus() {
		mDialog.show();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("praise", mIsPraise ? "0" : "1");
		params.put("notice", mNoticeId);
		params.put("task", mNoticeTask);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					// optInt reads a missing "code" as 0, so a body without it is handled as a
					// success.
					int code = response.optInt("code");
					if (code == 0) {
						mIsPraise = !mIsPraise;
						if (mIsPraise) {
							// The count is adjusted locally by one, for example 4 becomes 5 on
							// praise and back to 4 on removal, without re-reading the server
							// value.
							mPraiseCount = mPraiseCount + 1;
							mPraiseCountTv.setText(mPraiseCount + "");
							mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_active);
							GeneralTools.showToast(ActionNoticePager.this, ralrano.core.R.string.act_notice_praise_add, Gravity.CENTER);
						} else {
							mPraiseCount = mPraiseCount - 1;
							mPraiseCountTv.setText(mPraiseCount + "");
							mPraiseIcon.setImageResource(R.drawable.ic_v4_favorite_normal);
						}
					} else {
						GeneralTools.showToast(ActionNoticePager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
					}
				}
			}
			
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 shows the token-expired alert; other HTTP statuses show nothing; a
				// failure with no network response shows the error toast.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
					}
				} else {
					GeneralTools.showToast(ActionNoticePager.this, ralrano.core.R.string.act_notice_praise_error, Gravity.CENTER);
				}
			}
		};
		String url = AppConfig.getHost() + "survey/notice/praise/" + mPraiseId + "/";
		mRequestHelper.getJSONObject4Put(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * GET survey/notice/comment/?notice=<notice_id>&task=<task_id>
	 * Shows the comment count of the notice in the task.
	 */
	private void getCommentCount() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// A body without "count" shows 0.
					int count = response.optInt("count");
					mCommentCountTv.setText(count + "");
				}
			}
			
		};
		// Only 401 and 403 produce feedback; other failures leave the previous count displayed.
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
					}
				}
			}
		};
		String url = AppConfig.getHost() + "survey/notice/comment/?notice=" + mNoticeId + "&task="+mNoticeTask;
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * POST survey/notice/comment/?task=<task_id>
	 * Adds a comment to the notice of the task.
	 * {"user":"<user id>", "comment": "Comment content", "task":"<task_id>", "notice":"<notice_id>"}
	 */
	private void submitComment() {
		mDialog.show();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("comment", mCommentText);
		// The user id comes from preferences, with an empty string when none is stored.
		params.put("user", Preferences.getString("u_id", ""));
		params.put("notice", mNoticeId);
		params.put("task", mNoticeTask);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				// Any successful response refreshes the count and shows the success dialog,
				// whatever the body contains.
				mDialog.dismiss();
				getCommentCount();
				showDialogWhenCommentSuccessed();
			}
			
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// An expired token shows its own alert and skips the retry dialog.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
						return;
					}
				}
				showDialogWhenCommentFailed();
			}
		};
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "survey/notice/comment/?task="+mNoticeTask, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	// show dialog when comment failed
	private void showDialogWhenCommentFailed() {

		// The positive button resends mCommentText through submitComment; cancel only closes the
		// dialog.
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.act_notice_comment_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						submitComment();

					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}
	
	// show dialog when comment successed
	private void showDialogWhenCommentSuccessed() {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		// Only the message text depends on the package; the confirm button does the same in both
		// cases.
		if(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
			builder.setMessage(ralrano.core.R.string.act_notice_comment_success);
		} else {
			builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
		}
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						// The notice is marked as commented only when the user taps confirm, which
						// hides the type 1 and 2 submit button on later openings.
						MPSMainPager.mHasSubmitCommentNoticeIds.add(mTaskId+mNoticeId);
					}
				});
		builder.create().show();
	}

	private void openPDFDocument(String pdfId, String baseUrl) {
		
		// A shareable PDF without cover picture fetches the gkp file first to get one
		if (mNoticeShareable && GeneralTools.isEmpty(mNoticePic)) {
			openPDFAfterGkp(pdfId, baseUrl);
		} else {
			openPDF(pdfId, baseUrl, true);
		}
	}
	
	/**
	 * Shows the wait dialog itself and calls openPDF with showDialog false, so it is not shown
	 * twice. Both success and failure go on to open the PDF; a null body only skips setting the
	 * cover.
	 */
	private void openPDFAfterGkp(final String pdfId, final String baseUrl) {
		
		mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					PDFGkp pdfGkp = GeneralTools.convertJsonToObject(response.toString(), PDFGkp.class);
					String imagePre = pdfGkp.getGkp().getPre();
					String imageFn = ((PDFGkp.PdfUrl) pdfGkp.getGkp().getDetail().get(0)).getFn();
					String imageUrl = imagePre + "/" + imageFn;
					
					mNoticePic = imageUrl;
				}
				
				openPDF(pdfId, baseUrl, false);
			}
			
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				openPDF(pdfId, baseUrl, false);
			}
		};
		mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", AppConfig.HTTP_TIMEOUT, false, success, error);
	}
	
	/**
	 * Empty arguments show an error dialog. A cached manlist opens the document at once.
	 * Otherwise, with a network connection, it fetches ".manlist", caches it and opens it, falling
	 * back to the ".gkp" viewer when the fetch fails.
	 */
	private void openPDF(final String pdfId, final String baseUrl, boolean showDialog) {

		if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
			PDFOpenHelper.showDialog(ActionNoticePager.this, ralrano.core.R.string.pdf_params_null);
		} else {
			String savedManlist = PDFOpenHelper.getManlistContent(this, pdfId);
			if (GeneralTools.isEmpty(savedManlist)) {
				if (!GeneralTools.isNetworkConnected()) {
					PDFOpenHelper.showDialog(ActionNoticePager.this, ralrano.core.R.string.common_network_disable);
				} else {
					if (showDialog) {
						mDialog.show();
					}
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								mDialog.dismiss();
								// The cache is keyed by pdfId, so the next open of this document
								// takes the cached branch below without any request.
								PDFOpenHelper.saveManlistContent(ActionNoticePager.this, pdfId, response.toString());
								PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
								// Both manlist branches build the same params: the base URL, the
								// parsed manlist, the ratio id and active flag for progress, and
								// the share flag.
								PDFParams params = new PDFParams(baseUrl, manlist, null, false, mSubmitRatioId, mIsActive, mNoticeShareable);
								if (mNoticeShareable) {
									ShareModel model = new ShareModel();
									model.setUrl(baseUrl);
									model.setTitle(mNoticeName);
									model.setPic(GeneralTools.isEmpty(mNoticePic) ? "" : mNoticePic);
									model.setDescription(mNoticeDes);
									model.setIsPdf(1);
									params.setModel(model);
									params.setNoticeId(mNoticeId);
								}
								PDFOpenHelper.openDocument(ActionNoticePager.this, params, false, null, PDFConfig.Direct.None);
							} else {
								// A null manlist body falls back to the image-based gkp viewer.
								openGkpDocument(baseUrl);
							}
						}
					};
					Response.ErrorListener error = new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							// Only 401 and 403 stop here; every other failure, with or without an
							// HTTP status, falls back to the gkp viewer.
							if (error != null && error.networkResponse != null) {
								mDialog.dismiss();
								int statusCode = error.networkResponse.statusCode;
								if (statusCode == 401 || statusCode == 403) {
									LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
									return;
								}
							}
							openGkpDocument(baseUrl);
						}
					};
					mRequestHelper.getJSONObject4Get(baseUrl + ".manlist", AppConfig.HTTP_TIMEOUT, false, success, error);
				}
			} else {
				PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
				PDFParams params = new PDFParams(baseUrl, manlist, null, false, mSubmitRatioId, mIsActive, mNoticeShareable);
				if (mNoticeShareable) {
					ShareModel model = new ShareModel();
					model.setUrl(baseUrl);
					model.setTitle(mNoticeName);
					model.setPic(GeneralTools.isEmpty(mNoticePic) ? "" : mNoticePic);
					model.setDescription(mNoticeDes);
					model.setIsPdf(1);
					params.setModel(model);
					params.setNoticeId(mNoticeId);
				}
				// The dialog is dismissed here because openPDFAfterGkp may have shown it before a
				// cached manlist was found.
				mDialog.dismiss();
				PDFOpenHelper.openDocument(ActionNoticePager.this, params, false, null, PDFConfig.Direct.None);
			}
		}
	}
	
	/**
	 * Last fallback for PDFs: fetches the ".gkp" description and opens it in the image pager,
	 * passing the ratio id and active flag so that viewer can report progress.
	 */
	protected void openGkpDocument(final String baseUrl) {
		
		String gkpUrl = baseUrl + ".gkp";
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					PDFGkp pdfGkp = GeneralTools.convertJsonToObject(response.toString(), PDFGkp.class);
					if (pdfGkp != null) {
						Intent intent = new Intent(ActionNoticePager.this, MPSPDFImgPager.class);
						intent.putExtra("pdf_gkp", pdfGkp);
						intent.putExtra("pdf_update_ratio_flag", mIsActive);
						intent.putExtra("pdf_share_able", mNoticeShareable);
						intent.putExtra("pdf_notice_id", mNoticeId);
						intent.putExtra("pdf_submit_ratio_id", mSubmitRatioId);
						
						// Pass the model to "share entity", can only share once opened the GKP file.
						if (mNoticeShareable) {
							ShareModel model = new ShareModel();
							model.setUrl(baseUrl);
							model.setTitle(mNoticeName);
							String imagePre = pdfGkp.getGkp().getPre();
							String imageFn = ((PDFGkp.PdfUrl) pdfGkp.getGkp().getDetail().get(0)).getFn();
							String imageUrl = imagePre + "/" + imageFn;
							// An existing cover is kept; otherwise the first page image, built
							// from pre and fn as in doShare, becomes the share picture.
							model.setPic(GeneralTools.isEmpty(mNoticePic) ? imageUrl : mNoticePic);
							model.setDescription(mNoticeDes);
							model.setIsPdf(1);
							intent.putExtra("pdf_share_entity", model);
						}
						startActivity(intent);
					}
				} else {
					GeneralTools.showToast(ActionNoticePager.this, ralrano.core.R.string.pdf_params_null);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 shows the token alert and 404 the missing-parameters dialog; any
				// other failure, including one with no HTTP response, shows the invalid-URL
				// dialog.
				if (error != null && error.networkResponse != null) {
					mDialog.dismiss();
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
						return;
					} else if (statusCode == 404) {
						PDFOpenHelper.showDialog(ActionNoticePager.this, ralrano.core.R.string.pdf_params_null);
						return;
					}
				}
				PDFOpenHelper.showDialog(ActionNoticePager.this, ralrano.core.R.string.invalid_url);
			}
		};
		
		mRequestHelper.getJSONObject4Get(gkpUrl, AppConfig.HTTP_TIMEOUT, false, success, error);
	}
	
	/**
	 * This listener is for quick return view.
	 * @see {@link ActionNoticePager#mQuickReturnView}
	 */
	class WebViewGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap toggles the bar only on active notices whose bar is not gone. Hiding
			// translates it down by its measured height, and showing moves it back to 0.
			if (mIsActive && mQuickReturnView.getVisibility() != View.GONE) {
				if (mBarIsShowing) {
					int height = mQuickReturnView.getHeight();
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(height);
					mBarIsShowing = false;
				} else {
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0F);
					mBarIsShowing = true;
				}
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A fling whose start Y is larger than its end Y, an upward swipe such as 800 to 300,
			// hides the bar; a downward fling shows it. Unlike taps, flings are not limited to
			// active notices.
			if (e1 != null && e2 != null && mQuickReturnView.getVisibility() != View.GONE) {
				float fProD = e1.getY();
				float fProP = e2.getY();
				// mBarIsShowing is shared with onSingleTapUp, so gestures of either kind never
				// repeat an animation that has already run.
				if (fProD > fProP && mBarIsShowing) {
					int height = mQuickReturnView.getHeight();
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(height);
					mBarIsShowing = false;
				}

				if (fProD < fProP && !mBarIsShowing) {
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0F);
					mBarIsShowing = true;
				}
			}
			return false;
		}
	}
}
