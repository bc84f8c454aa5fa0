/*
 * Shows one mobile task's detail screen. Header fields come from a serialized record in the
 * launching intent. A GET request to the mobiletask endpoint for that task id then fills two child
 * fragments (own work at index 0, listed works at index 1) and an optional attachment cover. The
 * mCanEdit flag read at launch decides which fragment is visible first and whether the bottom bar
 * that opens the edit screen is shown. Pull-to-refresh, a successful return from the edit screen,
 * and a resume after an interrupted load all call initDatas again, coordinated through the shared
 * mLoading and mReloadOnResume flags.
 */
package com.ralrano.model.mobiletask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshScrollView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is also its own click listener, so every clickable view registered in initViews is
 * handled in onClick by comparing the view reference.
 */
public class MPSMobileTaskDetailPager extends BaseActivity implements View.OnClickListener{
    private VolleyRequestHelper mRequestHelper;
    private ImageView mBack,mPlayIcon;
    private TextView mTitle, mDate, mCreator,mDescription,mGoodAlone;
    private LearnRecordEntity.Results mResults;
    private boolean mCanEdit;
    public static final String TAG = "PlanTaskLeanerPager";
    private RoundedImageView mCoverImage;
    private PullToRefreshScrollView mScrollView;
    private LinearLayout mBottomLayout,mGoodLayout;
    /**
     * Task fields copied from the intent record in onCreate, except the attachment pair, which
     * comes from each successful response; mTaskId gates every network load and the rest are
     * forwarded to the edit screen.
     */
    private String mTaskTitle,mTaskCreator,mTaskDate,mTaskDescription,mTaskId,mAttachmentUrl,mAttachmentIcon,mRatioTaskId,mUserTask,mUserTaskId;
    private MPSWaitDialog mDialog;
    // 请求成功时, 返回的数据
    private JSONArray mGoodJsonArr, mMineJsonArr;
    private Context mContext;
    /**
     * Always holds two fragments in a fixed order, own work then listed works; the casts in
     * initDatas and onClick depend on that order.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Index of the fragment currently shown; compared with a target index to pick the slide
     * direction.
     */
    private int mCurrentStepIndex;
    private LinearLayout tabLay0, tabLay1;
    private TextView mTab0, mTab1;
    private RelativeLayout mConverLayout;
    private boolean mIsFireTask;
    /**
     * mLoading is true from request start until a callback or dialog cancel; mReloadOnResume
     * records that onPause cut off a load.
     */
    private boolean mLoading, mReloadOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_task_detail);
        mRatioTaskId = getIntent().getStringExtra("ratio_task_id");
        mIsFireTask = getIntent().getBooleanExtra("is_fire_task", false);
        mResults = (LearnRecordEntity.Results) this.getIntent().getSerializableExtra("results");
        if (mResults != null) {
            mTaskTitle = mResults.getTitle();// 计划名称
            // Precondition: when a record is passed, its content list has at least one entry,
            // since creator, description and both ids are read from entry 0.
            mTaskCreator = ((LearnRecordEntity.ResultContents) mResults.getContent().get(0)).getContent().getCreator();
            mTaskDate = mResults.getRelease_time();
            mTaskDescription = ((LearnRecordEntity.ResultContents) mResults.getContent().get(0)).getContent().getDescription();
            // The id becomes a string by concatenation; it is the only value initDatas checks
            // before requesting, so without a record no load is made.
            mTaskId = ((LearnRecordEntity.ResultContents) mResults.getContent().get(0)).getContent().getId() + "";
            mUserTask = mResults.getTask() + "";
            mUserTaskId = ((LearnRecordEntity.ResultContents) mResults.getContent().get(0)).getId() + "";
        }
        mCanEdit = getIntent().getBooleanExtra("mCanEdit", false);
        initViews();
        initDatas();
    }

    protected void initViews() {
        mContext = this;
        // 1. 配置网络请求
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The cancel callback aborts the pending request and clears mLoading, so a following
        // onPause does not schedule a reload.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();// 请求取消
                        mLoading = false;
                    }
                });
        tabLay0 = (LinearLayout) findViewById(R.id.ll_mine_layout);
        tabLay1 = (LinearLayout) findViewById(R.id.ll_good_layout);
        mConverLayout = (RelativeLayout) findViewById(R.id.plan_do_work_layout);
        mCoverImage = (RoundedImageView) findViewById(R.id.plantask_mediaicon);
        mBack = (ImageView) findViewById(R.id.plan_back);
        mPlayIcon = (ImageView) findViewById(R.id.play_icon);
        mBottomLayout = (LinearLayout) findViewById(R.id.rl_bottom);
        mGoodLayout = (LinearLayout) findViewById(R.id.slidingTabStrip);
        mTitle = (TextView) findViewById(R.id.plan_task_title);
        mDate = (TextView) findViewById(R.id.plan_date);
        mCreator = (TextView) findViewById(R.id.plan_creator);
        mDescription = (TextView) findViewById(R.id.plan_description);
        mScrollView = (PullToRefreshScrollView)findViewById(R.id.refresh_scrollView);

        // Pull-to-refresh stamps the current time as the last-updated label and reloads; the
        // request callbacks in initDatas end the refresh animation.
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(MPSMobileTaskDetailPager.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);// 更新时间
                initDatas();// 刷新数据
            }
        });

        mTab0 = (TextView) findViewById(R.id.tab0);
        mTab1 = (TextView) findViewById(R.id.tab1);
        mGoodAlone = (TextView) findViewById(R.id.tv_good_alone);

        // For the two package ids tested here, the listed-works labels show a count that starts at
        // (0) and is updated in the success callback.
        if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
            mTab1.setText(this.getString(ralrano.core.R.string.plantask_good_task) + "(0)");
            mGoodAlone.setText(this.getString(ralrano.core.R.string.plantask_good_task) + "(0)");
        }
        // Editable mode hides the tab strip and shows the standalone label plus the bottom bar
        // that opens the edit screen; otherwise tabs are shown with tab 0 in the highlight color
        // and tab 1 black.
        if (mCanEdit) {
            mGoodLayout.setVisibility(View.GONE);
            mGoodAlone.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            mGoodLayout.setVisibility(View.VISIBLE);
            mGoodAlone.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
            mTab0.setTextColor(Color.parseColor("#d0021b"));
            mTab1.setTextColor(Color.parseColor("#000000"));
        }

        if (mResults != null) {
            mTitle.setText(mTaskTitle);
            mCreator.setText(this.getString(ralrano.core.R.string.plantask_from) + mTaskCreator);
            mDate.setText(GKUtils.getFormatDate(this, mTaskDate));
            mDescription.setText(mTaskDescription);
        }
        mFragments.add(new MobileTaskMineFragment());
        mFragments.add(new MobileTaskGoodFragment());
        // Start index matches the fragment left visible below: 1 when editable, 0 otherwise.
        if (mCanEdit) {
            mCurrentStepIndex = 1;
        } else {
            mCurrentStepIndex = 0;
        }
        // Both fragments are added once in one transaction and one is hidden at once, so later
        // switches only show or hide them.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.ll_contain, mFragments.get(0));
        ft.add(R.id.ll_contain, mFragments.get(1));
        ft.hide(mCanEdit ? mFragments.get(0) : mFragments.get(1));
        ft.commitAllowingStateLoss();
        mBack.setOnClickListener(this);
        tabLay0.setOnClickListener(this);
        tabLay1.setOnClickListener(this);
        mConverLayout.setOnClickListener(this);
        mBottomLayout.setOnClickListener(this);

    }

    /**
     * Calls onPause on the outgoing fragment and onResume on an already added target directly,
     * then shows the target; ft is committed only after showFragment has updated
     * mCurrentStepIndex.
     */
    public void switchToFragment(int index) {
        Fragment fragment = mFragments.get(index);
        FragmentTransaction ft = getFragmentTransaction(index);
        mFragments.get(mCurrentStepIndex).onPause();
        if (fragment.isAdded()) {
            fragment.onResume();
        } else {
            ft.add(R.id.ll_contain, fragment);
        }
        showFragment(index);
        ft.commitAllowingStateLoss();
    }

    /**
     * Commits a separate transaction per fragment, showing the one at index and hiding the rest,
     * then records index as current. Direction is computed before mCurrentStepIndex changes, so
     * all these transactions use the same animation.
     */
    private void showFragment(int index) {
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            FragmentTransaction ft = getFragmentTransaction(index);
            if (index == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commitAllowingStateLoss();
        }
        mCurrentStepIndex = index;
    }

    // 设置切换Fragment的动画
    private FragmentTransaction getFragmentTransaction(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Moving to a higher index slides in from the right; an equal or lower index slides in
        // from the left. Example: current 0, target 1 gives right-in and left-out.
        if (index > mCurrentStepIndex) {
            ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
        } else {
            ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
        }
        return ft;
    }

    // 获取指定id的任务详情: 我的作品、优秀作品和附件
    protected void initDatas() {
        // Requests only when a task id exists; the dialog and mLoading are set before sending so
        // onPause can tell a load is pending.
        if (!GeneralTools.isEmpty(mTaskId)) {
            mDialog.show();
            mLoading = true;
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mDialog.dismiss();
                    mLoading = false;
                    mScrollView.onRefreshComplete();
                    if (response != null) {
                        try {
                            // optJSONArray gives null for a missing key, and that null is passed
                            // on to both fragments' refreshList.
                            mGoodJsonArr = response.optJSONArray("its_works");
                            mMineJsonArr = response.optJSONArray("my_work");
                            if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
                                if(mGoodJsonArr!=null){
                                    // Example: a response with three listed works sets both labels
                                    // to the string resource followed by (3).
                                    String goodTask = getString(ralrano.core.R.string.plantask_good_task)+"("+ mGoodJsonArr.length()+")";
                                    mTab1.setText(goodTask);
                                    mGoodAlone.setText(goodTask);
                                }
                            }

                            MobileTaskGoodFragment gFragment = (MobileTaskGoodFragment)mFragments.get(1) ;
                            gFragment.refreshList(mGoodJsonArr);
                            MobileTaskMineFragment mFragment = (MobileTaskMineFragment)mFragments.get(0) ;
                            mFragment.refreshList(mMineJsonArr);
                            // A missing key yields an empty string, which showAttachment treats as
                            // no attachment, the same as the text null.
                            mAttachmentUrl = response.optString("res_url");
                            mAttachmentIcon = response.optString("big_cover");
                            showAttachment(mAttachmentUrl,mAttachmentIcon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    mLoading = false;
                    mScrollView.onRefreshComplete();
                    // A 401 or 403 shows the token-expired alert, any other status shows nothing,
                    // and only errors with no network response show the failure toast.
                    if (error != null && error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        if (code == 401 || code == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(
                                    MPSMobileTaskDetailPager.this);
                        }
                    }else{
                        GeneralTools.showToast(MPSMobileTaskDetailPager.this,
                                ralrano.core.R.string.plantask_getdata_failed);
                    }
                }
            };

            // Example: task id 42 requests the configured host followed by
            // mobile/learner/mobiletask/42/, using the shared timeout.
            mRequestHelper.getJSONObject4Get(
                    AppConfig.getHost() + "mobile/learner/mobiletask/" + mTaskId + "/",
                    AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }


    /**
     * Hides the cover area when there is no URL; otherwise sets a placeholder drawable first, then
     * loads the remote image into the same view.
     */
    private void showAttachment(String resUrl,String big_cover){
        if(GeneralTools.isEmpty(resUrl)||"null".equals(resUrl)){
            mConverLayout.setVisibility(View.GONE);
        }else{
            mConverLayout.setVisibility(View.VISIBLE);
            if(isAttachmentVideo(resUrl)){
                mCoverImage.setImageResource(R.drawable.plantask_thumb_small);
                mCoverImage.setVisibility(View.VISIBLE);
                mPlayIcon.setVisibility(View.VISIBLE);
                // Without a cover URL, a fixed query suffix is appended to the video URL and that
                // address is loaded as the thumbnail.
                if(GeneralTools.isEmpty(big_cover)||"null".equals(big_cover)){
                    MPSImageLoader.showHttpImage(resUrl + "?vframe/jpg/offset/1/w/120/h/80", mCoverImage);
                }else{
                    MPSImageLoader.showHttpImage(big_cover, mCoverImage);
                }
            }else{
                mCoverImage.setImageResource(R.drawable.display_image_onerror);
                mCoverImage.setVisibility(View.VISIBLE);
                mPlayIcon.setVisibility(View.GONE);
                MPSImageLoader.showHttpImage(resUrl, mCoverImage);
            }
        }
    }

    /**
     * Only a case-insensitive .png or .jpg ending counts as an image; every other URL, including
     * .jpeg or .gif, is treated as video. Example: photo.JPG lowercases to photo.jpg and returns
     * false.
     */
    private boolean isAttachmentVideo(String attachmentUrl){
        if(attachmentUrl.toLowerCase().endsWith(".png")){
            return false;
        }else if(attachmentUrl.toLowerCase().endsWith(".jpg")){
            return false;
        }else{
            return true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page cancels any request still in flight; it is sent again on resume.
        mRequestHelper.cancelRequest();// 请求取消
        // A request cut off here is flagged for reload, and its dialog and refresh animation are
        // closed since no callback will arrive to close them.
        if (mLoading) {
            mLoading = false;
            mReloadOnResume = true;
            mDialog.dismiss();
            mScrollView.onRefreshComplete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reissues the load interrupted by onPause; the flag is cleared first so one interruption
        // yields one reload.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            initDatas();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps arriving too soon after the previous one are ignored.
        if(!GKUtils.isFastDoubleClick()){
            if (v == mBack) {
                finish();
            } else if (v == mBottomLayout) {// 做作业
                Intent intent = new Intent(mContext, MobileTaskEditPager.class);
                intent.putExtra("title", mTaskTitle);
                intent.putExtra("description", mTaskDescription);
                intent.putExtra("taskId", mTaskId);
                intent.putExtra("usertask", mUserTask);
                intent.putExtra("usertaskId", mUserTaskId);
                intent.putExtra("ratio_task_id",mRatioTaskId);
                // The request code must match the check in onActivityResult, or the return is not
                // handled.
                startActivityForResult(intent, 14);
            } else if (v == tabLay0) {
                mTab0.setTextColor(Color.parseColor("#d0021b"));
                mTab1.setTextColor(Color.parseColor("#000000"));
                switchToFragment(0);
            } else if (v == tabLay1) {
                mTab0.setTextColor(Color.parseColor("#000000"));
                mTab1.setTextColor(Color.parseColor("#d0021b"));
                switchToFragment(1);
                // Refills the listed-works fragment from the cached array right after switching,
                // so it shows the last response.
                MobileTaskGoodFragment gFragment = (MobileTaskGoodFragment)mFragments.get(1) ;
                if(gFragment != null ){
                    gFragment.refreshList(mGoodJsonArr);
                }

            }else if(v == mConverLayout){
                // The same URL test as showAttachment picks the viewer: the video player with
                // network playback, otherwise the gesture image pager.
                if(isAttachmentVideo(mAttachmentUrl)){// display media
                    Intent intent = new Intent(this, ActivityVideoPlayer.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("video_url", mAttachmentUrl);
                    bundle.putString("play_type", "network");
                    bundle.putBoolean("update_ratio_able", false);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else{
                    Intent intent = new Intent(this, MPSGestureImagePager.class);
                    intent.putExtra("image_path", mAttachmentUrl);
                    intent.putExtra("image_type", 1);
                    startActivity(intent);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful edit the screen turns read-only: tabs shown, bottom bar hidden, own
        // work selected. mCurrentStepIndex is set to 0 before switchToFragment, so the switch
        // animates as a backward move.
        if (resultCode == Activity.RESULT_OK && requestCode == 14) {
            mCanEdit = false;
            mCurrentStepIndex = 0;
            mBottomLayout.setVisibility(View.GONE);
            mGoodLayout.setVisibility(View.VISIBLE);
            mGoodAlone.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
            mTab0.setTextColor(Color.parseColor("#d0021b"));
            mTab1.setTextColor(Color.parseColor("#000000"));
            switchToFragment(0);

            // Reloads so both lists and the attachment reflect the server state after the edit.
            initDatas();

            // With a ratio task id, a registered listener is told the task changed: fire tasks
            // report a config change with 100 and the user task id, others pass the ratio task id.
            if(!GeneralTools.isEmpty(mRatioTaskId)){
                OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                if(listener != null ){
                    if(mIsFireTask){
                        listener.onSingleTaskConfigChanged(false,true,100,mUserTaskId);
                    }else{
                        listener.onSingleTaskChanged(mRatioTaskId);
                    }
                }

                // For one package id a second listener registry is notified in the same way.
                if(AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())){
                    OnSingleTaskChangedListener listener1 = (OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener();
                    if(listener1 != null){
                        if(mIsFireTask){
                            listener1.onSingleTaskConfigChanged(false,true,100,mUserTaskId);
                        }else{
                            listener1.onSingleTaskChanged(mRatioTaskId);
                        }
                    }
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
