/*
 * Shows the user's ongoing tasks in a pull-to-refresh expandable list, fetched page by page from
 * the server and filtered by a category chosen in a drop-down TaskCategoryView. On start it shows
 * any task list cached in ACache at once and then reloads it from the network; onDestroy writes
 * the list back to the cache. The fragment registers in the static MPSMonitorProxy so that other
 * screens can ask it to reload the whole list, refresh one task, update the badge count or reset
 * the category. A single-task refresh replaces that row, or removes it once the task reports
 * completion. Group taps check invalid flags and dependencies before expanding a row or opening a
 * detail screen. The value of AppConfig.getPackage() changes titles, request URLs, cache keys and
 * which buttons are visible.
 */
package com.ralrano.model.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.history.MPSHistoryPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click, scroll, group-click and pull-to-refresh handler, and also the
 * target of the four callback interfaces that the shared proxy forwards.
 */
@SuppressLint("NewApi")
public class MPSTaskFragment extends Fragment implements View.OnClickListener,
        OnTaskRefreshListener, OnCountChangeListener, OnSingleTaskChangedListener,
        AbsListView.OnScrollListener, ExpandableListView.OnGroupClickListener,
        PullToRefreshBase.OnRefreshListener<ExpandableListView>, OnEncampmentChangedListener {

    /**
     * Also passed to AppConfig.getRequestHelper in initViews to obtain the request helper that
     * this fragment uses.
     */
    public static final String TAG = MPSTaskFragment.class.getSimpleName();

    /**
     * Static and shared by every instance. initViews registers this fragment, and onDestroy removes
     * it from the shared proxy.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnTaskRefreshListener.class, OnCountChangeListener.class, OnSingleTaskChangedListener.class, OnEncampmentChangedListener.class);

    /**
     * Built when the fragment is constructed from the stored "ue_id" preference, so each stored
     * user id reads and writes its own cache entry. For the MIDH packages, mMidhTypeCode is
     * appended to keep each page type separate.
     */
    private final String CACHE_KEY = "gk_task_cache_" + Preferences.getString("ue_id", "");

    private ACache mCache = null;

    /**
     * Holds the id of the task that singleTaskRefresh is fetching. It is cleared when that request
     * answers or fails, or when the id is not in the list. It is static and public, so all
     * instances share it.
     */
    public static String mRefreshingTaskId = null;

    /**
     * List footer. onScrollStateChanged makes it visible while a next page loads, and the load
     * callbacks hide it again.
     */
    private View mMoreView;
    /**
     * Category id sent as cat_id when the list loads. It starts empty, and onEncampmentChanged
     * resets it to empty, which is the id that getCategoryDatas gives its synthetic "all" entry.
     */
    public String currentCategoryId = "";

    private VolleyRequestHelper mRequestHelper;
    private RelativeLayout mTitleLeftBtn;
    private ImageView mTitleBackBtn;
    private ImageView mMidhHomeBtn;
    private ImageView mTitleRightBtn;
    private TextView mTitleDropDownBtn;
    private TaskCategoryView mCategoryView;
    private LinearLayout mContain_layout;
    private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mExpandableList;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;

    /**
     * The same list instance is handed to TaskCategoryView, so it is changed in place and then
     * mCategoryView.notifyDataSetChanged() is called rather than being replaced.
     */
    private List<JSONObject> mCategoryDatas;
    /**
     * Created lazily by the first path that has data: the cache load in onViewCreated or either
     * callback of getTaskDatas. It wraps mTaskDatas directly.
     */
    private MPSTaskExpandableListAdapter mListAdapter;
    private BadgeView mBadgeView;
    /**
     * Used only by the FUTURE_PACKAGE branch of getCategoryDatas. It turns true once the user's
     * organisation category has been found in the current response, and it is reset to false after
     * the loop.
     */
    private boolean isFilter = false;
    /**
     * Whether the category drop-down is open. Every open or close path sets it together with the
     * arrow drawable and the list's alpha.
     */
    private boolean mIsShow;
    /**
     * Set at the end of onViewCreated. getCategoryViewShow does nothing until then, because the
     * views it animates do not exist yet.
     */
    private boolean mHasStart;
    /**
     * Written by onScroll and read by onScrollStateChanged when scrolling goes idle.
     */
    private boolean mLastItemVisible;
    private boolean mFromHomeAll;
    /**
     * Guards full reloads and next-page loads. onRefresh, onTaskRefresh and onScrollStateChanged
     * check it. Category selection and onEncampmentChanged call getTaskDatas without checking it.
     */
    private boolean mIsLoading;
    /**
     * Absolute URL of the next page from the last list response. An empty value or the literal
     * string "null" means there is no further page.
     */
    private String mNextUrl;

    /**
     * Backing list of the adapter. The adapter holds this instance, so every change here must be
     * followed by invalidateList for the rows to update.
     */
    private List<JSONObject> mTaskDatas = new ArrayList<JSONObject>();
    /**
     * Ids of tasks that singleTaskRefresh removed as finished. onGroupClick skips dependencies
     * whose id is in this list.
     */
    private List<String> mDeleteTaskIds = new ArrayList<String>();

    /**
     * Position of the last group expanded by a tap, so the next tap on another group can collapse
     * it. It starts at -1 before any tap.
     */
    private int mLastClickGroupPos = -1;
    /**
     * Id of the last tapped task. handleGroupClick uses it in its URL, openGroupTask puts it in
     * the intent extras, and onResume uses it to refresh that task.
     */
    private String mClickedTaskGroupId;
    /**
     * True when the tapped task's plan_type is 10. onResume acts only when this is true, and it is
     * passed to the opened screens.
     */
    private boolean mIsFireTask;
    /**
     * mIsExam, mShouldSubmit, mSubmitRatio and mSubmitId arrive through onSingleTaskConfigChanged.
     * Each group tap resets them, and onResume reads them to decide what to do after returning
     * from a task.
     */
    private boolean mIsExam;
    private boolean mShouldSubmit;
    private int mSubmitRatio;
    private String mSubmitId;
    /**
     * Fixed list URL chosen in initViews for MIDH type codes 1, 2, 3, 4 and 6. When it stays null,
     * getTaskDatas falls back to the category-based URL.
     */
    private String mMidhHttpUrl = null;
    private int mMidhTypeCode = -1; // decides which content the page shows

    /**
     * Cancellable wait dialog shared by every request in this fragment.
     */
    private MPSWaitDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is opened here, before any view exists, so onViewCreated can read the cached
        // list straight away. The later null checks in the cache methods cover the case where this
        // did not happen.
        mCache = ACache.get(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both values default when the fragment is created without arguments: false means the
            // menu button rather than the back button, and -1 matches none of the MIDH type codes.
            mFromHomeAll = bundle.getBoolean("from_home_all", false);
            mMidhTypeCode = bundle.getInt("open_type_code", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_task_content_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first, because it creates mRequestHelper, mExpandableList and mDialog, which
        // the cache load and getTaskDatas below rely on.
        initViews();

        // YIXIN loads no list here. Its category response calls performClick, which opens the
        // drop-down, and the list loads only after the user picks a category.
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
            JSONArray jsonArr = getCacheTaskDatas();
            // Cached rows are shown at once and then refreshed quietly without the wait dialog.
            // With no cache, or an empty cached array, the first load shows the dialog instead.
            if (jsonArr != null && jsonArr.length() != 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    mTaskDatas.add(jsonArr.optJSONObject(i));
                }
                mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
                mExpandableList.setAdapter(mListAdapter);

                getTaskDatas(currentCategoryId, false);
            } else {
                getTaskDatas(currentCategoryId, true);
            }
        }
        mHasStart = true;
    }

    protected void initViews() {
        // Registered before anything else so that proxy callbacks can reach this fragment. The
        // matching removeListener is in onDestroy, and without it the static proxy would keep the
        // destroyed fragment.
        listeners.addListener(this);

        mBadgeView = new BadgeView(getActivity());
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // The third argument makes the dialog cancellable by the user, which triggers the listener
        // below.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        // Cancelling the wait dialog aborts the request in flight. The response
                        // listeners then do not run, so mIsLoading is cleared here.
                        mRequestHelper.cancelRequest();
                        mIsLoading = false;
                    }
                });

        mTitleLeftBtn = (RelativeLayout) getView().findViewById(
                R.id.task_title_left_btn);
        mTitleBackBtn = (ImageView) getView().findViewById(
                R.id.task_title_left_back_btn);
        mMidhHomeBtn = (ImageView) getView().findViewById(R.id.midh_titlebar_left_btn);
        mTitleRightBtn = (ImageView) getView().findViewById(
                R.id.task_title_right_btn);
        mTitleDropDownBtn = (TextView) getView().findViewById(
                R.id.task_title_dropdown_btn);
        mContain_layout = (LinearLayout) getView().findViewById(
                R.id.contain_layout);

        // Seeds the badge with the main page's current total. Later changes arrive through
        // onCountChanged.
        if (getActivity() != null && getActivity() instanceof MPSMainPager) {
            int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
            setCountLabel(totalCount);
        }

        mTitleLeftBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);
        mMidhHomeBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);

        // MIDH packages show only a home button that finishes the activity. Type code 8 also shows
        // the right button, which opens MPSHistoryPager in onClick.
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            mMidhHomeBtn.setVisibility(View.VISIBLE);
            mTitleLeftBtn.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.GONE);
            if (mMidhTypeCode == 8) {
                mTitleRightBtn.setVisibility(View.VISIBLE);
            } else {
                mTitleRightBtn.setVisibility(View.GONE);
            }
        } else {
            mMidhHomeBtn.setVisibility(View.GONE);
            // Opened from the home "all" entry, the page shows a back button instead of the menu
            // button that calls MPSMainPager.showMenu.
            if (mFromHomeAll) {
                mTitleLeftBtn.setVisibility(View.GONE);
                mTitleBackBtn.setVisibility(View.VISIBLE);
            } else {
                mTitleLeftBtn.setVisibility(View.VISIBLE);
                mTitleBackBtn.setVisibility(View.GONE);
            }
        }

        // Must exist before TaskCategoryView is built below, because the view keeps this list
        // reference.
        mCategoryDatas = new ArrayList<JSONObject>();

        if (AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
            mTitleDropDownBtn.setText("课程");
        } else if (AppConfig.getPackage().equals(
                AppConfig.CCFALM_PACKAGE)) {
            mTitleDropDownBtn.setText("待读消息");
        } else if (AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE)) {
            mTitleDropDownBtn.setText("我的");
        } else if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
            mTitleDropDownBtn.setText("目录");
        } else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
            mTitleDropDownBtn.setText("趣学习");
        } else if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            // For every MIDH type except 8, the arrow is removed and the title is made
            // unclickable, so the category drop-down cannot be opened on those pages.
            if (mMidhTypeCode != 8) {
                mTitleDropDownBtn.setCompoundDrawables(null, null, null, null);
                mTitleDropDownBtn.setClickable(false);
            }
            if (mMidhTypeCode == 8) {
                mTitleDropDownBtn.setText("任务");
            } else if (mMidhTypeCode == 1) { //课程的code
                mTitleDropDownBtn.setText("课程");
                // Each type code that sets a URL loads a fixed content filter of up to eight items
                // instead of a category. Codes without a URL, including 8, keep mMidhHttpUrl null
                // and use the category-based URL in getTaskDatas.
                mMidhHttpUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=8&content=course"; //这个url在最后统一判空
            } else if (mMidhTypeCode == 2) { //报名的code
                mTitleDropDownBtn.setText("报名");
                mMidhHttpUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=8&content=applysystem";
            } else if (mMidhTypeCode == 3) { //考试的code
                mTitleDropDownBtn.setText("考试");
                mMidhHttpUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=8&content=newexam";
            } else if (mMidhTypeCode == 4) { //通知的code
                mTitleDropDownBtn.setText("通知");
                mMidhHttpUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=8&content=notice";
            } else if (mMidhTypeCode == 6) { //任易门的code
                mTitleDropDownBtn.setText("任易门");
                mMidhHttpUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=8&content=lightapp";
            } else {
                mTitleDropDownBtn.setText("任务");
            }

        } else {
            mTitleDropDownBtn.setText(getString(ralrano.core.R.string.task_title));
        }

        String url;

        // Same category URL choice as in getCategoryDatas. count=1000 requests the whole category
        // tree in one page.
        if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            url = AppConfig.getCustomHost() + "course/shunfeng/plan/category/?content_type=plan&count=1000";
        } else {
            url = AppConfig.getHost() + "course/category/?content_type=plan&count=1000";
        }

        mCategoryView = new TaskCategoryView(getActivity(), url, mCategoryDatas, mRequestHelper,
                new TaskCategoryView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(String categoryId, String categoryName) {
                        // YIXIN keeps its fixed title instead of showing the chosen category name.
                        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
                            mTitleDropDownBtn.setText(categoryName);
                        }

                        // Reverses the opening fade from onClick and restores the down arrow,
                        // because choosing an item closes the drop-down.
                        ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f)
                                .setDuration(200).start();
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_v4_arrow_fill_down_white);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        mTitleDropDownBtn
                                .setCompoundDrawables(null, null, drawable, null);
                        mIsShow = false;

                        // Collapses the old rows before the data is replaced, so expanded state
                        // does not carry over to the new rows that land at the same positions.
                        for (int i = 0; i < mTaskDatas.size(); i++) {
                            if (mExpandableList.isGroupExpanded(i)) {
                                mExpandableList.collapseGroup(i);
                            }
                        }

                        currentCategoryId = categoryId;
                        // A category change always reloads with the wait dialog, whether or not a
                        // load is already running.
                        getTaskDatas(categoryId, true);
                    }
                });

        mContain_layout.addView(mCategoryView);

        // The request is asynchronous. Its callback only touches mCategoryDatas and mCategoryView,
        // which both exist by now, and for YIXIN the title button.
        getCategoryDatas();

        // The empty view shows a success or failure message. setSuccessEmptyView and
        // setFailedEmptyView switch its icon and text, and the list shows it only while the
        // adapter has no rows.
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(
                R.id.refreshExpandList);
        mExpandableList = mRefreshExpandListView.getRefreshableView();

        // QHTF gets no empty view, so an empty or failed load leaves a blank list there.
        if (!AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
            mExpandableList.setEmptyView(mEmptyRootView);
        }

        mRefreshExpandListView.setOnRefreshListener(this);
        mExpandableList.setOnScrollListener(this);
        mExpandableList.setOnGroupClickListener(this);

        mMoreView = LayoutInflater.from(getActivity()).inflate(
                ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // Added before any adapter is set, because older platform versions reject addFooterView
        // after setAdapter. Passing false keeps the footer from being selectable.
        mExpandableList.addFooterView(mMoreView, null, false);
    }

    /**
     * Replaces the whole task list with the first page for categoryId. Any dialog already showing
     * is dismissed first so that showDialog can open a fresh one. mIsLoading is set here and
     * cleared by the success path or the error listener.
     */
    private void getTaskDatas(String categoryId, boolean showDialog) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (showDialog) {
            mDialog.show();
        }

        mIsLoading = true;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // JSONDataConverter normalises the list response. A null result is treated as
                    // a failed load, and the else branch below handles it.
                    JSONObject jsonObj = JSONDataConverter
                            .convertTaskAndHistoryJson(response);
                    // Stops the pull-to-refresh indicator whichever way the response turns out.
                    mRefreshExpandListView.onRefreshComplete();
                    if (jsonObj != null) {
                        mNextUrl = jsonObj.optString("next"); // 更多链接
                        // A usable next URL only keeps the footer hidden here. The footer becomes
                        // visible only when onScrollStateChanged starts loading that page.
                        if (!GeneralTools.isEmpty(mNextUrl)
                                && !"null".equals(mNextUrl)) {
                            mMoreView.setVisibility(View.GONE);
                        }
                        // Cleared before refilling, so the list is replaced rather than appended.
                        // A count of 0 leaves it empty, and the success empty view then shows.
                        mTaskDatas.clear();
                        // 结果集
                        int count = jsonObj.optInt("count");
                        // The decision uses the converted "count" field, not the length of
                        // "results". A non-zero count with no results array also leaves the list
                        // empty.
                        if (count == 0) {
                            setSuccessEmptyView();
                        } else {
                            JSONArray jsonArr = jsonObj
                                    .optJSONArray("results");
                            if (jsonArr != null) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    mTaskDatas.add(jsonArr
                                            .optJSONObject(i)); // 列表项
                                }
                            }
                        }
                    } else {
                        mNextUrl = "";
                        mMoreView.setVisibility(View.GONE);
                        setFailedEmptyView();
                    }

                    // Whichever path first has data creates the adapter around mTaskDatas. Later
                    // loads only invalidate it, because it already holds this list instance.
                    if (mListAdapter == null) {
                        mListAdapter = new MPSTaskExpandableListAdapter(
                                getActivity(), mTaskDatas, mRequestHelper);
                        mExpandableList.setAdapter(mListAdapter);
                    } else {
                        mListAdapter.invalidateList();
                    }
                    mIsLoading = false;
                    mDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    mDialog.dismiss();
                    mIsLoading = false;
                    mRefreshExpandListView.onRefreshComplete();
                    // The failure view is set, but the old rows stay in mTaskDatas. The failure
                    // view therefore only shows when the list was already empty.
                    setFailedEmptyView();

                    if (mListAdapter == null) {
                        mListAdapter = new MPSTaskExpandableListAdapter(
                                getActivity(), mTaskDatas, mRequestHelper);
                        mExpandableList.setAdapter(mListAdapter);
                    } else {
                        mListAdapter.invalidateList();
                    }

                    // A 401 or 403 response shows the token-expired alert through LogicUtils.
                    // Every other error keeps only the failure view set above.
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance()
                                    .showAlertAfterTokenExpired(getActivity());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        String url;

        // count=6 is the page size for category lists. The MIDH fixed URLs request 8 items per
        // page instead, and their category ignores categoryId.
        if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            url = AppConfig.getCustomHost()
                    + "notification/shunfeng/learner/usertask/ongoing-plan/?count=6&cat_id="
                    + categoryId;
        } else if (!AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            url = AppConfig.getHostV2()
                    + "notification/learner/usertask/ongoing-plan/?count=6&cat_id="
                    + categoryId;
        } else {
            if (GeneralTools.isEmpty(mMidhHttpUrl)) {
                url = AppConfig.getHostV2()
                        + "notification/learner/usertask/ongoing-plan/?count=6&cat_id="
                        + categoryId;
            } else {
                url = mMidhHttpUrl;
            }
        }

        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true,
                success, error);
    }

    /**
     * Appends the page at mNextUrl to mTaskDatas. The caller, onScrollStateChanged, has already
     * set mIsLoading and shown the footer, and both callbacks undo those two steps.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jsonObj = JSONDataConverter
                            .convertTaskAndHistoryJson(response);
                    if (jsonObj != null) {
                        // Overwrites mNextUrl with the following page's link. When the last page
                        // returns an empty or "null" link, further idle scrolls stop loading.
                        mNextUrl = jsonObj.optString("next"); // 更多链接
                        if (!GeneralTools.isEmpty(mNextUrl)
                                && !"null".equals(mNextUrl)) {
                            mMoreView.setVisibility(View.GONE);
                        }
                        // 结果集
                        JSONArray jsonArr = jsonObj.optJSONArray("results");
                        if (jsonArr != null) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                mTaskDatas.add(jsonArr.optJSONObject(i)); // 列表项
                            }
                            // Rows are appended in place, so invalidating the existing adapter is
                            // enough. The adapter must already exist, which holds because a next
                            // URL only comes from an earlier list load.
                            mListAdapter.invalidateList();
                        }
                    } else {
                        // A response the converter rejects ends paging by clearing mNextUrl.
                        mMoreView.setVisibility(View.GONE);
                        mNextUrl = "";
                    }

                    mIsLoading = false;
                    mMoreView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // mNextUrl is left unchanged, so the next time scrolling goes idle at the
                    // bottom the same page is requested again.
                    mIsLoading = false;
                    mMoreView.setVisibility(View.GONE);

                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance()
                                    .showAlertAfterTokenExpired(getActivity());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The server's "next" value is used as the full request URL, with no host prefix added.
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT,
                true, success, error);
    }

    /**
     * Fills mCategoryDatas for the drop-down. Apart from YIXIN, the list starts with a synthetic
     * "all" entry whose id is empty, which loads every category. Server categories are added once
     * the response arrives, and a failed request leaves only that entry.
     */
    private void getCategoryDatas() {
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("id", "");
                jsonObj.put("name", getString(ralrano.core.R.string.task_all));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCategoryDatas.add(jsonObj);
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                JSONArray childrenArray = jsonObj
                                        .optJSONArray("children");
                                if (childrenArray != null) {
                                    // Each parent with children gets a new first child that copies
                                    // the parent's id, type, parent and content_type under the
                                    // "all" name, so choosing it loads the whole parent category.
                                    // For example, parent id 12 with children [A, B] becomes
                                    // children [{id 12, all}, A, B].
                                    JSONObject allJsonObject = new JSONObject();
                                    try {
                                        allJsonObject.put("id", jsonObj
                                                .optInt("id"));
                                        allJsonObject.put("type", jsonObj
                                                .optInt("type"));
                                        allJsonObject.put("parent", jsonObj
                                                .optInt("parent"));
                                        allJsonObject.put("content_type", jsonObj
                                                .optInt("content_type"));
                                        // The name is set only while the fragment is attached,
                                        // because the callback can run after getActivity() has
                                        // become null.
                                        if (MPSTaskFragment.this.isAdded()) {
                                            allJsonObject.put("name",
                                                    MPSTaskFragment.this.getActivity().getString(
                                                            ralrano.core.R.string.task_all));
                                        }

                                        JSONArray newChildrenArray = new JSONArray();
                                        newChildrenArray.put(allJsonObject);
                                        for (int j = 0; j < childrenArray
                                                .length(); j++) {
                                            newChildrenArray.put(childrenArray.get(j));
                                        }
                                        jsonObj.put("children",
                                                newChildrenArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            if (AppConfig.getPackage().equals(
                                    AppConfig.YIXIN_PACKAGE)) {
                                // YIXIN drops the top-level entries named 全部 and 其他 and keeps
                                // every other entry.
                                if (!"全部".equals(jsonObj.optString("name"))
                                        && !"其他".equals(jsonObj.optString("name"))) {
                                    mCategoryDatas.add(jsonObj);
                                }
                            } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
                                // In FUTURE_PACKAGE, a user whose stored role_name is 领导 sees
                                // every category. Any other user is narrowed to the category whose
                                // name matches the stored org_name.
                                if ("领导".equals(Preferences.getString("role_name", ""))) {
                                    mCategoryDatas.add(jsonObj);
                                } else {
                                    String myOrgName = Preferences.getString("org_name", "");
                                    if (myOrgName.equals(jsonObj.optString("name"))) {
                                        if (!isFilter) {
                                            // On the first match the list is cleared, which also
                                            // removes the "all" entry and any categories added
                                            // earlier, and it is refilled with that category's
                                            // children, or the category itself when it has none.
                                            // For example, with results [X, Org, Y]: X is added,
                                            // then Org's children replace everything, and Y is
                                            // skipped because isFilter is now true.
                                            mCategoryDatas.clear();
                                        }
                                        isFilter = true;
                                        JSONArray childrens = jsonObj.optJSONArray("children");
                                        if (childrens != null && childrens.length() > 0) {
                                            for (int j = 0; j < childrens.length(); j++) {
                                                mCategoryDatas.add(childrens.optJSONObject(j));
                                            }

                                        } else {
                                            mCategoryDatas.add(jsonObj);
                                        }
                                    } else {
                                        if (!isFilter) {
                                            mCategoryDatas.add(jsonObj);
                                        }
                                    }
                                }

                            } else {
                                mCategoryDatas.add(jsonObj);
                            }
                        }
                        // Reset after the loop, so a later call through onEncampmentChanged starts
                        // unfiltered.
                        isFilter = false;
                        mCategoryView.notifyDataSetChanged();
                        // Opens the drop-down automatically for YIXIN only. That is how a YIXIN
                        // user reaches the first list load.
                        performClick();
                    }
                }
            }
        };
        // No retry on failure. The drop-down keeps whatever entries were already in the list.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
            }
        };

        String url;

        if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            url = AppConfig.getCustomHost() + "course/shunfeng/plan/category/?content_type=plan&count=1000";
        } else {
            url = AppConfig.getHost() + "course/category/?content_type=plan&count=1000";
        }

        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Shown after a successful load whose count is 0. CCFALM gets its own fixed text, and every
     * other package uses the task_empty string.
     */
    private void setSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
            mEmptyViewDes.setText("太棒了，你没有任何未读的消息呦。");
        } else {
            mEmptyViewDes.setText(ralrano.core.R.string.task_empty);
        }

    }

    /**
     * Used both for network errors and for responses the converter rejects.
     */
    private void setFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // A next page loads only when scrolling stops with the last row visible. Checking on
            // idle rather than in onScroll avoids firing many requests during a fling.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (mLastItemVisible) {
                    boolean hasMore = !GeneralTools.isEmpty(mNextUrl)
                            && !"null".equals(mNextUrl);
                    // mIsLoading is set before the request starts, so repeated idle events while
                    // it runs start nothing new. With no further page and nothing loading, the
                    // footer is simply hidden.
                    if (hasMore && !mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    } else if (!mIsLoading) {
                        mMoreView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer row. For example, first 5 plus 4 visible against 9
        // total gives 9 >= 9, so the end is reached. An empty adapter never counts as the end.
        mLastItemVisible = totalItemCount > 0
                && (firstVisibleItem + visibleItemCount) >= totalItemCount;
    }

    /**
     * Returns true on every path, so the list's default expand or collapse never runs and this
     * method does that work itself. Any exception, such as a row without a content array, is
     * caught, and the tap is then consumed without effect.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        try {
            // Clears the exam and submit settings from an earlier task, so onResume cannot act on
            // stale values after this tap.
            mIsExam = false;
            mShouldSubmit = false;
            mSubmitRatio = 0;
            mSubmitId = null;
            boolean invalid = mTaskDatas.get(groupPosition).optBoolean("invalid");
            if (invalid) {
                showAlertDialog(ralrano.core.R.string.task_has_invalid);
                return true;
            }

            // Each dependency is checked in order, and the first one that blocks the tap shows its
            // dialog and stops. Dependencies already removed as finished, or with status 3, are
            // skipped. Status 4 blocks with task_do_depend_title1.
            JSONArray depends = mTaskDatas.get(groupPosition).optJSONArray("depends");
            if (depends != null && depends.length() > 0) {
                String title = mTaskDatas.get(groupPosition).optString("title");
                for (int i = 0; i < depends.length(); i++) {
                    JSONObject depend = depends.optJSONObject(i);
                    String depId = depend.optString("root_usertask_id");
                    String type = depend.optString("type");
                    String name = depend.optString("name");
                    int status = depend.optInt("status");

                    if (mDeleteTaskIds.contains(depId)) {
                        continue;
                    }

                    if (status == 3) {
                        continue;
                    } else if (status == 4) {
                        showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title1), title, getTipType(type), name));
                        return true;
                    } else {
                        // The dependency is looked up by task id, leaving out the tapped row
                        // itself. If it is not in the loaded list, the user sees
                        // task_do_depend_title3 instead.
                        final int position = getPositionFromSectionId(depId, groupPosition);
                        if (position == -1) {
                            showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title3), title, getTipType(type), name));
                            return true;
                        }

                        // Its ratio is looked up by matching the inner content id, and 0 comes
                        // back when nothing matches. So any value below 100, including a missing
                        // one, offers a dialog that, when confirmed, collapses every group and
                        // expands the dependency's row.
                        int currentRatio = getTaskRatioFromSectionId(depId);
                        if (currentRatio < 100) {
                            String message = String.format(getString(ralrano.core.R.string.task_do_depend_title2), title, getTipType(type), name);
                            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
                            builder.setTitle(ralrano.core.R.string.dialog_general_title);
                            builder.setMessage(message);
                            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

                                @Override
                                public void onPositiveClick(Dialog dialog) {
                                    dialog.dismiss();
                                    for (int i = 0; i < mTaskDatas.size(); i++) {
                                        mExpandableList.collapseGroup(i);
                                    }
                                    if (Build.VERSION.SDK_INT > 14) {
                                        mExpandableList.expandGroup(position, true);
                                    } else {
                                        mExpandableList.expandGroup(position);
                                        mExpandableList.setSelection(position);
                                    }
                                }
                            });
                            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                            builder.create().show();
                            return true;
                        }
                    }
                }
            }

            // Saved for handleGroupClick, the intents built in openGroupTask and the refresh in
            // onResume.
            mClickedTaskGroupId = mTaskDatas.get(groupPosition).optString(
                    "id");
            mIsFireTask = mTaskDatas.get(groupPosition).optInt("plan_type") == 10;

            // The type of the first content item decides the action. mobiletask and lightapp rows
            // open another screen after a server check, and all other rows toggle open in place.
            String taskType = mTaskDatas
                    .get(groupPosition)
                    .optJSONArray("content")
                    .optJSONObject(0)
                    .optString("type");
            if ("mobiletask".equals(taskType)) {
                handleGroupClick(taskType, groupPosition);
            } else if ("lightapp".equals(taskType)) {
                handleGroupClick(taskType, groupPosition);
            } else {
                if (mExpandableList.isGroupExpanded(groupPosition)) {
                    mExpandableList.collapseGroup(groupPosition);
                } else {
                    // Keeps a single row expanded by collapsing the previously tapped group.
                    // mLastClickGroupPos is updated afterwards, even when this tap collapsed a
                    // group.
                    if (mLastClickGroupPos != groupPosition
                            && mExpandableList.isGroupExpanded(mLastClickGroupPos)) {
                        mExpandableList.collapseGroup(mLastClickGroupPos);
                    }
                    // The animated expandGroup(int, boolean) overload is used only above API level
                    // 14. Older devices expand the row and then select it so it scrolls into view.
                    if (Build.VERSION.SDK_INT > 14) {
                        mExpandableList.expandGroup(groupPosition, true);
                    } else {
                        mExpandableList.expandGroup(groupPosition);
                        mExpandableList.setSelection(groupPosition);
                    }
                }

                mLastClickGroupPos = groupPosition;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fetches the tapped task again before opening it. A status of 4 reloads the whole list and
     * shows the test_task_expired toast instead of opening the task.
     */
    private void handleGroupClick(final String taskType, final int groupPosition) {
        mDialog.show();
        final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null && response.optInt("status") == 4) {
                    onTaskRefresh();
                    GeneralTools.showToast(getActivity(), ralrano.core.R.string.test_task_expired);
                } else {
                    openGroupTask(taskType, groupPosition);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                // Any error other than 401 or 403 still opens the task, using the row data that is
                // already loaded.
                openGroupTask(taskType, groupPosition);
            }
        };
        String url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/"
                + mClickedTaskGroupId + "/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);

    }

    /**
     * Builds the intent for the row at groupPosition. mobiletask rows are converted with Gson into
     * LearnRecordEntity.Results and passed whole. lightapp rows pass the name, url, share flag and
     * ids read from content[0] and its nested "content" object. Other task types start nothing.
     */
    private void openGroupTask(String taskType, int groupPosition) {
        if ("mobiletask".equals(taskType)) {
            Gson gson = new Gson();
            LearnRecordEntity.Results results = gson.fromJson(mTaskDatas.get(groupPosition).toString(), LearnRecordEntity.Results.class);
            Intent intent = new Intent(getActivity(), MPSMobileTaskDetailPager.class);
            intent.putExtra("mCanEdit", true);
            intent.putExtra("ratio_task_id", mClickedTaskGroupId);
            intent.putExtra("is_fire_task", mIsFireTask);
            intent.putExtra("results", results);
            startActivity(intent);
        } else if ("lightapp".equals(taskType)) {
            String htmlTitle = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
            String htmlUrl = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
            String chapterId = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("id");
            boolean isShareable = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
            String shareReportId = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");
            Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
            intent.putExtra("html_fromlightapp", true);
            intent.putExtra("html_title", htmlTitle);
            intent.putExtra("html_url", htmlUrl);
            intent.putExtra("html_task_id", mClickedTaskGroupId);
            intent.putExtra("html_chapter_id", chapterId);
            intent.putExtra("html_firetask", mIsFireTask);
            intent.putExtra("html_shareable", isShareable);
            intent.putExtra("html_share_report_id", shareReportId);
            startActivity(intent);
        }
    }

    /**
     * Turns a dependency type into the label used in the dependency messages. Unknown types fall
     * back to the course label, the same one that "course" gets.
     */
    private String getTipType(String type) {
        String rslt = null;
        if ("course".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_course);
        } else if ("exam".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_exams);
        } else if ("survey".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_surveys);
        } else if ("notice".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_notices);
        } else if ("applysystem".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_attend_bar_title);
        } else if ("livecourse".equals(type)) {
            rslt = getString(ralrano.core.R.string.course_video_bar_tilte);
        } else {
            rslt = getString(ralrano.core.R.string.task_title_bar_course);
        }
        return rslt;
    }

    /**
     * Dialogs with a single confirm button whose listener is null. This overload takes an already
     * formatted message, and the next one takes a string resource id.
     */
    private void showAlertDialog(String msg) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msg);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    private void showAlertDialog(int msgId) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msgId);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the last tapped task had plan_type 10. An exam task, or one with nothing
        // to submit, is simply refreshed on return.
        if (mIsFireTask) {
            if (mIsExam) {
                singleTaskRefresh(mClickedTaskGroupId, true);
            } else if (mShouldSubmit) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog.show();
                Map<String, Object> params = new HashMap<String, Object>();
                // Sends the stored ratio with a PUT to notification/user-task/<mSubmitId>/. On
                // success the task is refreshed and its pending entry is removed from
                // NetStateService. On failure the ratio is recorded with
                // NetStateService.putPendingRatio.
                params.put("ratio", String.valueOf(mSubmitRatio));
                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The success path leaves the wait dialog open, because the dismiss in
                        // singleTaskRefresh's callbacks closes it.
                        singleTaskRefresh(mClickedTaskGroupId, true);
                        NetStateService.removePendingRatio(mSubmitId);
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        NetStateService.putPendingRatio(mSubmitId, mSubmitRatio);
                    }
                };
                String url = AppConfig.getHost() + "notification/user-task/" + mSubmitId + "/";
                mRequestHelper.getJSONObject4Put(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
            } else {
                singleTaskRefresh(mClickedTaskGroupId, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled requests never call their listeners, so the loading flag, pull indicator and
        // footer are reset here. Otherwise they would stay stuck after the user returns.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mRefreshExpandListView.onRefreshComplete();
        mMoreView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, because the proxy is static and would otherwise keep calling a
        // destroyed fragment. The list is then written to the cache so that the next start shows
        // it at once.
        listeners.removeListener(this);
        cacheTaskDatas();
        super.onDestroy();
    }

    /**
     * Writes the current rows as a JSON array, or an empty array when there are none, under the
     * same key that getCacheTaskDatas reads. An empty write makes the next start load with the
     * wait dialog. Exceptions are only logged.
     */
    private void cacheTaskDatas() {
        try {
            JSONArray jsonArr = new JSONArray();
            if (mTaskDatas != null && mTaskDatas.size() > 0)
                for (JSONObject jsonObj : mTaskDatas) {
                    jsonArr.put(jsonObj);
                }

            if (mCache == null) {
                mCache = ACache.get(getActivity());
            }
            if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                mCache.put(CACHE_KEY + mMidhTypeCode, jsonArr);
            } else {
                mCache.put(CACHE_KEY, jsonArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the entry is missing or reading fails. onViewCreated treats null and an
     * empty array the same way.
     */
    private JSONArray getCacheTaskDatas() {
        JSONArray rslt = null;
        try {
            if (mCache == null) {
                mCache = ACache.get(getActivity());
            }

            if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                rslt = mCache.getAsJSONArray(CACHE_KEY + mMidhTypeCode);
            } else {
                rslt = mCache.getAsJSONArray(CACHE_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    @Override
    public void onClick(View v) {
        // Taps that come too close together, as judged by GKUtils.isFastDoubleClick, are ignored.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        if (v == mTitleLeftBtn) {
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                ((MPSMainPager) getActivity()).showMenu();
            }
        } else if (v == mTitleBackBtn) {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                    R.anim.v4_anim_right_out_3s);
        } else if (v == mMidhHomeBtn) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (v == mTitleDropDownBtn) {
            if (!mIsShow) {
                // Opening fades the list to 0.03 alpha over 400 ms and shows an up arrow. Closing
                // fades it back over 200 ms and shows a down arrow. getViewShowOrMiss then
                // switches the category view to match.
                ObjectAnimator
                        .ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f)
                        .setDuration(400).start();
                Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null,
                        drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator
                        .ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f)
                        .setDuration(200).start();
                Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null,
                        drawable, null);
                mIsShow = false;
            }
            mCategoryView.getViewShowOrMiss();
        } else if (v == mTitleRightBtn) {
            Intent intent = new Intent(getActivity(), MPSHistoryPager.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Public so that callers outside this class can close an open drop-down. It runs the same
     * closing steps as onClick and then hides the category list. It does nothing when the
     * drop-down is already closed.
     */
    public void getCategoryViewMiss() {

        if (mIsShow) {
            ObjectAnimator
                    .ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f)
                    .setDuration(200).start();
            Drawable drawable = getResources().getDrawable(
                    R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable,
                    null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }

    }

    /**
     * Opens the drop-down only when it is closed and onViewCreated has finished, mirroring the
     * opening branch of onClick.
     */
    public void getCategoryViewShow() {
        if (!mIsShow && mHasStart) {
            ObjectAnimator
                    .ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f)
                    .setDuration(400).start();
            Drawable drawable = getResources().getDrawable(
                    R.drawable.ic_v4_arrow_fill_up_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = true;
            mCategoryView.setListViewShow();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // The last-updated label uses the current date and time in abbreviated form.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_ALL);
        mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Collapses every row before the reload. If a load is already running, none is started,
        // and that load's callback ends the pull indicator.
        for (int i = 0; i < mTaskDatas.size(); i++) {
            mExpandableList.collapseGroup(i);
        }

        if (!mIsLoading) {
            getTaskDatas(currentCategoryId, false);
        }
    }

    @Override
    public void onTaskRefresh() {
        // Proxy callback, also called locally after the test_task_expired case. It reloads the
        // current category quietly unless a load is already running.
        if (!mIsLoading) {
            getTaskDatas(currentCategoryId, false);
        }
    }

    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }

    /**
     * MIDH packages never show the badge. Elsewhere a count of zero or less hides it, and a
     * positive count shows it on the menu button.
     */
    private void setCountLabel(int totalCount) {
        if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            if (totalCount <= 0) {
                mBadgeView.setVisibility(View.GONE);
            } else {
                mBadgeView.setVisibility(View.VISIBLE);
                mBadgeView.setBadgeCount(totalCount);
                mBadgeView.setTargetView(mTitleLeftBtn);
                mBadgeView.setTextColor(Color.parseColor("#ff0000"));
                mBadgeView.setBackground(9,
                        Color.parseColor("#ffffff"));
            }
        }
    }

    /**
     * Returns the index of the first row whose "id" equals taskId, or -1 when none does. A null
     * taskId on a non-empty list throws inside the try block, which also ends in -1.
     */
    private int getPositionFromTaskId(String taskId) {
        int position = -1;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                String id = mTaskDatas.get(i).optString("id");
                if (taskId.equals(id)) {
                    position = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Like getPositionFromTaskId, but it never returns clickPosition. A dependency that points at
     * the tapped row itself counts as not found.
     */
    private int getPositionFromSectionId(String sectionId, int clickPosition) {
        int position = -1;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                String id = mTaskDatas.get(i).optString("id");
                if (id.equals(sectionId) && i != clickPosition) {
                    position = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Searches every task's content items for one whose nested content id equals sectionId and
     * returns that item's "ratio". It returns 0 when nothing matches or when a task lacks the
     * expected content.
     */
    private int getTaskRatioFromSectionId(String sectionId) {
        int ratio = 0;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                JSONArray jsonArr = mTaskDatas.get(i).optJSONArray("content");
                for (int j = 0; j < jsonArr.length(); j++) {
                    String id = jsonArr.optJSONObject(j).optJSONObject("content").optString("id");
                    if (sectionId.equals(id)) {
                        ratio = jsonArr.optJSONObject(j).optInt("ratio");
                        return ratio;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ratio;
    }

    /**
     * Fetches one task again and updates its row. The row position is found before the request,
     * and nothing is fetched when the id is not in the list. The wait dialog is dismissed in both
     * callbacks.
     */
    private void singleTaskRefresh(String taskId, final boolean hasFireEffect) {
        mRefreshingTaskId = taskId;
        final int position = getPositionFromTaskId(taskId);
        if (position == -1) {
            mRefreshingTaskId = null;
            return;
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // The single response is wrapped in a one-item list envelope with count 1 and
                    // next/previous "null". This lets it pass through the same converter as a list
                    // page, and row 0 is read back.
                    JSONObject tmpObj = new JSONObject();
                    try {
                        tmpObj.put("count", 1);
                        tmpObj.put("next", "null");
                        tmpObj.put("previous", "null");
                        JSONArray jsonArr = new JSONArray();
                        jsonArr.put(response);
                        tmpObj.put("results", jsonArr);
                        JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);
                        if (jsonObj != null) {
                            JSONObject newJsonObj = jsonObj.optJSONArray("results").optJSONObject(0);
                            int ratio = newJsonObj.optInt("ratio", 0);
                            int status = newJsonObj.optInt("status");
                            // A ratio of 100 or status 3 or 4 removes the row, after collapsing
                            // every group. Any other result replaces the row in place.
                            if (ratio == 100 || status == 3 || status == 4) {
                                for (int i = 0; i < mTaskDatas.size(); i++) {
                                    mExpandableList.collapseGroup(i);
                                }
                                // With the effect, the adapter is first invalidated at that
                                // position. The row stays for 3000 ms before it is removed, and
                                // its id is recorded for dependency checks.
                                if (hasFireEffect) {
                                    mListAdapter.invalidateList(position);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            saveRemovedSectionIds(position);
                                            mTaskDatas.remove(position);
                                            mListAdapter.invalidateList();
                                        }
                                    }, 3000);
                                } else {
                                    saveRemovedSectionIds(position);
                                    mTaskDatas.remove(position);
                                    mListAdapter.invalidateList();
                                }
                            } else {
                                mTaskDatas.remove(position);
                                mTaskDatas.add(position, newJsonObj);
                                mListAdapter.invalidateList();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mRefreshingTaskId = null;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mRefreshingTaskId = null;
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
            }
        };

        String url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/" + taskId + "/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, errorListener);
    }

    /**
     * Records the task id at position before that row is removed, so that onGroupClick no longer
     * treats the task as a blocking dependency. Errors are only logged.
     */
    private void saveRemovedSectionIds(int position) {
        try {
            String taskId = mTaskDatas.get(position).optString("id");
            mDeleteTaskIds.add(taskId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSingleTaskChanged(String id) {
        // Changes reported through the proxy use no delay, so a finished task is removed at once.
        singleTaskRefresh(id, false);
    }

    @Override
    public void onSingleTaskConfigChanged(boolean isExam, boolean shouldSubmit, int submitRatio, String submitId) {
        mIsExam = isExam;
        mShouldSubmit = shouldSubmit;
        mSubmitRatio = submitRatio;
        mSubmitId = submitId;
    }

    /**
     * 模拟点击第一个弹出分类选择
     */
    public void performClick() {
        // Only YIXIN reacts. It clicks the title button, which opens the category drop-down
        // through onClick.
        if (AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
            if (mTitleDropDownBtn != null) {
                mTitleDropDownBtn.performClick();
            }
        }
    }

    @Override
    public void onEncampmentChanged() {
        // Resets to the all-categories view and reloads the list quietly. The categories are then
        // cleared and fetched again, and getCategoryDatas adds the "all" entry back before the
        // request.
        currentCategoryId = "";
        mTitleDropDownBtn.setText(getString(ralrano.core.R.string.task_title));
        getTaskDatas(currentCategoryId, false);
        mCategoryDatas.clear();
        mCategoryView.notifyDataSetChanged();
        getCategoryDatas();
    }
}
