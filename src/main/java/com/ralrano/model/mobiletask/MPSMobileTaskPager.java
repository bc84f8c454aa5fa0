/*
 * Shows the server's plan-task list page by page. onCreate wires the list and starts the first
 * load with the wait dialog. A pull calls getListDatas again without the dialog, and reaching the
 * last row calls loadMoreDatas with the saved "next" link. Both paths end in handleResponse, which
 * appends to mListDatas, the same list the adapter draws, and failures go to handleError.
 * mIsLoading keeps last-row events from starting a second page request, and onPause cancels
 * pending requests and resets that state.
 */
package com.ralrano.model.mobiletask;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.MobileTaskRecordAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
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
 * The mobile tasks of a user who may plan them (can_plan) but is no admin: each task with its start
 * time, finish rate and creator, with pull-to-refresh and paging through "next".
 */
public class MPSMobileTaskPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPSMobileTaskPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private PullToRefreshListView mPullToRefreshList;
    private LinearLayout mFooterView;
    private MobileTaskRecordAdapter mAdapter;

    /**
     * Handed to the adapter in onCreate, so rows are changed in place here and followed by
     * notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    /**
     * The "next" link of the last page read; empty or the text "null" means there is no further
     * page.
     */
    private String mNextPageUrl;
    /**
     * True from the last-row event until a load-more reply, an error or a pause, so repeated
     * last-row events start only one request.
     */
    private boolean mIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_mobile_task_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog cancels the helper's pending requests.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = (ImageView) findViewById(R.id.mobiletask_back_btn);
        mBackBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.mobiletask_pager_title);
        title.setText(ralrano.core.R.string.mobiletask);
        TextView emptyView = (TextView) findViewById(R.id.mobiletask_empty);
        emptyView.setText(R.string.model_mobiletask_empty);
        emptyView.setVisibility(View.GONE);

        mPullToRefreshList = (PullToRefreshListView) findViewById(R.id.mobiletask_refreshlist);
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(
                ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // The footer is not selectable and stays hidden except while a further page loads.
        mPullToRefreshList.getRefreshableView().addFooterView(mFooterView, null, false);
        mPullToRefreshList.setEmptyView(emptyView);
        mAdapter = new MobileTaskRecordAdapter(this, mListDatas);
        mPullToRefreshList.setAdapter(mAdapter);

        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(MPSMobileTaskPager.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // No dialog here, as the pull header already shows progress.
                getListDatas(false);
            }
        });
        mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // optString gives an empty string for a missing "next" and the text "null" for a
                // JSON null, so both mark the last page.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else if (!mIsLoading) {
                    mIsLoading = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreDatas();
                }
            }
        });

        getListDatas(true);
    }

    /**
     * Loads the first page. Success clears the rows before appending, so a refresh replaces them;
     * an error leaves the old rows in place. Both callbacks close the dialog and the pull header,
     * whichever of them started the load.
     */
    private void getListDatas(boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mPullToRefreshList.onRefreshComplete();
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
        String url = AppConfig.getHost() + AppHttpUrls.URL_PLAN_TASK;
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Loads the page at mNextPageUrl and appends it; both callbacks clear mIsLoading and hide the
     * footer so the next last-row event can load again.
     */
    private void loadMoreDatas() {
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

    /**
     * Takes "next" and the objects of "results", skipping entries that are not objects: a page of
     * three with one null adds two rows. A null response keeps the old next link but still
     * refreshes the list.
     */
    private void handleResponse(JSONObject response) {
        if (response != null) {
            mNextPageUrl = response.optString("next");
            JSONArray results = response.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject item = results.optJSONObject(i);
                if (item != null) {
                    mListDatas.add(item);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 401 or 403 shows the expired-login alert instead of the toast; every other failure, with or
     * without a network response, shows the toast.
     */
    private void handleError(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 401 || statusCode == 403) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(this);
                return;
            }
        }
        GeneralTools.showToast(this, ralrano.core.R.string.plantask_getdata_failed);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish to give the exit its own zoom and slide animation.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled when the page leaves the screen, and the flag and footer
        // are reset so paging can start again afterwards.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mFooterView.setVisibility(View.GONE);
    }
}
