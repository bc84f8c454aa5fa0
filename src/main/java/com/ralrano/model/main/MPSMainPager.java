/*
 * Acts as the main screen: a sliding-menu activity whose content area swaps fragments, picked per
 * AppConfig package, with a menu fragment behind it. On each resume it requests the pending-task
 * count and the new-message count and passes them to the menu and to the starting content
 * fragment. It then acts on at most one push flag. The head-image flow runs in order: pick a
 * picture, crop it to a fixed file, request an upload token, upload the file, then PUT the
 * resulting URL to the user record. One wait dialog covers every network step of that flow. The
 * class also applies skins through the static theme proxy and schedules a one-shot reminder alarm.
 */
package com.ralrano.model.main;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseSlidingActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.history.MPSHistoryPager;
import com.ralrano.model.home.MPSHomeFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.MidhMainFragment;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.slidingmenu.lib.SlidingMenu;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSMainPager extends BaseSlidingActivity implements OnThemeChangeListener {
    public static final String TAG = MPSMainPager.class.getSimpleName();
    // 主题变更监听
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnThemeChangeListener.class);

    /**
     * Read and reset in onResume. Each flag is set back to false before its screen opens, so one
     * push opens one screen. Only the first true flag, in the order task, zhiliao, history, is
     * handled per resume; the others wait for the next resume.
     */
    public static boolean jpushOpenTask = false;
    public static boolean jpushOpenZhiliao = false;
    public static boolean jpushOpenHistory = false;

    // HOME/最近任务键时设为true，锁屏时设为false
    public static boolean mShouldReportLogin = false;

    private int mTotalCount;// 待办和知了未读消息数量
    /**
     * Overwritten by each successful homepage-info response with its "count" value. optInt gives 0
     * when the key is missing.
     */
    private int mTaskCount;// 待办任务数量
    private int mZhiliaoCount;// 新知了数量

    private SlidingMenu mSlidingMenu;
    private MPSSlideMenuFragment mMenuContentFrg;
    /**
     * The starting content fragment created in onCreate. showMainFrame returns to it, and onResume
     * and the count callbacks check its type to decide which home-screen methods to call.
     */
    private Fragment mContentFrg;
    /**
     * Tag of the fragment now shown. switchContent finds and hides the fragment under this tag
     * before showing the next one, and onKeyDown reads it to route the back key.
     */
    private String mContentTag;

    /**
     * Static, so it survives across instances of the activity until onDestroy clears it.
     */
    public static List<String> mHasSubmitCommentNoticeIds = new ArrayList<String>(); // 已评论的公告记录列表

    /**
     * A single wait dialog shared by the head-image upload chain. The final response and every
     * failure branch dismiss it. Cancelling it cancels all requests made through mRequestHelper.
     */
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    /**
     * True only until the guide is first opened. onCreate writes false to preferences before
     * starting the guide, so the guide appears once.
     */
    private boolean showGuidePager;

    private RelativeLayout mRootView;    // 主题背景
    private ImageView mHeadImage;        // 头像图片
    private ImageView mOverlayImage;    // 头像前景文字

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    public int getTaskCount() {
        return mTaskCount;
    }

    public void setTaskCount(int taskCount) {
        this.mTaskCount = taskCount;
    }

    public int getZhiliaoCount() {
        return mZhiliaoCount;
    }

    public void setZhiliaoCount(int zhiliaoCount) {
        this.mZhiliaoCount = zhiliaoCount;
    }

    /**
     * Order matters here. setTheme runs before setContentView so the theme applies to the inflated
     * layout. initComponents runs after setContentView because it looks up views. The single
     * transaction first hides any fragments the manager already holds, such as ones restored after
     * recreation, and then adds or shows the content and menu fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(MPSApplication.instance().getAppConfig().getMainThemeResId());
        setContentView(R.layout.mainpager_content_frame);
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())) {
            // The home-key receiver is registered only for MIDH_PACKAGE. onDestroy uses the same
            // check to unregister it, so the two stay paired.
            registerReceiver(mHomeWatcherReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        initComponents();
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        // getFragments may return null when nothing is attached yet; the check skips hiding in
        // that case.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                tr.hide(fragment);
            }
        }
        if (mContentFrg == null) {
            // Both MIDH packages start on MidhMainFragment; every other package starts on
            // MPSHomeFragment. The tag stored here is the one switchContent later uses to find and
            // hide it.
            if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                mContentFrg = new MidhMainFragment();
                mContentTag = MidhMainFragment.TAG;
            } else {
                mContentFrg = new MPSHomeFragment();
                mContentTag = MPSHomeFragment.TAG;
            }
        }
        if (mContentFrg.isAdded()) {
            tr.show(mContentFrg);
        } else {
            tr.add(R.id.content_frame, mContentFrg, mContentTag);
        }
        // The behind view that holds R.id.menu_frame is set before commit, so the container exists
        // when the menu fragment is added there.
        setBehindContentView(R.layout.mainpager_slidemenu_frame);
        if (mMenuContentFrg == null) {
            mMenuContentFrg = new MPSSlideMenuFragment();
        }
        if (mMenuContentFrg.isAdded()) {
            tr.show(mMenuContentFrg);
        } else {
            tr.add(R.id.menu_frame, mMenuContentFrg, null);
        }
        // Does not throw if state was already saved. In that case the transaction may not be
        // restored after process death.
        tr.commitAllowingStateLoss();

        // Runs on every onCreate and replaces any pending reminder alarm with a fresh one.
        setAlarmData();

        // Midh屏蔽MainGuidePager显示
        if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            // The guide flag lives in its own "GuideConfig" preference file, and a missing key
            // reads as true. For CCFALM_PACKAGE the flag is read but never cleared, so the guide
            // never opens and the flag stays true.
            SharedPreferences pref = getSharedPreferences("GuideConfig", MODE_PRIVATE);
            showGuidePager = pref.getBoolean("ShowGuidePager", true);
            if (showGuidePager && !AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
                pref.edit().putBoolean("ShowGuidePager", false).commit();
                Intent intent = new Intent(this, MPSMainGuidePager.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Called from onCreate after setContentView. The view lookups must come before
     * dealWithHeadImage and onThemeChanged, because both touch mRootView, mHeadImage and
     * mOverlayImage.
     */
    private void initComponents() {
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels every pending request on this helper, including the
        // token request and the user PUT of the head-image chain.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();  // 取消一切网络请求
            }
        });
        // Started on each create; the back-key confirmation in onKeyDown stops it before finishing
        // the activity.
        startService(new Intent(this, NetStateService.class));
        // midh测试包不检测版本
        if (!AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage()))
            GeneralTools.checkAPKVersion(this);
        GeneralTools.initPush(this);

        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // The behind offset is the width of the content strip left visible while the menu is open.
        // The menu scrolls at the same rate as the content (scale 1.0), and a swipe anywhere on
        // the content can open it.
        mSlidingMenu.setBehindOffset(getResources().getDimensionPixelSize(ralrano.core.R.dimen.default_actioncontentview_menu_width));
        mSlidingMenu.setBehindScrollScale(1.0f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        mRootView = (RelativeLayout) this.findViewById(R.id.root_view);
        mHeadImage = (ImageView) this.findViewById(R.id.head_image);
        mOverlayImage = (ImageView) this.findViewById(R.id.overlay_image);
        if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            // Both MIDH packages skip loading the head image. Their mHeadImage keeps its layout
            // default until switchContent or onThemeChanged changes its visibility.
            dealWithHeadImage();
        }
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            int skinId = Preferences.getInt("skin_id", 0);
            // Only FUTURE_PACKAGE applies a stored skin at startup. It reads "skin_id", and 0 when
            // unset falls to that branch's default skin.
            onThemeChanged(skinId);
        }
    }

    /**
     * 处理左下角用户头像
     */
    public void dealWithHeadImage() {
        // An empty stored URL, including the "" default, skips the download. Otherwise the bitmap
        // is fetched off the main thread by DealWithHeadImageTask.
        String imageUrl = Preferences.getString("icon", "");
        if (!GeneralTools.isEmpty(imageUrl)) {
            new DealWithHeadImageTask(imageUrl).execute();
        }
    }

    /**
     * 菜单切换
     */
    public synchronized void switchContent(Fragment fragment, String tag) {
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(mContentTag);
        if (currentFragment != null) {
            tr.hide(currentFragment);
        }
        // On every package except YIXIN_PACKAGE, the task, news and history fragments hide their
        // category view on entry. On YIXIN_PACKAGE the task and history fragments show it instead,
        // and the news fragment is left alone. Each hook casts the passed fragment, so the tag and
        // the fragment type must match.
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
            if (tag == MPSTaskFragment.TAG && mContentTag != MPSTaskFragment.TAG) {
                MPSTaskFragment taskfragment = (MPSTaskFragment) fragment;
                taskfragment.getCategoryViewMiss();
            }
            if (tag == MPSNewsFragment.TAG && mContentTag != MPSNewsFragment.TAG) {
                MPSNewsFragment newsfragment = (MPSNewsFragment) fragment;
                newsfragment.getCategoryViewMiss();
            }
            if (tag == MPSHistoryFragment.TAG && mContentTag != MPSHistoryFragment.TAG) {
                MPSHistoryFragment historyfragment = (MPSHistoryFragment) fragment;
                historyfragment.getCategoryViewMiss();
            }
        } else {
            // 一信版本的处理:
            if (tag == MPSTaskFragment.TAG && mContentTag != MPSTaskFragment.TAG) {
                MPSTaskFragment taskfragment = (MPSTaskFragment) fragment;
                taskfragment.getCategoryViewShow();
            }
            if (tag == MPSHistoryFragment.TAG && mContentTag != MPSHistoryFragment.TAG) {
                MPSHistoryFragment historyfragment = (MPSHistoryFragment) fragment;
                historyfragment.getCategoryViewShow();
            }
        }
        // Updated before the add so that the next call finds this fragment under its tag and hides
        // it.
        mContentTag = tag;
        if (fragment.isAdded()) {
            tr.show(fragment);
        } else {
            tr.add(R.id.content_frame, fragment, tag);
        }
        tr.commitAllowingStateLoss();
        getSlidingMenu().showContent();
        // The head image is visible only on the home fragment with theme_id 0. For example,
        // switching to the home tag with theme_id 2, or to any other tag, hides it.
        if (MPSHomeFragment.TAG.equals(tag)) {
            int theme = Preferences.getInt("theme_id", 0);
            if (theme == 0) { // 只有默认主题的首页才显示用户头像
                mHeadImage.setVisibility(View.VISIBLE);
            } else {
                mHeadImage.setVisibility(View.GONE);
            }
        } else {
            mHeadImage.setVisibility(View.GONE);
        }
        // 选择menu
        if (mMenuContentFrg != null) {
            // Keeps the menu's highlighted icon in step with the tag just shown.
            mMenuContentFrg.switchIconState(tag);
        }
    }


    /**
     * Shows the starting content again (the home that the older screens' home button returns to).
     */
    public void showMainFrame() {
        // Uses the tag the fragment was added with in onCreate, which matches mContentTag's
        // starting value.
        switchContent(mContentFrg, mContentFrg.getTag());
    }

    @Override
    protected void onResume() {
        // Both count requests go out on every resume, so labels refresh after returning from other
        // screens.
        super.onResume();
        JPushInterface.onResume(this);
        // 获取紧急的待办任务和新知了数量
        getTotalCountAndUrgentTask();
        getTotalZhiliaoCount();
        // 首页非首次加载时重新获取GEI信息
        if (mContentFrg != null && mContentFrg instanceof MPSHomeFragment) {
            if (!((MPSHomeFragment) mContentFrg).isFirstGetGeiInfo()) {
                ((MPSHomeFragment) mContentFrg).getGEIInfo();
            }
        }

        if (jpushOpenTask) {
            jpushOpenTask = false;
            // 展示待办的任务列表
            String tag = MPSTaskFragment.TAG;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new MPSTaskFragment();
            }
            switchContent(fragment, tag);
        } else if (jpushOpenZhiliao) {
            jpushOpenZhiliao = false;
            // 展示知了
            String tag = MPSZhiliaoFragment.TAG;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new MPSZhiliaoFragment();
            }
            switchContent(fragment, tag);
        } else if (jpushOpenHistory) {
            jpushOpenHistory = false;
            // History opens as a separate activity rather than as a content fragment, so
            // mContentTag is left unchanged.
            Intent intent = new Intent(this,MPSHistoryPager.class);
            startActivity(intent);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }


    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; that exception is only
        // printed here.
        super.onDestroy();
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())) {
            try {
                if (mHomeWatcherReceiver != null) {
                    unregisterReceiver(mHomeWatcherReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The theme proxy and the commented-notice list are static, so they are reset when this
        // activity is destroyed rather than carried into the next instance.
        listeners.removeAllListeners();
        mHasSubmitCommentNoticeIds.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the new intent so later getIntent calls return it; nothing in this class
        // reads it.
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 both feed startPhotoZoom, which starts request 2. Code 0 uses the
        // URI held by SettingUserView, and code 1 uses the URI returned in the result intent.
        // Their result codes are not checked; each proceeds whenever its URI source is non-null.
        switch (requestCode) {
            case 0: {
                if (SettingUserView.getPhotoUri() != null)
                    startPhotoZoom(GeneralTools.getImageContentUri(this, SettingUserView
                            .getPhotoUri()));
                break;
            }
            case 1: {
                // A null result intent skips the crop entirely.
                if (data != null)
                    startPhotoZoom(GeneralTools.getImageContentUri(this, data.getData()));
                break;
            }
            case 2: {
                // IMAGE_FILE_LOCATION is assigned in startPhotoZoom, which is the call that starts
                // request 2; a recreated activity falls back to the same fixed path.
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (IMAGE_FILE_LOCATION == null) {
                    IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
                }
                File file = new File(IMAGE_FILE_LOCATION);
                if (file.exists()) {
                    uploadHeadImg(IMAGE_FILE_LOCATION);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * An instance field, so it is null in a recreated activity. This is why case 2 rebuilds the
     * same fixed path before reading the file.
     */
    private String IMAGE_FILE_LOCATION;
    private final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * 裁剪所选图片作为头像
     */
    public void startPhotoZoom(Uri uri) {
        // One fixed file on external storage, so each crop overwrites the previous one.
        IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
        File temp = new File(IMAGE_FILE_LOCATION);
        Uri mPhotoUri = Uri.fromFile(temp);
        // Requests a square 256x256 JPEG crop written to the file, with return-data false, so
        // onActivityResult reads the image from the file and not from intent extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", mPhotoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        // Request code 2 is the one onActivityResult treats as a finished crop.
        startActivityForResult(intent, 2);
    }

    private void uploadHeadImg(String path) {
        getUploadToken(path);
    }

    /**
     * First network step of the upload chain. The wait dialog shown here stays up until
     * submitHeadImg gets its response or any step fails. A response without a "detail" object
     * counts as a failure.
     */
    private void getUploadToken(final String localPath) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && response.optJSONObject("detail") != null) {

                    // optString yields "" when "token" is missing, and that value is still passed
                    // on to the upload.
                    String token = response.optJSONObject("detail").optString("token");
                    uploadExamResouce(token, localPath);
                } else {
                    mDialog.dismiss();
                    GeneralTools.showToast(MPSMainPager.this, ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                GeneralTools.showToast(MPSMainPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void uploadExamResouce(String token, final String localPath) {
        // The upload key is the MD5 of AppConfig.getToken() plus the file extension taken from the
        // last dot onward. For the crop file the path ends in "/gikoo_temp.jpg", so the key ends
        // in ".jpg". The same token gives the same key on each upload.
        String key_name = EncryptUtil.getMD5String(AppConfig.getToken())
                + localPath.substring(localPath.lastIndexOf("."));

        QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
        uploadHelper.upload(localPath, key_name, token, new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(final int percent) {

            }

            @Override
            public void onCompletion(String refUrl) {
                // An empty refUrl closes the dialog without a message and does not call
                // submitHeadImg.
                if (!GeneralTools.isEmpty(refUrl)) {
                    submitHeadImg(refUrl);
                } else {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onError() {
                mDialog.dismiss();
                Toast.makeText(MPSMainPager.this, ralrano.core.R.string.upload_video_failed,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
                mDialog.dismiss();
                Toast.makeText(MPSMainPager.this, ralrano.core.R.string.upload_video_failed,
                        Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void submitHeadImg(final String headUrl) {
        // ue_id defaults to "" when unset. It forms the path segment of the PUT URL.
        String ue_id = Preferences.getString("ue_id", "");
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("icon", headUrl);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Stores and broadcasts the "icon" value from the server response, not headUrl.
                // Each listener is notified only if one is registered on that fragment's proxy.
                if (response != null) {
                    String head = response.optString("icon");
                    Preferences.putString("icon", head);
                    // 通知设置页面头像变更
                    OnHeadChangeListener settingListener = (OnHeadChangeListener) MPSSettingFragment.listeners.getListener();
                    if (settingListener != null) {
                        settingListener.onHeadChanged(head);
                    }
                    // 通知Menu左侧头像变更
                    OnHeadChangeListener slideMenuListener = (OnHeadChangeListener) MPSSlideMenuFragment.listeners.getListener();
                    if (slideMenuListener != null) {
                        slideMenuListener.onHeadChanged(head);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog closes. The stored "icon" preference and both
                // listeners are left unchanged.
                mDialog.dismiss();
            }
        };
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "user/userex/" + ue_id + "/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 获取紧急的待办任务和待办总数
     */
    public void getTotalCountAndUrgentTask() {
        // On success, "count" updates the menu label and, when the start screen is
        // MidhMainFragment, its label too. The first element of "results" is sent to
        // MPSHomeFragment as its urgent task.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mTaskCount = response.optInt("count");
                    if (mMenuContentFrg != null) {
                        mMenuContentFrg.setTaskCountLabel(mTaskCount);
                    }

                    if (mContentFrg != null && mContentFrg instanceof MidhMainFragment) {
                        ((MidhMainFragment) mContentFrg).setTaskCountLabel(mTaskCount);
                    }

                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && mContentFrg != null && mContentFrg instanceof MPSHomeFragment) {
                        // An empty results array gives null here, and that null is passed to
                        // showUrgentTask as-is.
                        JSONObject jsonObj = jsonArr.optJSONObject(0);
                        ((MPSHomeFragment) mContentFrg).showUrgentTask(jsonObj, false);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 status shows the token-expired alert and returns early. Any other
                // error with a non-null VolleyError tells the home fragment the request failed by
                // calling showUrgentTask(null, true).
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401
                            || statusCode == 403) {
                        // token过期，请重新登录
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
                        return;
                    }
                }
                // 请求失败时通知首页
                if (error != null && mContentFrg != null && mContentFrg instanceof MPSHomeFragment) {
                    ((MPSHomeFragment) mContentFrg).showUrgentTask(null, true);
                }
            }
        };
        String url;
        // Only SHUNFENG_PACKAGE uses the custom host and its own endpoint path; all other packages
        // use the V2 host.
        if (AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
            url = AppConfig.getCustomHost() + "notification/shunfeng/learner/homepage/info/";
        } else {
            url = AppConfig.getHostV2() + "notification/learner/homepage/info/";
        }
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 获取新知了数量
     */
    public void getTotalZhiliaoCount() {
        // Only the menu label is updated; the new-message count is not stored in mZhiliaoCount.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // If "detail" is missing, optJSONObject returns null. The resulting
                        // NullPointerException is caught below, so the label keeps its old value.
                        int count = response.optJSONObject("detail").optInt("total");
                        if (mMenuContentFrg != null) {
                            mMenuContentFrg.setZhiliaoCountLabel(count);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 show the token-expired alert. Any other failure is ignored and
                // leaves the label unchanged.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401
                            || statusCode == 403) {
                        // token过期，请重新登录
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMainPager.this);
                        return;
                    }
                }
            }
        };
        String url = AppConfig.getHostV2() + "social/plane/relation/new-message/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press counts; held-key repeats fall through to the default
        // handling. Each path below returns true, so the system back action never finishes the
        // activity directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // First, an open menu is closed instead of leaving the activity.
            if (mSlidingMenu.isMenuShowing() || mSlidingMenu.isSecondaryMenuShowing()) {
                mSlidingMenu.toggle();
                return true;
            }
            if (mContentTag.equals(MPSSettingFragment.TAG)) {
                // The settings fragment handles back itself while it can go back. The lookup
                // assumes a fragment is registered under mContentTag.
                MPSSettingFragment fragment = (MPSSettingFragment) getSupportFragmentManager().findFragmentByTag(mContentTag);
                if (fragment.canGoBack()) {
                    fragment.goBack();
                    return true;
                }
            }
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.login_out_title);
            builder.setMessage(ralrano.core.R.string.login_out_message);
            // Confirming resets MPSApplication.hasShowSuperGuide and stops NetStateService before
            // finishing. Cancel only closes the dialog and keeps the activity.
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                    MPSApplication.hasShowSuperGuide = false;
                    stopService(new Intent(MPSMainPager.this, NetStateService.class));
                    MPSMainPager.this.finish();
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 处理左下角用户头像
     */
    final class DealWithHeadImageTask extends AsyncTask<Void, Bitmap, Bitmap> {
        private String imageUrl;

        public DealWithHeadImageTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(imageUrl);
                bm = BitmapFactory.decodeStream(aURL.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        @TargetApi(16)
        protected void onPostExecute(Bitmap bm) {
            if (bm != null) {
                // setImageAlpha exists from API 16. The check uses > 16, so API 16 itself takes
                // the older setAlpha path. Both take 0 to 255, so 60 is about 24% opacity.
                if (Build.VERSION.SDK_INT > 16) {
                    mHeadImage.setImageAlpha(60);
                } else {
                    mHeadImage.setAlpha(60);
                }
                mHeadImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int sw = GeneralTools.getScreenWidth(MPSMainPager.this);
                int sh = GeneralTools.getScreenHeight(MPSMainPager.this);
                Bitmap  newBM = null;
                // Landscape bitmaps fit the screen width; portrait and square bitmaps fit the
                // height. For example, an 800x600 bitmap uses FIT_TO_WIDTH against the screen's
                // width and height.
                if (bm.getWidth()>bm.getHeight()){
                    newBM = ImageResizer.resize(bm, sw, sh, ResizeMode.FIT_TO_WIDTH);
                }else{
                    newBM = ImageResizer.resize(bm, sw, sh, ResizeMode.FIT_TO_HEIGHT);
                }
                // If the resize returns null, the view keeps whatever image it had before.
                if (newBM != null) {
                    mHeadImage.setImageBitmap(newBM);
                }
            }
        }
    }

    @Override
    public void onThemeChanged(int skinId) {
        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_main_bg);
            mHeadImage.setVisibility(View.GONE);
            mOverlayImage.setVisibility(View.GONE);
        } else if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);
            mHeadImage.setVisibility(View.VISIBLE);
            mOverlayImage.setBackgroundResource(R.drawable.bcvc_overlay);
            mOverlayImage.setVisibility(View.VISIBLE);
        } else if (AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
            mHeadImage.setVisibility(View.VISIBLE);
            mOverlayImage.setBackgroundResource(R.drawable.nuskin_overlay);
            mOverlayImage.setVisibility(View.VISIBLE);
        } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            // 按包名动态查找皮肤资源
            String package_name = AppConfig.getPackage();
            if (skinId == 1) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 2) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 3) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 6) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 5) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 4) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 7) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            } else {
                // 默认背景图
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_default_main_bg", "drawable", package_name));
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_default_overlay", "drawable", package_name));
                mOverlayImage.setVisibility(View.VISIBLE);
            }
        } else {
            if (skinId == 0) { // 通用版本
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
                mHeadImage.setVisibility(View.VISIBLE);
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (skinId == 1) {
                // 道场场景
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
                mHeadImage.setVisibility(View.GONE);
                mOverlayImage.setVisibility(View.GONE);
            } else if (skinId == 2) {
                // 纯白洁净风格
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
                mHeadImage.setVisibility(View.GONE);
                mOverlayImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives ACTION_CLOSE_SYSTEM_DIALOGS and reads its "reason" extra. Home, recent-apps and
     * assist reasons set mShouldReportLogin to true, and lock sets it to false. Any other reason,
     * or a missing one, leaves the flag unchanged.
     */
    private BroadcastReceiver mHomeWatcherReceiver = new BroadcastReceiver() {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
        private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter in onCreate holds only this action, so the check passes for every
            // broadcast delivered here.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    // 短按Home键
                    mShouldReportLogin = true;
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    // 长按Home键 或者 activity切换键
                    mShouldReportLogin = true;
                } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                    // 锁屏
                    mShouldReportLogin = false;
                } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                    // samsung 长按Home键
                    mShouldReportLogin = true;
                }
            }
        }
    };

    /**
     * 设置默认的打开的时间
     */
    private void setAlarmData() {
        // The stored value is minutes since midnight. For example, 570 gives 570/60 = 9 and 570%60
        // = 30, so 09:30. When nothing is stored, 21*60 = 1260 is saved and 21:00 is used.
        int viewTime = Preferences.getInt("my_alarm_id", -1);
        int hour = 21;
        int min = 0;
        if (viewTime != -1) {
            hour = viewTime / 60;
            min = viewTime % 60;
        } else {
            Preferences.putInt("my_alarm_id", 21*60);//默认时间为21点
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        // A time already past today moves to tomorrow. For example, at 22:10 the 21:00 target
        // moves to 21:00 next day.
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }
        // The existing alarm is cancelled first so at most one is pending. The same action and
        // request code 0 let the PendingIntent match the one set below.
        removeAlarmManager(this);
        Intent intent = new Intent("com.gikoomlp.phone.midh.action.alarm.receiver");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //广播一次
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),pi);
    }

    /**
     * Builds a PendingIntent equal to the one in setAlarmData, with the same action and request
     * code 0, so AlarmManager.cancel matches and removes that pending alarm.
     */
    public void removeAlarmManager(Context context){
        Intent intent = new Intent("com.gikoomlp.phone.midh.action.alarm.receiver");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }
}
