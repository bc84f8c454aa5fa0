/*
 * Runs a keyword search against the server as the user types or presses the keyboard's search key,
 * shows the JSON results in a list, and loads further pages when the list is scrolled to its end.
 * doSearchData replaces the list with the first page and stores the response's "next" URL in
 * mNextUrl. onScroll records whether the end of the list is visible, and onScrollStateChanged
 * combines that with mNextUrl and mIsLoading to call loadMoreDatas, which appends the next page.
 * Search, paging and detail calls all go through one VolleyRequestHelper, and each new search
 * calls cancelRequest on it first. Tapping a plane or notice result fetches its details before
 * opening the matching screen. The ask row opens a question screen, and an OK result from that
 * screen re-runs the search.
 */
package com.ralrano.model.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.HomeSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.zhiliao.MPSSendQuestionPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.modules.AirPlaneGetEntity;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSHomeSearchPager extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, OnThemeChangeListener, OnTaskRefreshListener {
    /**
     * Used as the argument to AppConfig.getRequestHelper when initViews obtains the shared request
     * helper.
     */
    private static final String TAG = MPSHomeSearchPager.class.getSimpleName();
    // request code
    public static final int ASK_CALLBACK_CODE = 0x00;

    /**
     * Static, so every instance of this screen shares it. initViews adds the current activity,
     * which implements both interfaces passed to the constructor, and onDestroy empties it with
     * removeAllListeners.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnTaskRefreshListener.class, OnThemeChangeListener.class);

    private LinearLayout mRootView;
    private EditText mSearchInput;
    private Button mSearchCancelBtn;
    private TextView mSearchAskBtn;
    private ListView mSearchList;
    /**
     * Backing list handed to the adapter in initViews. A search clears and refills it, paging
     * appends to it, and both then call notifyDataSetChanged.
     */
    private List<JSONObject> mListData;
    private HomeSearchListAdapter mListAdapter;
    private RelativeLayout mAskLayout,mPromptlayout;
    /**
     * One helper serves search, paging and detail requests; doSearchData and the wait dialog's
     * cancel handler both call cancelRequest on it.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    /**
     * URL of the next page, taken from the last response's "next" field; paging starts only when
     * it is non-empty and not the text "null".
     */
    private String mNextUrl;
    /**
     * Written by onScroll on every scroll and read by onScrollStateChanged once scrolling goes
     * idle.
     */
    private boolean mLastItemVisible;

    private View mMoreView;
    /**
     * True from the start of a page load until its response or error arrives. While set, it blocks
     * a second page load and suppresses searches from text changes; doSearchData clears it.
     */
    private boolean mIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_home_search_pager);
        // Must follow setContentView, because initViews looks up every view by id in the inflated
        // layout.
        initViews();
    }

    /**
     * Sets up the screen in order: it registers for theme and refresh events, creates the helper
     * and wait dialog, and finds the views. It then applies the saved skin, adds the footer before
     * the adapter, and installs the click, text and editor handlers that drive searching.
     */
    protected void initViews() {
        // init theme
        listeners.addListener(this);

        // init Networks
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog calls cancelRequest on the shared helper, so the user can
        // abandon a slow search or detail call.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg,
                true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mRootView = (LinearLayout) findViewById(R.id.root_view);

        // load views
        mSearchInput = (EditText) findViewById(R.id.home_search_input);
        mSearchCancelBtn = (Button) findViewById(R.id.home_search_cancel_btn);
        mSearchAskBtn = (TextView) findViewById(R.id.home_search_ask_btn);
        mAskLayout = (RelativeLayout) findViewById(R.id.home_search_ask_layout);
        mPromptlayout = (RelativeLayout)findViewById(R.id.home_search_prompt_layout);
        mSearchList = (ListView) findViewById(R.id.home_search_list);

        // The prompt stays up until the first search response or error; both search listeners then
        // hide it and show the ask row.
        mPromptlayout.setVisibility(View.VISIBLE);
        mSearchCancelBtn.setOnClickListener(this);
        mAskLayout.setOnClickListener(this);
        // Only for this package is the stored skin applied at start-up. It is read from "skin_id",
        // which defaults to 0, and 0 falls to the default background in that package's branch of
        // onThemeChanged.
        if(AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
            int skinId = Preferences.getInt("skin_id",0);
            onThemeChanged(skinId);
        }
        // load footer view and init
        mMoreView = LayoutInflater.from(MPSHomeSearchPager.this).inflate(
                ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // The footer is added before setAdapter and is not selectable. ListView counts it in the
        // adapter, so 20 results give onScroll a totalItemCount of 21, and tapping it never
        // reaches the item listener.
        mSearchList.addFooterView(mMoreView, null, false);

        mListData = new ArrayList<JSONObject>();
        mListAdapter = new HomeSearchListAdapter(this, mListData, mRequestHelper);
        mSearchList.setAdapter(mListAdapter);
        mSearchList.setOnScrollListener(this);

        // set listeners
        mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Because the footer is not selectable, only result objects from mListData reach
                // this point.
                final JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                if (jsonObj != null) {
                    String type = jsonObj.optString("type");
                    // 课程
                    if("course".equals(type)){
                        String userTaskId = jsonObj.optString("usertask_id");
                        if(GeneralTools.isEmpty(userTaskId) || "null".equals(userTaskId)){
                            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                                    MPSHomeSearchPager.this);
                            builder.setTitle(ralrano.core.R.string.dialog_general_title);
                            builder.setMessage(ralrano.core.R.string.zhiliao_service_nopermission);
                            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                                    null);
                            builder.create().show();
                        }
                    } else if ("plane".equals(type)) {
                        String planeId = jsonObj.optString("id");
                        // For example, id 42 gives host + "social/plane/42/".
                        String url = AppConfig.getHost() + "social/plane/"
                                + planeId + "/";
                        // The dialog is shown before the request, and both listeners dismiss it
                        // first, whatever the outcome.
                        mDialog.show();
                        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                mDialog.dismiss();
                                if (null != response) {
                                    JSONObject ownObject = response
                                            .optJSONObject("owner_info");
                                    // A missing owner_info is replaced by an empty object, so the
                                    // opt calls below yield "" or 0 instead of failing.
                                    if (ownObject == null) {
                                        ownObject = new JSONObject();
                                    }
                                    AirPlaneGetEntity entity = new AirPlaneGetEntity();
                                    List<AirPlaneGetEntity.AirPlaneResults> results = new ArrayList<AirPlaneGetEntity.AirPlaneResults>();
                                    List<AirPlaneGetEntity.AirPlaneImages> images = new ArrayList<AirPlaneGetEntity.AirPlaneImages>();
                                    AirPlaneGetEntity.OwnerInfo ownerInfo = (new AirPlaneGetEntity()).new OwnerInfo();
                                    ownerInfo.setAccount_name(ownObject
                                            .optString("account_name"));
                                    ownerInfo.setApproved_status(ownObject
                                            .optInt("approved_status"));
                                    ownerInfo.setEmail(ownObject
                                            .optString("email"));
                                    ownerInfo.setIcon(ownObject
                                            .optString("icon"));
                                    ownerInfo.setId(ownObject.optInt("id"));
                                    ownerInfo.setPhone(ownObject
                                            .optString("phone"));
                                    ownerInfo.setReal_name(ownObject
                                            .optString("real_name"));
                                    ownerInfo.setRole(ownObject.optInt("role"));

                                    JSONArray imageArray = response.optJSONArray("images");
                                    // The null check in the loop condition skips a missing images
                                    // array; each image's order is its index as text, so "0", "1"
                                    // and so on.
                                    for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
                                        AirPlaneGetEntity.AirPlaneImages image = (new AirPlaneGetEntity()).new AirPlaneImages();
                                        JSONObject object = imageArray.optJSONObject(i);
                                        image.setImage(object.optString("image"));
                                        image.setOrder(i + "");
                                        images.add(image);
                                    }

                                    AirPlaneGetEntity.AirPlaneResults result = (new AirPlaneGetEntity()).new AirPlaneResults();

                                    result.setId(response.optInt("id"));
                                    result.setTitle(response.optString("title"));
                                    result.setContent(response.optString("content"));
                                    result.setCreate_time(response.optString("create_time"));
                                    result.setImages(images);
                                    result.setOwner_info(ownerInfo);
                                    result.setIs_anonymous(response
                                            .optString("is_anonymous"));

                                    results.add(result);

                                    entity.setResults(results);

                                    Intent intent = new Intent(
                                            MPSHomeSearchPager.this,
                                            MPSZhiLiaoDetailPager.class);
                                    // Only the id of the single result built above goes to the
                                    // detail screen, as "dataid".
                                    intent.putExtra(
                                            "dataid",
                                            ((AirPlaneGetEntity.AirPlaneResults) entity.getResults().get(0)).getId());
                                    MPSHomeSearchPager.this
                                            .startActivity(intent);
                                }
                            }
                        };
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mDialog.dismiss();
                                // A status code is read only when Volley delivered a network
                                // response. 401 or 403 shows the expired-token alert; any other
                                // failure only closes the dialog.
                                if(error != null && error.networkResponse != null){
                                    int errorCode = error.networkResponse.statusCode;
                                    if (errorCode == 401
                                            || errorCode == 403
                                            ) {
                                        LogicUtils.getInstance()
                                                .showAlertAfterTokenExpired(
                                                        MPSHomeSearchPager.this);
                                    }
                                }
                            }
                        };
                        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true,
                                listener, errorListener);
                  //通知
                    } else if ("notice".equals(type)) {
                        JSONObject extraObj = jsonObj.optJSONObject("extra");
                        // A notice result with no extra object gets the same no-permission alert
                        // and no request.
                        if(extraObj == null){
                            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                                    MPSHomeSearchPager.this);
                            builder.setTitle(ralrano.core.R.string.dialog_general_title);
                            builder.setMessage(ralrano.core.R.string.zhiliao_service_nopermission);
                            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                                    null);
                            builder.create().show();
                        } else {
                            final String noticeResultId = extraObj.optString("notice_result_id");
                            // An empty or "null" notice_result_id shows the alert, and the return
                            // leaves the click handler without sending a request.
                            if (GeneralTools.isEmpty(noticeResultId)
                                    || "null".equals(noticeResultId)) {
                                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                                        MPSHomeSearchPager.this);
                                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                                builder.setMessage(ralrano.core.R.string.zhiliao_service_nopermission);
                                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                                        null);
                                builder.create().show();
                                return;
                            }

                            final String noticeId = jsonObj.optString("id");
                            final String task = extraObj.optString("task");
                            final String submitRatioId = jsonObj.optString("usertask_id");
                            final int noticeStatus = extraObj.optInt("status");
                            final int ratio = jsonObj.optInt("ratio");
                            // For example, id 7 with task "abc" gives host +
                            // "survey/notice/7/?task=abc"; task is appended as read, without URL
                            // encoding.
                            String url = AppConfig.getHost()
                                    + "survey/notice/" + noticeId + "/?task=" + task;
                            mDialog.show();
                            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    mDialog.dismiss();
                                    if (null != response) {
                                        // The Gson parse only serves as a non-null check; the next
                                        // screen receives the raw response text under
                                        // "notice_entity".
                                        NoticeEntityNew noticeEntity = new Gson()
                                                .fromJson(response.toString(),
                                                        NoticeEntityNew.class);
                                        if (noticeEntity != null) {
                                            Intent intent = new Intent(
                                                    MPSHomeSearchPager.this,
                                                    ActionNoticePager.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString(
                                                    "notice_entity",
                                                    response.toString());
                                            bundle.putString(
                                                    "notice_result",
                                                    noticeResultId);
                                            bundle.putString(
                                                    "notice_id",
                                                    noticeId);
                                            bundle.putString(
                                                    "notice_submit_ratio_id",
                                                    submitRatioId);
                                            bundle.putString(
                                                    "notice_task",
                                                    task);
                                            bundle.putInt(
                                                    "ratio",
                                                    ratio);
                                            // Status 3 or 4 opens the notice read-only; any other
                                            // value, including 0 when status is missing, makes it
                                            // editable.
                                            if (4 == noticeStatus
                                                    || 3 == noticeStatus) {
                                                bundle.putBoolean(
                                                        "notice_editable",
                                                        false);
                                            } else {
                                                bundle.putBoolean(
                                                        "notice_editable",
                                                        true);
                                            }
                                            intent.putExtras(bundle);
                                            MPSHomeSearchPager.this
                                                    .startActivity(intent);
                                        }

                                    } else {
                                        // A null response body gets a toast instead of opening the
                                        // notice.
                                        Toast.makeText(MPSHomeSearchPager.this,
                                                ralrano.core.R.string.learn_record_null_tip,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            Response.ErrorListener errorListener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    mDialog.dismiss();
                                    if(error != null && error.networkResponse != null){
                                        int errorCode = error.networkResponse.statusCode;
                                        if (errorCode == 401
                                                || errorCode == 403
                                                ) {
                                            LogicUtils.getInstance()
                                                    .showAlertAfterTokenExpired(
                                                            MPSHomeSearchPager.this);
                                        }
                                    }
                                }
                            };
                            mRequestHelper.getJSONObject4Get(url,
                                    AppConfig.HTTP_TIMEOUT, true, listener,
                                    errorListener);
                        }
                    }
                }
            }
        });

        // Every edit starts a search without the wait dialog, unless a page load is running. Each
        // search cancels the previous one, so fast typing leaves only the latest query pending.
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This text is used untrimmed, unlike the keyboard search action below.
                if (s != null && !mIsLoading) {
                    doSearchData(false, s.toString());
                }
            }
        });

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action trims the text, shows the wait dialog and hides the
                // keyboard. Returning false lets the editor's default handling of the action
                // continue.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    String text = mSearchInput.getText().toString().trim();
                    doSearchData(true, text);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Starts a first-page search for keyWords and rebuilds the list from the response. showDialog
     * controls both the wait dialog and, inversely, the failure toasts: a silent search gets a
     * toast on failure, while a dialog search does not.
     */
    private void doSearchData(final boolean showDialog, String keyWords) {
        // cancel old request
        mRequestHelper.cancelRequest();
        // Clearing the flag and hiding the footer here lets paging start again after a new search,
        // even if a page load was in flight when cancelRequest ran.
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);

        if (showDialog) {
            mDialog.show();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Any response, even a null one, swaps the prompt for the ask row.
                mAskLayout.setVisibility(View.VISIBLE);
                mPromptlayout.setVisibility(View.GONE);
                if (null != response) {
                    // The next-page URL is replaced before the list is cleared, so scrolling pages
                    // from the new query rather than the old one.
                    mNextUrl = response.optString("next");
                    mListData.clear();
                    Log.v("tbp", "onSearch json:" + response);
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj1 = jsonArr.optJSONObject(i);
                            mListData.add(jsonObj1);
                        }

                        // The ask button's text depends on whether the first page had any results;
                        // an empty array selects the second string.
                        if(jsonArr.length() > 0){
                            (mSearchAskBtn).setText(ralrano.core.R.string.home_search_add_question);
                        }else{
                            (mSearchAskBtn).setText(ralrano.core.R.string.home_search_add_question1);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                } else if (!showDialog) {
                    GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.home_search_failed);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // After an error, the ask row is shown and the button always gets the no-results
                // text.
                mAskLayout.setVisibility(View.VISIBLE);
                mPromptlayout.setVisibility(View.GONE);
                (mSearchAskBtn).setText(ralrano.core.R.string.home_search_add_question1);
                if(error != null && error.networkResponse != null){
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401
                            || errorCode == 403
                            ) {
                        // The return skips the failure toast after the expired-token alert.
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                        return;
                    }
                }
                if(!showDialog){
                    GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.home_search_failed);
                }
                if (!showDialog) {
                    GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.home_search_failed);
                }
            }
        };

        try {
            // Form encoding turns, for example, "a b&c" into "a+b%26c". If the charset is
            // rejected, the raw keywords are used.
            keyWords = URLEncoder.encode(keyWords, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty query becomes one space, so the URL still carries a q value, as in "...?q=
        // &count=20".
        if (keyWords.length() == 0) {
            keyWords = " ";
        }

        // Each page asks for 20 results.
        String url = AppConfig.getHostV2() + "search/zhiliao/?q=" + keyWords + "&count=20";

        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
    }

    /**
     * Called only from onScrollStateChanged, after mIsLoading has been set and the footer shown.
     * It requests mNextUrl exactly as stored, appends items from the response's "detail" array,
     * and stores the new "next" URL. It clears the flag and hides the footer on both success and
     * error.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (null != response) {
                    // On the last page, "next" comes back empty or as "null", which stops
                    // onScrollStateChanged from requesting more.
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("detail");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj1 = jsonArr.optJSONObject(i);
                            mListData.add(jsonObj1);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }

                // Set flag
                mIsLoading = false;

                mMoreView.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared before the status check, so paging can be retried after any error,
                // including an expired token.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                if(error != null && error.networkResponse != null){
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401
                            || errorCode == 403
                            ) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, finish is called and the same exit animation as the
        // cancel button is applied.
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                R.anim.v4_anim_bottom_out_3s);
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the screen with the same zoom and slide-out animation as back.
        if (v == mSearchCancelBtn) {
            this.finish();
            this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                    R.anim.v4_anim_bottom_out_3s);
        } else if (v == mAskLayout) {
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            // The trimmed search text goes to the question screen as "keywords".
            intent.putExtra("keywords", mSearchInput.getText().toString().trim());
            startActivityForResult(intent, ASK_CALLBACK_CODE);
            this.overridePendingTransition(R.anim.v4_anim_bottom_in_3s,
                    R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (mLastItemVisible) {
                // Paging is possible only when a next URL exists and is not the text "null". If it
                // is empty or "null" and no load is running, the footer is hidden.
                boolean hasMore = (!GeneralTools.isEmpty(mNextUrl)) && !"null".equals(mNextUrl);
                // The flag is set before the request, so later idle events cannot start a second
                // load of the same page.
                if (hasMore && !mIsLoading) { // next page
                    mIsLoading = true;

                    // Show more progress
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
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // For example, with the first visible item at 15, 6 items visible and a total of 21, 15 +
        // 6 >= 21 holds, so the end is visible. An empty list, with a total of 0, never counts as
        // being at the end.
        mLastItemVisible = totalItemCount > 0
                && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    @Override
    public void onThemeChanged(int theme) {
        // The first three package checks set a fixed background whatever the theme value.
        if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_main_bg);
        } else if(AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);
        } else if(AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
            mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
        }else if(AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            // Drawables are found by name with getIdentifier in the package returned by
            // AppConfig.getPackage. Themes 1 to 7 each map to one name, and any other value uses
            // the default background.
            String packagName = AppConfig.getPackage();
            if(theme ==1){
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_main_bg", "drawable", packagName));
            } else if (theme ==2) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_main_bg", "drawable", packagName));
            } else if (theme ==3) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_main_bg", "drawable", packagName));
            } else if (theme ==6) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_main_bg", "drawable", packagName));
            } else if (theme ==5) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_main_bg", "drawable", packagName));
            } else if (theme ==4) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_main_bg", "drawable", packagName));
            } else if (theme ==7) {
                mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_main_bg", "drawable", packagName));
            } else {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
            }
        }else {
            // For other packages, themes 0, 1 and 2 each select a background; any other value
            // leaves the current background in place.
            if (theme == 0) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
            } else if (theme == 1) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
            } else if (theme == 2) {
                mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the static proxy that initViews added this activity to.
        listeners.removeAllListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 判断请求来源
        case ASK_CALLBACK_CODE:
            // Only an OK result from the question screen re-runs a silent search with the current
            // trimmed text; any other result changes nothing. The superclass call runs after the
            // switch in every case.
            if (resultCode == RESULT_OK) {
                String text = mSearchInput.getText().toString().trim();
                doSearchData(false, text);
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTaskRefresh() {
        // A refresh event re-runs a silent search with the current trimmed text, replacing the
        // list and resetting paging.
        String text = mSearchInput.getText().toString().trim();
        Log.v("tbp", "ontask search refresh");
        doSearchData(false, text);
    }
}
