/*
 * Shows one question's detail screen: a header with title, HTML content, images, owner, subject
 * names and a follow icon, above a paged list of replies. onCreate reads the item id and admin
 * flag, initViews wires the views and listeners, then getMineDatas loads the header and chains
 * into getAnswerDatas for the first reply page. loadMoreDatas appends later pages through mNextUrl
 * when the last row shows. mList is shared with MPSZhiliaoDetailAdapter and is changed in place by
 * every loader and by deleteOneReplay. Admins get question and reply deletion instead of follow,
 * and onEncampmentChanged, driven through the static proxy, decides whether the reply button is
 * shown.
 */
package com.ralrano.model.zhiliao;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.MPSZhiliaoDetailAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智料模块里面的，问题详情界面
 */
public class MPSZhiLiaoDetailPager extends BaseActivity implements View.OnClickListener, OnEncampmentChangedListener {

    /**
     * Besides logging, TAG is passed to AppConfig.getRequestHelper, so this screen's request
     * helper is obtained under this name.
     */
    public static final String  TAG             = MPSZhiLiaoDetailPager.class.getSimpleName();

    /**
     * Intent extra key for the int item id; onCreate falls back to -1 when it is missing and uses
     * that value unchanged in every request URL.
     */
    public final static String  RECEIVE_ID      = "dataid";
    /**
     * Static proxy shared by all instances of this screen; initViews adds this activity to it and
     * onDestroy calls removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners     = new MPSMonitorProxy(OnEncampmentChangedListener.class);

    private TextView            mTitle;
    private ImageView           mBackImg;
    private ImageView           mAttentionImg;                                                 // 关注按钮
    private LinearLayout        mBottomLayout;                                                 // 回答我按钮
    private VolleyRequestHelper mRequestHelper;                                                // 请求对象
    private MPSWaitDialog       mDialog;                                                       // 加载提示框
    /**
     * Backing list handed to mAdapter: getAnswerDatas replaces its contents, loadMoreDatas
     * appends, deleteOneReplay removes, and when a page is empty it holds one placeholder entry
     * whose id is -2.
     */
    private List<ZhiliaoReplyEntity.ReplyResults> mList = new ArrayList<ZhiliaoReplyEntity.ReplyResults>();
    private TextView            mAnswerTitle, mAnswerTime, mAnswerAuthor, mAnswerGaoshou1, mAnswerGaoshou2, mAnswerGaoshou3;                            // 高手
    private ImageView           mImg_qus;
    private View                mHeadView;                                                     // 回答头(包含问题头部view和每一个回答的view)
    private PullToRefreshListView pullToRefreshListView;                                       // 下拉刷新listView
    private ListView            mAnswerList;                                                   // 回答的详情列表界面
    private MPSZhiliaoDetailAdapter mAdapter;                                                  // 问题回答列表数据的Adapter
    private LinearLayout        mFooterView;
    /**
     * Set once in onCreate and used in the header, reply list, follow, unfollow and delete
     * requests, and as reply_id for the compose screen.
     */
    private int                 mId;                                                           // 飞机票ID
    /**
     * Next-page URL from the last reply response; an empty value or the literal string "null"
     * means there are no more pages.
     */
    private String              mNextUrl;                                                      // 回答下一页链接
    /**
     * Decides whether a click on mAttentionImg calls addAttention or cancelAttention; set from the
     * header's relation field, after those calls succeed, and after a reply is posted.
     */
    private boolean             mIsAttention        = false;                                   // 记录是否关注(默认false)
    private ZhiliaoReplyEntity   replyListEntity     = null;                                   // 回答列表对象
    private final int           ANSWER_CALLBACK_CODE = 100;                                    // 开起回答提问界面的请求码
    private final int           ANSWER_DETAIL_CALLBACK_CODE = 101;                             // 开起回答详情界面的请求码
    /**
     * For admins the attention icon becomes a delete-question button, long-press deletes a reply,
     * and follow state is never read or changed.
     */
    private boolean             mIsAdmin            = false;                                   // 是否是管理员
    private RoundedImageView mRoundedView;                                                  // 个人头像

    private TextView mOwnerImage;

    private TextView mImg_head_arrow;
    private WebView mWebview;                                                          // 这个不用去数据库把数据取出，直接加载在webview里面
    private LinearLayout mWebview_container;

