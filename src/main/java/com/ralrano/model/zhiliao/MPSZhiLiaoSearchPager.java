/*
 * Runs a question search screen. As the user types, or presses the search key, the text is
 * URL-encoded and sent as a GET query, and the response's "results" array replaces the list. When
 * scrolling stops with the last row visible, the response's "next" URL is fetched and that page is
 * appended. mIsLoading and a footer view keep only one page request pending at a time. Both
 * request kinds share one request helper, so each new search cancels whatever it has pending. Rows
 * open a detail screen by id, the ask row opens a question screen, and a successful return from
 * that screen reruns the search.
 */
package com.ralrano.model.zhiliao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.ZhiliaoSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.MPSWaitDialog.OnDialogCancelListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问题搜索
 */
public class MPSZhiLiaoSearchPager extends BaseActivity implements OnClickListener, OnScrollListener,OnThemeChangeListener{

    /**
     * Used as the log tag and also as the key handed to AppConfig.getRequestHelper, so the helper
     * is tied to this screen.
     */
    private static final String TAG = MPSZhiLiaoSearchPager.class.getSimpleName();

    /**
     * Request code for the ask screen; onActivityResult matches on it to decide whether to search
     * again.
     */
    public static final int ASK_CALLBACK_CODE = 0x0;

    /**
     * Static proxy for theme callbacks; initViews registers this activity and onDestroy clears
     * every listener it holds, not just this one.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnThemeChangeListener.class);

    private LinearLayout mRootView;

    private EditText mSearchInput;
    private Button mSearchCancelBtn;
    private TextView mSearchAskBtn;
    private RelativeLayout mAskLayout;
    private ListView mSearchList;
    private ZhiliaoSearchListAdapter mListAdapter;
    /**
     * Passed to the adapter at creation; every change made here is followed by
     * notifyDataSetChanged so the list redraws.
     */
    private List<JSONObject> mListData = new ArrayList<JSONObject>();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    /**
     * Next-page URL copied from the last response; an empty value or the literal text "null" both
     * count as no more pages.
     */
    private String mNextUrl;
    /**
     * Set when a page load starts and cleared in both of its callbacks; while true, typing does
     * not search and scrolling does not page again.
     */
    private boolean mIsLoading;
    /**
     * Refreshed on every onScroll call and read only once scrolling goes idle.
     */
    private boolean mLastItemVisible;
    private View mMoreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_zhiliao_search_pager);

        initViews();
    }

    protected void initViews() {
        listeners.addListener(this);

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // The dialog can be cancelled; doing so cancels the helper's pending request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mRootView = (LinearLayout) findViewById(R.id.root_view);

        mSearchInput = (EditText) findViewById(R.id.zhiliao_search_input);
        mSearchCancelBtn = (Button) findViewById(R.id.zhiliao_search_cancel_btn);
        mSearchAskBtn = (TextView) findViewById(R.id.zhiliao_search_ask_btn);
        mAskLayout = (RelativeLayout) findViewById(R.id.zhiliao_search_ask_layout);

        mSearchList = (ListView) findViewById(R.id.zhiliao_search_list);

        // Only the future package applies the saved skin at startup, with skin id 0 when none is
        // stored.
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            int skinId=Preferences.getInt("skin_id",0);
            onThemeChanged(skinId);
        }

        //设置事件监听
        mSearchCancelBtn.setOnClickListener(this);
        mAskLayout.setOnClickListener(this);

        mMoreView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // Footer is added before setAdapter, which older platform versions require, with null data
        // and not selectable.
        mSearchList.addFooterView(mMoreView, null, false);
        mListAdapter = new ZhiliaoSearchListAdapter(this, mListData);
        mSearchList.setAdapter(mListAdapter);
        mSearchList.setOnScrollListener(this);
        mSearchList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long arg3) {
                // Each row holds one object from "results"; optInt sends 0 as "dataid" when the
                // object has no "id".
                JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                if (jsonObj != null) {
                    Intent intent = new Intent(MPSZhiLiaoSearchPager.this,
                            MPSZhiLiaoDetailPager.class);
                    intent.putExtra("dataid", jsonObj.optInt("id"));
                    startActivity(intent);
                }
            }
        });

        mSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit searches without the dialog, but not while a page load runs and not
                // for blank or whitespace-only text.
                if(s != null && !mIsLoading) {
                    if(!GeneralTools.isEmpty(s.toString().trim())) {
                        doSearchData(false, s.toString());
                    }
                }
            }
        });

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Search key: searches with the dialog, then hides the keyboard; returning
                    // false lets default editor handling continue.
                    case EditorInfo.IME_ACTION_SEARCH:
                        String text = mSearchInput.getText().toString().trim();
                        doSearchData(true, text);

                        //隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                        break;
                }
                return false;
            }
        });
}

    /**
     * 发送请求搜索问题
     *
     * @param isNeedProgressDialog 是否需要显示请求提示窗
     * @param keywords 搜索关键字
     */
    private void doSearchData(boolean isNeedProgressDialog,String keywords) {
        // Cancelling first means a new search supersedes any pending request; paging state is
        // reset because a cancelled page load would not clear it.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);
        // Empty keywords send nothing and leave the current list as it is.
        if(!GeneralTools.isEmpty(keywords)) {
            if (isNeedProgressDialog) {
                mDialog.show();
            }

            Listener<JSONObject> success = new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.v("tbp", "search res:" + response);
                    mDialog.dismiss();
                    // The ask row stays hidden until the first search answers, whether it succeeds
                    // or fails.
                    mAskLayout.setVisibility(View.VISIBLE);
                    if (response != null) {
                        // Stored as returned; onScrollStateChanged checks for both empty and
                        // "null".
                        mNextUrl = response.optString("next");
                        JSONArray jsonArr = response.optJSONArray("results");
                        // A fresh search replaces the list rather than appending to it.
                        mListData.clear();
                        if (jsonArr != null && jsonArr.length() > 0) {
                            for (int idx = 0; idx < jsonArr.length(); idx++) {
                                JSONObject jsonObj = jsonArr.optJSONObject(idx);
                                mListData.add(jsonObj);
                            }
                            // The ask button label depends on whether any result came back: one
                            // string when there are matches, another when there are none.
                            mSearchAskBtn.setText(ralrano.core.R.string.zhiliao_add_question);
                        }else{
                            mSearchAskBtn.setText(ralrano.core.R.string.zhiliao_no_add_question);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            };

            ErrorListener error = new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    mAskLayout.setVisibility(View.VISIBLE);
                    mSearchAskBtn.setText(ralrano.core.R.string.zhiliao_add_question);
                    if(error != null && error.networkResponse != null) {
                        int errCode = error.networkResponse.statusCode;
                        // HTTP 401 or 403 is handled as an expired login and shows the token
                        // alert.
                        if(errCode == 401 || errCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoSearchPager.this);
                        }
                    }
                }
            };
            try {

                // Spaces become "+" here, so "a b" is sent as q=a+b; if encoding throws, the raw
                // text is used.
                keywords = URLEncoder.encode(keywords,"UTF-8");// 因为包含中文要转码编码一下

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            }
            String url="";
            // Both URLs request 20 items per page; the first orders by newest create_time instead
            // of a q query.
            if(keywords.length()==0){
                url = AppConfig.getHostV2() + "search/zhiliao/?order=-create_time" + "&" + "type=plane" + "&count=20";
            }else{
                url = AppConfig.getHostV2() + "search/zhiliao/?q=" + keywords + "&" + "type=plane" + "&count=20";
            }
            mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    /**
     * 根据搜索关键字加载更多问题
     */
    private void loadMoreDatas() {

        // Called only from onScrollStateChanged, after mIsLoading is set and the footer is shown;
        // these callbacks undo both on success or failure.
        Listener<JSONObject> success = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        for (int idx = 0; idx < jsonArr.length(); idx++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(idx);
                            mListData.add(jsonObj);
                        }
                    }
                    // Unlike a new search, this path appends to the existing rows.
                    mListAdapter.notifyDataSetChanged();
                }
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
            }
        };

        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                if(error != null && error.networkResponse != null) {
                    int errCode = error.networkResponse.statusCode;
                    if(errCode == 401 || errCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoSearchPager.this);
                    }
                }
            }
        };

        // mNextUrl is a full URL taken from the server response and is requested unchanged.
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields.
        if(v == mSearchCancelBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);

        } else if (v == mAskLayout) {
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            // Passes the trimmed search text as the "keywords" extra so the ask screen can prefill
            // it.
            intent.putExtra("keywords",mSearchInput.getText().toString().trim());
            startActivityForResult(intent,ASK_CALLBACK_CODE);
            overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (mLastItemVisible) {
                    // For example, next="" or next="null" gives hasMore false, so no request is
                    // made and the footer is hidden if no load is running.
                    boolean hasMore = (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl));
                    if (hasMore && !mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    } else if (!mIsLoading) {
                        mMoreView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The total includes the footer; for example, first=18, visible=7, total=25 gives 25 >=
        // 25, so the last row counts as visible.
        mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the whole static proxy, which drops every registered theme listener.
        listeners.removeAllListeners();
    }

    @Override
    public void onThemeChanged(int skinId) {
        // Package constants are checked in order; only the future branch and the final branch use
        // skinId.
        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_main_bg);

        } else if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);

        } else if (AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
        } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            //Future皮肤配置背景
            String packageName = AppConfig.getPackage();
            if(skinId==1){
                // Future skins 1 to 7 are looked up by drawable name in the running package; a
                // name that is not found yields 0, which clears the background.
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_main_bg", "drawable", packageName));
            }else if(skinId==2){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_main_bg", "drawable", packageName));
            }else if(skinId==3){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_main_bg", "drawable", packageName));
            }else if(skinId==6){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_main_bg", "drawable", packageName));
            }else if(skinId==5){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_main_bg", "drawable", packageName));
            }else if(skinId==4){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_main_bg", "drawable", packageName));
            }else if(skinId==7){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_main_bg", "drawable", packageName));
            }else{
                // Any other future skin id, including 0, falls back to the default background.
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
            }

        } else {
            // In the final branch, ids other than 0, 1 and 2 leave the current background
            // unchanged.
            if (skinId==0) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);

            } else if (skinId == 1) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);

            } else if (skinId == 2) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ASK_CALLBACK_CODE:
                // Reruns the search with the current text and no dialog; if the input is empty,
                // nothing is requested.
                if(resultCode == RESULT_OK) {
                    String text = mSearchInput.getText().toString().trim();
                    doSearchData(false, text);
                }
                break;
            default:
                break;
        }
        // super is called after the handling above, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
