/*
 * Lists the user's favorite news page by page and keeps the list current. onCreate registers the
 * page with the static listeners, wires the list and loads the first page with the wait dialog.
 * Pulls and onNewsRefresh reload the first page quietly, while reaching the last row loads the
 * saved "next" page. Every page passes through handleResponse, which turns each result into a
 * NewsEntity in mListDatas, the list the adapter draws. A row tap opens the detail page with the
 * news id, its favorite state and its comment count.
 */
package com.ralrano.model.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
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
 * The news the user has marked as favorite, newest first, in the same rows as the news list. A
 * row opens the news detail; when the detail changes the favorite it reloads this list through the
 * static listeners.
 */
public class MPSNewsFavoritePager extends BaseActivity implements View.OnClickListener,
        OnNewsRefreshListener {

    public static final String TAG = MPSNewsFavoritePager.class.getSimpleName();

    /**
     * Static and shared: this pager adds itself in onCreate and onDestroy removes all listeners.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnNewsRefreshListener.class);

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private PullToRefreshListView mPullToRefreshList;
    private LinearLayout mFooterView;
    private NewsListAdapter mAdapter;

    /**
     * Handed to the adapter in onCreate, so it is cleared and filled in place, followed by
     * notifyDataSetChanged.
     */
    private List<NewsEntity> mListDatas = new ArrayList<NewsEntity>();
    /**
     * The "next" link of the last page read; empty or the text "null" ends paging.
     */
    private String mNextPageUrl;
    /**
     * Set while a further page loads, so repeated last-row events start only one request.
     */
    private boolean mIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_news_favorite_pager);
        // Stays registered until onDestroy, including while the detail page is in front and this
        // page is paused.
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog cancels the pending request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = (ImageView) findViewById(R.id.news_favorite_back);
        mBackBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.news_favorite_title);
        title.setText(ralrano.core.R.string.my_favorite);
        TextView emptyView = (TextView) findViewById(R.id.news_favorite_empty);
        emptyView.setText(ralrano.core.R.string.history_favorite_empty);
        emptyView.setVisibility(View.GONE);

        mPullToRefreshList = (PullToRefreshListView) findViewById(R.id.news_favorite_list);
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(
                ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // The footer is added with null data and is not selectable; it shows only while a further
        // page loads.
        mPullToRefreshList.getRefreshableView().addFooterView(mFooterView, null, false);
        mPullToRefreshList.setEmptyView(emptyView);
        mAdapter = new NewsListAdapter(this, mListDatas);
        mPullToRefreshList.setAdapter(mAdapter);

        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(MPSNewsFavoritePager.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull reloads the first page without the dialog, since the header shows
                // progress.
                getListDatas(false);
            }
        });
        mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // optString gives an empty string for a missing "next" and the text "null" for a
                // JSON null; both mean the last page.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else if (!mIsLoading) {
                    mIsLoading = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreDatas();
                }
            }
        });
        mPullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (GKUtils.isFastDoubleClick()) {
                    return;
                }
                // getItemAtPosition, since the positions count the pull-to-refresh header.
                Object item = parent.getItemAtPosition(position);
                // The footer was added with null data, so a tap on it fails this test and does
                // nothing.
                if (!(item instanceof NewsEntity)) {
                    return;
                }
                NewsEntity entity = (NewsEntity) item;
                Intent intent = new Intent(MPSNewsFavoritePager.this, MPSNewsDetailPager.class);
                Bundle bundle = new Bundle();
                bundle.putInt("news_id", entity.getId());
                // An is_collect of 1 marks the news as favorite for the detail page.
                bundle.putBoolean("news_favorite", entity.getIsCollect() == 1);
                bundle.putInt("news_comment_count", entity.getCommentCount());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        getListDatas(true);
    }

    /**
     * Loads the first page. Success clears the rows before appending, so a reload replaces them,
     * and an error keeps the old rows. Both callbacks close the dialog and the pull header.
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
        // Only favorites, newest creation time first, 15 per request; later pages come from the
        // "next" link.
        String url = AppConfig.getHost() + "news/mobile/?is_collect=1&order=-create_time&count=15";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Appends the page at mNextPageUrl; both callbacks clear mIsLoading and hide the footer.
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
     * Appends the page's news, read the same way as the news list reads them.
     */
    private void handleResponse(JSONObject response) {
        if (response != null) {
            mNextPageUrl = response.optString("next");
            JSONArray jsonArr = response.optJSONArray("results");
            for (int i = 0; jsonArr != null && i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.optJSONObject(i);
                // Entries that are not objects are skipped, so a page of fifteen with one null
                // adds fourteen rows.
                if (obj == null) {
                    continue;
                }
                NewsEntity entity = new NewsEntity();
                entity.setId(obj.optInt("id"));
                entity.setCategory(obj.optInt("category"));
                // A missing is_collect defaults to 1, as every row here is a favorite.
                entity.setIsCollect(obj.optInt("is_collect", 1));
                entity.setCategoryName(obj.optString("category_name"));
                entity.setNewsAbstract(obj.optString("abstract"));
                entity.setName(obj.optString("name"));
                entity.setBigCover(obj.optString("big_cover"));
                entity.setCreateTime(obj.optString("create_time"));
                entity.setReleaseTime(obj.optString("release_time"));
                entity.setLastUpdateTime(obj.optString("last_update_time"));
                // Missing counts default to 0 and a missing is_comment to false.
                entity.setComment(obj.optBoolean("is_comment", false));
                entity.setCommentCount(obj.optInt("comment_num", 0));
                entity.setBrowseCount(obj.optInt("click_times", 0));
                entity.setPraiseCount(obj.optInt("praise_num", 0));
                entity.setShareCount(obj.optInt("share_num", 0));
                // Only a share_able equal to 1 allows sharing; a missing value gives 0 and so
                // false.
                entity.setShareAble(obj.optInt("share_able") == 1);
                mListDatas.add(entity);
            }
        }
        // Notified even for a null response, so a list cleared by a reload shows empty.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 401 or 403 shows the expired-login alert instead of the toast; any other failure shows the
     * toast.
     */
    private void handleError(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 401 || statusCode == 403) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(this);
                return;
            }
        }
        GeneralTools.showToast(this, ralrano.core.R.string.common_get_data_failed);
    }

    @Override
    public void onNewsRefresh() {
        getListDatas(false);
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
        // Runs after finish to give the exit its own animation.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels pending requests and takes down the footer, the pull header
        // and the dialog, so none keeps spinning for a request that was cancelled.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mFooterView.setVisibility(View.GONE);
        mPullToRefreshList.onRefreshComplete();
        mDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAllListeners();
    }
}
