/*
 * Shows a web page passed in through the intent in a WebView, under a title bar with close, share
 * and refresh buttons. onCreate reads the intent extras and appends the token to the URL. When
 * opened from a course or a light app it reports a learning progress ratio, then builds the share
 * parameters and views before loading. For packages other than MIDH_PACKAGE and MIDH_TEST_PACKAGE,
 * every load first goes through CheckNetWorkAndUrlTask, which probes the URL in the background and
 * then either loads it or shows the empty view; those two packages load directly. The error
 * callbacks set mLoadUrlError, onPageFinished reads it to pick the visible view, and the refresh
 * and retry clicks clear it.
 */
package com.ralrano.model.admin.create;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;
import com.nineoldandroids.animation.ObjectAnimator;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * html浏览
 * 
 */
public class SuperCreateHtmlSeePager extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Also passed to AppConfig.getRequestHelper as the key for this screen's requests.
	 */
	private static final String TAG = SuperCreateHtmlSeePager.class.getSimpleName();
	private WebView mWebview;
	private LinearLayout mWebViewContainer;
	private RelativeLayout mWebViewEmptyView;
	private TextView mCloseBtn;
	private TextView  mHtmlTitle;
	private ProgressBar mProgressbar;
	private ImageView mShareBtn;
	private ImageView mRefreshBtn;
	/**
	 * Normalised URL with an http prefix and a token query parameter; it is both loaded by the
	 * WebView and probed by CheckNetWorkAndUrlTask.
	 */
	private String mUrl;
	private String mTitle;
	private String mTaskId;
	private String mChapterId;
	private boolean mShareable;     // 是否分享
	private boolean mIsFireTask;    // 是否是火花课程
	private boolean mFromCourse;    // 是否是从课程里来
	private boolean mFromLightApp;  // 是否是从应用里来
	/**
	 * Set by onReceivedError and onReceivedSslError, read in onPageFinished, cleared before each
	 * user-triggered retry.
	 */
	private boolean mLoadUrlError;  // 加载url失败
	private MPSWaitDialog mWaitDialog;
	private ReportParams mShareReportParams;
	private ShareModel mShareModel;
	private SharedDialog mShareDialog;
	private String mShareReportId;
	/**
	 * The URL captured before the token is appended, so the shared link does not contain the
	 * token.
	 */
	private String mShareUrl;
	
	private ObjectAnimator mRefreshAnimator;
	private VolleyRequestHelper mRequestHelper;
	
	/**
	 * Holds the running URL check; loadSafetyUrl cancels it before starting a new one, so only the
	 * latest check acts on the views.
	 */
	private CheckNetWorkAndUrlTask mUrlCheckTask;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.v4_super_create_html_see_pager);
		
		mTitle = getIntent().getStringExtra("html_title");
		mUrl = getIntent().getStringExtra("html_url");
        if (mUrl != null && !mUrl.startsWith("http")) {
            mUrl = "http://" + mUrl;
        }
        mShareUrl = mUrl;
        if (mUrl != null && mUrl.contains("?")) {
			mUrl += "&token=" + AppConfig.getToken();
		} else if (mUrl != null) {
			mUrl += "?token=" + AppConfig.getToken();
		}
		mTaskId = getIntent().getStringExtra("html_task_id");
		mChapterId = getIntent().getStringExtra("html_chapter_id");
		mShareable = getIntent().getBooleanExtra("html_shareable", false);
		mIsFireTask = getIntent().getBooleanExtra("html_firetask", false);
		mFromCourse = getIntent().getBooleanExtra("html_fromcourse", false);
		mFromLightApp = getIntent().getBooleanExtra("html_fromlightapp", false);
		mShareReportId = getIntent().getStringExtra("html_share_report_id");
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending submitRatio request through the shared
		// request helper.
		mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		//从课程进来，默认finish
		if (mFromCourse) {
			submitRatio(false, false, 100);
		} else if (mFromLightApp) {
		    submitRatio(false, false, 50);
		}
		// Must run after mShareUrl, mTitle and mShareReportId are read. initViews must run before
		// any load because it creates mWebview and the animator used by the callbacks.
		initShareParams();
		initViews();
		// The same package test appears again in onClick and decides between a checked load and a
		// direct WebView call.
		if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) &&
		        !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            loadSafetyUrl(false);
		} else {
		    mWebview.loadUrl(mUrl);
		}
	}
	
	/**
	 * The isReload flag is passed through to the task, whose onPostExecute then chooses between
	 * reload() and loadUrl(mUrl).
	 */
	private void loadSafetyUrl(boolean isReload) {
	    if (mUrlCheckTask != null) {
	        mUrlCheckTask.cancel(true);
	        mUrlCheckTask = null;
	    }
	    mUrlCheckTask = new CheckNetWorkAndUrlTask(isReload);
	    mUrlCheckTask.execute();
	}
	
	private void initShareParams() {
	    mShareModel = new ShareModel();
	    mShareModel.setShareLink(mShareUrl);
	    mShareModel.setTitle(mTitle);
	    mShareModel.setResourceId(R.drawable.ic_v4_html_share);
	    mShareModel.setDescription(mTitle);
	    
	    mShareReportParams = new ReportParams();
	    // The share notice report goes to the configured host; its token comes from Preferences,
	    // defaulting to an empty string.
	    mShareReportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
	    mShareReportParams.setId(mShareReportId);
	    mShareReportParams.setToken(Preferences.getString("token", ""));
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
	    
	    mWebViewEmptyView = (RelativeLayout) findViewById(R.id.webview_empty_view);
	    mWebViewEmptyView.setOnClickListener(this);
	    
	    // Created in code and added to the container, not taken from the layout; onDestroy removes
	    // it from the container and destroys it.
	    mWebview = new WebView(getApplicationContext()); 
	    mWebViewContainer = (LinearLayout) findViewById(R.id.html_content_container);
	    LinearLayout.LayoutParams params
	        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT);
	    mWebViewContainer.addView(mWebview, params);
	    mWebview.getSettings().setJavaScriptEnabled(true);
	    mWebview.getSettings().setDomStorageEnabled(true);
	    mWebview.getSettings().setUseWideViewPort(true);
	    mWebview.getSettings().setLoadWithOverviewMode(true);
	    mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    mWebview.setWebViewClient(new WebViewClient(){
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            // mRefreshAnimator is only created further down in this method. These callbacks
	            // can fire only once a load starts, and that happens after initViews returns.
	            mRefreshAnimator.end();
	            // If an error callback ran during this load, the empty view replaces the page;
	            // otherwise the page is shown.
	            if (SuperCreateHtmlSeePager.this.mLoadUrlError) {
	                mWebViewEmptyView.setVisibility(View.VISIBLE);
	                mWebViewContainer.setVisibility(View.GONE);
	            } else {
	                mWebViewEmptyView.setVisibility(View.GONE);
	                mWebViewContainer.setVisibility(View.VISIBLE);
	            }
	        }
	        
	        @Override
	        public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	            SuperCreateHtmlSeePager.this.mLoadUrlError = true;
	            mRefreshAnimator.end();
	            // Empties the page body after an error; the onPageFinished that follows sees the
	            // flag and switches to the empty view.
	            view.loadUrl("javascript:document.body.innerHTML=\"\""); 
	            
	        }
	        
	        @Override
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        	super.onReceivedSslError(view, handler, error);
	        	// SSL errors are handled like other load errors: flag set, animation stopped, body
	        	// emptied.
	        	SuperCreateHtmlSeePager.this.mLoadUrlError = true;
	        	mRefreshAnimator.end();
	        	view.loadUrl("javascript:document.body.innerHTML=\"\"");
	        }
	        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	//在WebView内加载新页面
	        	view.loadUrl(url);
	            // Loading the URL here and returning true keeps every link navigation inside this
	            // WebView.
	            return true;
	          
	        }
	    });
	    
	    mWebview.setWebChromeClient(new WebChromeClient(){
	        
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	            // Progress of 100 hides the bar; any lower value shows it again if hidden and
	            // updates it.
	            if (newProgress == 100) {
	                mProgressbar.setVisibility(View.GONE);
	            } else {
	                if (mProgressbar.getVisibility() == View.GONE)
	                    mProgressbar.setVisibility(View.VISIBLE);
	                mProgressbar.setProgress(newProgress);
	            }
	            super.onProgressChanged(view, newProgress);
	        }
	        
	        @Override
	        public void onReceivedTitle(WebView view, String title) {
	        	super.onReceivedTitle(view, title);
	        	// The page's own title is used only when the intent supplied none.
	        	if (GeneralTools.isEmpty(SuperCreateHtmlSeePager.this.mTitle)) {
	        		mHtmlTitle.setText(title);
	        	}
	        }
	    });
		mCloseBtn = (TextView) findViewById(R.id.html_close_btn);
		mHtmlTitle = (TextView) findViewById(R.id.html_title_tv);
		mShareBtn = (ImageView) findViewById(R.id.html_share_btn);
		mRefreshBtn = (ImageView) findViewById(R.id.html_refresh_btn);
		mProgressbar = (ProgressBar) findViewById(R.id.html_progress_bar);
		// 加载过程的动画
        mRefreshAnimator = ObjectAnimator.ofFloat(mRefreshBtn, "rotation", new float[] {360, 0});
        mRefreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mRefreshAnimator.setDuration(1000);
		if (!GeneralTools.isEmpty(mTitle)) {
			mHtmlTitle.setText(mTitle);
		}
		mCloseBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
		// The share button appears only when the intent extra html_shareable is true.
		mShareBtn.setVisibility(mShareable ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that come too quickly after the previous one are ignored.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mCloseBtn) {
		    // From a light app the close button asks for confirmation, the same as the back key.
		    if (mFromLightApp) {
                showAlertWhenBack();
		    } else {
		        finish();
		    }
		} else if (v == mShareBtn) {
            // A new dialog is built on each click from the model and report params prepared in
            // initShareParams.
            mShareDialog = new SharedDialog(this, mShareModel, mShareReportParams, "lightapp", null);
            mShareDialog.show();
		} else if (v == mRefreshBtn) {
		    mRefreshAnimator.start();
		    // Clearing the flag before reloading lets onPageFinished show the page again if this
		    // attempt succeeds.
		    this.mLoadUrlError = false;
		    if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) &&
	                !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
    			loadSafetyUrl(true);
		    } else {
                mWebview.reload();
		    }
		} else if (v == mWebViewEmptyView) {
            // A tap on the empty view retries with a fresh loadUrl instead of reload(), and does
            // not start the spin animation.
            this.mLoadUrlError = false;
            if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) &&
                    !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                loadSafetyUrl(false);
            } else {
                mWebview.loadUrl(mUrl);
            }
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Portrait leaves full screen and landscape enters it; other orientations leave the window
	    // flags unchanged.
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        setFullScreen(false);
	    }
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        setFullScreen(true);
	    }	    
	    
	    // A share dialog that is open during the change is dismissed and replaced by a new one
	    // built from the same model and params.
	    if (mShareDialog != null && mShareDialog.isShowing()) {
	        mShareDialog.dismiss();
	        mShareDialog = null;
	        mShareDialog = new SharedDialog(this, mShareModel, mShareReportParams, "lightapp", null);
	        mShareDialog.show();
	    }
	}
	
	/** 设置是否全屏 */
    private void setFullScreen(boolean isFullScreen) {
        // Full screen sets both FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; leaving it clears both.
        if (isFullScreen) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setAttributes(lp);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attry = this.getWindow().getAttributes();
            attry.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setAttributes(attry);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
	
	@Override
	protected void onDestroy() {
		// The WebView is detached from the container before being destroyed. Any exception is only
		// printed, so super.onDestroy still runs.
		try {
		    mWebViewContainer.removeView(mWebview);
    		mWebview.removeAllViews();
    		mWebview.destroy();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	    // Back behaves like the close button: a confirmation for light apps, an immediate finish
	    // otherwise.
	    if (mFromLightApp) {
	        showAlertWhenBack();
	    } else {
	        finish();
	    }
	}
	
	/**
	 * 回退弹层
	 */
	private void showAlertWhenBack() {
	    // Confirming submits a ratio of 100 with the wait dialog and finishes once the request
	    // succeeds or fails. The negative button finishes right away without reporting.
	    AlertHelper.show2BAlert(this, ralrano.core.R.string.lightapp_exit_message, new MPSAlertInterface.PositiveClickListener() {
            
            @Override
            public void onPositiveClick(Dialog dialog) {
                submitRatio(true, true, 100);
            }
        }, ralrano.core.R.string.lightapp_exit_positive, new MPSAlertInterface.NegativeClickListener() {
            
            @Override
            public void onNegativeClick(Dialog dialog) {
                finish();
            }
        }, ralrano.core.R.string.lightapp_exit_negative, ralrano.core.R.string.alert_title);
	}
	
	/**
     * 提交学习进度
     */
    private void submitRatio(final boolean showDialog, final boolean exit, int ratio) {
    	// Only the exit path shows the wait dialog; the reports sent from onCreate run silently.
    	if (showDialog) {
    		mWaitDialog.show();
    	}
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", ratio);
        
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                // A non-null response refreshes the list through MPSHomeSearchPager's listener,
                // then updates the single task if a task id was given.
                if (response != null) {
                    // 刷新课程列表
                    OnTaskRefreshListener refreshListener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
                    if (refreshListener != null) {
                        refreshListener.onTaskRefresh();
                    }
                    
					if (!GeneralTools.isEmpty(mTaskId)) {
						OnSingleTaskChangedListener  listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
						if (listener != null) {
						    // Fire tasks report a config change with 100 and the chapter id; other
						    // tasks pass only the task id.
						    if (mIsFireTask) {
						        listener.onSingleTaskConfigChanged(false, true, 100, mChapterId);
						    } else {
						        listener.onSingleTaskChanged(mTaskId);
						    }
						}
					}
                }
                // When exit is set, the screen finishes after either a success or an error
                // response.
                if (exit) {
                    finish();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	mWaitDialog.dismiss();
                if (exit) {
                    finish();
                }
            }
        };
        // A PUT to notification/user-task/<mChapterId>/ with the ratio in the body, limited by
        // AppConfig.HTTP_TIMEOUT.
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mChapterId + "/", params,
                AppConfig.HTTP_TIMEOUT, true, successListener, errorListener);
    }
    
    /**
     * 请求服务器验证
     *
     */
    class CheckNetWorkAndUrlTask extends AsyncTask<Void, Void, Boolean> {

        private boolean isReload;
        public CheckNetWorkAndUrlTask(boolean isReload) {
            this.isReload = isReload;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the bar at 5 and hides the empty view while the check runs.
            mProgressbar.setVisibility(View.VISIBLE);
            mProgressbar.setProgress(5);
            mWebViewEmptyView.setVisibility(View.GONE);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // With no network the check fails at once and the empty view is shown.
            if (!GeneralTools.isNetworkConnected()) {
                return false;
            }
            boolean rslt = false;
            try {
                // Opens the URL, does one read of up to 1024 bytes and decodes it. The check
                // passes unless that text contains "<body></body>"; any exception counts as a
                // failure.
                URL url = new URL(mUrl); 
                InputStream in = url.openStream();
                byte[] bt = new byte[1024];
                in.read(bt);
                String response = new String(bt);
                if (response != null && !response.contains("<body></body>")) {
                    rslt = true;
                } else {
                    rslt = false;
                }
            } catch (Exception e) {
                rslt = false;
            }
            return rslt;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // A cancelled task leaves the views alone, so a check replaced by a newer
                // loadSafetyUrl call has no effect.
                if (!this.isCancelled()) {
                    if (result) {
                        // A successful check reloads the current page for the refresh button, or
                        // loads mUrl for the first load and for retries from the empty view.
                        if (isReload) {
                            mWebview.reload();
                        } else {
                            mWebview.loadUrl(mUrl);    
                        }
                    } else {
                        // A failed check shows the empty view, resets the bar to 0 and stops the
                        // refresh animation.
                        mWebViewEmptyView.setVisibility(View.VISIBLE);
                        mWebViewContainer.setVisibility(View.GONE);
                        
                        mProgressbar.setProgress(0);
                        mRefreshAnimator.end();
                    }    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
