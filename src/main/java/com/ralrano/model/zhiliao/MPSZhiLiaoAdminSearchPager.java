/*
 * Runs keyword searches against the server's zhiliao search endpoint and shows the JSON results in
 * a list, fetching further pages as the user scrolls to the bottom. doSearchData replaces the list
 * with a first-page query, and loadMoreDatas appends the page found at mNextUrl. Both share
 * mListData, mNextUrl and mIsLoading with the scroll callbacks that decide when to page. A search
 * starts on every resume, on each text change, on the keyboard search action and after the ask
 * screen returns OK. Tapping a row opens its detail screen, and the background follows the
 * registered theme callback.
 */
package com.ralrano.model.zhiliao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 知了 - 行政问答 搜索结果页面
 */
public class MPSZhiLiaoAdminSearchPager extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,OnThemeChangeListener {

    private static final String TAG = MPSZhiLiaoAdminSearchPager.class.getSimpleName();
    /**
     * Request code for the ask-question screen; onActivityResult matches it to refresh the
     * results.
     */
    public static final int ASK_CALLBACK_CODE = 0;

    private LinearLayout mRootView;

    private EditText mSearchInput;
    private Button mSearchCancelBtn;
    private TextView mSearchAskBtn;
    private ListView mSearchList; // 搜索结果

