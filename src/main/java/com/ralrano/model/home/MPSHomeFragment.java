/*
 * Home screen fragment. It binds its views, registers itself with the shared count proxy for badge
 * updates, and requests GEI statistics; users with the dashboard flag see a score gauge filled
 * from a boss-dashboard request instead of the arc. Volley listeners store each reply in fields,
 * and the click handlers later copy those fields into intents for the detail screens. Expanding
 * the slide-up panel calls refreshUrgentTask, whose reply goes to showUrgentTask to pick an empty,
 * single-task or list layout. Background threads step the arc and score values upward, and the
 * score thread updates its text through the handler.
 */
package com.ralrano.model.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.MPSApplication;
import com.ralrano.graph.DashboardeMployeesView;
import com.ralrano.graph.GraphArcView;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.dashboard.MPSDashboardPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.component.BadgeView;
import ralrano.core.component.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class MPSHomeFragment extends Fragment implements View.OnClickListener, OnCountChangeListener {

    /**
     * TAG also selects the request helper, so cancelRequest in onDestroy reaches the requests this
     * fragment made.
     */
    public static final String TAG = MPSHomeFragment.class.getSimpleName();
    /**
     * Static and public, so any instance and other code reach the same proxy; onViewCreated adds
     * this fragment and onDestroy calls removeAllListeners, which empties the proxy rather than
     * removing only this fragment.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class);

    private RelativeLayout mSearchBtn;
    private RelativeLayout mTitleLeftBtn;
    private TextView mScore;
    private TextView mGeiTitle;
    private ImageView mTitleRightBtn;
    private TextView mTitleCenterText;
    private BadgeView mBadgeView;
    private GraphArcView mArcView;
    private DashboardeMployeesView mDashboardeMployeesView;
    private LinearLayout mCheckAllBtn;
    /**
     * Whole-number step used by startArcAnimation; it starts at 0 and is never reset, so a later
     * run would continue from the last step.
     */
    private int mProgress = 0;
    /**
     * Step counter of startScoreAnimation, raised by 1 per tick; handler message 1 prints its
     * integer part, and it keeps its value between runs.
     */
    private float mScoreProgress = 0;
    /**
     * Dashboard average scaled to a percentage, for example avg 0.62 gives 62.0; capped at 99.9
     * and passed as the second value to setScore.
     */
    private float mOtherPreScore = (float) 0.0;
    /**
     * Share of finished users as a percentage, finish_count * 100 / active_users_count, for
     * example 30 of 40 gives 75.0; capped at 99.9 and used as the animation target.
     */
    private float mPreScore = (float) 0.0;

    private TextView mHomeAllBtnText;
    private SlidingUpPanelLayout mSlidingPanel;
    private ImageView mUrgentArrowIcon;
    private RelativeLayout mUrgentEmptyView;
    private ImageView mUrgentEmptyIcon;
    private TextView mUrgentEmptyDes;
    private LinearLayout mSlidingLayout;
    private ImageView mUrgentDaysIcon;
    private TextView mUrgentTitle;
    private ProgressBar mProgressBar;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Passed to the adapter when it is built; showUrgentTask clears and refills this same list in
     * place instead of assigning a new one.
     */
    private List<JSONObject> mUrgentListDatas = new ArrayList<JSONObject>();
    private ListView mUrgentListView;
    private MPSUrgentListAdapter mUrgentListAdapter;
    /**
     * Last non-null boss-dashboard reply; null until one arrives, in which case the dashboard
     * screen opens without the "data" extra.
     */
    private JSONObject mDashBoardeJson;
    private RelativeLayout mUrgentPlantaskLayout;
    private ImageView mUrgentPlantaskDaysIcon;
    private TextView mUrgentPlantaskTitle;
    private LinearLayout mGeiRankLayout;
    private RelativeLayout mScoreLaout;

    /**
     * geiValue, rankValue and totalValue come from the "detail" object of the GEI reply and stay 0
     * until one is parsed.
     */
    private float geiValue;
    private int rankValue;
    private int totalValue;
    private String mActivityCompleteNum;
    /**
     * True until the first GEI reply or error arrives; both listeners clear it at their very
     * start, and isFirstGetGeiInfo exposes it.
     */
    private boolean mFirstGetGeiInfo = true;

    public boolean isFirstGetGeiInfo() {
        return mFirstGetGeiInfo;
    }

    /**
     * Text values parsed from the GEI reply and forwarded unchanged as string extras by
     * showGeiInfoPager; they stay null until a reply is parsed.
     */
    private String mSpeedCompleteNum;
    private String mAccuracyPercent;
    private String mContribute;
    private String mGeiGraphJsonArr;
    private int mGeiRank;
    private int mGeiScoreIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mainpager_home_fragment, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViewsAndListeners creates mRequestHelper, which getGEIInfo then uses,
        // and both call getView(), which returns the view only after onCreateView has returned it.
        listeners.addListener(this);
        initViewsAndListeners();
        getGEIInfo();
    }

    protected void initViewsAndListeners() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // 角标
        mBadgeView = new BadgeView(getActivity());
        mSearchBtn = (RelativeLayout) getView().findViewById(R.id.searchComponent);
        mTitleLeftBtn = (RelativeLayout) getView().findViewById(R.id.title_left_btn);
        mTitleRightBtn = (ImageView) getView().findViewById(R.id.title_right_btn);
        mGeiTitle = (TextView) getView().findViewById(R.id.gei_title_tv);
        // The package id chooses between two title strings for the GEI header.
        if(AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE)){
            mGeiTitle.setText(ralrano.core.R.string.my_gei_title_levoke);
        } else {
            mGeiTitle.setText(ralrano.core.R.string.my_gei_title);
        }
        mTitleCenterText = (TextView) getView().findViewById(R.id.title_center_text);
        mScore = (TextView) getView().findViewById(R.id.my_score_tv);
        mTitleCenterText.setText(GeneralTools.getAppName(getActivity()));
        // Assumes the host activity is MPSMainPager; this reads the initial badge count, and later
        // changes arrive through onCountChanged.
        int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
        setCountLabel(totalCount);

        mArcView = (GraphArcView) getView().findViewById(R.id.teiArcView);
        mArcView.setOnClickListener(this);

        mDashboardeMployeesView = (DashboardeMployeesView) getView().findViewById(R.id.mployeesView);
        mDashboardeMployeesView.setOnClickListener(this);

        mCheckAllBtn = (LinearLayout) getView().findViewById(R.id.home_all_btn);

        mHomeAllBtnText = (TextView) getView().findViewById(R.id.home_all_btn_text);
        // Only the CCFALM package replaces the "check all" label with this literal text.
        if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
            mHomeAllBtnText.setText("查看全部消息");
        }

        mCheckAllBtn.setOnClickListener(this);
        mUrgentEmptyView = (RelativeLayout) getView().findViewById(R.id.home_urgent_empty_view);
        mUrgentEmptyIcon = (ImageView) getView().findViewById(R.id.home_urgent_empty_icon);
        mUrgentEmptyDes = (TextView) getView().findViewById(R.id.home_urgent_empty_des);
        mUrgentArrowIcon = (ImageView) getView().findViewById(R.id.home_urgent_down_arrow);
        mUrgentDaysIcon = (ImageView) getView().findViewById(R.id.home_urgent_days);
        mUrgentTitle = (TextView) getView().findViewById(R.id.home_urgent_title);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.home_urgent_refresh_icon);

        mUrgentPlantaskLayout = (RelativeLayout) getView().findViewById(R.id.home_urgent_plantask_layout);
        mUrgentPlantaskDaysIcon = (ImageView) getView().findViewById(R.id.home_urgent_plantask_days);
        mUrgentPlantaskTitle = (TextView) getView().findViewById(R.id.home_urgent_plantask_title);
        mUrgentPlantaskLayout.setVisibility(View.GONE);

        mSlidingPanel = (SlidingUpPanelLayout) getView().findViewById(R.id.home_sliding_panel);
        mSlidingLayout = (LinearLayout) getView().findViewById(R.id.home_sliding_layout);

        mGeiRankLayout = (LinearLayout) getView().findViewById(R.id.gei_rank_layout);

        mScoreLaout = (RelativeLayout)getView().findViewById(R.id.my_score_laout);

        mUrgentListView = (ListView) getView().findViewById(R.id.home_urgent_list);
        mSearchBtn.setOnClickListener(this);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mGeiRankLayout.setOnClickListener(this);
        // The dashboard flag chooses the gauge. With it set, the score animation starts at once
        // with both targets at 0 and ends by showing "0%"; getDashBoardeData then starts a second
        // run when its reply arrives.
        boolean isDashBoard = Preferences.getBoolean("check_dashboard_permisson", false);
        if(isDashBoard){
            mGeiTitle.setVisibility(View.GONE);
            mGeiRankLayout.setVisibility(View.GONE);
            mArcView.setVisibility(View.GONE);
            mDashboardeMployeesView.setVisibility(View.VISIBLE);
            mScoreLaout.setVisibility(View.VISIBLE);
            startScoreAnimation();
            getDashBoardeData();
        } else {
            mGeiTitle.setVisibility(View.VISIBLE);
            mGeiRankLayout.setVisibility(View.VISIBLE);
            mArcView.setVisibility(View.VISIBLE);
            mDashboardeMployeesView.setVisibility(View.GONE);
            mScoreLaout.setVisibility(View.GONE);
        }
        // The right title button is shown for admins or for users with can_plan. Admins also get
        // MPSSuperPager opened once, outside the CCFALM package; setting hasShowSuperGuide before
        // the launch makes later views skip it while the flag stays true.
        boolean isAdmin = Preferences.getBoolean("admin_permisson", false);
        boolean hasMobileTask = Preferences.getBoolean("can_plan", false);
        if (isAdmin || hasMobileTask) {
            mTitleRightBtn.setVisibility(View.VISIBLE);
            Log.v("tbp", "-----isAdmin:" + isAdmin);
            if (isAdmin && !MPSApplication.hasShowSuperGuide && !AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
                MPSApplication.hasShowSuperGuide = true;
                Intent intent = new Intent(getActivity(), MPSSuperPager.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                        R.anim.v4_anim_zoomout_95p_3s);
            }
        } else {
            mTitleRightBtn.setVisibility(View.INVISIBLE);
        }

        // The urgent panel starts hidden and not slidable, and the empty view starts gone;
        // showUrgentTask changes these only after a homepage reply.
        mSlidingLayout.setVisibility(View.INVISIBLE);
        mUrgentPlantaskLayout.setVisibility(View.GONE);
        mSlidingPanel.setSlidingEnabled(false);
        mCheckAllBtn.setVisibility(View.INVISIBLE);
        mUrgentEmptyView.setVisibility(View.GONE);

        mUrgentListAdapter = new MPSUrgentListAdapter(getActivity(), mUrgentListDatas, mRequestHelper);
        mUrgentListView.setAdapter(mUrgentListAdapter);

        // Expanding the panel shows the spinner and fetches the urgent task again; collapsing
        // hides the spinner. The other callbacks do nothing.
        mSlidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                mUrgentArrowIcon.setImageResource(R.drawable.ic_v4_arrow_down_white);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPanelExpanded(View panel) {
                mUrgentArrowIcon.setImageResource(R.drawable.ic_v4_arrow_up_white);
                mProgressBar.setVisibility(View.VISIBLE);
                refreshUrgentTask();
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });
    }

    /**
     * GETs the learner homepage info and passes only the first entry of "results" to
     * showUrgentTask, always with networkError false; the SHUNFENG package uses its custom host
     * and path.
     */
    public void refreshUrgentTask() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // An empty "results" array makes optJSONObject(0) return null, so showUrgentTask
                // shows the empty state; a reply without "results" changes nothing but the
                // spinner.
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        JSONObject jsonObj = jsonArr.optJSONObject(0);
                        showUrgentTask(jsonObj, false);
                    }
                } else {
                    showUrgentTask(null, false);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 shows the token-expired alert and returns early, leaving the
                // spinner as it was; any other error only hides the spinner.
                if (error != null && null != error.networkResponse) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        };

        String url;
        if(AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())){
            url = AppConfig.getCustomHost() + "notification/shunfeng/learner/homepage/info/";
        } else {
            url = AppConfig.getHostV2() + "notification/learner/homepage/info/";
        }

        mRequestHelper.getJSONObject4Get(url,
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * GETs the learner's GEI statistics and fills the fields that showGeiInfoPager later sends to
     * MPSGEIPager.
     */
    public void getGEIInfo() {

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mFirstGetGeiInfo = false;
                if (response != null) {
                    try {
                        JSONObject detailJson = response.optJSONObject("detail");
                        if (detailJson != null) {
                            geiValue = (float) detailJson.optDouble("gei");
                            rankValue = detailJson.optInt("rank");
                            totalValue = detailJson.optInt("total_users");

                            // Rank and value are saved in the "gei" preferences under keys
                            // suffixed with the stored ue_id, so each account keeps its own pair.
                            SharedPreferences pref = getActivity().getSharedPreferences("gei", Context.MODE_PRIVATE);
                            String ue_id = Preferences.getString("ue_id", "");
                            pref.edit().putInt("gei_rank" + ue_id, rankValue).commit();
                            pref.edit().putFloat("gei_value" + ue_id, geiValue).commit();

                            // If "activity", "speed", "accuracy" or "contribution" is missing, the
                            // chained call throws into the catch below, and the fields after that
                            // point keep their earlier values.
                            mActivityCompleteNum = detailJson.optJSONObject("activity").optString("complete_num");
                            mSpeedCompleteNum = detailJson.optJSONObject("speed").optString("complete_num");
                            double accuracyCompleteNum = detailJson.optJSONObject("accuracy").optDouble("complete_num");
                            double accuracyTotalNum = detailJson.optJSONObject("accuracy").optDouble("total_num");
                            //格式化
                            NumberFormat nf = NumberFormat.getPercentInstance();
                            nf.setMinimumFractionDigits(1);
                            nf.setMaximumFractionDigits(1);
                            mAccuracyPercent = nf.format(accuracyCompleteNum / accuracyTotalNum);
                            // 0 of 0 divides to NaN, which the format prints as "NaN"; the
                            // lowercase check replaces it with "0.0%".
                            if (("nan").equals(mAccuracyPercent.toLowerCase())) {
                                mAccuracyPercent = "0.0%";
                            }
                            int answerNum = detailJson.optJSONObject("contribution").optInt("answer_num");
                            int mobileTaskCompleteNum = detailJson.optJSONObject("contribution").optInt("mobile_task_complete_num");
                            // Contribution is the sum of both counts as text, for example 3
                            // answers plus 2 completed mobile tasks gives "5".
                            mContribute = "" + (answerNum + mobileTaskCompleteNum);
                            // Kept as JSON text so it can travel as a string extra.
                            mGeiGraphJsonArr = detailJson.optJSONArray("gei_list").toString();

                            // mFirstGetGeiInfo was already cleared at the top of this listener, so
                            // which branch runs depends on that earlier assignment.
                            if (mFirstGetGeiInfo) {
                                startArcAnimation();
                            } else {
                                //保留一位小数
                                BigDecimal bd = new BigDecimal((double) geiValue);
                                float value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                mArcView.setTeiValue(value);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error also ends the first-load state, so isFirstGetGeiInfo returns false even
                // when no data arrived.
                mFirstGetGeiInfo = false;
                if (error != null && null != error.networkResponse) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        String url = AppConfig.getHostV2() + "statistic/gei/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }


    /**
     * Raises mProgress by 1 every 20 ms while it is below geiValue, then sets the rounded exact
     * value. For geiValue 3.4 the arc shows 1, 2, 3 and 4, then settles on 3.4.
     */
    private void startArcAnimation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mProgress < geiValue) {
                    mProgress += 1;
                    mArcView.setTeiValue((float) mProgress);
                    SystemClock.sleep(20);
                }
                //保留一位小数
                BigDecimal bd = new BigDecimal((double) geiValue);
                float value = (float) bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                mArcView.setTeiValue(value);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Empties the static proxy, which also drops any listeners other instances added.
        listeners.removeAllListeners();
        // Cancels requests made through this fragment's helper. Volley delivers no callbacks for
        // cancelled requests, so replies that arrive after the destroy are dropped.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

    /**
     * Dispatches by comparing the clicked view with the stored view references.
     */
    @Override
    public void onClick(View v) {
        if (v == mTitleLeftBtn) {
            if (getActivity() != null) {
                ((MPSMainPager) getActivity()).showMenu();
            }
        } else if (v == mTitleRightBtn) {
            // Permissions are read again at click time, so flag changes made since the view was
            // built apply; admin wins over can_plan, and with neither flag the click does nothing.
            boolean isAdmin = Preferences.getBoolean("admin_permisson", false);
            boolean hasMobileTask = Preferences.getBoolean("can_plan", false);
            if (isAdmin) {
                Intent intent = new Intent(getActivity(), MPSSuperPager.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                        R.anim.v4_anim_zoomout_95p_3s);
            } else if (hasMobileTask) {
                Intent intent = new Intent(getActivity(), MPSMobileTaskPager.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                        R.anim.v4_anim_zoomout_95p_3s);
            }
        } else if (v == mSearchBtn) {
            Intent intent = new Intent(getActivity(), MPSHomeSearchPager.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.v4_anim_bottom_in_3s,
                    R.anim.v4_anim_zoomout_95p_3s);

        } else if (v == mCheckAllBtn) {
            Intent intent = new Intent(getActivity(), MPSHomeAllTaskPager.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                    R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mArcView) {
            showGeiInfoPager(false);

        } else if (v == mGeiRankLayout) {
            showGeiInfoPager(true);
        }else if(v == mDashboardeMployeesView){
            Intent intent = new Intent(getActivity(), MPSDashboardPager.class);
            if(mDashBoardeJson != null){
                intent.putExtra("data", mDashBoardeJson.toString());
            }
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                    R.anim.v4_anim_zoomout_95p_3s);

        } else if (v == mCheckAllBtn) {

        }
    }

    /**
     * showRank is true when the rank row was tapped and false for the arc. The extras carry
     * whatever the last GEI reply left in the fields, or 0 and null before any reply.
     */
    private void showGeiInfoPager(boolean showRank) {
        Intent intent = new Intent(getActivity(), MPSGEIPager.class);
        intent.putExtra("show_rank_first", showRank);
        intent.putExtra("tei_value", geiValue);
        intent.putExtra("rank_company", rankValue);
        intent.putExtra("total_company", totalValue);
        intent.putExtra("gei_rank", mGeiRank);
        intent.putExtra("activity_complete_num", mActivityCompleteNum);
        intent.putExtra("speed_complete_num", mSpeedCompleteNum);
        intent.putExtra("accuracy_percent", mAccuracyPercent);
        intent.putExtra("contribute_num", mContribute);
        intent.putExtra("gei_graph_json_array", mGeiGraphJsonArr);
        intent.putExtra("gei_score_indicator", mGeiScoreIndicator);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
                R.anim.v4_anim_zoomout_95p_3s);
    }

    /**
     * Called through the static proxy whenever the badge count changes elsewhere.
     */
    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }


    /**
     * Hides the badge for zero or negative counts; otherwise it shows the count on the left title
     * button as red text on a white background.
     */
    private void setCountLabel(int totalCount) {
        if (totalCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
        } else {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            mBadgeView.setTargetView(mTitleLeftBtn);

            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that builds the fragment; the
     * score thread sends it messages instead of setting the text itself. Message 1 shows the
     * truncated step and message 2 the rounded target.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mScore.setText((int) mScoreProgress + "%");
            } else if (msg.what == 2) {
                mScore.setText(Math.round(mPreScore) + "%");
            }
        }
    };

    /**
     * A null response means there is no task to show: networkError picks the sad icon and
     * network-error text, otherwise the smile icon and the empty text. A non-null response shows
     * either one plan-task row or the list in the panel.
     */
    public void showUrgentTask(JSONObject response, boolean networkError) {
        try {
            if (response == null) {
                if (networkError) {
                    // The panel is collapsed first, and its sliding is disabled 500 ms later by a
                    // separate runnable.
                    mSlidingPanel.collapsePanel();
                    mSlidingLayout.setVisibility(View.INVISIBLE);
                    mUrgentPlantaskLayout.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mSlidingPanel.setSlidingEnabled(false);
                        }
                    }, 500);

                    mCheckAllBtn.setVisibility(View.INVISIBLE);
                    mUrgentEmptyView.setVisibility(View.VISIBLE);
                    mUrgentEmptyIcon.setImageResource(R.drawable.ic_v4_task_sad);
                    mUrgentEmptyDes.setText(getString(ralrano.core.R.string.urgent_task_network_error));

                } else {
                    mSlidingPanel.collapsePanel();
                    mSlidingLayout.setVisibility(View.INVISIBLE);
                    mUrgentPlantaskLayout.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mSlidingPanel.setSlidingEnabled(false);
                        }
                    }, 500);

                    mCheckAllBtn.setVisibility(View.INVISIBLE);
                    mUrgentEmptyView.setVisibility(View.VISIBLE);
                    mUrgentEmptyIcon.setImageResource(R.drawable.ic_v4_task_smile);

                    // The CCFALM package shows this literal empty-message text instead of the
                    // resource string.
                    if(AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                        mUrgentEmptyDes.setText("太棒了，你没有任何未读的消息呦。");
                    } else {
                        mUrgentEmptyDes.setText(getString(ralrano.core.R.string.urgent_task_empty));
                    }
                }
            } else {
                // Wraps the single task in a paged shape with count, next, previous and results so
                // that convertTaskAndHistoryJson can convert it, and then takes the first
                // converted result.
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("count", 1);
                tmpObj.put("next", "null");
                tmpObj.put("previous", "null");
                JSONArray arr = new JSONArray();
                arr.put(response);
                tmpObj.put("results", arr);
                JSONArray jsonArr = JSONDataConverter.convertTaskAndHistoryJson(tmpObj).optJSONArray("results");
                if (jsonArr != null && jsonArr.length() != 0) {
                    final JSONObject result = jsonArr.optJSONObject(0);
                    // The type of the first content entry picks the layout: mobiletask and
                    // lightapp get the single plan-task row, and every other type fills the
                    // sliding list.
                    final String taskType = result.optJSONArray("content").optJSONObject(0).optString("type");
                    if ("mobiletask".equals(taskType) || "lightapp".equals(taskType)) {
                        mSlidingLayout.setVisibility(View.INVISIBLE);
                        mSlidingPanel.setSlidingEnabled(false);
                        mUrgentEmptyView.setVisibility(View.GONE);
                        mCheckAllBtn.setVisibility(View.VISIBLE);
                        mUrgentPlantaskLayout.setVisibility(View.VISIBLE);
                        mUrgentPlantaskTitle.setText(response.optString("title", ""));
                        // Title and expiry come from the raw response, not the converted result;
                        // the expiry becomes a count of days left for the digit icon.
                        int days = GeneralTools.getExpiredLeftDays(response.optString("expired_time"));
                        setLeftDaysIcon(days, mUrgentPlantaskDaysIcon);
                        mUrgentPlantaskLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ("mobiletask".equals(taskType)) {
                                    // For a mobile task, Gson turns the converted result into
                                    // LearnRecordEntity.Results, which is sent with its id so the
                                    // detail screen can be edited.
                                    LearnRecordEntity.Results results = new Gson().fromJson(result.toString(), LearnRecordEntity.Results.class);
                                    Intent intent = new Intent(getActivity(), MPSMobileTaskDetailPager.class);
                                    intent.putExtra("mCanEdit", true);
                                    intent.putExtra("ratio_task_id", result.optString("id"));
                                    intent.putExtra("results", results);
                                    startActivity(intent);
                                } else if ("lightapp".equals(taskType)) {
                                    // For a light app, the nested content object supplies name,
                                    // url, share flag and report id; when it is absent these fall
                                    // back to "", "", false and "". The chapter id is always taken
                                    // from the first content entry.
                                    JSONObject jsonObj = result.optJSONArray("content").optJSONObject(0).optJSONObject("content");
                                    String htmlTitle = jsonObj == null ? "" : jsonObj.optString("name");
                                    String htmlUrl = jsonObj == null ? "" : jsonObj.optString("url");
                                    boolean htmlShareable = jsonObj == null ? false : jsonObj.optBoolean("share_able", false);
                                    String shareReportId = jsonObj == null ? "" : jsonObj.optString("id");
                                    String userTaskId = result.optJSONArray("content").optJSONObject(0).optString("id");
                                    Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
                                    intent.putExtra("html_fromlightapp", true);
                                    intent.putExtra("html_title", htmlTitle);
                                    intent.putExtra("html_url", htmlUrl);
                                    intent.putExtra("html_chapter_id", userTaskId);
                                    intent.putExtra("html_shareable", htmlShareable);
                                    intent.putExtra("html_share_report_id", shareReportId);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        // The shared list is refilled from the converted content before the
                        // adapter is told to rebuild from the result; the panel then becomes
                        // slidable.
                        mUrgentListDatas.clear();
                        JSONArray contents = result.optJSONArray("content");
                        for (int i = 0; i < contents.length(); i++) {
                            mUrgentListDatas.add(contents.optJSONObject(i));
                        }
                        mUrgentListAdapter.invilidateList(result);
                        mUrgentPlantaskLayout.setVisibility(View.GONE);
                        mUrgentEmptyView.setVisibility(View.GONE);
                        mCheckAllBtn.setVisibility(View.VISIBLE);
                        mSlidingLayout.setVisibility(View.VISIBLE);
                        mSlidingPanel.setSlidingEnabled(true);
                        mUrgentTitle.setText(response.optString("title", ""));
                        int days = GeneralTools.getExpiredLeftDays(response.optString("expired_time"));
                        setLeftDaysIcon(days, mUrgentDaysIcon);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, so view changes made before it stay on screen.
            e.printStackTrace();
        }
    }

    //设置剩余天数
    private void setLeftDaysIcon(int days, ImageView mUrgentDaysIcon) {
        // 0 and 1 both show the "1" digit, 2 through 7 show their own digit, and every other
        // value, negatives included, shows 7-plus; for example 10 and -1 both give 7-plus.
        switch (days) {
            case 0:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_1);
                break;
            case 1:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_1);
                break;
            case 2:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_2);
                break;
            case 3:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_3);
                break;
            case 4:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_4);
                break;
            case 5:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_5);
                break;
            case 6:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_6);
                break;
            case 7:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_7);
                break;
            default:
                mUrgentDaysIcon.setImageResource(R.drawable.ic_v4_digit_7_plus);
                break;
        }
    }

    /**
     * GETs the boss-dashboard statistics from the V3 host. Every outcome, whether data, null or
     * error, ends by starting the score animation, so the gauge always moves.
     */
    private void getDashBoardeData(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null){
                    mDashBoardeJson = response;
                    // Reads detail.learner_skill_promotion; if either object is missing, the
                    // chained call throws inside this listener.
                    JSONObject mJsonObject = mDashBoardeJson.optJSONObject("detail").optJSONObject("learner_skill_promotion");
                    double hot = mJsonObject.optDouble("finish_count");
                    double active = mJsonObject.optDouble("active_users_count");
                    Double  avg = mJsonObject.optJSONObject("rank").optDouble("avg");
                    mOtherPreScore = (float)(avg* 100);
                    mPreScore = (float) (hot*100/active);
                    // Both percentages are capped at 99.9, so finishing 40 of 40 users shows 99.9
                    // rather than 100.
                    if(mOtherPreScore >= 100){
                        mOtherPreScore = (float) 99.9;
                    }
                    if(mPreScore >= 100){
                        mPreScore = (float) 99.9;
                    }
                    startScoreAnimation();
                } else {
                    // A null reply and an error both reset the targets to 0 before animating.
                    mOtherPreScore = (float) (0.0);
                    mPreScore = (float) (0.0);
                    startScoreAnimation();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOtherPreScore = (float) (0.0);
                mPreScore = (float) (0.0);
                startScoreAnimation();
                if(error != null && null != error.networkResponse){
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String httpUrl = AppConfig.getHostV3()+"statistic/boss-dashboard/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Steps mScoreProgress by 1 every 20 ms while it is at most mPreScore, then sends message 2
     * with the rounded target. From 0 with target 74.6 the text runs "1%" to "75%", then stays
     * "75%"; with target 74.4 it ends at "74%". Since mScoreProgress is not reset, a second run
     * continues from where the first stopped.
     */
    private void startScoreAnimation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mScoreProgress <= mPreScore) {
                    mScoreProgress += 1;
                    mDashboardeMployeesView.setScore(mScoreProgress,mOtherPreScore);
                    handler.sendEmptyMessage(1);
                    SystemClock.sleep(20);
                }
                handler.sendEmptyMessage(2);
            }
        }).start();
    }


}
