/*
 * Builds the page in onCreate, fills the category list from one request, and swaps it for the
 * result list whenever a search answers. doSearch and the last-row listener both go through
 * requestPage, which differs only in whether the answer replaces or extends mListDatas.
 * mNextPageUrl and mIsLoading carry the paging state between those calls. Every request goes
 * through one VolleyRequestHelper tagged with TAG, so cancelling the wait dialog or pausing the
 * page cancels whatever is in flight. The shared error listener resets the same loading state that
 * a success does.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.SBCourseListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The course library's "courses" page: its categories, each opening SBCategoryPager with the
 * category's "id" and "name", and a search by name. The search key of the keyboard sends the
 * text and the classes found replace the categories (an empty search brings them back); the last
 * row loads the next page and a row opens the course.
 */
public class SBSearchMainPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SBSearchMainPager.class.getSimpleName();

    /**
     * Tagged with TAG; every request of this page goes through it, which is what lets one
     * cancelRequest call stop them all.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private EditText mSearchInput;
    private ListView mCategoryList;
    private TextView mEmptyView;
    private PullToRefreshListView mPullToRefreshList;
    private LinearLayout mFooterView;
    private SBCourseListAdapter mAdapter;

    /**
     * mCategories and mCategoryNames are filled in step, so index i of either matches row i of the
     * category list.
     */
    private List<JSONObject> mCategories = new ArrayList<JSONObject>();
    private List<String> mCategoryNames = new ArrayList<String>();
    /**
     * Wraps mCategoryNames itself, so the rows follow that list once notifyDataSetChanged is
     * called.
     */
    private ArrayAdapter<String> mCategoryAdapter;
    /**
     * SBCourseListAdapter reads this same list, so it is cleared and appended in place and never
     * replaced.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    /**
     * The "next" value of the last answer; empty or the text "null" means there is no further
     * page.
     */
    private String mNextPageUrl;
    /**
     * Set before a next-page request and cleared by its success or its error, so the last-row
     * callback, which may fire repeatedly, starts one load at a time.
     */
    private boolean mIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sb_search_main_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the running request of this page.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = (ImageView) findViewById(R.id.sb_search_back);
        mBackBtn.setOnClickListener(this);
        mSearchInput = (EditText) findViewById(R.id.sb_search_input);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts both to the keyboard's search action and to a hardware Enter key. Only
                // the key-down event counts, so one Enter press does not search twice; returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // The text is trimmed, so input made only of blanks counts as empty and brings
                    // the categories back.
                    doSearch(mSearchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mCategoryList = (ListView) findViewById(R.id.sb_search_categories);
        mCategoryAdapter = new ArrayAdapter<String>(this, R.layout.v4_sb_category_item,
                R.id.sb_category_name, mCategoryNames);
        mCategoryList.setAdapter(mCategoryAdapter);
        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click within the debounce interval is dropped. The size check keeps get from
                // throwing when a row has no category behind it.
                if (GKUtils.isFastDoubleClick() || position >= mCategories.size()) {
                    return;
                }
                JSONObject category = mCategories.get(position);
                Intent intent = new Intent(SBSearchMainPager.this, SBCategoryPager.class);
                // optString gives an empty string rather than null when the category lacks the
                // key.
                intent.putExtra("id", category.optString("id"));
                intent.putExtra("name", category.optString("name"));
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });

        mEmptyView = (TextView) findViewById(R.id.sb_search_empty);
        mPullToRefreshList = (PullToRefreshListView) findViewById(R.id.sb_search_results);
        // Pull-to-refresh is switched off; the widget is used only for its list and its last-item
        // callback.
        mPullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // Added before the adapter is set, as older ListView versions require for footers, and not
        // selectable, so tapping it opens nothing.
        mPullToRefreshList.getRefreshableView().addFooterView(mFooterView, null, false);
        mAdapter = new SBCourseListAdapter(this, mListDatas);
        mPullToRefreshList.setAdapter(mAdapter);

        mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // With no next page, this only hides the footer. Otherwise a load starts unless
                // one is already running, e.g. three quick callbacks at the end of the list send
                // one request.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else if (!mIsLoading) {
                    mIsLoading = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    requestPage(mNextPageUrl, false);
                }
            }
        });
        mPullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (GKUtils.isFastDoubleClick()) {
                    return;
                }
                // Reading the item through the parent keeps the position in the same count the
                // click uses, footer included; a footer row gives no JSONObject and the click is
                // ignored.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof JSONObject) {
                    Intent intent = new Intent(SBSearchMainPager.this, SBCourseDetailPager.class);
                    // The course travels as its JSON text under "data".
                    intent.putExtra("data", item.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
            }
        });
        // The categories load once, when the page is made.
        getCategories();
    }

    /**
     * Asks for up to 1000 categories in one page and rebuilds both category lists from the
     * "results" array; a null answer or a missing array leaves the list empty.
     */
    private void getCategories() {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Both lists are cleared together to keep their indexes matched.
                mCategories.clear();
                mCategoryNames.clear();
                JSONArray results = response == null ? null : response.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject category = results.optJSONObject(i);
                    // Entries that are not objects are skipped in both lists alike, so the indexes
                    // still match.
                    if (category != null) {
                        mCategories.add(category);
                        mCategoryNames.add(category.optString("name"));
                    }
                }
                mCategoryAdapter.notifyDataSetChanged();
            }
        };
        String url = AppConfig.getCustomHost() + "course/starbucks/category/?page=1&count=1000";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, errorListener());
    }

    /**
     * An empty keyword returns to the categories without a request and keeps the old results in
     * mListDatas; otherwise page 1, holding 8 classes that match the keyword, is requested.
     */
    private void doSearch(String keyword) {
        if (GeneralTools.isEmpty(keyword)) {
            showCategories(true);
            return;
        }
        String url;
        try {
            // The keyword is URL-encoded as UTF-8, so e.g. "latte art" is sent as "latte+art".
            url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=8&search="
                    + URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, nothing is requested and the page stays as it is.
            return;
        }
        mDialog.show();
        requestPage(url, true);
    }

    /**
     * Shows either the categories or the results, never both. The empty text appears only on the
     * results side, and only when mListDatas holds nothing.
     */
    private void showCategories(boolean show) {
        mCategoryList.setVisibility(show ? View.VISIBLE : View.GONE);
        mPullToRefreshList.setVisibility(show ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(!show && mListDatas.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A new search replaces the rows, a next page is appended to them.
     */
    private void requestPage(String url, final boolean newSearch) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                // A new search drops the old rows. A next page keeps them and appends, so rows
                // build up across pages until the next search.
                if (newSearch) {
                    mListDatas.clear();
                }
                if (response != null) {
                    // Set from every answer, so paging follows the latest one. optString turns a
                    // missing "next" into "" and a JSON null into "null", and the last-row check
                    // treats both as the end.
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
                // Runs after every answer, so a search that finds nothing shows the empty text
                // instead of the categories.
                showCategories(false);
            }
        };
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, errorListener());
    }

    /**
     * A new listener per request, used by both kinds of request. It resets the wait dialog, the
     * loading flag and the footer just as a success does, so a failed next-page load can start
     * again from the last row.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A status of 401 or 403 shows the expired-login alert in place of the generic
                    // failure toast.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBSearchMainPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(SBSearchMainPager.this, ralrano.core.R.string.common_get_data_failed);
            }
        };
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
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page cancels every request made through mRequestHelper.
        mRequestHelper.cancelRequest();
    }
}