    private ZhiliaoSearchListAdapter mListAdapter; // 列表adapter
    /**
     * Shared with the adapter by reference, so results are written into this list in place and
     * then announced with notifyDataSetChanged; the list object is never replaced.
     */
    private List<JSONObject> mListData = new ArrayList<JSONObject>(); // 列表数据
    /**
     * Taken from the response's "next" field. A JSON null arrives here as the text "null" through
     * optString, which is why the scroll check rejects that string.
     */
    private String mNextUrl; // 下一页的url
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    // 滑动至底部加载更多
    private View mMoreView;
    private boolean mLastItemVisible; // 是否滑动至底部
    /**
     * Set only when a next-page load starts, and cleared when that load finishes or fails or a new
     * search begins. While it is set, the scroll check starts no more page loads and text edits
     * start no search.
     */
    private boolean mIsLoading;// 是否正在请求数据，避免重复请求
    /**
     * Static, so one proxy is shared by every instance of this screen; each instance registers
     * itself in initViews to receive theme changes.
     */
    public static MPSMonitorProxy listeners=new MPSMonitorProxy(OnThemeChangeListener.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_zhiliao_adimin_search_pager);
        initViews();
    }

    protected void initViews() {
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Backing out of the wait dialog also asks the helper to cancel the pending request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mRootView = (LinearLayout) findViewById(R.id.root_view);
        mSearchInput = (EditText) findViewById(R.id.zhiliao_search_input);
        mSearchCancelBtn = (Button) findViewById(R.id.zhiliao_search_cancel_btn);
        mSearchAskBtn = (TextView) findViewById(R.id.zhiliao_search_ask_btn);
        mSearchList = (ListView) findViewById(R.id.zhiliao_search_list);
        mSearchCancelBtn.setOnClickListener(this);
        mSearchAskBtn.setOnClickListener(this);

        // 滑动至底部加载更多
        mMoreView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // Added as non-selectable with no data, so taps on the footer do not reach the item
        // listener, but the footer still counts in the totalItemCount that onScroll sees.
        mSearchList.addFooterView(mMoreView, null, false);
        mListAdapter = new ZhiliaoSearchListAdapter(this, mListData);
        mSearchList.setAdapter(mListAdapter);
        mSearchList.setOnScrollListener(this);
        mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold the raw JSONObject from "results"; the null check covers entries that
                // optJSONObject could not read as objects.
                JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                if (jsonObj != null) {
                    Intent intent = new Intent(MPSZhiLiaoAdminSearchPager.this, MPSZhiLiaoDetailPager.class);
                    // optInt yields 0 when the row has no usable id.
                    intent.putExtra("dataid", jsonObj.optInt("id"));
                    intent.putExtra("isAdmin", true);
                    startActivity(intent);
                }
            }
        });

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a search without the wait dialog, but only while no next-page
                // load is running.
                if (s != null && !mIsLoading) {
                    doSearchData(false, s.toString());
                }
            }
        });
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the default editor action handling in place after the
                // search and keyboard hiding.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = mSearchInput.getText().toString().trim();
                    doSearchData(true, text);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        // Only the FUTURE package restores its saved skin at start, defaulting to skin 0; other
        // packages keep the layout background until a theme callback arrives.
        if(AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
            int skinId = Preferences.getInt("skin_id",0);
            onThemeChanged(skinId);
        }

    }

    @Override
    protected void onResume() {
        // Searches again with the wait dialog on every resume, which covers the first display
        // after onCreate and the return from a detail screen.
        String text = mSearchInput.getText().toString().trim();
        doSearchData(true, text);
        super.onResume();
    }

    /**
     * 根据输入框的内容进行查找
     *
     * @param defKeWords 关键字
     */
    private void doSearchData(boolean isShowWaitDialog, String defKeWords) {
        // The helper's cancelRequest runs first. The paging flag and footer are then reset so that
        // an interrupted next-page load does not keep blocking later paging.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);

        // When the keywords count as empty per GeneralTools.isEmpty, nothing is sent and the list
        // keeps its current rows.
        if (!GeneralTools.isEmpty(defKeWords)) {
            if (isShowWaitDialog) {
                mDialog.show();
            }
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override public void onResponse(JSONObject response) {
                    mDialog.dismiss();
                    // The ask button appears only once a search has answered, whether it succeeded
                    // or failed.
                    mSearchAskBtn.setVisibility(View.VISIBLE);
                    if (response != null) {
                        mNextUrl = response.optString("next");
                        JSONArray jsonArr = response.optJSONArray("results");
                        // A fresh search replaces all rows, and mNextUrl now points at the
                        // following page of this query.
                        mListData.clear();
                        if (jsonArr != null && jsonArr.length() > 0) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jsonObj = jsonArr.optJSONObject(i);
                                mListData.add(jsonObj);
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    mSearchAskBtn.setVisibility(View.VISIBLE);
                    // A 401 or 403 status is treated as an expired login and shows the alert;
                    // other failures just dismiss the dialog and show the ask button.
                    if(error != null && error.networkResponse != null){
                        int statusCode = error.networkResponse.statusCode;
                        if(statusCode == 401 || statusCode == 403){
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoAdminSearchPager.this);
                        }
                    }
                }
            };

            String url;
            try {
                // Encoded for the query string; for example "a b" becomes "a+b", giving
                // "search/zhiliao/?q=a+b&type=plane&count=20". If encoding throws, the raw text is
                // used unchanged.
                defKeWords = URLEncoder.encode(defKeWords, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Empty encoded text asks for the newest entries, ordered by -create_time, instead of
            // running a keyword query.
            if (defKeWords.length() == 0){
                url =AppConfig.getHostV2()+"search/zhiliao/?order=-create_time&type=plane&count=20";
            }else{
                url = AppConfig.getHostV2() + "search/zhiliao/?q=" + defKeWords + "&type=plane&count=20";
            }
            mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    /**
     * 加载更多数据
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                // Unlike a new search, a page is appended to the existing rows, and the page's own
                // next link replaces mNextUrl.
                if (response != null) {
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() > 0){
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mListData.add(jsonObj);
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                }

                // Clearing the flag after the rows are added lets the next idle scroll at the
                // bottom request the following page.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                if(error!=null&&error.networkResponse!=null){
                    int code=error.networkResponse.statusCode;
                    if(code==401||code==403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoAdminSearchPager.this);
                    }
                }
            }
        };

        // Called only from the idle-scroll branch, which has already checked that mNextUrl is a
        // real link and set mIsLoading.
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The exit animation matches the one the cancel button uses.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }


    @Override
    public void onClick(View v) {
        if (v == mSearchCancelBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mSearchAskBtn) {
            // 提问
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            // The current trimmed input is passed to the ask screen as its starting keywords.
            intent.putExtra("keywords", mSearchInput.getText().toString().trim());
            // Started for a result so that a successful ask refreshes these results in
            // onActivityResult.
            startActivityForResult(intent, ASK_CALLBACK_CODE);
            overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            // 滚轮空闲
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Paging is decided only when scrolling stops with the last row in view, not on
                // every scroll frame.
                if (mLastItemVisible) {
                    // 是否有更多数据
                    if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl) && !mIsLoading) {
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

    // 判断滚动到列表底部
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last adapter row, footer included, is on screen. For example, first 10,
        // visible 5 and total 15 gives 15 >= 15, so the bottom is reached. An empty list never
        // counts as being at the bottom.
        mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every listener from the shared static proxy, not only this instance.
        listeners.removeAllListeners();
    }

    @Override
    public void onThemeChanged(int color) {
            // Brand packages get a fixed background whatever the skin value. FUTURE looks up its
            // skin drawable by name in the current package, and all other packages choose among
            // three built-in backgrounds.
            if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_main_bg);
            } else if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);
            } else if (AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
                mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
            } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
                // 按皮肤编号从当前包中查找背景资源
                String packageName =AppConfig.getPackage();

                // Skin numbers 1 to 7 each map to a named drawable; any other value falls back to
                // the default background.
                if(color == 1){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_main_bg", "drawable", packageName));
                }else if(color == 2){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_main_bg", "drawable", packageName));
                }else if(color == 3){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_main_bg", "drawable", packageName));
                }else if(color == 6){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_main_bg", "drawable", packageName));
                }else if(color == 5){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_main_bg", "drawable", packageName));
                }else if(color == 4){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_main_bg", "drawable", packageName));
                }else if(color == 7){
                    mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_main_bg", "drawable", packageName));
                }else{
                    mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
                }
            }else{
            // Only skins 0, 1 and 2 are handled here; any other value leaves the background as it
            // was.
            if (color == 0) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
            } else if (color == 1) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
            } else if (color == 2) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the ask screen's OK result triggers a refresh, which runs without the wait dialog;
        // other result or request codes change nothing here.
        switch (requestCode){
            case ASK_CALLBACK_CODE:
                if(resultCode == RESULT_OK){
                    String text = mSearchInput.getText().toString().trim();
                    doSearchData(false, text);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
