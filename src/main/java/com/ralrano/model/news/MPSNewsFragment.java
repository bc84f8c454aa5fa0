/*
 * Shows a news feed made of a headline carousel, held in a list header, and a paged news list that
 * a category dropdown can filter. When the view is created it first draws the cached JSON stored
 * under keys built from "ue_id", then requests fresh data. With no category chosen it loads up to
 * five headlines and then the list. Headline ids are dropped from the list except in MIDH
 * packages. With a category chosen the header is removed and only the filtered list is loaded.
 * Pull-to-refresh reloads, reaching the last row follows the response's "next" URL, and onDestroy
 * writes the last unfiltered responses and the categories back to the cache.
 */
package com.ralrano.model.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.NewsHeaderAdapter;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.NewsLinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSNewsFragment extends Fragment implements View.OnClickListener, OnCountChangeListener,
    OnNewsRefreshListener, OnEncampmentChangedListener {
    /**
     * Static and shared by every instance. initViews registers this fragment for refresh, count
     * and encampment events, and onDestroy calls removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnNewsRefreshListener.class,
            OnCountChangeListener.class, OnEncampmentChangedListener.class);

    /**
     * Also passed to AppConfig.getRequestHelper, so every request this fragment makes goes through
     * a helper obtained under this name.
     */
    public static final String TAG = MPSNewsFragment.class.getSimpleName();
    /**
     * These keys are built when each instance is created, from the "ue_id" stored at that moment.
     */
    private final String CACHE_HEAD_KEY = "gk_news_head_cache_" + Preferences.getString("ue_id", "");
    /**
     * Holds the last unfiltered list response, written in onDestroy and read back in
     * onViewCreated, on category selection and on list errors.
     */
    private final String CACHE_LIST_KEY = "gk_news_list_cache_" + Preferences.getString("ue_id", "");

    /**
     * Holds the category array, including the "all" entry, that initViews reads back to fill the
     * dropdown before the network answers.
     */
    private final String CACHE_CATEGORY_KEY = "gk_news_category_cache_" + Preferences.getString("ue_id", "");

    public static boolean mShouldRefresh = false;

    /**
     * One helper serves the category, headline, list and load-more requests, and cancelling the
     * wait dialog calls cancelRequest on it.
     */
    private VolleyRequestHelper mRequestHelper;

    private RelativeLayout mTitleLeftBtn;
    private TextView mTitleDropDownBtn;
    private ImageView mFavoriteBtn;
    private ImageView mMidhHomeBtn;

    private PullToRefreshListView mPullRefreshView;
    private ListView mListView;
    private TextView mEmptyViewDes;
    private ImageView mEmptyViewIcon;
    private View mEmptyRootView;

    private BadgeView mBadgeView;
    /**
     * True while the category dropdown is open. Dropdown clicks toggle it, and a selection or
     * getCategoryViewMiss clears it.
     */
    private boolean mIsShow;

    private LinearLayout mMidhAppendLayout;

    // group_task 类目
    private LinearLayout mContain_layout;
    private TaskCategoryView mCategoryView;

    /**
     * Built in onCreate and attached in initViews. The attach and detach checks treat a header
     * count of one as meaning this header is absent, so one other header is expected in the list.
     */
    private LinearLayout mHeaderView;
    private LinearLayout mFooterView;
    private TextView mHeaderTitle;
    private TextView mHeaderCommentCount;
    private ImageView mHeaderCommentIcon;

    private TextView mHeaderPraiseCount;
    private ImageView mHeaderPraiseIcon;

    private TextView mHeaderLabel;
    private ImageView mHeaderFavoriteIcon;
    private AutoScrollViewPager mAutoScrollPager;
    private NewsLinePageIndicator mPagerIndicator;
    private NewsHeaderAdapter mHeaderAdapter;

    // MIDH header comment / share counts
    private TextView mMidhCommentCount;
    private ImageView mMidhCommentIcon;
    private TextView mMidhShareCount;
    private ImageView mMidhShareIcon;

    private MPSWaitDialog mDialog;
    /**
     * True while a load-more request is in flight. It blocks a second load-more and makes a
     * pull-to-refresh end at once.
     */
    private boolean mIsLoading;

    /**
     * Tracks how many list rows the last responses made up, so a reload asks for that many.
     * Example: a first page of 15 with 2 headline duplicates leaves 13 rows, and the next page of
     * 15 sets it to 13 + 15 = 28, so a later reload requests count=28.
     */
    private long mCurrentTotalCount;
    private ACache mCache = null;

    /**
     * Last headline response and last unfiltered list response, kept only so onDestroy can put
     * them into the cache.
     */
    private JSONObject mHeadCacheObj;
    private JSONObject mListCacheObj;

    private List<NewsEntity> mHeaderDatas;
    /**
     * Used as a set of headline ids, each mapped to 1. Only the key lookup in refreshListView
     * matters.
     */
    private SparseArray<Integer> mHeadIds;

    // group
    private List<JSONObject> mCategoryDatas;
    /**
     * An empty value means all categories, which loads headlines and list. Any other value loads
     * only the filtered list.
     */
    private String mCurrentCategoryId;

    /**
     * The "next" field of the last list response. A JSON null there comes back from optString as
     * the text "null", which onLastItemVisible checks for.
     */
    private String mNextPageUrl;
    private NewsListAdapter mListAdapter;
    private List<NewsEntity> mListDatas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCategoryDatas = new ArrayList<JSONObject>();
        mCurrentCategoryId = "";
        // Stays null until the first refreshListView() call creates the adapter and sets it on the
        // list.
        mListAdapter = null;
        mListDatas = new ArrayList<NewsEntity>();
        // Header and footer exist before any view, so initViews can attach them and
        // refreshHeadView can fill them whenever a response arrives.
        initHeaderAndFooterView();
        // Must be set here because onViewCreated and initViews both read the cache straight away.
        mCache = ACache.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_news_frame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // Resetting the count makes the first list request ask for the default 15 rows.
        mCurrentTotalCount = 0;
        // 从缓存中读取数据显示
        JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
        JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
        // With nothing cached, the screen would be empty, so the load shows the wait dialog.
        if (headCache == null && listCache == null) {
            initNewsDatas(true);
        } else {
            // Cached content is drawn at once, and the dialog is shown only if the cached list has
            // no rows. Example: a cached list with 0 results but a cached header still shows the
            // dialog.
            refreshHeadView(headCache);
            refreshListView(listCache, false);
            boolean showDialog = false;
            if (listCache == null) {
                showDialog = true;
            } else {
                JSONArray results = listCache.optJSONArray("results");
                if (results == null || results.length() == 0) {
                    showDialog = true;
                }
            }

            initNewsDatas(showDialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume without a dialog. Because initNewsDatas first dismisses a showing
        // dialog, this call also closes a dialog opened in onViewCreated just before.
        initNewsDatas(false);
    }

    /**
     * Called from onViewCreated, so getView() is already set and the header and footer from
     * onCreate exist.
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        listeners.addListener(this);
        mBadgeView = new BadgeView(this.getActivity());
        mHeadIds = new SparseArray<Integer>();
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The dialog can be cancelled, and cancelling calls cancelRequest on the shared helper,
        // which affects whichever request is then pending.
        mDialog = new MPSWaitDialog(this.getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        View self = this.getView();
        mTitleLeftBtn = (RelativeLayout) self.findViewById(R.id.titlebar_left_btn);
        mFavoriteBtn = (ImageView) self.findViewById(R.id.news_title_favorite_btn);
        mMidhHomeBtn = (ImageView) self.findViewById(R.id.midh_titlebar_left_btn);
        mTitleDropDownBtn = (TextView) self.findViewById(R.id.news_title_dropdown_btn);
        mContain_layout = (LinearLayout) self.findViewById(R.id.contain_layout);

        mTitleLeftBtn.setOnClickListener(this);
        mMidhHomeBtn.setOnClickListener(this);
        mFavoriteBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);

        // MIDH packages get the home and favorite buttons. All other packages get the menu button
        // that opens the sliding menu.
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            mTitleLeftBtn.setVisibility(View.GONE);
            mMidhHomeBtn.setVisibility(View.VISIBLE);
            mFavoriteBtn.setVisibility(View.VISIBLE);
        } else {
            mTitleLeftBtn.setVisibility(View.VISIBLE);
            mMidhHomeBtn.setVisibility(View.GONE);
            mFavoriteBtn.setVisibility(View.GONE);
        }

        // Seeds the badge from the host activity's count. Later changes arrive through
        // onCountChanged.
        if (this.getActivity() != null && this.getActivity() instanceof MPSMainPager) {
            int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
            setCountLabel(totalCount);
        }

        //确定类目名称
        // 从缓存中读取 数据显示
        JSONArray categoryCacheArr = mCache.getAsJSONArray(CACHE_CATEGORY_KEY);
        if (categoryCacheArr != null && categoryCacheArr.length() > 0) {
            for (int i = 0; i < categoryCacheArr.length(); i++) {
                JSONObject categoryObj = categoryCacheArr.optJSONObject(i);
                mCategoryDatas.add(categoryObj);
            }
        }
        // Without cached categories the dropdown holds only the "all" entry, and the title uses
        // the generic news string.
        if (mCategoryDatas.size() == 0) {
            resetCategoryDatas();
            mTitleDropDownBtn.setText(ralrano.core.R.string.menu_news);
        }

        /**
         * 不同包的 dropdown button 字样有所区别，故单独处理
         */
        if(AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())){
            // A fixed title per package overrides the label set above.
            mTitleDropDownBtn.setText("品牌动态");
        }else if(AppConfig.LEVOKE_PACKAGE.equals(AppConfig.getPackage())){
        	mTitleDropDownBtn.setText("资讯");
        }else if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
        	mTitleDropDownBtn.setText("易圈");
        }

        // 设置下拉内容
        mCategoryView = new TaskCategoryView(this.getActivity(),
                AppConfig.getHost() + "course/category/?content_type=news&count=1000",
                mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String categoryId, String categoryName) {
                        // Restores the list opacity and the down arrow, the same visuals as
                        // closing the dropdown in onClick, because a selection closes it.
                        ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1).setDuration(200)
                                .start();
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                        mTitleDropDownBtn.setText(categoryName);
                        mIsShow = false;
                        mCurrentCategoryId = categoryId;
                        // Choosing "all" while offline redraws the cached unfiltered data,
                        // following the same rule as onViewCreated. Every other selection reloads
                        // with the dialog.
                        if (GeneralTools.isEmpty(mCurrentCategoryId) && !GeneralTools.isNetworkConnected()) {
                            //有缓存的情况下，显示缓存数据
                            JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
                            JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
                            if (headCache == null && listCache == null) {
                                initNewsDatas(true);
                            } else {
                                refreshHeadView(headCache);
                                refreshListView(listCache, false);
                                boolean showDialog = false;
                                if (listCache == null) {
                                    showDialog = true;
                                } else {
                                    JSONArray results = listCache.optJSONArray("results");
                                    if (results == null || results.length() == 0) {
                                        showDialog = true;
                                    }
                                }
                                initNewsDatas(showDialog);
                            }
                        } else {
                            initNewsDatas(true);
                        }

                    }
                });
        // The dropdown view lives in the container from the layout and is shown or hidden through
        // getViewShowOrMiss and setListviewGone.
        mContain_layout.addView(mCategoryView);
        // 获取下拉内容数据
        getCategoryDatas();

        // Inflated without a parent and used as the list's empty view. setEmptyView later changes
        // its icon and text.
        mEmptyRootView = this.getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mPullRefreshView = (PullToRefreshListView) self.findViewById(R.id.pull_refresh_listview);
        mListView = mPullRefreshView.getRefreshableView();
        // Header and footer are attached before any adapter is set. refreshHeadView and
        // initNewsDatas later detach and reattach the header.
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);
        mListView.setEmptyView(mEmptyRootView);

        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Ended at once while a load-more request is in flight.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(MPSNewsFragment.this.getActivity(),
                            System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // A manual refresh resets the count, so it reloads only the default 15 rows
                    // instead of everything loaded so far.
                    mCurrentTotalCount = 0;
                    initNewsDatas(false);
                } else {
                    // Ending the refresh here keeps the spinner from hanging, since no reload
                    // starts while a page is loading.
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Loads more only when a real next URL exists. The flag is set before the request,
                // so repeated last-item callbacks cannot start a second load.
                if (!GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)) {
                    if (!mIsLoading) {
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                } else {
                    // With no further page the footer spinner is hidden.
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include header and footer rows. getItemAtPosition yields null for
                // those, which the check below returns on.
                if (!GKUtils.isFastDoubleClick()) {
                    NewsEntity entity = (NewsEntity) parent.getItemAtPosition(position);
                    if (entity == null) {
                        return;
                    }
                    // The detail screen receives the id, the favorite state (is_collect equal to
                    // 1) and the comment count.
                    Intent intent = new Intent(MPSNewsFragment.this.getActivity(), MPSNewsDetailPager.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("news_id", entity.getId());
                    bundle.putBoolean("news_favorite", entity.getIsCollect() == 1);
                    bundle.putInt("news_comment_count", entity.getCommentCount());
                    intent.putExtras(bundle);
                    MPSNewsFragment.this.getActivity().startActivity(intent);
                }
            }
        });
    }

    /**
     * Replaces all categories with a single "all" entry whose id is the empty string, the same
     * value mCurrentCategoryId uses for no filter.
     */
    private void resetCategoryDatas() {
        mCategoryDatas.clear();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCategoryDatas.add(jsonObj);
    }

    /**
     * Called from onCreate, so it depends on getActivity() already being attached there.
     */
    private void initHeaderAndFooterView() {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        mFooterView = (LinearLayout) inflater.inflate(ralrano.core.R.layout.mps_list_footer, null);
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.v4_news_list_header, null);
        mHeaderTitle = (TextView) mHeaderView.findViewById(R.id.header_title);
        mHeaderCommentIcon = (ImageView) mHeaderView.findViewById(R.id.header_comment_icon);
        mHeaderCommentCount = (TextView) mHeaderView.findViewById(R.id.header_comment_count);
        mHeaderPraiseIcon = (ImageView) mHeaderView.findViewById(R.id.header_praise_icon);
        mHeaderPraiseCount = (TextView) mHeaderView.findViewById(R.id.header_praise_count);

        mHeaderLabel = (TextView) mHeaderView.findViewById(R.id.header_label);
        mAutoScrollPager = (AutoScrollViewPager) mHeaderView.findViewById(R.id.header_view_pager);
        mPagerIndicator = (NewsLinePageIndicator) mHeaderView.findViewById(R.id.header_indicator);
        mMidhAppendLayout = (LinearLayout) mHeaderView.findViewById(R.id.midh_append_layout);

        mMidhCommentIcon = (ImageView) mHeaderView.findViewById(R.id.midh_news_comment_icon);
        mMidhShareIcon = (ImageView) mHeaderView.findViewById(R.id.midh_news_share_icon);
        mMidhCommentCount = (TextView) mHeaderView.findViewById(R.id.midh_news_comment_count);
        mMidhShareCount = (TextView) mHeaderView.findViewById(R.id.midh_news_share_count);

        mHeaderFavoriteIcon = (ImageView) mHeaderView.findViewById(R.id.news_favorite_img);

        // The adapter shares mHeaderDatas, and refreshHeadView clears and refills that list in
        // place before calling notifyDataSetChanged.
        mHeaderDatas = new ArrayList<NewsEntity>();
        mHeaderAdapter = new NewsHeaderAdapter(this.getActivity(), mHeaderDatas);
        mAutoScrollPager.setAdapter(mHeaderAdapter);
        mPagerIndicator.setViewPager(mAutoScrollPager);

        mAutoScrollPager.setInterval(5000);
        mAutoScrollPager.setSlideBorderMode(2);

        // The listener is set on the indicator, which is bound to the pager above, and each page
        // change redraws the header's text and icons from the selected headline.
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (MPSNewsFragment.this.getActivity() != null) {
                    // first page: full-screen touch mode so the sliding menu can be opened
                    switch (position) {
                        case 0:
                            if (MPSNewsFragment.this.getActivity() != null
                                    && MPSNewsFragment.this.getActivity() instanceof MPSMainPager) {
                                ((MPSMainPager) MPSNewsFragment.this.getActivity()).getSlidingMenu().setTouchModeAbove(1);
                            }
                            break;
                        default:
                            if (MPSNewsFragment.this.getActivity() != null
                                    && MPSNewsFragment.this.getActivity() instanceof MPSMainPager) {
                                ((MPSMainPager) MPSNewsFragment.this.getActivity()).getSlidingMenu().setTouchModeAbove(0);
                            }
                            break;
                    }

                    // In MIDH packages the first count shows browse count, and a second row shows
                    // comment and share counts plus the favorite icon. Other packages show comment
                    // and praise counts.
                    if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                            || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                        mMidhAppendLayout.setVisibility(View.VISIBLE);
                        mHeaderTitle.setText(mHeaderDatas.get(position).getName());
                        mHeaderCommentCount.setText("" + mHeaderDatas.get(position).getBrowseCount());
                        mHeaderPraiseCount.setText("" + mHeaderDatas.get(position).getPraiseCount());
                        mHeaderLabel.setText(mHeaderDatas.get(position).getCategoryName());

                        mMidhCommentCount.setText("" + mHeaderDatas.get(position).getCommentCount());
                        mMidhShareCount.setText("" + mHeaderDatas.get(position).getShareCount());

                        // favorite
                        if ( mHeaderDatas.get(position).getIsCollect() == 1 ){
                            mHeaderFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_checked);
                        } else{
                            mHeaderFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_normal);
                        }

                        // praise
                        if (mHeaderDatas.get(position).isComment()) {
                            mHeaderPraiseCount.setVisibility(View.VISIBLE);
                            mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                            mMidhCommentCount.setVisibility(View.VISIBLE);
                            mMidhCommentIcon.setVisibility(View.VISIBLE);
                        } else {
                            mHeaderPraiseCount.setVisibility(View.GONE);
                            mHeaderPraiseIcon.setVisibility(View.GONE);
                            mMidhCommentCount.setVisibility(View.GONE);
                            mMidhCommentIcon.setVisibility(View.GONE);
                        }

                        // share
                        if ( mHeaderDatas.get(position).isShareAble() ){
                            mMidhShareCount.setVisibility(View.VISIBLE);
                            mMidhShareIcon.setVisibility(View.VISIBLE);
                        } else{
                            mMidhShareCount.setVisibility(View.GONE);
                            mMidhShareIcon.setVisibility(View.GONE);
                        }
                    } else {
                        mMidhAppendLayout.setVisibility(View.GONE);
                        mHeaderTitle.setText(mHeaderDatas.get(position).getName());
                        mHeaderCommentCount.setText("" + mHeaderDatas.get(position).getCommentCount());
                        mHeaderPraiseCount.setText("" + mHeaderDatas.get(position).getPraiseCount());
                        mHeaderLabel.setText(mHeaderDatas.get(position).getCategoryName());

                        if (mHeaderDatas.get(position).isComment()) {
                            mHeaderCommentIcon.setVisibility(View.VISIBLE);
                            mHeaderCommentCount.setVisibility(View.VISIBLE);
                            mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                            mHeaderPraiseCount.setVisibility(View.VISIBLE);
                        } else {
                            mHeaderCommentIcon.setVisibility(View.GONE);
                            mHeaderCommentCount.setVisibility(View.GONE);
                            mHeaderPraiseIcon.setVisibility(View.GONE);
                            mHeaderPraiseCount.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both stay hidden until data arrives. refreshHeadView shows the header once at least one
        // headline is parsed, and the footer shows only during load-more.
        mHeaderView.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);
    }

    /**
     * Requests up to 1000 news categories. On success the list is rebuilt as "all" plus every
     * non-null entry, and the dropdown is told to redraw.
     */
    private void getCategoryDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Ignores the response once the fragment is detached or the activity is finishing,
                // leaving the current categories in place.
                if (response != null && MPSNewsFragment.this.getActivity() != null
                        && MPSNewsFragment.this.isAdded() && !MPSNewsFragment.this.getActivity().isFinishing()) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        resetCategoryDatas();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                mCategoryDatas.add(jsonObj);
                            }
                        }
                        mCategoryView.notifyDataSetChanged();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 shows the expired-token alert. Any other failure keeps whatever
                // categories are already shown.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsFragment.this.getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/category/?content_type=news&count=1000",
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * The dialog is dismissed before it may be shown again, so a repeated call never stacks two
     * dialogs.
     */
    private void initNewsDatas(boolean showDialog) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (showDialog) {
            mDialog.show();
        }

        // With no category, headlines load first and the list follows. With a category, the
        // carousel stops, the header is detached and the headline ids are cleared, so no filtered
        // row is dropped as a duplicate.
        if (GeneralTools.isEmpty(mCurrentCategoryId)) {
            getHeadAndListDatas();
        } else {
            mAutoScrollPager.stopAutoScroll();
            if (mListView.getHeaderViewsCount() > 1) {
                mListView.removeHeaderView(mHeaderView);
            }
            mHeadIds.clear();
            getListDatas();
        }
    }

    /**
     * Requests up to five headlines. The list request is chained from both the success and the
     * error paths, so the list loads even when the headlines fail.
     */
    private void getHeadAndListDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (MPSNewsFragment.this.getActivity() != null && MPSNewsFragment.this.isAdded()
                        && !MPSNewsFragment.this.getActivity().isFinishing()) {
                    // Headlines are parsed before the list request starts, so mHeadIds is filled
                    // in time for refreshListView to skip those ids.
                    refreshHeadView(response);
                    getListDatas();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        // On an auth failure the dialog and spinner are stopped here, because the
                        // list request that would normally do it is skipped.
                        mDialog.dismiss();
                        mPullRefreshView.onRefreshComplete();
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsFragment.this.getActivity());
                        return;
                    }
                }
                getListDatas();
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/mobile/?is_headliner=1&count=5",
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Requests the newest-first list for the current category, where an empty id means all
     * categories, and replaces the shown rows.
     */
    private void getListDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dialog and spinner stop before the attachment check, so they stop even when the
                // response is then ignored.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (MPSNewsFragment.this.getActivity() != null && MPSNewsFragment.this.isAdded()
                        && !MPSNewsFragment.this.getActivity().isFinishing()) {
                    // Sets the no-data text in advance, so an empty result shows the right message
                    // through the list's empty view.
                    setEmptyView(false);
                    refreshListView(response, false);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsFragment.this.getActivity());
                        return;
                    }
                }

                // A filtered list that fails is cleared and shows the network-error view. An
                // unfiltered one falls back to the cached data if any exists, and otherwise keeps
                // the current rows.
                if (!GeneralTools.isEmpty(mCurrentCategoryId)) {
                    mListDatas.clear();
                    setEmptyView(true);
                    refreshListView();
                } else {
                    JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
                    JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
                    if (headCache != null || listCache != null) {
                        refreshHeadView(headCache);
                        refreshListView(listCache, false);
                    }
                }
            }
        };
        // Asks for at least 15 rows and otherwise as many as were loaded. Example: a count of 28
        // gives count=28, and a count of 0 or 9 gives count=15.
        long l = mCurrentTotalCount >= 15 ? mCurrentTotalCount : 15;
        String url = AppConfig.getHost() + "news/mobile/?order=-create_time&category=" + mCurrentCategoryId
                + "&count=" + l;
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Appends the page at mNextPageUrl. Both paths clear mIsLoading and hide the footer, and on
     * failure the URL stays the same, so the next last-item callback retries it.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response){
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                refreshListView(response, true);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsFragment.this.getActivity());
                    }
                }

            }
        };
        mRequestHelper.getJSONObject4Get(mNextPageUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * A null response leaves the current headlines untouched. It is stored as the cache object
     * before parsing, even if parsing then fails.
     */
    private void refreshHeadView(JSONObject jsonObj){
        if (jsonObj != null){
            try {
                mHeadCacheObj = jsonObj;
                JSONArray jsonArr = jsonObj.optJSONArray("results");
                // Without a "results" array neither the headline list nor the ids change, and the
                // adapter is not notified.
                if (jsonArr != null){
                    mHeaderDatas.clear();
                    mHeadIds.clear();
                    for ( int i = 0; i < jsonArr.length(); i++ ){
                        JSONObject obj = jsonArr.optJSONObject(i);
                        NewsEntity entity = new NewsEntity();
                        entity.setId(obj.optInt("id"));
                        entity.setCategory(obj.optInt("category"));
                        entity.setIsCollect(obj.optInt("is_collect", 0));
                        entity.setCategoryName(obj.optString("category_name"));
                        entity.setNewsAbstract(obj.optString("abstract"));
                        entity.setName(obj.optString("name"));
                        entity.setBigCover(obj.optString("big_cover"));
                        entity.setCreateTime(obj.optString("create_time"));
                        entity.setLastUpdateTime(obj.optString("last_update_time"));

                        boolean commentAble = obj.optBoolean("is_comment", false);
                        entity.setComment(commentAble);
                        entity.setCommentCount( obj.optInt("comment_num", 0) );
                        entity.setBrowseCount( obj.optInt("click_times", 0) );
                        entity.setPraiseCount(obj.optInt("praise_num", 0));
                        entity.setShareCount( obj.optInt("share_num", 0) );
                        // The share flag is set only when share_able equals 1 as an integer.
                        entity.setShareAble( obj.optInt("share_able") == 1 );
                        mHeaderDatas.add(entity);
                        mHeadIds.put(entity.getId(), 1);
                    }

                    // With no headlines the carousel stops and the header is detached if attached.
                    if ( mHeaderDatas.size() == 0 ){
                        mAutoScrollPager.stopAutoScroll();
                        if (mListView.getHeaderViewsCount() > 1){
                            mListView.removeHeaderView(mHeaderView);
                        }
                    } else{
                        mHeaderView.setVisibility(View.VISIBLE);
                        // Reattaches the header only when it is absent, so repeated refreshes
                        // never add it twice.
                        if ( mListView.getHeaderViewsCount() == 1 ){
                            mListView.addHeaderView(mHeaderView);
                        }

                        int screenWidth = GeneralTools.getScreenWidth(this.getActivity());
                        int gapWidth = (int)GKUtils.convertDpToPixel(this.getActivity(), 36);
                        // The subtraction and division are integer arithmetic before the float
                        // conversion. Example: a 1080 px width minus 108 px of gap gives 972, and
                        // 972 / 5 = 194, with the fraction dropped.
                        float lineWidth = (screenWidth - gapWidth) / mHeaderDatas.size();
                        mPagerIndicator.setLineWidth(lineWidth);
                        // Clamps the pager's current page to the new headline count. Example: page
                        // 4 with 3 new headlines gives index 2, which the header text is drawn
                        // from.
                        int index = Math.min(mAutoScrollPager.getCurrentItem(), mHeaderDatas.size() - 1);

                        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                            mMidhAppendLayout.setVisibility(View.VISIBLE);
                            mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                            mHeaderCommentCount.setText("" + mHeaderDatas.get(index).getBrowseCount());
                            mHeaderPraiseCount.setText("" + mHeaderDatas.get(index).getPraiseCount());
                            mHeaderLabel.setText(mHeaderDatas.get(index).getCategoryName());

                            mMidhCommentCount.setText("" + mHeaderDatas.get(index).getCommentCount());
                            mMidhShareCount.setText("" + mHeaderDatas.get(index).getShareCount());

                            // praise
                            if (mHeaderDatas.get(index).isComment()) {
                                mHeaderPraiseCount.setVisibility(View.VISIBLE);
                                mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                                mMidhCommentCount.setVisibility(View.VISIBLE);
                                mMidhCommentIcon.setVisibility(View.VISIBLE);
                            } else {
                                mHeaderPraiseCount.setVisibility(View.GONE);
                                mHeaderPraiseIcon.setVisibility(View.GONE);
                                mMidhCommentCount.setVisibility(View.GONE);
                                mMidhCommentIcon.setVisibility(View.GONE);
                            }

                            // share
                            if (mHeaderDatas.get(index).isShareAble()) {
                                mMidhShareCount.setVisibility(View.VISIBLE);
                                mMidhShareIcon.setVisibility(View.VISIBLE);
                            } else {
                                mMidhShareCount.setVisibility(View.GONE);
                                mMidhShareIcon.setVisibility(View.GONE);
                            }
                        } else {
                            mMidhAppendLayout.setVisibility(View.GONE);
                            mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                            mHeaderCommentCount.setText("" + mHeaderDatas.get(index).getCommentCount());
                            mHeaderPraiseCount.setText("" + mHeaderDatas.get(index).getPraiseCount());
                            mHeaderLabel.setText(mHeaderDatas.get(index).getCategoryName());

                            if (mHeaderDatas.get(index).isComment()) {
                                mHeaderCommentIcon.setVisibility(View.VISIBLE);
                                mHeaderCommentCount.setVisibility(View.VISIBLE);
                                mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                                mHeaderPraiseCount.setVisibility(View.VISIBLE);
                            } else {
                                mHeaderCommentIcon.setVisibility(View.GONE);
                                mHeaderCommentCount.setVisibility(View.GONE);
                                mHeaderPraiseIcon.setVisibility(View.GONE);
                                mHeaderPraiseCount.setVisibility(View.GONE);
                            }
                        }
                        // Auto-scroll restarts only when there is at least one headline.
                        mAutoScrollPager.startAutoScroll();
                    }

                    mHeaderAdapter.notifyDataSetChanged();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isMore false replaces the rows, and true appends them. Only unfiltered first pages become
     * the list cache object, and a null response is stored there too.
     */
    private void refreshListView(JSONObject jsonObj, boolean isMore){
        try{
            if (!isMore){
                mListDatas.clear();
                if ( GeneralTools.isEmpty(mCurrentCategoryId) ){
                    mListCacheObj = jsonObj;
                }
            }

            // A null response only redraws, which leaves an empty list for a first page and the
            // existing rows for a load-more.
            if ( jsonObj == null ){
                refreshListView();
            } else{
                mNextPageUrl = jsonObj.optString("next");

                JSONArray jsonArr = jsonObj.optJSONArray("results");
                // Empty results keep mCurrentTotalCount and redraw, so a first page with no rows
                // shows the empty view.
                if (jsonArr == null || jsonArr.length() == 0){
                    refreshListView();
                } else{
                    GeneralTools.dazhi("新闻列表数据-----》" + jsonObj.toString());
                    // Measured before the loop adds rows, so it counts rows already kept plus
                    // every result in this page, including headline duplicates that are skipped
                    // below.
                    mCurrentTotalCount = mListDatas.size() + jsonArr.length();    // 记住列表长度
                    for ( int i = 0; i < jsonArr.length(); i++ ){
                        JSONObject obj = jsonArr.optJSONObject(i);
                        NewsEntity entity = new NewsEntity();
                        entity.setId(obj.optInt("id"));
                        entity.setShareAble(obj.optBoolean("share_able"));
                        entity.setCategory(obj.optInt("category"));
                        entity.setIsCollect(obj.optInt("is_collect", 0));
                        entity.setCategoryName(obj.optString("category_name"));
                        entity.setNewsAbstract(obj.optString("abstract"));
                        entity.setName(obj.optString("name"));
                        entity.setBigCover(obj.optString("big_cover"));
                        entity.setCreateTime(obj.optString("create_time"));
                        entity.setReleaseTime(obj.optString("release_time"));
                        entity.setLastUpdateTime(obj.optString("last_update_time"));

                        boolean commentAble = obj.optBoolean("is_comment", false);
                        entity.setComment(commentAble);
                        entity.setCommentCount( obj.optInt("comment_num", 0) );
                        entity.setBrowseCount( obj.optInt("click_times", 0) );
                        entity.setPraiseCount(obj.optInt("praise_num", 0));
                        entity.setShareCount( obj.optInt("share_num", 0) );
                        // The integer test decides the final share flag and overrides the boolean
                        // read a few lines earlier.
                        int shareAble = obj.optInt("share_able" );
                        entity.setShareAble( shareAble == 1 );

                        // MIDH packages keep every row. Other packages skip ids already shown as
                        // headlines.
                        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                            mListDatas.add(entity);
                        } else {
                            if (mHeadIds.indexOfKey(entity.getId()) < 0){
                                mListDatas.add(entity);
                            }
                        }
                    }

                    // When every result was a headline duplicate, one blank entity is added, so
                    // the list is not empty and the empty view stays hidden. Example: 3 results,
                    // all headlines, become one blank row.
                    if ( mListDatas.size() == 0 ){
                        mListDatas.add(new NewsEntity());
                    }
                    refreshListView();
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is created once around mListDatas. That list is only cleared and refilled in
     * place, so notifyDataSetChanged is enough after the first call.
     */
    private void refreshListView(){
        if (mListAdapter == null){
            mListAdapter = new NewsListAdapter(this.getActivity(), mListDatas);
            mListView.setAdapter(mListAdapter);
        } else{
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs only while attached, because getString needs the fragment's context. A network error
     * shows the sad icon, and otherwise the icon is hidden and the text depends on whether a
     * category filter is set.
     */
    private void setEmptyView(boolean networkError){
        if ( this.isAdded() ){
            try{
                if ( networkError ){
                    mEmptyViewIcon.setVisibility(View.VISIBLE);
                    mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
                    mEmptyViewDes.setText(this.getString(ralrano.core.R.string.load_network_error));
                } else{
                    mEmptyViewIcon.setVisibility(View.GONE);
                    if (GeneralTools.isEmpty(mCurrentCategoryId)) {
                        mEmptyViewDes.setText(this.getString(ralrano.core.R.string.news_data_empty));
                    } else {
                        mEmptyViewDes.setText(this.getString(ralrano.core.R.string.news_filter_empty));
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewsRefresh() {
        // Reloads without a dialog and keeps mCurrentTotalCount, so the reload asks for as many
        // rows as are already shown.
        initNewsDatas(false);
    }

    @Override
    public void onDestroy(){
        // Runs before the cache writes. Only responses actually received are written, and an
        // absent one leaves the older cached copy.
        listeners.removeAllListeners();
        if (mHeadCacheObj != null){
            mCache.put(CACHE_HEAD_KEY, mHeadCacheObj);
        }
        if (mListCacheObj != null){
            mCache.put(CACHE_LIST_KEY, mListCacheObj);
        }

        // The saved array includes the "all" entry, so initViews can skip resetCategoryDatas when
        // reading it back.
        if (mCategoryDatas != null && mCategoryDatas.size() > 0){
            JSONArray categoryCacheArr = new JSONArray();
            for ( int i = 0; i < mCategoryDatas.size(); i++ ) {
                JSONObject categoryObj = mCategoryDatas.get(i);
                categoryCacheArr.put(categoryObj);
            }
            mCache.put(CACHE_CATEGORY_KEY, categoryCacheArr);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Fast repeated clicks are ignored for all four buttons.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mTitleLeftBtn) {
                if (this.getActivity() != null && this.getActivity() instanceof MPSMainPager) {
                    ((MPSMainPager) this.getActivity()).showMenu();
                }
            } else if (v == mMidhHomeBtn) {
                if (this.getActivity() != null){
                    this.getActivity().finish();
                }
            } else if (v == mTitleDropDownBtn) {
                // Opening fades the list almost out over 400 and shows the up arrow. Closing fades
                // it back over 200 with the down arrow, matching the selection handler.
                if (mIsShow == false) {
                    ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 1.0f, 0.03f).setDuration(400)
                            .start();
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);// 设置右上角图标
                    mIsShow = true;
                } else {
                    ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1).setDuration(200)
                            .start();
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);// 设置右上角图标
                    mIsShow = false;
                }
                // Called on both opening and closing, after mIsShow has been flipped.
                mCategoryView.getViewShowOrMiss();
            } else if (v == mFavoriteBtn) {
                Intent intent = new Intent(this.getActivity(), MPSNewsFavoritePager.class);
                this.getActivity().startActivity(intent);
                // Custom enter and exit animations are applied as the favorites screen opens.
                this.getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        }
    }

    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }

    /**
     * Closes the dropdown only if it is open, with the same fade and arrow as a selection, and
     * hides its list through setListviewGone.
     */
    public void getCategoryViewMiss() {
        if (mIsShow) {
            ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1).setDuration(200)
                    .start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);// 设置右上角图标
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }

    @Override
    public void onEncampmentChanged() {
        // reload news and categories
        onNewsRefresh();
        // Categories are requested after the news reload starts, and both requests use the same
        // helper.
        getCategoryDatas();
    }

    /**
     * MIDH packages never show the badge. Otherwise a count of zero or less hides it, and a
     * positive count draws it on the menu button with red text on a white background.
     */
    private void setCountLabel(int totalCount) {
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            // no count label for MIDH packages
            return;
        }

        if (totalCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
        } else {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }
}
