/*
 * Shows a paged list of performance bill entries requested with is_good=0, inside a pager activity
 * that also shows their total count. When the view is created it reuses the JSON response held in
 * the static MidhAchievementFragment.mWorkPerformanceBadCacheDatas, or else fetches the first
 * page. Both routes feed dealWithHttpDatas, which replaces the rows, stores the "next" URL and
 * passes the count to setBadCountText. Pull-to-refresh refetches the first page and overwrites
 * that cache, while reaching the last row appends the page at mNextPageUrl. mIsLoading lets one
 * load-more run at a time and makes refresh back off while it runs.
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

public class MidhWorkPerformanceDialogFragment1 extends Fragment {
    public static final String TAG = MidhWorkPerformanceDialogFragment1.class.getSimpleName();
    private PullToRefreshListView mPullRefreshView;
    private ProgressBar mLoadingProgress;
    private TextView mEmptyText;
    private LinearLayout mFooterView;
    /**
     * The adapter is built over this same list object, so it is changed in place and each change
     * is followed by notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private MidhDialogListAdapter mListAdapter;
    private VolleyRequestHelper mRequestHelper; 
    /**
     * True only while a load-more request is in flight; the first-page request leaves it alone.
     */
    private boolean mIsLoading;
    /**
     * "" (missing key) or "null" (JSON null, as Android's optString returns it) both mean no
     * further page.
     */
    private String mNextPageUrl;

    public MidhWorkPerformanceDialogFragment1() {
    }

    public static final MidhWorkPerformanceDialogFragment1 newInstance() {
        MidhWorkPerformanceDialogFragment1 fragment = new MidhWorkPerformanceDialogFragment1();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.midh_work_performance_dialog_fragment1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        
        // A cached response avoids a network call when the view is recreated; only a successful
        // first-page fetch replaces it.
        if (MidhAchievementFragment.mWorkPerformanceBadCacheDatas != null) {
            dealWithHttpDatas(MidhAchievementFragment.mWorkPerformanceBadCacheDatas);

        } else {
            getListDatas(true);
        }
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mLoadingProgress = (ProgressBar)getView().findViewById(R.id.wp_dialog_loading_progress1);
        mEmptyText = (TextView)getView().findViewById(R.id.wp_dialog_empty_text1);
        // Inflated without a parent and hidden until a next page is being fetched.
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        //列表控件
        mPullRefreshView = (PullToRefreshListView)getView().findViewById(R.id.wp_dialog_list1);
        // The footer is attached before setAdapter, which older ListView versions require for it
        // to appear.
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        //列表适配器
        mListAdapter = new MidhDialogListAdapter(getActivity(), mListDatas);
        
        //列表设置适配器
        mPullRefreshView.setAdapter(mListAdapter);

        //下拉刷新
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a load-more is running, the pull is completed immediately so the header does
                // not stay in its refreshing state.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // false keeps the full-screen spinner off because the pull header already
                    // shows progress.
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Without a next page the footer stays hidden and no request is made.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    if (!mIsLoading) {
                        // Set before the request so further last-item events during scrolling are
                        // ignored until a callback clears it.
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
                // The listener's positions count one header row ahead of the data, so the first
                // data row arrives as 1 and becomes index 0.
                mListAdapter.clickCollapseItem(position - 1);
            }
        });
    }

    private void getListDatas(boolean isClearListData) {
        
        // Only the spinner depends on this flag; a successful response always replaces the rows
        // through dealWithHttpDatas.
        if(isClearListData){
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Reset before the attachment check so the spinner and pull header clear even if
                // the response is discarded.
                mLoadingProgress.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                // Responses that arrive after detachment or while the activity finishes are
                // ignored and the cache keeps its previous value.
                if (response != null && getActivity() != null && isAdded() && !getActivity().isFinishing()) {
                    MidhAchievementFragment.mWorkPerformanceBadCacheDatas = response;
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
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        // Returning here means an expired token shows only the alert, not the
                        // failure text.
                        return;
                    }
                }
                // Any other failure, including one with no network response, keeps loaded rows and
                // shows this message.
                mEmptyText.setVisibility(View.VISIBLE);
                mEmptyText.setText("获取数据失败！\n请检查网络是否正常，或下拉刷新试试！");
            }
        };
        
        // The first page asks for 20 items with is_good=0; further pages come from the server's
        // "next" URL.
        String httpUrl = AppConfig.getHost() + "performance/bill/?is_good=0&count=20";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, 
                true, success, error);
    }

    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared on success and failure alike so scrolling to the end can request again.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                // The page is applied only while the fragment is still added and its activity is
                // not finishing; otherwise paging state is left unchanged.
                if (response != null && !"null".equals(response) && isAdded() && !getActivity().isFinishing()) {
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            // Appended after existing rows, so two pages of 20 leave 40 entries.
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
                    if(statusCode == 401 || statusCode == 403){
                        // No message is shown for a load-more failure; earlier pages remain.
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /*
     * 处理HTTP返回的结果
     */
    private void dealWithHttpDatas(JSONObject response) {
        // Clearing makes this a full replacement, so rows appended by load-more are dropped on
        // refresh or when cached data is applied.
        mListDatas.clear();
        mNextPageUrl = response.optString("next");
        // Defaults to 0 when the response has no "count".
        int count = response.optInt("count", 0);
        // The host activity must be a MidhAchievementDialogPager or the cast below throws.
        if(getActivity() != null){
            ((MidhAchievementDialogPager)getActivity()).setBadCountText(count);
        }
        JSONArray jsonArr = response.optJSONArray("results");
        if (jsonArr != null) {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                mListDatas.add(jsonObj);
            }
        }
        mListAdapter.notifyDataSetChanged();
        // An empty or missing "results" array shows the no-data text; any rows hide it.
        if(mListDatas.size() == 0){
            mEmptyText.setVisibility(View.VISIBLE);
            mEmptyText.setText("暂无评论！");
        }else{
            mEmptyText.setVisibility(View.GONE);
            mEmptyText.setText(null);
        }
    }
    
}
