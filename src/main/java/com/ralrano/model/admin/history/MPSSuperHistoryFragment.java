/*
 * Lists the tasks the admin has published. The first load shows a wait dialog; later reloads
 * (pull-to-refresh, onTaskRefresh) run without it. When the last row comes into view, the next
 * page is fetched from the server's "next" URL and appended. Both loads pass through
 * handleResponse, which records the next-page URL and adds the results to the one list the adapter
 * shows; only a full reload clears that list first. A 401 or 403 reply shows the token-expired
 * alert instead of the failure toast, and tapping a row passes its JSON to
 * SuperHistoryDetailPager.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin's publish history: the tasks published from the admin module, newest first, with
 * pull-to-refresh and paging through "next". The create screens reload it through the static
 * listeners after a publish. A task opens its records (SuperHistoryDetailPager).
 */
public class MPSSuperHistoryFragment extends Fragment implements OnTaskRefreshListener {

    public static final String TAG = MPSSuperHistoryFragment.class.getSimpleName();

    /**
     * Static and shared: the fragment adds itself in onViewCreated and onDestroy removes all
     * listeners.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

    /**
     * Obtained under TAG in onViewCreated. The wait dialog's cancel and onPause both call its
     * cancelRequest, so it must exist before either of them can run.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private PullToRefreshListView mPullToRefreshList;
    private TextView mEmptyView;
    private LinearLayout mFooterView;
    private HistoryAdapter mAdapter;

    /**
     * HistoryAdapter wraps this same list, so adding to it or clearing it here changes the rows
     * shown once notifyDataSetChanged runs.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    /**
     * Empty or the text "null" means there are no more pages.
     */
    private String mNextPageUrl;
    /**
     * Set when a next-page load starts, and cleared when that load ends or onPause cancels it, so
     * scrolling to the end while a page is on its way doesn't request it twice.
     */
    private boolean mIsLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_history_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered only once the views exist, because onTaskRefresh reloads into them.
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        TextView title = (TextView) view.findViewById(R.id.super_history_title);
        title.setText(R.string.model_super_tab_history);
        mPullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.super_history_refreshlist);
        mEmptyView = (TextView) view.findViewById(R.id.super_history_empty);
        mEmptyView.setText(R.string.model_super_history_empty);
        mEmptyView.setVisibility(View.GONE);
        mFooterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // Added as a non-selectable footer and kept hidden; it becomes visible only while a next
        // page loads.
        mPullToRefreshList.getRefreshableView().addFooterView(mFooterView, null, false);
        mPullToRefreshList.setEmptyView(mEmptyView);

        mAdapter = new HistoryAdapter(mListDatas);
        mPullToRefreshList.setAdapter(mAdapter);

        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time, abbreviated. The reload
                // then runs without the dialog, since the pull header already shows progress.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getNetworkData(false);
            }
        });
        mPullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Rows that aren't task JSON, such as the footer, are skipped, and a fast double
                // tap is ignored so the detail opens only once.
                if (item instanceof JSONObject && !GKUtils.isFastDoubleClick()) {
                    Intent intent = new Intent(getActivity(), SuperHistoryDetailPager.class);
                    // The whole task travels as a string; SuperHistoryDetailPager parses it back
                    // and reads its id, title, deadline and content type.
                    intent.putExtra("task_json", item.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
                }
            }
        });
        mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // An empty next URL, or the text "null" that optString gives for a JSON null,
                // marks the last page and hides the footer; otherwise a page starts only when none
                // is already loading.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else if (!mIsLoading) {
                    mIsLoading = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreData();
                }
            }
        });

        getNetworkData(true);
    }

    /**
     * Reloads from the first page; showDialog is true only for the first load in onViewCreated.
     */
    private void getNetworkData(boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mPullToRefreshList.onRefreshComplete();
                // The old rows are cleared only when a reply arrives, so a failed reload keeps the
                // current list on screen.
                mListDatas.clear();
                handleResponse(response);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullToRefreshList.onRefreshComplete();
                handleError(error);
            }
        };
        // Always the first page of 20; every later page uses whatever URL the server returned as
        // "next".
        String url = AppConfig.getHostV3() + AppHttpUrls.URL_GET_ALL_RECORD + "&count=20";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Fetches mNextPageUrl and appends its rows. It runs only from the last-item listener, which
     * has already set mIsLoading and shown the footer.
     */
    private void loadMoreData() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                handleResponse(response);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                handleError(error);
            }
        };
        mRequestHelper.getJSONObject4Get(mNextPageUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void handleResponse(JSONObject response) {
        if (response != null) {
            // Replaced by every reply, so after the last page it becomes empty or "null" and
            // paging stops. A reload resets paging to the first page's next URL.
            mNextPageUrl = response.optString("next");
            JSONArray results = response.optJSONArray("results");
            // Entries that aren't objects are skipped, and a reply without results adds nothing.
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject item = results.optJSONObject(i);
                if (item != null) {
                    mListDatas.add(item);
                }
            }
        }
        // Runs even for a null reply, so a reload that cleared the list still redraws as empty.
        mAdapter.notifyDataSetChanged();
    }

    private void handleError(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            // An expired or refused token shows only the token-expired alert, with no failure
            // toast.
            if (statusCode == 401 || statusCode == 403) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                return;
            }
        }
        // The error can arrive after the fragment has left its activity, so the toast is shown
        // only while it is attached.
        if (getActivity() != null) {
            GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_get_data_failed);
        }
    }

    @Override
    public void onTaskRefresh() {
        // Reached through the static listeners. The reload is skipped unless this fragment's view
        // is up, because it drives the list and footer set up in onViewCreated.
        if (getView() != null) {
            getNetworkData(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels the requests and resets the paging flag and footer, so a page
        // cut off here can be requested again on the next scroll to the end.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mFooterView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        listeners.removeAllListeners();
        super.onDestroy();
    }

    /**
     * One row per published task: its title, and its publish time or "expired".
     */
    private class HistoryAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Resource id 0 is never used for inflation, because getView inflates its own row layout.
         */
        HistoryAdapter(List<JSONObject> list) {
            super(getActivity(), 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and each call rebinds both texts, so a reused row never keeps
            // another task's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.v4_super_history_list_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.super_history_item_title);
            TextView time = (TextView) convertView.findViewById(R.id.super_history_item_time);
            JSONObject item = getItem(position);
            // A task with no title, or a JSON null title, falls back to its name.
            String name = item.optString("title");
            if (GeneralTools.isEmpty(name) || "null".equals(name)) {
                name = item.optString("name");
            }
            title.setText(name);

            String expiredTime = item.optString("expired_time");
            String createTime = item.optString("create_time");
            // A deadline whose left-day count is below zero wins over the publish time and shows
            // the expired label. A task with neither a usable deadline nor a create time shows an
            // empty time.
            if (!GeneralTools.isEmpty(expiredTime) && !"null".equals(expiredTime)
                    && GeneralTools.getExpiredLeftDays(expiredTime) < 0) {
                time.setText(R.string.model_super_history_expired);
            } else if (!GeneralTools.isEmpty(createTime) && !"null".equals(createTime)) {
                time.setText(GKUtils.getFormatDate(getContext(), createTime));
            } else {
                time.setText("");
            }
            return convertView;
        }
    }
}
