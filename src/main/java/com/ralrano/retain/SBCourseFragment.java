/*
 * Shows a paged list of course JSON objects that is ordered either by creation time or by click
 * count, and it keeps the list between visits in ACache. onActivityCreated draws any cached rows
 * first and then reloads page one. Pull-to-refresh also reloads page one, and reaching the last
 * row appends the page named by the server's "next" URL. The list in mListDatas is shared with the
 * adapter, and every change to it is followed by notifyDataSetChanged. Any holder of the static
 * listeners proxy can trigger a silent reload through onTaskRefresh, and onDestroy writes the
 * current rows back to the cache.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.SBCourseListAdapter;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment --------> 微课程列表Fragment
 *
 */
public class SBCourseFragment extends Fragment implements OnTaskRefreshListener {
    /**
     * Passed to AppConfig.getRequestHelper in initComponents to obtain this fragment's request
     * helper.
     */
    public static final String TAG = SBCourseFragment.class.getSimpleName();

    // 消息监听器
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnTaskRefreshListener.class);

    // 进度对话框
    private MPSWaitDialog mDialog;

    // 列表下拉刷新
    private PullToRefreshListView mRefreshList;

    // 下拉刷新List
    private ListView mListView;

    // 上滑加载更多
    private LinearLayout mFooterView;

    // data adapter
    private List<JSONObject> mListDatas;

    /**
     * Wraps mListDatas directly, so rows added to or cleared from that list only appear after
     * notifyDataSetChanged.
     */
    private SBCourseListAdapter mAdapter;

    // network request helper
    private VolleyRequestHelper mRequestHelper;

    /**
     * The key is built when the fragment is constructed from the stored "ue_id" preference, or
     * from an empty string if none is stored; onCreate then appends "_true" or "_false", so each
     * user and each ordering gets a separate cache entry.
     */
    private String CACHE_KEY = "gk_college_cache_" + Preferences.getString("ue_id", "");
    private ACache mCache;

    // 上拉加载更多
    private String mNextUrl;

    // 数据报空View
    private LinearLayout mEmptyView;

    //显示内容为空的View
    private View mEmptyRootView;
    /**
     * These two views sit inside mEmptyRootView, and setFailedEmptyView switches them to the
     * network-error icon and text.
     */
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;

    // 最新 or 最热
    private boolean mIsNews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the "mIsNews" argument is true the list is ordered by -create_time; when it is
        // false or absent it is ordered by -click_num. Without arguments the key also gets no
        // "_true"/"_false" suffix.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsNews = bundle.getBoolean("mIsNews");
            CACHE_KEY += "_" + mIsNews;
        }
        // The cache must be ready before onActivityCreated reads from it.
        mCache = ACache.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_sb_course_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initComponents must run first because it creates mListDatas and mAdapter, which the
        // cached rows below are loaded into.
        initComponents();
        JSONArray array = getCacheTaskDatas();
        // Without cached data the first load shows the wait dialog; with cached data the rows
        // appear at once, and a silent request then replaces them when it succeeds.
        if (array == null) {
            getListDatas(true);
        } else {
            for (int i = 0; i < array.length(); i++) {
                mListDatas.add(array.optJSONObject(i));
            }
            mAdapter.notifyDataSetChanged();
            getListDatas(false);
        }
    }

    /**
     * 初始化ui控件
     */
    private void initComponents() {

        // Registers on the static proxy, so any onTaskRefresh sent through it reloads this list.
        listeners.addListener(this);

        mListDatas = new ArrayList<JSONObject>();

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The dialog is cancellable, and cancelling it cancels the helper's pending requests.
        mDialog = new MPSWaitDialog(getActivity(),
                ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });


        // Inflated without a parent; ListView.setEmptyView toggles its visibility while the
        // adapter has no rows.
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        mFooterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.sb_list_footer, null);

        mEmptyView = (LinearLayout) getView().findViewById(R.id.ll_empty);

        // The footer stays hidden until onLastItemVisible finds a next page to load.
        mFooterView.setVisibility(View.GONE);

        mRefreshList = (PullToRefreshListView) getView().findViewById(R.id.refresh_listview);
        mRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Records the local date and time of this pull as the header's last-updated label.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getListDatas(false);
            }
        });
        mRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // org.json's optString turns a JSON null "next" into the text "null", so both that
                // text and an empty value mean there is no further page.
                if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreDatas();
                }
            }
        });

        mListView = mRefreshList.getRefreshableView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked row's JSON object is handed to the detail screen as the string extra
                // "data".
                JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), SBCourseDetailPager.class);
                intent.putExtra("data", jsonObject.toString());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
        // Added before setAdapter, which older ListView versions require for footers.
        mListView.addFooterView(mFooterView);
        // For the QHTF package no empty view is attached here, and getListDatas also skips showing
        // mEmptyView.
        if (!AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            mListView.setEmptyView(mEmptyRootView);
        }

        mAdapter = new SBCourseListAdapter(getActivity(), mListDatas);
        mListView.setAdapter(mAdapter);

    }

    /**
     * 设置失败的view
     */
    private void setFailedEmptyView() {
        // Only changes the icon and text; the view becomes visible only when the list has no rows.
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }


    /**
     * 获取课程列表
     */
    private void getListDatas(boolean isShow) {

        // isShow is true only for a first load with no cached rows; refreshes and reloads run
        // without the dialog.
        if (isShow) {
            mDialog.show();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("tbp", "sb res:" + response);
                mDialog.dismiss();
                // Ends the pull-to-refresh animation; the error path does the same.
                mRefreshList.onRefreshComplete();
                if (response != null) {
                    // Stores the URL of the following page for loadMoreDatas.
                    mNextUrl = response.optString("next");
                    mFooterView.setVisibility(View.GONE);
                    // The list is cleared before adding, so a reload replaces page one instead of
                    // appending a duplicate.
                    mListDatas.clear();
                    JSONArray data = response.optJSONArray("results");
                    // With no results the adapter is notified so old rows vanish, and mEmptyView
                    // is shown unless the app is the QHTF package.
                    if (data.length() == 0) {
                        mAdapter.notifyDataSetChanged();
                        if (!AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObj = data.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A null response shows the network-error state in the empty view.
                    setFailedEmptyView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mRefreshList.onRefreshComplete();
                setFailedEmptyView();
                // A 401 or 403 status triggers the token-expired alert; other failures only show
                // the error state.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        // Always requests page 1 with 8 items. For example, with mIsNews false the order becomes
        // -click_num.
        String url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=8&order=-create_time";
        if (!mIsNews) {
            url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=8&order=-click_num";
        }
        Log.v("tbp", "sb url:" + url);
        mRequestHelper
                .getJSONObject4Get(url,
                        AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
    }

    /**
     * 加载更多课程
     */
    private void loadMoreDatas() {

        // Unlike getListDatas, this appends the new page to the existing rows and does not show
        // the dialog or end the refresh animation.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNextUrl = response.optString("next");
                    mFooterView.setVisibility(View.GONE);
                    JSONArray data = response.optJSONArray("results");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObj = data.optJSONObject(i);
                        mListDatas.add(jsonObj);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure mNextUrl is kept unchanged, so scrolling to the end again retries the
                // same page.
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // mNextUrl is the URL the server returned and is used as given.
        mRequestHelper
                .getJSONObject4Get(mNextUrl,
                        AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
    }

    @Override
    public void onDestroy() {

        // Clears every listener on the shared static proxy.
        listeners.removeAllListeners();
        // Caches the rows on destroy; an empty list is not written, so any earlier cache entry
        // stays.
        cacheTaskDatas();
        super.onDestroy();
    }


    @Override
    public void onTaskRefresh() {
        // Reloads page one without the dialog.
        getListDatas(false);
    }

    /**
     * 缓存当前列表项
     */
    private void cacheTaskDatas() {
        if (mListDatas != null && mListDatas.size() > 0) {
            JSONArray array = new JSONArray();
            for (JSONObject object : mListDatas) {
                array.put(object);
            }
            mCache.put(CACHE_KEY, array);
        }
    }

    private JSONArray getCacheTaskDatas() {
        // Returns null when nothing is cached, which onActivityCreated treats as a first load.
        return mCache.getAsJSONArray(CACHE_KEY);
    }

}