    private LinearLayout mContent_gaoshou;

    /**
     * Set true when the header has no content, so expanding the header never shows the empty
     * WebView container.
     */
    private boolean mIsContextNull = false;
    /**
     * Expanded/collapsed state toggled by the header arrow in onClick.
     */
    private boolean mIsOpen = false;
    /**
     * True only when the subjects array has at least one entry; expanding shows the subject row
     * only in that case.
     */
    private boolean mIsHasGaoShou = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initViews looks up views, and initViews
        // must finish before getMineDatas, which uses mDialog, mRequestHelper and
        // pullToRefreshListView.
        super.onCreate(savedInstanceState);
        // 加载布局文件
        setContentView(R.layout.activity_zhiliao_detail);
        // 获取飞机票的ID值
        mId = getIntent().getIntExtra(RECEIVE_ID, -1);
        // Absent extra means a normal user.
        mIsAdmin = getIntent().getBooleanExtra("isAdmin", false);

        initViews();
        getMineDatas(true);
    }


    /**
     * 初始化views
     */
    private void initViews() {
        // Registers for encampment changes before anything else so onEncampmentChanged can reach
        // mBottomLayout.
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelable wait dialog; cancelling it cancels the helper's pending requests, so a
        // cancelled load leaves the list as it was.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        // The header is inflated without a parent and only attached to the list further down via
        // addHeaderView.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.zhiliao_detail_header, null);
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        // Hidden until the last row becomes visible while a next page exists.
        mFooterView.setVisibility(View.GONE);


        mBackImg = (ImageView) findViewById(R.id.img_back_img);
        mTitle = (TextView) findViewById(R.id.tv_title_txt);
        mAnswerTitle = (TextView) mHeadView.findViewById(R.id.tv_header_title);
        mAnswerTime = (TextView) mHeadView.findViewById(R.id.tv_header_owner_time);
        mAnswerAuthor = (TextView) mHeadView.findViewById(R.id.tv_header_owner_name);
        mAnswerGaoshou1 = (TextView) mHeadView.findViewById(R.id.tv_header_gaoshou1);
        mAnswerGaoshou2 = (TextView) mHeadView.findViewById(R.id.tv_header_gaoshou2);
        mAnswerGaoshou3 = (TextView) mHeadView.findViewById(R.id.tv_header_gaoshou3);
        mOwnerImage = (TextView) mHeadView.findViewById(R.id.tv_header_owner_img_default);
        mRoundedView = (RoundedImageView) mHeadView.findViewById(R.id.header_owner_img);
        mImg_head_arrow = (TextView) mHeadView.findViewById(R.id.img_head_arrow);
        mImg_qus = (ImageView) mHeadView.findViewById(R.id.img_head_wen);

        mContent_gaoshou = (LinearLayout) mHeadView.findViewById(R.id.ll_content_gaoshou);

        // Non-Chinese locales get the English question icon; Chinese keeps the layout's default.
        if (!GeneralTools.isZh(this)) {
            mImg_qus.setImageResource(R.drawable.ic_v4_airplane_qus_en);
        }

        mWebview_container = (LinearLayout) mHeadView.findViewById(R.id.ll_webview_container);
        mWebview = (WebView) mHeadView.findViewById(ralrano.core.R.id.webview);

        mWebview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebview.invalidate();
            }
        });
        WebSettings ws_wv = mWebview.getSettings();
        ws_wv.setCacheMode(-1);
        ws_wv.setJavaScriptEnabled(true);
        ws_wv.setAppCacheEnabled(false);//禁用缓存
        ws_wv.setRenderPriority(WebSettings.RenderPriority.HIGH);//设置优先级
        // LOAD_NO_CACHE together with the disabled app cache makes the content load fresh each
        // time.
        ws_wv.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setHorizontalScrollBarEnabled(false);//禁用水平滚动条
        // Transparent background, so the header's own background shows behind the HTML.
        mWebview.setBackgroundColor(0);
        mWebview.getBackground().setAlpha(0);
        // 处理网页链接
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Consuming the long-press with true stops the WebView's default long-press handling on
        // the content.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Wrap-content sizing lets the WebView take the height of its loaded HTML inside the
        // container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mWebview.setLayoutParams(params);

        mAttentionImg = (ImageView) findViewById(R.id.airplane_attention_img);
        // Admins see the "more" drawable here, and onClick turns a tap into the delete-question
        // dialog.
        if (mIsAdmin) {
            mAttentionImg.setVisibility(View.VISIBLE);
            mAttentionImg.setImageResource(R.drawable.ic_v4_member_detail_more);
        }
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.refresh_listview);
        // 设置下拉刷新的监听
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Label is the current date and time, shown as "last updated" on the pull header.
                String label = DateUtils.formatDateTime(MPSZhiLiaoDetailPager.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // 首先获取头部的信息
                getMineDatas(false);
            }
        });
        // 设置到底部的监听
        pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // A page is requested only while mNextUrl holds a real URL; otherwise the footer
                // is hidden and nothing is loaded.
                if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreDatas();
                } else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });
        mAnswerList = pullToRefreshListView.getRefreshableView();
        mAnswerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Positions 0 and 1 are treated as header rows (mHeadView is one of them), so only
                // later positions are cast to reply entries.
                if (pos > 1) {
                    try {
                        ZhiliaoReplyEntity.ReplyResults entity = (ZhiliaoReplyEntity.ReplyResults) arg0.getItemAtPosition(pos);
                        // The -2 placeholder shown for an empty list fails this check, so tapping
                        // it opens nothing.
                        if (entity.getId() > 0) {
                            Intent intent = new Intent(MPSZhiLiaoDetailPager.this, MPSAnswerDetailPager.class);
                            intent.putExtra("data", entity);
                            // Reply detail returns with ANSWER_DETAIL_CALLBACK_CODE, and
                            // onActivityResult then reloads the first reply page.
                            startActivityForResult(intent, ANSWER_DETAIL_CALLBACK_CODE);
                            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        mAnswerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only admins on reply rows get the delete dialog; true is returned in every case,
                // so a long-press never also fires the click handler.
                if (mIsAdmin) {
                    if(arg2 > 1){
                        final ZhiliaoReplyEntity.ReplyResults deleteReplyResults = (ZhiliaoReplyEntity.ReplyResults) arg0.getItemAtPosition(arg2);
                        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSZhiLiaoDetailPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder.setMessage(ralrano.core.R.string.zhiliao_delete_answer);
                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                dialog.dismiss();
                                // The entity is captured as final so the confirm callback deletes
                                // exactly the row that was pressed.
                                deleteOneReplay(deleteReplyResults);
                            }
                        });
                        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
                            @Override
                            public void onNegativeClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
                return true;
            }
            
        });

        mBottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        mAttentionImg.setOnClickListener(this);
        mBottomLayout.setOnClickListener(this);
        mBackImg.setOnClickListener(this);
        mImg_head_arrow.setOnClickListener(this);
        // Header and footer are added before setAdapter, which older Android ListView versions
        // require.
        mAnswerList.addHeaderView(mHeadView);
        mAnswerList.addFooterView(mFooterView);
        // The adapter receives the same list, dialog and request helper, so changes to mList
        // appear after notifyDataSetChanged or a new setAdapter.
        mAdapter = new MPSZhiliaoDetailAdapter(MPSZhiLiaoDetailPager.this, mList, mDialog, mRequestHelper);
        mAnswerList.setAdapter(mAdapter);

        // In the FUTURE_PACKAGE build the reply button's visibility is set at once instead of
        // waiting for the first encampment change.
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            onEncampmentChanged();
        }
    }


    /**
     * Admin deletion of one reply: posts a JSON array holding the reply id to the admin endpoint
     * on getHost(), and on success removes that same object from mList and redraws; the title is
     * set with the single-reply string and the new list size.
     */
    private void deleteOneReplay(final ZhiliaoReplyEntity.ReplyResults results) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mList.remove(results);
                mTitle.setText(getString(ralrano.core.R.string.zhiliao_replycount_single, mList.size()));
                mAdapter.notifyDataSetChanged();

            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only 401 and 403 produce a visible reaction (the token-expired alert); any other
                // failure just closes the dialog.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "social/admin/del/discuss/";
        JSONArray params = new JSONArray();
        params.put(results.getId());
        mRequestHelper.getJSONObject4PostWithBodyArray(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 获取头部和回答列表的数据
     */
    private void getMineDatas(boolean isShow) {
        // Offline: a toast is shown and the pull spinner is stopped; no request is made, so the
        // current header and list stay.
        if (!GeneralTools.isNetworkConnected()) {
            Toast.makeText(this, ralrano.core.R.string.common_network_disable, Toast.LENGTH_SHORT).show();
            pullToRefreshListView.onRefreshComplete();
        } else {
            // isShow is true only for the first load from onCreate; pull-to-refresh passes false.
            if (isShow)
                mDialog.show();
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        setHeadViewContent(response);
                    }
                    // Replies are requested only after the header succeeds, with isShow false
                    // because the dialog is still up; getAnswerDatas closes it and ends the
                    // refresh, so both requests share one dialog.
                    getAnswerDatas(false);
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    pullToRefreshListView.onRefreshComplete();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                        }
                    }
                }
            };
            // Header data comes from the v2 host at social/plane/ followed by the id.
            String url = AppConfig.getHostV2() + "social/plane/" + mId;
            mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    /**
     * 获取回答列表的数据
     */
    private void getAnswerDatas(boolean isShow) {
        // Loads the first reply page, replaces mList and recomputes the title and footer; called
        // after the header load and after returning from the compose or detail screens.
        if (isShow)
            mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                if (response != null) {
                    replyListEntity = GeneralTools.convertJsonToObject(response.toString(), ZhiliaoReplyEntity.class);
                    mNextUrl = replyListEntity.getNext();
                    // The footer is only hidden here; showing it again is left to the last-item
                    // listener.
                    if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                        mFooterView.setVisibility(View.GONE);
                    }
                    // Counts of 0 or 1 use the single-reply string, e.g. 3 uses the plural string.
                    if(replyListEntity.getCount() <= 1){
                        mTitle.setText(getString(ralrano.core.R.string.zhiliao_replycount_single, replyListEntity.getCount()));
                    }else{
                        mTitle.setText(getString(ralrano.core.R.string.zhiliao_replycount_mult, replyListEntity.getCount()));
                    }
                    List<ZhiliaoReplyEntity.ReplyResults> results = replyListEntity.getResults();
                    if (results != null && results.size() > 0) {
                        mList.clear();
                        mList.addAll(results);
                        // Setting the adapter again redraws the list with the replaced contents.
                        mAnswerList.setAdapter(mAdapter);
                    } else {
                        mList.clear();
                        // With no replies the list holds one entry whose id is -2, which the
                        // item-click check (id > 0) ignores.
                        ZhiliaoReplyEntity.ReplyResults replayReplyResults = new ZhiliaoReplyEntity().new ReplyResults();
                        replayReplyResults.setId(-2);
                        mList.add(replayReplyResults);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                    }
                }
            }
        };
        String url = AppConfig.getHostV2() + "social/plane/discuss/?plane=" + mId;
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 加载下一页回答的数据
     */
    private void loadMoreDatas() {
        // Appends the page at mNextUrl, used as a full URL from the previous response; no dialog
        // is shown and empty pages leave mList unchanged.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    replyListEntity = GeneralTools.convertJsonToObject(response.toString(), ZhiliaoReplyEntity.class);
                    mNextUrl = replyListEntity.getNext();
                    // When the last page arrives the footer is hidden, and the last-item listener
                    // stops requesting because mNextUrl is now empty or "null".
                    if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                        mFooterView.setVisibility(View.GONE);
                    }
                    List<ZhiliaoReplyEntity.ReplyResults> results = replyListEntity.getResults();
                    if (results != null && results.size() > 0) {
                        mList.addAll(results);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 添加关注
     */
    private void addAttention() {
        // Follows this item: posts {"plane": id} as JSON to the relation endpoint and, on a
        // non-null response, marks it followed and swaps the icon; a null response shows an error
        // toast.
        if (!GeneralTools.isNetworkConnected()) {
            Toast.makeText(this, ralrano.core.R.string.common_network_disable, Toast.LENGTH_SHORT).show();
        } else {
            mDialog.show();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("plane", mId);
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mDialog.dismiss();
                    if (response != null) {
                        mIsAttention = true;
                        mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
                    } else {
                        GeneralTools.showToast(MPSZhiLiaoDetailPager.this, ralrano.core.R.string.zhiliao_http_error);
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                        }
                    }
                }
            };
            String url = AppConfig.getHostV2() + "social/plane/relation/";
            mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    /**
     * 取消关注
     */
    private void cancelAttention() {
        // Unfollows by sending DELETE to relation/{id}/; any successful response, read as a
        // String, marks it unfollowed and restores the icon.
        mDialog.show();
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mDialog.dismiss();
                mIsAttention = false;
                mAttentionImg.setImageResource(R.drawable.airplane_cancel_attention);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                    }
                }
            }
        };
        String url = AppConfig.getHostV2() + "social/plane/relation/" + mId + "/";
        mRequestHelper.getJSONObject4Delete(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }



    /**
     * Fills the header from the question JSON and decides whether the expand arrow is needed: it
     * is needed when the title runs past three lines, when there is content or images, or when
     * there are subject names.
     */
    private void setHeadViewContent(JSONObject response) {
        // 设置标题, 因为要判断标题的行数, 所以放到前面执行
        String titleString = response.optString("title").trim();
        // optString yields "" for a missing key, and the literal "null" is treated the same,
        // showing the no-title text.
        if (!TextUtils.isEmpty(titleString) && !"null".equals(titleString)) {
            mAnswerTitle.setText(titleString);
        } else {
            mAnswerTitle.setText(ralrano.core.R.string.zhiliao_no_title);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();        //得到dm
        float screenWidth = dm.widthPixels;                            //获取屏幕宽度值
        float pading = GeneralTools.dip2px(this, 60);         //得到所有的padding的值
        // Three lines' worth of pixels: e.g. a 1080 px screen with 60 dp = 180 px of padding gives
        // 900 px per line, so 2700 px.
        float textWidth = (screenWidth - pading)*3; //获取textview三行的宽度
        float w[] = new float[titleString.length()];    //创建长度为字符个数的float数组，用来装载每一个字符对应的像素值
        mAnswerTitle.getPaint().getTextWidths(titleString, w);   //获取对应字的像素


        // 计算title的长度
        float titleResult= 0;
        int count = 0;

        // Sums each character's width; with 30 px per character the sum first exceeds 2700 at i =
        // 90 (2730 px), so count becomes 89 and the arrow is shown.
        for(int i = 0;i < w.length;i ++){
            titleResult +=w[i];
            if(titleResult > textWidth){
                //超出界限的字符索引
                count = i - 1;
                break;
            }
        }

        // 是否显示隐藏内容的提示标识
        boolean isShow = false;
        // If the width never exceeds three lines, count stays 0 and the title still needs the
        // arrow when it has three or more newline-separated lines.
        if (count > 0) {
            isShow = true;
        } else {
            String[] tempStrings = titleString.split("\n");
            if (tempStrings.length > 2) {
                isShow = true;
            }
        }

        // 设置富文本内容
        String conString=response.optString("content");
        JSONArray images = response.optJSONArray("images");
        if (images != null) {
            try {
                if (images.length() > 0) {
                    for (int i = 0; i < images.length(); i++) {
                        // Each image is appended as a full-width img tag, so a question with
                        // images but no text still produces non-empty HTML.
                        conString += "\n<img src=\"" + images.getJSONObject(i).optString("image") + "\" width=\"100%\"/>";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(conString) && !"null".equals(conString)) {
            // HTML is loaded with a null base URL, so image sources must be absolute; any content
            // forces the arrow since the WebView starts collapsed.
            mWebview.loadDataWithBaseURL(null, conString, "text/html", "utf-8", null);
            isShow = true;
        } else {
            mIsContextNull = true;
        }
        // 设置创建时间
        String timeString = response.optString("create_time");
        mAnswerTime.setText(GKUtils.getFormatDate(this, timeString));
        // Everything below sits in one try, so any exception, such as a JSONException while
        // reading subjects, skips the remaining steps including the arrow setup.
        try {
            // 设置姓名
            JSONObject ower = response.optJSONObject("owner_info");
            if (ower != null) {
                String realname = ower.optString("real_name");
                String accountname = ower.optString("account_name");
                String showname = "";

                // Real name is preferred over account name; if both are empty or "null" the author
                // line is blank.
                if (!GeneralTools.isEmpty(realname) && !"null".equals(realname)) {
                    showname = realname;
                } else {
                    showname = accountname;
                }

                if (GeneralTools.isEmpty(showname) || "null".equals(showname)) {
                    showname = "";
                }
                mAnswerAuthor.setText(showname);
                // 头像
                String icon_url = ower.optString("icon");
                // With an icon URL the rounded image is loaded at 100x100; without one a text
                // placeholder built from the display name is shown instead.
                if (!TextUtils.isEmpty(icon_url) && !icon_url.equals("null")) {
                    mRoundedView.setVisibility(View.VISIBLE);
                    mOwnerImage.setVisibility(View.GONE);
                    MPSImageLoader.showHttpImage(icon_url, mRoundedView, 100, 100);
                } else {
                    mOwnerImage.setVisibility(View.VISIBLE);
                    mRoundedView.setVisibility(View.GONE);
                    GeneralTools.showDefaultHeader(mOwnerImage, showname, true);
                }
            }

            // 判断当前用户是否关注过该文章
            if (!mIsAdmin) {
                String account_id = Preferences.getString("ue_id", "");
                if (!TextUtils.isEmpty(account_id)) {
                    String owner_id;
                    if (ower != null) {
                        owner_id = ower.optString("id");
                    } else {
                        owner_id = "";
                    }
                    // The owner cannot follow their own question, so the icon is hidden when the
                    // stored id equals owner_info.id.
                    if (account_id.equals(owner_id)) {
                        mAttentionImg.setVisibility(View.GONE);
                    } else {
                        mAttentionImg.setVisibility(View.VISIBLE);
                        String mRelation = response.optString("relation");
                        // Any non-empty relation value other than "null" means the current user
                        // already follows this item.
                        if (!mRelation.equals("null") && !TextUtils.isEmpty(mRelation)) {
                            mIsAttention = true;
                            mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
                        } else {
                            mIsAttention = false;
                            mAttentionImg.setImageResource(R.drawable.airplane_cancel_attention);
                        }
                    }
                }
            }
            // 设置高手的值
            JSONArray jsonArray = response.optJSONArray("subjects");

            if (jsonArray == null) {
                mContent_gaoshou.setVisibility(View.GONE);
                mIsHasGaoShou = false;
            } else if (jsonArray.length() == 0) {
                mContent_gaoshou.setVisibility(View.GONE);
                mIsHasGaoShou = false;
            } else {
                isShow = true;
                mIsHasGaoShou = true;
                // At most three subject names are shown; unused slots are INVISIBLE rather than
                // GONE so the row keeps its spacing, and a fourth or later name is ignored.
                if (jsonArray.length() == 1) {
                    mAnswerGaoshou1.setText(jsonArray.getJSONObject(0).optString("name"));
                    mAnswerGaoshou2.setVisibility(View.INVISIBLE);
                    mAnswerGaoshou3.setVisibility(View.INVISIBLE);
                } else if (jsonArray.length() == 2) {
                    mAnswerGaoshou1.setText(jsonArray.getJSONObject(0).optString("name"));
                    mAnswerGaoshou2.setText(jsonArray.getJSONObject(1).optString("name"));
                    mAnswerGaoshou3.setVisibility(View.INVISIBLE);
                } else if (jsonArray.length() > 2) {
                    mAnswerGaoshou1.setText(jsonArray.getJSONObject(0).optString("name"));
                    mAnswerGaoshou2.setText(jsonArray.getJSONObject(1).optString("name"));
                    mAnswerGaoshou3.setText(jsonArray.getJSONObject(2).optString("name"));
                }
            }

            // The FUTURE_PACKAGE build shows content and subjects expanded straight away and hides
            // the arrow; other builds show the arrow only when isShow found something hidden.
            if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
                mImg_head_arrow.setVisibility(View.GONE);
                // 直接展开内容和高手
                if (!mIsContextNull) {
                    mWebview_container.setVisibility(View.VISIBLE);
                }
                if (mIsHasGaoShou) {
                    mContent_gaoshou.setVisibility(View.VISIBLE);
                }
                mImg_head_arrow.setText(ralrano.core.R.string.zhiliao_push_content);
                mAnswerTitle.setMaxLines(50);
            } else {
                if (!isShow) {
                    mImg_head_arrow.setVisibility(View.GONE);
                } else {
                    mImg_head_arrow.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The exit animation matches the one used by onBackPressed.
        if (v == mBackImg) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if(v == mImg_head_arrow){
            // Expanding shows the WebView only when content exists and the subjects row only when
            // there are names, and lets the title grow to 50 lines; collapsing hides both and
            // limits the title to 3 lines.
            if(!mIsOpen){
                if (!mIsContextNull) {
                    mWebview_container.setVisibility(View.VISIBLE);
                }
                if (mIsHasGaoShou) {
                    mContent_gaoshou.setVisibility(View.VISIBLE);
                }
                mImg_head_arrow.setText(ralrano.core.R.string.zhiliao_push_content);
                mAnswerTitle.setMaxLines(50);
                mIsOpen = true;
            }else{
                mWebview_container.setVisibility(View.GONE);
                mImg_head_arrow.setText(ralrano.core.R.string.zhiliao_pull_content);
                mContent_gaoshou.setVisibility(View.GONE);
                mAnswerTitle.setMaxLines(3);
                mIsOpen = false;
            }
        } else if (v == mAttentionImg) {
            // For admins this icon asks for confirmation before deleting the whole question; for
            // other users it toggles follow based on mIsAttention.
            if (mIsAdmin) {
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.zhiliao_delete_qustion);
                builder.setOnPositiveClickListener(ralrano.core.R.string.register_submit_btn_txt, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        deleteThisAirplane();
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.register_cancel_btn_txt, null);
                builder.create().show();
            } else {
                if (mIsAttention) {
                    cancelAttention();
                } else {
                    addAttention();
                }
            }
        } else if (v == mBottomLayout) {
            // The compose screen opens in reply mode for this id; a RESULT_OK return with
            // ANSWER_CALLBACK_CODE reloads the replies.
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            intent.putExtra("reply_mode", true);
            intent.putExtra("reply_id", mId);
            startActivityForResult(intent, ANSWER_CALLBACK_CODE);
            overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    /**
     * 删除当前的飞机票
     */
    private void deleteThisAirplane() {
        // Admin deletion of this question: posts a JSON array holding the id to the admin endpoint
        // on getHost() and closes the screen on success; on failure the screen stays open.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                finish();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "social/admin/del/planes/";
        JSONArray params = new JSONArray();
        params.put(mId);
        mRequestHelper.getJSONObject4PostWithBodyArray(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /** 开起回答界面或回答详情界面返回时调用 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK returns trigger a reload; cancelled child screens leave the list as it
        // is.
        if (resultCode == RESULT_OK) {
            if (requestCode == ANSWER_CALLBACK_CODE) {
                // After posting a reply a non-admin is shown as following locally, with no follow
                // request sent.
                if (!mIsAdmin) {
                    mIsAttention = true;
                    mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
                }
                getAnswerDatas(true);
            } else if (requestCode == ANSWER_DETAIL_CALLBACK_CODE) {
                getAnswerDatas(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 当点击返回按钮时调用 */
    @Override
    public void onBackPressed() {
        // The custom transition gives the same exit animation as the back icon in onClick.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /** 当activity销毁的时候调用 */
    @Override
    protected void onDestroy() {
        // The WebView is taken out of its container and cleared before destroy() so the destroyed
        // view is no longer attached to the header.
        listeners.removeAllListeners();

        mWebview_container.removeView(mWebview);
        mWebview.removeAllViews();
        mWebview.destroy();
        super.onDestroy();
    }

    @Override
    public void onEncampmentChanged() {
        // The reply button shows for the fixed role name stored in role_name; other roles see it
        // only when AppConfig.isMyEncampment() is true. Runs when the proxy reports a change, and
        // once from initViews in the FUTURE_PACKAGE build.
        String roleName = Preferences.getString("role_name", null);

        if ("领导".equals(roleName)) {
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            if (AppConfig.isMyEncampment()) {
                mBottomLayout.setVisibility(View.VISIBLE);
            } else {
                mBottomLayout.setVisibility(View.GONE);
            }
        }
    }

}
