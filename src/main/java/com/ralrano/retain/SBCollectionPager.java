/*
 * Shows the learner's collected courses as a pull-to-refresh list fed page by page from the
 * collect endpoint, and lets them take courses out of the collection. mListDatas holds the Gson
 * entities the adapter draws and mRawDatas holds the matching JSON rows at the same indexes.
 * handleResponse is the only place that fills them, and it always appends to both together.
 * getListDatas fetches the first page and replaces both lists, while loadMoreDatas follows
 * mNextPageUrl and appends. Edit mode changes what a row tap does and shows the delete button;
 * deleteChecked posts one removal per ticked course and reloads once every request has answered.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.google.gson.Gson;
import com.ralrano.adapters.SBCollectListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏: the courses the learner collected, each with its progress (SBCollectListAdapter). A
 * row opens the course; pull-to-refresh reloads and the last row loads the next page. In edit
 * mode (the title bar's edit button) a row ticks the course instead, and delete takes the ticked
 * courses out of the collection.
 */
public class SBCollectionPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SBCollectionPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private TextView mEditBtn;
    private Button mDeleteBtn;
    /**
     * True while a row tap ticks the course instead of opening it; only setEditMode writes it.
     */
    private boolean mIsEdit;
    /**
     * Number of delete requests still unanswered; deleteChecked sets it and onDeleteAnswered
     * counts it down, reloading when it reaches zero.
     */
    private int mPendingDeletes;
    private PullToRefreshListView mPullToRefreshList;
    private LinearLayout mFooterView;
    private SBCollectListAdapter mAdapter;

    private List<SBCollectEntity.CollectResults> mListDatas = new ArrayList<SBCollectEntity.CollectResults>();
    /**
     * The rows as the server sent them, in the same order, handed to the course page.
     */
    private List<JSONObject> mRawDatas = new ArrayList<JSONObject>();
    /**
     * The "next" value of the last page received; empty or the text "null" means there are no
     * further pages.
     */
    private String mNextPageUrl;
    /**
     * Lets repeated last-row callbacks start only one page request at a time; cleared when that
     * request answers and in onPause.
     */
    private boolean mIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sb_list_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog also cancels the helper's outstanding requests.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = (ImageView) findViewById(R.id.sb_list_back);
        mBackBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.sb_list_title);
        title.setText(R.string.model_sb_collection_title);
        TextView emptyView = (TextView) findViewById(R.id.sb_list_empty);
        emptyView.setText(R.string.model_sb_collection_empty);
        emptyView.setVisibility(View.GONE);
        mEditBtn = (TextView) findViewById(R.id.sb_list_edit);
        mEditBtn.setOnClickListener(this);
        mDeleteBtn = (Button) findViewById(R.id.sb_list_delete);
        mDeleteBtn.setOnClickListener(this);

        mPullToRefreshList = (PullToRefreshListView) findViewById(R.id.sb_list_refreshlist);
        // The footer is visible only while a further page loads; it is added as not selectable, so
        // tapping it never counts as an item click.
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mPullToRefreshList.getRefreshableView().addFooterView(mFooterView, null, false);
        mPullToRefreshList.setEmptyView(emptyView);
        mAdapter = new SBCollectListAdapter(this, mListDatas);
        mPullToRefreshList.setAdapter(mAdapter);

        mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time, then reloads page one
                // without the wait dialog, since the header already shows progress.
                String label = DateUtils.formatDateTime(SBCollectionPager.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getListDatas(false);
            }
        });
        mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // optString gives "" for a missing key and "null" for a JSON null, so either one
                // means the last page is already shown and no request is made.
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
                // getItemAtPosition allows for the list's header rows; the entity's index in
                // mListDatas is also its index in mRawDatas, and a position that maps to no entity
                // is ignored.
                Object item = parent.getItemAtPosition(position);
                int index = mListDatas.indexOf(item);
                if (index < 0) {
                    return;
                }
                // In edit mode a tap only flips the row's tick and redraws; it never opens the
                // course.
                if (mIsEdit) {
                    SBCollectEntity.CollectResults entity = mListDatas.get(index);
                    entity.setIsCheck(!entity.getIsCheck());
                    mAdapter.notifyDataSetChanged(true);
                    return;
                }
                try {
                    // Reparses the row's text into a new object, so adding "is_collect" 1 leaves
                    // the stored row unchanged; the detail page reads that flag to show the course
                    // as collected.
                    JSONObject data = new JSONObject(mRawDatas.get(index).toString());
                    data.put("is_collect", 1);
                    Intent intent = new Intent(SBCollectionPager.this, SBCourseDetailPager.class);
                    intent.putExtra("data", data.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The wait dialog appears only while the list is still empty, as on the first visit; later
     * returns refresh behind the rows already shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a course un-collected on its page leaves the list.
        getListDatas(mListDatas.isEmpty());
    }

    /**
     * Fetches page one (20 rows) and replaces both lists only on success, so a failure keeps the
     * rows already shown. Both callbacks end the pull-to-refresh animation whether or not a pull
     * started it.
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
                // Cleared only when the answer arrives, so the old rows stay on screen while
                // waiting; both lists are cleared together to keep their indexes aligned.
                mListDatas.clear();
                mRawDatas.clear();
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
        String url = AppConfig.getCustomHost() + "course/starbucks/collect/?page=1&count=20";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Requests mNextPageUrl and appends its rows. The caller has already set mIsLoading and shown
     * the footer, and both callbacks undo that.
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
     * Saves the next-page link, parses each JSON object row with Gson and appends the entity and
     * its raw row in step. Non-object rows and rows Gson returns null for are left out of both
     * lists, so a page of [object, null, object] adds two entries to each. A null response adds
     * nothing but still redraws.
     */
    private void handleResponse(JSONObject response) {
        if (response != null) {
            mNextPageUrl = response.optString("next");
            JSONArray results = response.optJSONArray("results");
            Gson gson = new Gson();
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject item = results.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                SBCollectEntity.CollectResults entity =
                        gson.fromJson(item.toString(), SBCollectEntity.CollectResults.class);
                if (entity != null) {
                    mListDatas.add(entity);
                    mRawDatas.add(item);
                }
            }
        }
        // Redraws with the current edit state, so rows loaded while editing show their tick boxes
        // too.
        mAdapter.notifyDataSetChanged(mIsEdit);
    }

    /**
     * Clears every tick both when entering and when leaving edit mode, so each edit session starts
     * with nothing ticked.
     */
    private void setEditMode(boolean edit) {
        mIsEdit = edit;
        mEditBtn.setText(edit ? R.string.variant_sb_edit_done : R.string.variant_sb_edit);
        mDeleteBtn.setVisibility(edit ? View.VISIBLE : View.GONE);
        for (SBCollectEntity.CollectResults entity : mListDatas) {
            entity.setIsCheck(false);
        }
        mAdapter.notifyDataSetChanged(edit);
    }

    /**
     * Takes each ticked course out of the collection ("collect" 0), then reloads the list once
     * every answer is in.
     */
    private void deleteChecked() {
        // Ids are gathered before any request is sent, so the pending count below equals the
        // number of requests.
        List<Integer> ids = new ArrayList<Integer>();
        for (SBCollectEntity.CollectResults entity : mListDatas) {
            if (entity.getIsCheck()) {
                ids.add(entity.getId());
            }
        }
        if (ids.isEmpty()) {
            GeneralTools.showToast(this, R.string.variant_sb_delete_none);
            return;
        }
        mDialog.show();
        // Three ticked courses give 3 here; each answer takes one off.
        mPendingDeletes = ids.size();
        String url = AppConfig.getCustomHost() + "course/starbucks/collect/";
        // One POST per course with "collect" 0. Success and failure both count as answered, and a
        // failure also shows its error.
        for (Integer id : ids) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("course", id);
            params.put("collect", 0);
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    onDeleteAnswered();
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onDeleteAnswered();
                    handleError(error);
                }
            };
            mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true,
                    success, error);
        }
    }

    /**
     * Runs on each delete answer. With 3 sent, the third answer takes the count from 1 to 0; the
     * dialog then closes, edit mode ends and page one reloads without a second dialog.
     */
    private void onDeleteAnswered() {
        mPendingDeletes--;
        if (mPendingDeletes == 0) {
            mDialog.dismiss();
            setEditMode(false);
            getListDatas(false);
        }
    }

    /**
     * A 401 or 403 status shows the expired-token alert instead of the generic failure toast. Any
     * other error, including one with no network response, gets the toast.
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

    /**
     * Back, the edit toggle and delete share this handler and are told apart by view identity.
     */
    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            onBackPressed();
        } else if (v == mEditBtn) {
            setEditMode(!mIsEdit);
        } else if (v == mDeleteBtn) {
            deleteChecked();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * Cancels this screen's requests and resets paging, so after returning the next last-row
     * callback can load again; the footer is hidden because its request is gone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mFooterView.setVisibility(View.GONE);
    }
}
