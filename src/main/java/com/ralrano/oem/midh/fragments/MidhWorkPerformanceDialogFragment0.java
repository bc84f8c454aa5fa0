/*
 * Shows a paged list of performance bill entries requested with is_good=1, inside a pager activity
 * that also shows their total count. When the view is created it reuses the JSON response held in
 * the static MidhAchievementFragment.mWorkPerformanceGoodCacheDatas, or else fetches the first
 * page. Both routes feed dealWithHttpDatas, which replaces the rows of mListDatas, stores the
 * "next" URL and reports the count to the host. Pull-to-refresh refetches the first page and
 * overwrites that cache, while reaching the last row follows mNextPageUrl through loadMoreDatas
 * and appends rows. mIsLoading lets only one load-more run at a time and makes refresh back off
 * while one runs.
 */
package com.ralrano.oem.midh.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.MidhAchievementDialogPager;
import com.ralrano.oem.midh.MidhAchievementFragment;
import com.ralrano.oem.midh.adapter.MidhDialogListAdapter;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列表弹出框
 */
public class MidhWorkPerformanceDialogFragment0 extends Fragment {
    public static final String TAG = MidhWorkPerformanceDialogFragment0.class.getSimpleName();
    private PullToRefreshListView mPullRefreshView;
    private ProgressBar mLoadingProgress;
    private TextView mEmptyText;
    private LinearLayout mFooterView;
    /**
     * The adapter is built over this same list object, so it is only mutated in place (cleared or
     * appended) and never reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private MidhDialogListAdapter mListAdapter;
    private VolleyRequestHelper mRequestHelper; //数据请求
    /**
     * Set only in onLastItemVisible and reset in both loadMoreDatas callbacks; the first-page
     * request does not touch it.
     */
    private boolean mIsLoading;
    /**
     * Empty or the text "null" means there is no further page: Android's optString gives "" for a
     * missing key and "null" for a JSON null value.
     */
    private String mNextPageUrl; // 下一页列表数据的Url

    public MidhWorkPerformanceDialogFragment0() {
    }

    public static final MidhWorkPerformanceDialogFragment0 newInstance() {
        MidhWorkPerformanceDialogFragment0 fragment = new MidhWorkPerformanceDialogFragment0();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.midh_work_performance_dialog_fragment0, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views and adapter must exist before either branch below, since both paths end in
        // dealWithHttpDatas, which writes to mListAdapter and mEmptyText.
        initViews();
        
        //如果已有缓存数据
        if (MidhAchievementFragment.mWorkPerformanceGoodCacheDatas != null) {
            //处理数据
            dealWithHttpDatas(MidhAchievementFragment.mWorkPerformanceGoodCacheDatas);
        } else {
            //从服务器获取
            getListDatas(true);
        }
    }

    private void initViews() {
        // The helper is obtained under this class's TAG.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mLoadingProgress = (ProgressBar)getView().findViewById(R.id.wp_dialog_loading_progress0);
        mEmptyText = (TextView)getView().findViewById(R.id.wp_dialog_empty_text0);
        // Inflated without a parent and kept hidden until a next page is actually being requested.
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);   // 分页数据载入
        mFooterView.setVisibility(View.GONE);

        //列表控件
        mPullRefreshView = (PullToRefreshListView)getView().findViewById(R.id.wp_dialog_list0);
        // The footer is attached before setAdapter, which older ListView versions require for a
        // footer to appear.
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        //列表适配器
        mListAdapter = new MidhDialogListAdapter(getActivity(), mListDatas);
        
        //列表设置适配器
        mPullRefreshView.setAdapter(mListAdapter);

        //下拉刷新
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // While a load-more is running, the pull is ended at once so the header retracts
                // without a second request.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Passing false keeps the full-screen spinner hidden, because the pull header
                    // already shows progress.
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        // 滑动事件
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // With no next page the footer stays hidden and nothing is requested.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    if (!mIsLoading) {
                        // Set before the request starts so repeated last-item events while
                        // scrolling cannot start a second request.
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                }
            }
        });
        // 列表条目点击事件
        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 减去列表头部的位置
                mListAdapter.clickCollapseItem(position - 1);
            }
        });
    }

    // 获取列表数据
    private void getListDatas(boolean isClearListData) {
        //是否显示进度条
        if(isClearListData){
            // The flag only decides whether the spinner shows; on success the rows are replaced by
            // dealWithHttpDatas whichever value is passed.
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Spinner and pull header are reset before the attachment check, so they clear
                // even when the response is discarded.
                mLoadingProgress.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                // A response arriving after the fragment is detached or its activity is finishing
                // is dropped, and the cache keeps its previous value.
                if (response != null && getActivity() != null && isAdded() && !getActivity().isFinishing()) {
                    // 缓存获取的数据
                    MidhAchievementFragment.mWorkPerformanceGoodCacheDatas = response;
                    // 处理返回的数据
                    dealWithHttpDatas(response);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingProgress.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    //token过期
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        // Returning skips the failure text below, so an expired token shows only
                        // the alert.
                        return;
                    }
                }
                // Rows already loaded are kept; only the message is made visible.
                mEmptyText.setVisibility(View.VISIBLE);
                mEmptyText.setText("获取数据失败！\n请检查网络是否正常，或下拉刷新试试！");
            }
        };
        
        // The first page asks for 20 items with is_good=1; later pages use the server's "next" URL
        // instead of this string.
        String httpUrl = AppConfig.getHost() + "performance/bill/?is_good=1&count=20";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, 
                true, success, error);
    }

    /**
     * 加载更多数据
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared on every outcome so the next last-item event can request again.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (response != null && getActivity() != null && isAdded() && !getActivity().isFinishing()) {
                    // 下一页数据地址
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            // Rows are appended: a first page of 20 followed by a second of 20
                            // leaves 40 items.
                            mListDatas.add(jsObject);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    //token过期
                    if(statusCode == 401 || statusCode == 403){
                        // Unlike the first-page error, no message is shown here and loaded rows
                        // stay as they are.
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        
        //从服务器获取数据
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /*
     * 处理HTTP返回的结果
     */
    private void dealWithHttpDatas(JSONObject response) {
        // Clearing first makes this a full replacement, so a refresh or cached response discards
        // any pages appended by loadMoreDatas.
        mListDatas.clear();
        // Paging restarts from whatever follows this response, so after a refresh load-more
        // continues from its "next" URL.
        mNextPageUrl = response.optString("next");
        // The host must be a MidhAchievementDialogPager or the cast throws; a response without
        // "count" reports 0.
        if(getActivity() != null){
            ((MidhAchievementDialogPager)getActivity()).setGoodCountText(response.optInt("count", 0));
        }
        JSONArray jsonArr = response.optJSONArray("results");
        if (jsonArr != null) {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                mListDatas.add(jsonObj);
            }
        }
        mListAdapter.notifyDataSetChanged();
        // Both an empty "results" array and a missing one leave the list empty and show the
        // no-data text.
        if(mListDatas.size() == 0){
            mEmptyText.setVisibility(View.VISIBLE);
            mEmptyText.setText("暂无评论！");
        }else{
            mEmptyText.setVisibility(View.GONE);
            mEmptyText.setText(null);
        }
    }
    
}
