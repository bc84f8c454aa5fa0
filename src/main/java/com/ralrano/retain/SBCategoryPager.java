/*
 * Shows one course category as a paged list, with the category id and display name read from the
 * "id" and "name" intent extras. onCreate builds the views and then requests the first page, and
 * its response replaces the list, saves the server's "next" URL and puts the total in the title.
 * Scrolling to the bottom follows that URL and appends each further page, with mLoadingMore
 * keeping one such request in flight at a time. Because the activity registers with the shared
 * listeners proxy, onTaskRefresh reloads the first page without the wait dialog. Pausing cancels
 * pending requests and clears the flag.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.SBCourseListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCategoryPager extends BaseActivity implements View.OnClickListener, OnTaskRefreshListener{

    public static final String TAG = SBCategoryPager.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; initViews adds this activity to it and onDestroy
     * calls removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    
    private ImageView mBackImg;
    private TextView mTitle;
	private ListView mCategoryList;
	private SBCourseListAdapter mCategoryAdapter;
	private List<JSONObject> mCategoryListDatas;

	private LinearLayout mFooterView;
    private LinearLayout mEmptyView;
	private Button mRefresh;

	private View mRootView;
    /**
     * Empty or the literal "null" both mean there is no further page, since org.json's optString
     * turns a JSON null into the text "null".
     */
    private String mNextUrl = "";
    private String mCategoryId = "";
    private String mCategoryName = "";
    private int mCount;
    /**
     * True while a load-more request is pending; the scroll callback checks it so repeated
     * onScroll calls do not send the same next URL again.
     */
    private boolean mLoadingMore;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_category);
        mCategoryId = getIntent().getStringExtra("id");
        mCategoryName = getIntent().getStringExtra("name");
        initViews();
        getCategoryListDatas(true);
	}

	
	private void initViews(){
	    // Registration happens before the first request, so a refresh broadcast can reach this
	    // screen while it is still loading.
	    listeners.addListener(this);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog drops the pending request and clears the load-more flag, so a
        // later scroll to the bottom can try again.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                        mLoadingMore = false;
                    }
                });
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText(mCategoryName);
        mBackImg = (ImageView) findViewById(R.id.img_back_img);
        mBackImg.setOnClickListener(this);
	    mEmptyView = (LinearLayout) findViewById(R.id.ll_empty);
	    mRefresh = (Button) findViewById(R.id.btn_refresh);
	    mRefresh.setOnClickListener(this);
	    mCategoryList = (ListView) findViewById(R.id.lv_search);
	    // Inflated with no parent and hidden until the scroll callback finds another page to
	    // fetch.
	    mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);
	    mFooterView.setVisibility(View.GONE);
	    mRootView = findViewById(R.id.root_view);
	    // The background is replaced only when the package differs from the default brand, and is
	    // then chosen by comparing the package against the other brand constants.
	    if(!AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)) {
            if(AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);
            } else if(AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
            } else {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
            }
	    }
	    mCategoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer row: with 8 courses plus the footer, first
                // visible 4 and 5 visible gives 4 + 5 = 9, so the bottom is reached.
                if((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if(!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                        mFooterView.setVisibility(View.VISIBLE);
                        if(!mLoadingMore) {
                            mLoadingMore = true;
                            loadMoreCategoryDatas();
                        }
                    } else {
                        mFooterView.setVisibility(View.GONE);
                    }
			    }
			}
		});
		mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
                // Items are the JSONObjects held in mCategoryListDatas, which the adapter reads
                // directly.
                JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(pos);
                Intent intent = new Intent(SBCategoryPager.this, SBCourseDetailPager.class);
                // The course is passed as JSON text, which the detail screen receives in the
                // "data" extra.
                intent.putExtra("data", jsonObject.toString());
				startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
	    mCategoryList.addFooterView(mFooterView);
        mCategoryListDatas = new ArrayList<JSONObject>();
        mCategoryAdapter = new SBCourseListAdapter(this,mCategoryListDatas);
        mCategoryList.setAdapter(mCategoryAdapter);

	}

    /**
     * isShow controls only the wait dialog; onTaskRefresh passes false so a background refresh
     * does not block the screen.
     */
    private void getCategoryListDatas(boolean isShow){
        if(isShow) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    mCount = response.optInt("count");
                    mTitle.setText(mCategoryName + "(" + mCount + ")");
                    mEmptyView.setVisibility(View.GONE);
                    mNextUrl = response.optString("next");
                    mFooterView.setVisibility(View.GONE);
                    // A first-page response replaces the whole list rather than appending, so a
                    // refresh drops any pages loaded by scrolling.
                    mCategoryListDatas.clear();
                    mCount = 0;
                    JSONArray jsonArr = response.optJSONArray("results");
                    if(jsonArr.length() > 0) {
	                    for (int i = 0; i < jsonArr.length(); i++) {
		                    JSONObject jsonObj = jsonArr.optJSONObject(i);
		                    mCategoryListDatas.add(jsonObj);
	                    }
                    }
                    // The adapter was built over this same list instance, so clearing and
                    // refilling it and then notifying is enough to redraw.
                    mCategoryAdapter.notifyDataSetChanged();
                } else {
                    // A null response leaves the current list in place and shows the empty view
                    // with its refresh button.
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mFooterView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// 401 and 403 are treated as an expired login and show the shared alert; other
					// errors only show the empty view.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SBCategoryPager.this);
					}
				}
            }
        };
        // Always asks for page 1 with 8 items per page; later pages are never built here but come
        // from the server's "next" URL.
        String url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=8&category=" + mCategoryId;
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }
    private void loadMoreCategoryDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared first so that even an odd response lets the next bottom scroll start a
                // new request.
                mLoadingMore = false;
                if (response != null) {
                    mNextUrl = response.optString("next");
                    mFooterView.setVisibility(View.GONE);
                    JSONArray jsonArr = response.optJSONArray("results");
                    // Appends after the items already shown, keeping their order.
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.optJSONObject(i);
                        mCategoryListDatas.add(jsonObj);
                    }
                    mCount = response.optInt("count");
                    mTitle.setText(mCategoryName + "(" + mCount + ")");
                    mCategoryAdapter.notifyDataSetChanged();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingMore = false;
                mFooterView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SBCategoryPager.this);
					}
				}
            }
        };
        // The URL is sent as the server gave it, so the page size and category come from the
        // server.
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

	@Override
	public void onClick(View v) {
		if(v == mBackImg){
			finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
		}else if(v == mRefresh){
            getCategoryListDatas(true);
		}

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// The same exit animation as the back arrow.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
	}

    @Override
    protected void onPause() {
        // Cancelling here drops any pending first-page or load-more request, and the flag reset
        // lets scrolling load again after resume.
        mRequestHelper.cancelRequest();
        mLoadingMore = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears every listener on the shared proxy, which includes other instances that are still
        // open.
        listeners.removeAllListeners();
        super.onDestroy();
    }

    @Override
    public void onTaskRefresh() {
        getCategoryListDatas(false);
    }
}
