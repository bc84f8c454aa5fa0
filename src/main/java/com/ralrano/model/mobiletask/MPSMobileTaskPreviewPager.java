/*
 * Shows a mobile task page from the app's assets in a WebView, feeds it a JSON list of media, and
 * reacts to the URLs the page loads to play audio or video and to track reading progress. When the
 * page finishes loading, BuildConfThread either builds that JSON from the selected local media or
 * passes the net_conf string through unchanged, then calls the page's app_load_picture_data
 * function. Progress ratios are sent when the screen opens, when the page reports a higher value,
 * and as 100 on pause once the page has reported full progress. Uploading runs as one strict
 * chain: media token, each media file in turn with its local path swapped for its URL in the JSON,
 * conf file written and uploaded with a second token, then either the URL is returned to the
 * caller or two POSTs create a material and a work record. Dialogs, the MediaPlayer, the ratio
 * values and the title bar state are fields shared by all these callbacks.
 */
package com.ralrano.model.mobiletask;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.SBCourseCatalogFragment;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.utils.EncryptUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All of the screen's input comes from intent extras read in onCreate. A local preview passes
 * selected_media, and a remote one passes net_conf; that choice decides both whether uploading is
 * offered and how videos are played.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MPSMobileTaskPreviewPager extends BaseActivity {
    /**
     * States kept in mAudioStatus. NONSTART means a new MediaPlayer must be built. PLAYING means
     * one is running. PAUSED means the current player can be resumed with start().
     */
    private static final int NONSTART = 0;
    private static final int PAUSED = 2;
    private static final int PLAYING = 1;
    private static final String TAG = MPSMobileTaskPreviewPager.class.getSimpleName();

    private ImageView mBack;
    private TextView mTitleBar;
    private TextView mUpload;
    private int mTitleResId;
    private String mTitle;
    private String mDescription;
    private String mTaskId;
    /**
     * mUsertask and mUsertaskId become the task and usertask fields of the work record in step 2.
     * mUsertaskId is also handed to the notice listener in the fire-task case.
     */
    private String mUsertask;
    private String mUsertaskId;
    /**
     * When true, a finished conf upload returns its URL as the activity result instead of running
     * the two submission steps.
     */
    private boolean mIsSuperCreate = false;
    /**
     * When non-empty, a successful ratio put notifies the per-task listeners, and a successful
     * step 2 refreshes the search pager's task list.
     */
    private String mRatioTaskId;
    /**
     * Selects onSingleTaskConfigChanged, carrying the submitted ratio, instead of
     * onSingleTaskChanged when listeners are told about a ratio put.
     */
    private boolean mIsFireTask;
    /**
     * Media chosen by the caller. Each item becomes one entry of the page JSON, and the list size
     * is the denominator shown in the upload progress tip.
     */
    private List<SDCardChildBean> mUploadList;
    /**
     * JSON supplied by the caller. When present it goes to the page unchanged, the upload button
     * is hidden, and videos open as network streams.
     */
    private String mNetConfString;
    private LinearLayout mWebViewContainer;
    private WebView mManagerWeb;
    /**
     * Set on the first onPageFinished so the media JSON is built and pushed to the page once, even
     * if the page reports finishing again.
     */
    private boolean mLoadFinish;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private RelativeLayout mPreviewTitle;
    private GestureDetector mGestureDetector;
    /**
     * True while the title bar sits at translationY 0. Every animation in the gesture listener
     * flips it, so the hide and show calls stay paired.
     */
    private boolean mTitlebarIsShowing = true;
    /**
     * When false, no ratio is ever submitted from this screen, and mSubmitRatio only mirrors the
     * stored ratio.
     */
    private boolean mUpdateRatioAble;
    /**
     * Ratio already stored for this user task, used as the floor that a new submission must reach.
     */
    private int mCurrentRatio;
    /**
     * Page count used to split 100 into an equal share per page.
     */
    private int mTotalPage;
    /**
     * Ratio this screen reports. It starts at one page's share or at the stored ratio, rises with
     * page progress, and is set to 100 on pause after full progress.
     */
    private int mSubmitRatio;
    /**
     * Read from usertask_id. It forms the ratio put URL and keys the pending ratio kept by
     * NetStateService.
     */
    private String mUserTaskId;
    /**
     * True when the page's latest drag report was exactly 100. This makes onPause submit 100.
     */
    private boolean mReadFinish;

    private MediaPlayer mPlayer = null;
    private int mAudioStatus = NONSTART;

    /**
     * Page JSON built from local media. Each local path inside it is replaced by its uploaded URL,
     * and the final text is written as the conf file. It stays empty until BuildConfThread has
     * built it.
     */
    private String mShouldUploadJson;
    /**
     * URL of the first uploaded file, sent as big_cover in step 2.
     */
    private String mBigCover;

    /**
     * Path of the written conf file. Step 1 sends its byte length.
     */
    private String mConfFileLocalPath;
    /**
     * URL returned for the uploaded conf file. Step 1 sends it, or it goes back to the caller.
     */
    private String mConfFileNetPath;
    /**
     * Cleared in onDestroy so a BuildConfThread result that arrives late is not pushed into a
     * destroyed WebView.
     */
    private boolean mShouldLoadJS = true;

    private MPSProgressDialog mProgressDialog;
    /**
     * Files to upload, in page order, built on the BuildConfThread worker thread.
     */
    private List<Material> mShouldUploadMediaList;
    /**
     * Retry counter for media uploads. It is a field that is never reset, so the whole batch
     * shares two retries.
     */
    private int mReUploadCount = 0;

    /**
     * Sends mSubmitRatio, as a string, with a PUT to notification/user-task/<mUserTaskId>/. The
     * value is captured when the request is built, but the success listeners read the field again
     * when the response arrives.
     */
    private void submitRatio() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(mSubmitRatio));

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A null body counts as neither success nor failure. No listener is told, and any
                // pending ratio is left as it was.
                if (null != jsonObject) {
                    // The search pager's task list is refreshed on every successful put, whether
                    // or not a ratio task id was given.
                    OnTaskRefreshListener taskListener = (OnTaskRefreshListener)MPSHomeSearchPager.listeners.getListener();
                    if (null != taskListener)
                        taskListener.onTaskRefresh();
                    if (!GeneralTools.isEmpty(mRatioTaskId)) {
                        OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener)MPSTaskFragment.listeners.getListener();
                        if (null != listener) {
                            if (mIsFireTask) {
                                listener.onSingleTaskConfigChanged(false, true, mSubmitRatio, mUserTaskId);
                            } else {
                                listener.onSingleTaskChanged(mRatioTaskId);
                            }
                        }
                        // The notice fragment is told only when the running package equals the
                        // constant compared here.
                        if (AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
                            OnSingleTaskChangedListener noticeListener = (OnSingleTaskChangedListener)ShunFeng_NoticeFragment.listeners.getListener();
                            if (null != noticeListener) {
                                if (mIsFireTask) {
                                    noticeListener.onSingleTaskConfigChanged(false, true, mSubmitRatio, mUsertaskId);
                                } else {
                                    noticeListener.onSingleTaskChanged(mRatioTaskId);
                                }
                            }
                        }
                    }
                    // Clears any ratio stored by an earlier failed put for this user task, since
                    // the server now holds the newer value.
                    NetStateService.removePendingRatio(mUserTaskId);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //keep the ratio to submit it later
                NetStateService.putPendingRatio(mUserTaskId, mSubmitRatio);
            }
        };
        String url = AppConfig.getHost() + "notification/user-task/" + mUserTaskId + "/";
        mRequestHelper.getJSONObject4Put(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plantask_preview_pager);

        // The helper is tagged with TAG. Its cancelRequest is called when the wait dialog is
        // cancelled and when the screen is finishing.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mProgressDialog = new MPSProgressDialog(this, true, new MPSProgressDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {

            }
        });

        mTitleResId = getIntent().getIntExtra("title_res_id", 0);
        mTitle = getIntent().getStringExtra("title");
        mDescription = getIntent().getStringExtra("description");
        mTaskId = getIntent().getStringExtra("taskId");
        mUsertask = getIntent().getStringExtra("usertask");
        mUsertaskId = getIntent().getStringExtra("usertaskId");
        mIsSuperCreate = getIntent().getBooleanExtra("super_create", false);//is from super admin create
        mRatioTaskId = getIntent().getStringExtra("ratio_task_id");
        mIsFireTask = getIntent().getBooleanExtra("is_fire_task", false);
        mUploadList = getIntent().getParcelableArrayListExtra("selected_media");
        mNetConfString = getIntent().getStringExtra("net_conf");
        // Fed by the WebView touch listener set in initViews, so scrolls and taps can move the
        // title bar.
        mGestureDetector = new GestureDetector(new WebViewGestureListener());
        mUpdateRatioAble = getIntent().getBooleanExtra("update_ratio_able", false);
        mUserTaskId = getIntent().getStringExtra("usertask_id");
        mCurrentRatio = getIntent().getIntExtra("current_ratio", 0);
        mTotalPage = getIntent().getIntExtra("total_page", 0);
        // Each page's share of 100, truncated toward zero. A total_page of 4 gives 25, and 3 gives
        // 33.
        try {
            mSubmitRatio = (int)(100.0F / (1.0F * mTotalPage));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The ratio work happens before initViews, so the opening submission is queued before the
        // page even starts loading.
        if (mUpdateRatioAble) {
            // In this package the share is raised to at least the stored ratio, so a reopened
            // screen never reports less than the server holds.
            if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {//starbucks
                if (mSubmitRatio < mCurrentRatio)
                    mSubmitRatio = mCurrentRatio;
                int course = getIntent().getIntExtra("courseId", 0);
                int sectionId = getIntent().getIntExtra("sectionId", 0);
                int sectionOrder = getIntent().getIntExtra("sectionOrder", 0);
                boolean fromCourseDetail = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
                //opened from the course detail: submit the section ratio of the course
                if (fromCourseDetail) {
                    LogicUtils util = LogicUtils.getInstance();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("course", course);
                    params.put("section_id", sectionId);
                    params.put("section_order", sectionOrder);
                    params.put("ratio", mSubmitRatio);
                    util.submitCustomRatio(params, new OnSubmitCustomRatioCallback() {

                        @Override
                        public void onSubmitSuccess() {
                            //refresh the course catalog
                            OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener)SBCourseCatalogFragment.listeners.getListener();
                            if (null != listener)
                                listener.onCourseDetailRefresh();
                        }

                        @Override
                        public void onSubmitFailed() {

                        }
                    });
                } else {
                    // Otherwise a put is sent only when the share is not below the stored ratio.
                    // With a stored 50 and a share of 25, nothing is sent on opening.
                    if (mSubmitRatio >= mCurrentRatio) {
                        submitRatio();
                    }
                }
            } else {
                if (mSubmitRatio >= mCurrentRatio)
                    submitRatio();
            }
        } else { //view page don't update ratio
            // With updating off, mSubmitRatio starts at the stored ratio so later comparisons have
            // a baseline, though no put follows.
            mSubmitRatio = mCurrentRatio;
        }
        initViews();
    }

    /**
     * Binds the title bar, wires the back and upload buttons, and builds the WebView in code.
     * Loading the asset page is the last step, and its onPageFinished starts the media JSON push.
     */
    private void initViews() {
        mWebViewContainer = (LinearLayout)findViewById(R.id.webview_container);
        mPreviewTitle = (RelativeLayout)findViewById(R.id.plan_preview_title);
        mBack = (ImageView)findViewById(R.id.plan_back);
        mTitleBar = (TextView)findViewById(R.id.plan_title);
        mUpload = (TextView)findViewById(R.id.plan_upload_btn);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitleBar.setText(getString(mTitleResId));
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start upload
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.plantask_edit_upload_tip);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // mShouldUploadJson is set only by buildLocalJsonForWebView, so an empty
                        // value means the page has not been fed local media yet. With JSON present
                        // but no files listed, confirming does nothing.
                        if (GeneralTools.isEmpty(mShouldUploadJson)) {
                            GeneralTools.showToast(MPSMobileTaskPreviewPager.this, ralrano.core.R.string.plantask_upload_after_preview);
                        } else if (null != mShouldUploadMediaList && mShouldUploadMediaList.size() > 0) {
                            getUploadImagesToken();
                        }
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                builder.create().show();
            }
        });
        // Uploading is offered only for local previews. A net_conf screen shows content that
        // already lives on the server.
        if (GeneralTools.isEmpty(mNetConfString)) {
            mUpload.setVisibility(View.VISIBLE);
        } else {
            mUpload.setVisibility(View.GONE);
        }
        // Built with the application context and added to the container, so onDestroy can remove
        // it and then destroy it.
        mManagerWeb = new WebView(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebViewContainer.addView(mManagerWeb, params);
        mManagerWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // JavaScript is required because the page's app_load_picture_data and stopAudioStatus
        // functions are called through javascript: URLs.
        mManagerWeb.getSettings().setJavaScriptEnabled(true);
        mManagerWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mManagerWeb.setHorizontalScrollBarEnabled(false);
        // This client pushes the data when the page finishes loading and watches every resource
        // load for the page's action signals.
        mManagerWeb.setWebViewClient(new GikooWebViewClient());
        mManagerWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("web-console", cm.message() + " [from line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() + "]");
                return true;
            }
        });

        mManagerWeb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the event to the WebView, so the page still scrolls and
                // receives taps while the detector observes them.
                mGestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
        //must load asset js
        if (mShouldLoadJS)
            mManagerWeb.loadUrl("file:///android_asset/mobiletask_preview/index.html");
    }

    /**
     * @desc  get upload token for the media files
     */
    private void getUploadImagesToken() {
        // Shows the cancellable wait dialog and fetches an upload token from util/uptoken/ before
        // any media is sent.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mDialog.dismiss();
                if (null == jsonObject || null == jsonObject.optJSONObject("detail")){
                    GeneralTools.showToast(MPSMobileTaskPreviewPager.this, ralrano.core.R.string.super_get_upload_failed);
                    return;
                }
                // One token serves every media file of the batch.
                String token = jsonObject.optJSONObject("detail").optString("token");
                mProgressDialog.show();
                // Each file gets 100 progress units, so three files give a maximum of 300.
                mProgressDialog.setMax(mShouldUploadMediaList.size() * 100);
                //build conf file before upload
                createConfJson(token, 0);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mDialog.dismiss();
                GeneralTools.showToast(MPSMobileTaskPreviewPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };
        String url = AppConfig.getHost() + "util/uptoken/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * @param token  upload token
     * @param index  upload file list index
     */
    private void createConfJson(String token, final int index) {
        // Uploads the file at index, and on completion recurses with index + 1. Files therefore go
        // one at a time in list order, and the conf file is written only after the last one.
        String path = mShouldUploadMediaList.get(index).getPath();
        // The key is the MD5 of the app token, the list index and the current time, followed by
        // the file's extension, so keys do not repeat across batches for the same token. A path
        // with no "." makes substring(-1) throw.
        String key = EncryptUtil.getMD5String(AppConfig.getToken() + index + System.currentTimeMillis()) + path.substring(path.lastIndexOf("."));
        QiNiuUploadHelper mQNHelper = QiNiuUploadHelper.getInstance();
        mQNHelper.upload(path, key, token, new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
                // Overall units are this file's percent plus 100 for each finished file. With
                // three files, index 1 at 40 gives 140 of 300.
                int mcurrent = progress + index * 100;
                mProgressDialog.setProgress(mcurrent);

                // The same 140 of 300 gives round(46.67), which is 47 percent.
                int percent = Math.round(1.0F * 100 * mcurrent / (mShouldUploadMediaList.size() * 100));
                // The bracket shows the position of the source media item, not of the file, so an
                // image and its audio display the same number.
                mProgressDialog.setProgressTip(percent + "%" + " [" + (1 + mShouldUploadMediaList.get(index).getIndex()) + "/" + mUploadList.size() + "]");
            }

            @Override
            public void onError() {
                // Retries the same index with the same token, but a new key because the key
                // includes the time. Once two retries have been used anywhere in the batch, the
                // next error ends the chain with a toast.
                if (2 > mReUploadCount) {
                    mReUploadCount++;
                    createConfJson(token, index); //re-upload
                } else {
                    GeneralTools.showToast(MPSMobileTaskPreviewPager.this, ralrano.core.R.string.super_pic_upload_error);
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onCompletion(String refUrl) {
                // The first file in the list, meaning the resized image or a video's thumbnail
                // when the first item supplies one, becomes the big cover for step 2.
                if (index == 0) {
                    mBigCover = refUrl;
                }
                //store video to material library
                if (refUrl.toLowerCase().endsWith("mp4"))
                    submitToMaterailLib(refUrl);

                String localReplaceStr = mShouldUploadMediaList.get(index).getPath();
                // JSONObject.toString escapes slashes, so the JSON holds "\/sdcard\/a.jpg" where
                // the path is "/sdcard/a.jpg". The path is escaped the same way so that replace
                // finds it.
                mShouldUploadJson = mShouldUploadJson.replace(localReplaceStr.replace("/", "\\/"), refUrl);
                // Continue with the next file. After the last one, the JSON, now holding only URLs
                // for the uploaded files, is written to disk.
                if (index < mShouldUploadMediaList.size() - 1) {
                    //continue to upload
                    int current = index + 1;
                    createConfJson(token, current);
                } else { // build file and submit to server
                    try {
                        // The directory on external storage is created on demand before the file
                        // is written.
                        File file = new File(Environment.getExternalStorageDirectory() + "/00gikoo/");
                        if (!file.exists())
                            file.mkdirs();
                        // The file name is the MD5 of the saved login token, so each account
                        // writes to its own conf file.
                        String md5AccountName = EncryptUtil.getMD5String(Preferences.getString("token", ""));
                        mConfFileLocalPath = file.getAbsolutePath() + "/" + md5AccountName + ".conf";
                        // The FileWriter is opened in overwrite mode. A .conf file left under the
                        // same name by an earlier run is replaced by this JSON.
                        BufferedWriter localFile = new BufferedWriter(new FileWriter(new File(mConfFileLocalPath), false));
                        localFile.write(mShouldUploadJson);
                        localFile.close();
                        // The progress dialog closes before the conf token request shows the wait
                        // dialog.
                        mProgressDialog.dismiss();
                        createConfFileAndSubmit();
                    } catch(Exception e) {
                        // A write failure is only logged, and no conf upload or submission starts.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts a material record for an uploaded mp4 URL to material/. The outcome is only logged,
     * and the upload chain does not wait for it. An empty URL sends nothing.
     */
    private void submitToMaterailLib(String url) {
        if (!GeneralTools.isEmpty(url)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("type", 2);
            params.put("product_line", 0);
            params.put("category", 1);
            params.put("title", "mobile task matrial");
            params.put("description", "mobile task matrial");
            params.put("size", 1000);
            params.put("url", url);

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.v("tbp", "submit matrial success!!!");
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.v("tbp", "submit matrial failed!!!");
                }
            };
            String httpUrl = AppConfig.getHost() + "material/";
            mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    /**
     * Starts the conf upload. Every retry button from the conf token or conf upload failures comes
     * back here, so each retry begins with a fresh token for the same local file.
     */
    private void createConfFileAndSubmit() {
        getUploadToken(mConfFileLocalPath);
    }

    /**
     * @desc  get upload token for the conf file
     */
    private void getUploadToken(final String localPath) {
        // The wait dialog stays up after a successful token, through the conf upload and both
        // submission steps. Failure paths, step 2's response or step 1's error listener dismiss
        // it.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A body without detail is handled like a network error: a dialog offers to retry
                // from a new token.
                if (null == jsonObject || null == jsonObject.optJSONObject("detail")) {
                    //token get failed
                    mDialog.dismiss();
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            createConfFileAndSubmit();
                        }
                    });
                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                    builder.create().show();
                    return;
                }
                // The token goes straight to the conf upload for the file written after the media
                // uploads.
                String token = jsonObject.optJSONObject("detail").optString("token");
                uploadConfFile(token, localPath);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //token get failed
                mDialog.dismiss();
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        createConfFileAndSubmit();
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                builder.create().show();
            }
        };
        String url = AppConfig.getHost() + "util/uptoken/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * @desc  upload the conf file
     */
    private void uploadConfFile(String token, final String localPath) {
        // The conf key is the MD5 of the app token and the current time plus ".conf", so each
        // upload uses its own key.
        String key = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis()) + localPath.substring(localPath.lastIndexOf("."));
        QiNiuUploadHelper mQNHelper = QiNiuUploadHelper.getInstance();
        mQNHelper.upload(localPath, key, token, new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            // Unlike the media files, the conf file has no automatic retry. The user decides
            // through the dialog.
            @Override
            public void onError() {
                mDialog.dismiss();
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        createConfFileAndSubmit();
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                builder.create().show();
            }

            @Override
            public void onCancelled() {
                mDialog.dismiss();
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        createConfFileAndSubmit();
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                builder.create().show();
            }

            @Override
            public void onCompletion(String refUrl) {
                // Kept for the url field of step 1.
                mConfFileNetPath = refUrl;
                Log.v("tbp", "conf file path:" + mConfFileNetPath);
                // In super-create mode the conf URL goes back to the caller as the refUrl extra
                // with RESULT_OK, and no material or work record is created here.
                if (mIsSuperCreate) {
                    //callback to super admin create page
                    Intent i = new Intent();
                    i.putExtra("refUrl", refUrl);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    //start submit task
                    submitPlanTaskStep1();
                }
            }
        });
    }

    /**
     * @desc first step for submit materail
     */
    private void submitPlanTaskStep1() {
        // Registers the uploaded conf file as a material owned by the saved u_id. Every field is
        // sent as a string.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("owner", Preferences.getString("u_id", ""));
        params.put("type", "500");
        params.put("title", mTitle);
        // Byte length of the local conf file. File.length returns 0 if the file is missing.
        params.put("size", "" + new File(mConfFileLocalPath).length());
        params.put("url", mConfFileNetPath);
        params.put("product_line", "2");
        params.put("category", "100");
        params.put("status", "0");

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.v("sstemp", "step1 :" + jsonObject);
                if (null != jsonObject) {
                    // The returned id links this material to the work record in step 2. optString
                    // yields an empty string when id is absent.
                    String id = jsonObject.optString("id");
                    //start step 2
                    submitPlanTaskStep2(id);
                } else {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            submitPlanTaskStep1();
                        }
                    });
                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                    builder.create().show();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mDialog.dismiss();
                if (null != volleyError && null != volleyError.networkResponse)
                    Log.v("sstemp", "step1 error:" + volleyError.networkResponse.statusCode + " ,msg:" + new String(volleyError.networkResponse.data));
                // A 401 or 403 shows the expired-token alert. Any other HTTP status ends with only
                // the dialog dismissed. An error with no response offers to retry step 1.
                if (null != volleyError && null != volleyError.networkResponse) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskPreviewPager.this);
                    }
                } else {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            submitPlanTaskStep1();
                        }
                    });
                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                    builder.create().show();
                }
            }
        };
        String url = AppConfig.getHost() + "material/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * @desc second step for submit materail
     * @param id  material id returned by the first step
     */
    private void submitPlanTaskStep2(String id) {
        // Creates the work record that joins the task ids, the user, step 1's material id and the
        // big cover URL.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mtask", mTaskId);
        params.put("task", mUsertask);
        params.put("usertask", mUsertaskId);
        params.put("user", Preferences.getString("u_id", ""));
        params.put("work_resources", id);
        params.put("big_cover", mBigCover);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mDialog.dismiss();
                Log.v("sstemp", "step 2:" + jsonObject);
                try {
                    SharedPreferences pref = Preferences.getPlanPreferences();
                    String mOwner = Preferences.getString("account_name", "");
                    boolean hasSubmit = true;
                    // Marks this task as submitted in the plan preferences, under the account name
                    // followed by the task id.
                    pref.edit().putBoolean(mOwner + mTaskId, hasSubmit).commit();
                    if (!GeneralTools.isEmpty(mRatioTaskId)) {//mobile task
                        OnTaskRefreshListener listener = (OnTaskRefreshListener)MPSHomeSearchPager.listeners.getListener();
                        if (null != listener)
                            listener.onTaskRefresh();
                    }

                    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSMobileTaskPreviewPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.plantask_material_upload_success);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            // Confirming clears every entry of MediaSave.pref, then returns
                            // RESULT_OK with an empty intent.
                            SharedPreferences pref = getSharedPreferences("MediaSave.pref", 0);
                            pref.edit().clear().commit();

                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    builder.create().show();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mDialog.dismiss();
                if (null != volleyError && null != volleyError.networkResponse) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskPreviewPager.this);
                    }
                } else {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMobileTaskPreviewPager.this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.plantask_material_upload_failed);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            // Retrying restarts at step 1, which posts a new material record
                            // before the work record is tried again.
                            submitPlanTaskStep1();
                        }
                    });
                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                    builder.create().show();
                }
            }
        };
        String url = AppConfig.getHost() + "mobile/mobiletaskwork/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Called for every resource the WebView loads. The page signals by loading URLs that carry
     * action markers, matched here by substring. One URL can carry several markers, and each is
     * checked in turn: pause, play, then drag.
     */
    private void dealWithJsCallback(String url) {
        String DOC = "action=actionDoc";
        //doc actions are ignored
        if (null == url || !url.contains(DOC)) {
            //audio dispose
            String AUDIO_STOP = "action=stopMedia:0";
            // stopMedia:0 pauses rather than stops, so a later play of type 0 resumes the same
            // player.
            if (null != url && url.contains(AUDIO_STOP))
                pauseAudio();


            //media player dispose
            String MEDIA_URL = "playMedia";
            if (null != url && url.contains(MEDIA_URL)) {
                String type = getMediaType(url);
                if ("0".equals(type)) {
                    playAudio(getMediaUrl(url).replace("file://", ""));
                } else if ("1".equals(type)) {
                    // Whether the video is local or remote follows from net_conf: without it the
                    // media came from the device.
                    if(GeneralTools.isEmpty(mNetConfString)) {
                        //local video
                        String localVideoUrl = getMediaUrl(url).replace("file://", "");
                        Intent intent = new Intent(this, ActivityVideoPlayer.class);
                        Bundle bd = new Bundle();
                        bd.putString("video_url", localVideoUrl);
                        bd.putString("play_type", "local");
                        // Ratio updating is switched off in the player because this screen's
                        // progress comes from the page.
                        bd.putBoolean("update_ratio_able", false);
                        bd.putBoolean("should_encrypt_video", false);
                        intent.putExtras(bd);
                        startActivity(intent);
                    } else {
                        //network video
                        Intent intent = new Intent(this, ActivityVideoPlayer.class);
                        Bundle bd = new Bundle();
                        bd.putString("video_url", getMediaUrl(url));
                        bd.putString("play_type", "network");
                        bd.putBoolean("update_ratio_able", false);
                        intent.putExtras(bd);
                        startActivity(intent);
                    }
                }
            }
            //dearge dispose
            String DRAG = "actionToDarge";
            if (null != url && url.contains(DRAG)) {
                String type = getDargeType(url);
                // A drag of type 0 forces NONSTART, so playAudio drops any current player and
                // starts the new path instead of resuming the old one.
                if ("0".equals(type)) {
                    mAudioStatus = NONSTART;
                    playAudio(getDargeUrl(url).replace("file://", ""));
                }
                // The page's progress from 0 to 100. Exactly 100 arms the submission of 100 on
                // pause.
                int ratio = getProgress(url);
                mReadFinish = ratio == 100;

                if (mUpdateRatioAble) {
                    // The branch follows AppBuilder.configCollege here, while onCreate compares
                    // the package constant.
                    if (AppBuilder.configCollege()) {
                        // mSubmitRatio rises to the page ratio but never falls. When the screen
                        // was opened from the course detail, the section ratio is submitted on
                        // every drag report, even one that did not rise.
                        if (ratio >= mSubmitRatio)
                            mSubmitRatio = ratio;
                        int course = getIntent().getIntExtra("courseId", 0);
                        int sectionId = getIntent().getIntExtra("sectionId", 0);
                        int sectionOrder = getIntent().getIntExtra("sectionOrder", 0);
                        boolean fromCourseDetail = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
                        //opened from the course detail: submit the section ratio of the course
                        if (fromCourseDetail) {
                            LogicUtils util = LogicUtils.getInstance();
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("course", course);
                            params.put("section_id", sectionId);
                            params.put("section_order", sectionOrder);
                            params.put("ratio", mSubmitRatio);
                            util.submitCustomRatio(params, new OnSubmitCustomRatioCallback() {

                                @Override
                                public void onSubmitSuccess() {
                                    //refresh the course catalog
                                    OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener)SBCourseCatalogFragment.listeners.getListener();
                                    if (null != listener)
                                        listener.onCourseDetailRefresh();
                                }

                                @Override
                                public void onSubmitFailed() {

                                }
                            });
                        } else {
                            // Outside the course detail, a put is sent only when the page ratio
                            // reaches the highest ratio reported so far. Equal values resend it.
                            if (ratio >= mSubmitRatio) {
                                mSubmitRatio = ratio;
                                submitRatio();
                            }
                        }
                    } else {
                        if (ratio >= mSubmitRatio) {
                            mSubmitRatio = ratio;
                            submitRatio();
                        }
                    }
                }
            }
        }
    }

    /**
     * @desc  audio play
     * @param audioPath
     */
    private void playAudio(String audioPath) {
        // State machine: NONSTART releases any old player and builds and starts a new one, PAUSED
        // resumes, and PLAYING does nothing. Failures such as a bad path are logged, and the state
        // stays as it was.
        try {
            if (mAudioStatus == NONSTART) {
                stopAudio();
                mPlayer = new MediaPlayer();
                mPlayer.reset();
                mPlayer.setDataSource(audioPath);
                // prepare() is synchronous, so the file is opened and read before start().
                mPlayer.prepare();
                mPlayer.start();
                mAudioStatus = PLAYING;
                // When playback ends, the page is told through stopAudioStatus('true'), and the
                // state returns to NONSTART so the next play builds a fresh player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        String js = "javascript:window.stopAudioStatus('true')";
                        mManagerWeb.loadUrl(js);
                        mAudioStatus = NONSTART;
                    }
                });
            } else if (mAudioStatus == PAUSED) {
                mPlayer.start();
                mAudioStatus = PLAYING;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @desc  audio pause
     */
    private void pauseAudio() {
        try {
            // Pausing happens only while playing, so the PAUSED state always refers to a live
            // player.
            if (null != mPlayer && mPlayer.isPlaying()) {
                mPlayer.pause();
                mAudioStatus = PAUSED;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * @desc audio stop
     */
    private void stopAudio() {
        try {
            // Releasing the player and nulling the field lets the next NONSTART play build a new
            // one.
            if (null != mPlayer) {
                mPlayer.stop();
                mPlayer.release();//audio resource release
                mPlayer = null;
                mAudioStatus = NONSTART;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @desc  dearge type
     */
    private String getDargeType(String url) {
        // Reads the single character after "type=". For "...?type=0&..." this returns "0".
        int i = url.indexOf("type");
        String type = url.substring(i + 5, i + 6);
        return type;
    }

    /**
     * @desc  media type
     */
    private static String getMediaType(String url) {
        // Skips the 9 letters of playMedia plus one separator and reads one character. For
        // "...action=playMedia:1" this returns "1".
        int i = url.indexOf("playMedia");
        String type = url.substring(i + 10, i + 11);
        return type;
    }

    /**
     * @desc  dearge play url
     */
    private String getDargeUrl(String url) {
        String type = url.substring(0, url.indexOf("type") - 1);
        return type;
    }

    /**
     * @desc  media play url
     */
    private static String getMediaUrl(String url) {
        String url1 = "&action=playMedia";
        int i = url.indexOf(url1);
        String type = url.substring(0, i);
        return type;
    }

    private int getProgress(String url) {
        int result = 0;
        try {
            // Reads the text between "pageProgress=" and the next "&", as a fraction.
            // "pageProgress=0.5&" gives 50, and values are clamped to the range 0 to 100. Without
            // a following "&", substring throws and the result is 0.
            int a = url.indexOf("pageProgress");
            int b = url.indexOf("&", a);
            String pageProgress = url.substring(a + 13, b);
            float c = Float.valueOf(pageProgress);
            result = (int)(c * 100);
            if (result < 0)
                result = 0;
            if (result > 100)
                result = 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String buildLocalJsonForWebView() {
        // Runs on the BuildConfThread worker and rebuilds the upload list from scratch on each
        // call.
        mShouldUploadMediaList = new ArrayList<Material>();
        JSONObject jsonOjb = new JSONObject();
        try {
            JSONArray jsonArr = new JSONArray();
            JSONObject jo;
            int type = -1;
            int len = mUploadList.size();
            for (int i = 0; i < len; i++) {
                SDCardChildBean bean = mUploadList.get(i);
                type = bean.getType();
                String realPath = bean.getRealPath();
                String audioPath = bean.getAudioPath();
                String thumnPath = bean.getThumbPath();
                jo = new JSONObject();
                jo.put("text", bean.getDescription() == null ? "" : bean.getDescription());
                jo.put("type", type);
                // Type 0 is an image with optional voice. The image is resized, rotated and saved
                // before being listed.
                if (type == 0) {
                    File f = new File(realPath);
                    // Decodes the image resized against 640 and 960, keeping memory and upload
                    // size bounded.
                    Bitmap bitmap = ImageResizer.resize(f, 640, 960);
                    //rotate the image by its exif degree
                    int rotate = ThumbnailTools.getInstance().getImageRoateDegree(realPath);
                    if (0 != rotate) {
                        bitmap = ThumbnailTools.getInstance().rotateImage(rotate, bitmap);
                    }
                    //store the resized bitmap
                    realPath = ThumbnailTools.getInstance().saveBitmap(bitmap, f.getName());
                    bean.setRealPath(realPath);

                    if (GeneralTools.isEmpty(realPath)) {
                        realPath = "";
                    } else {
                        // Image, then its audio, are queued with the bean's index i. An empty path
                        // is written as "" and not uploaded.
                        mShouldUploadMediaList.add(new Material(realPath, i));
                    }
                    if (GeneralTools.isEmpty(audioPath)) {
                        audioPath = "";
                    } else {
                        mShouldUploadMediaList.add(new Material(audioPath, i));
                    }
                    jo.put("audio", audioPath); // voice path
                    jo.put("url", realPath); // img path

                } else if (type == 1) {
                    // Type 1 is a video. The thumbnail is queued first, then the video file, both
                    // under index i.
                    if (GeneralTools.isEmpty(thumnPath)) {
                        thumnPath = "";
                    } else {
                        mShouldUploadMediaList.add(new Material(thumnPath, i));
                    }
                    Log.v("tbp", "video realPath:" + realPath);
                    if (GeneralTools.isEmpty(realPath)) {
                        realPath = "";
                    } else {
                        mShouldUploadMediaList.add(new Material(realPath, i));
                    }
                    // For video, the audio key carries the video path and the url key carries the
                    // thumbnail.
                    jo.put("audio", realPath); // video path
                    jo.put("url", thumnPath); // img path and the path is need
                }
                // Types other than 0 and 1 add an entry with only text and type.
                jsonArr.put(jo);
            }
            jsonOjb.put("result", jsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("sample", "local json:" + jsonOjb.toString());
        // Stored for the upload chain, which replaces the local paths in this text with their
        // uploaded URLs.
        mShouldUploadJson = jsonOjb.toString();
        return jsonOjb.toString();
    }

    @Override
    protected void onPause() {
        // Requests are cancelled only when the screen is closing, and before the final
        // submitRatio below is queued, so the 100% submission is not swept away by this cancel.
        if (isFinishing())
            mRequestHelper.cancelRequest();
        // Stops playback whenever the screen leaves the foreground.
        if (null != mPlayer)
            mPlayer.stop();

        // Runs on every pause, so full progress is sent again each time the screen is left.
        if (mUpdateRatioAble && mReadFinish) {
            mSubmitRatio = 100;
            submitRatio();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is removed from its parent before destroy. Any failure is logged so
        // super.onDestroy still runs.
        try {
            mShouldLoadJS = false;
            mWebViewContainer.removeView(mManagerWeb);
            mManagerWeb.removeAllViews();
            mManagerWeb.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Picks or builds the page JSON off the main thread, since local media needs bitmap resizing,
     * rotation and saving, then pushes it to the page on the main thread.
     */
    class BuildConfThread extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Local JSON is built only when no net_conf was given and some media was selected.
            // Otherwise the net_conf string, possibly empty or null, is returned and then skipped
            // below.
            if (GeneralTools.isEmpty(mNetConfString) && null != mUploadList && mUploadList.size() > 0)
                return buildLocalJsonForWebView();
            return mNetConfString;
        }

        @Override
        protected void onPostExecute(String backNetConString) {
            if (!GeneralTools.isEmpty(backNetConString) && mShouldLoadJS) {
                // Backslashes are escaped first, then single quotes, so the text survives inside a
                // single-quoted JS string. "it's" becomes "it\'s", and an existing "\/" becomes
                // "\\/" so that the page receives "\/" back.
                String result = backNetConString.replace("\\", "\\\\").replace("'", "\\'");
                String js = "javascript:window.app_load_picture_data('" + result + "')"; // js function
                mManagerWeb.loadUrl(js);
            }
        }
    }

    class GikooWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v("tbp", "start url:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The first finished load pushes the data. Later finishes are ignored so the page is
            // not loaded twice.
            if (!mLoadFinish) {
                mLoadFinish = true;
                new BuildConfThread().execute();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.v("tag-loadresource", "**obtain url:" + url);
            // Every resource URL is checked for the page's action signals.
            dealWithJsCallback(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v("tbp", "des" + description + " ,code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            Log.v("tag-overrideurlloading", "==url:" + s);
            return super.shouldOverrideUrlLoading(webView, s);
        }
    }

    /**
     * Hides the title bar when the finger moves up, shows it when the finger moves down, and
     * toggles it on a tap. Every method returns false so the WebView still handles the gesture.
     */
    class WebViewGestureListener implements  GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // Either event may be null. Without both, the direction cannot be compared.
            if (null == motionEvent || null == motionEvent1) {
                return false;
            }
            float y1 = motionEvent.getY();
            float y2 = motionEvent1.getY();
            // y1 is where the gesture started. A larger start value means the finger moved up, so
            // the bar slides up by its own height.
            if (y1 > y2) {
                if (mTitlebarIsShowing) {
                    int height = mPreviewTitle.getHeight();
                    ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(-height);
                    mTitlebarIsShowing = false;
                }
            }
            if (y1 < y2) {
                if (!mTitlebarIsShowing) {
                    ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(0);
                    mTitlebarIsShowing = true;
                }
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // A tap always flips the bar, using the same 300 ms animation as scrolling.
            if (mTitlebarIsShowing) {
                int height = mPreviewTitle.getHeight();
                ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(-height);
                mTitlebarIsShowing = false;
            } else {
                ViewPropertyAnimator.animate(mPreviewTitle).setDuration(300).translationY(0);
                mTitlebarIsShowing = true;
            }
            return false;
        }
    }

    /**
     * Pairs a file path to upload with the index of the mUploadList item it came from. An image
     * and its audio share an index, as do a thumbnail and its video.
     */
    class Material {
        private String path;
        private int index;

        public Material(String path, int index) {
            this.path = path;
            this.index = index;
        }

        public String getPath() {
            return path;
        }

        public int getIndex() {
            return index;
        }
    }
}
