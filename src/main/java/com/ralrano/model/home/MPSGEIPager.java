/*
 * Shows the GEI figures in two passes. onCreate first fills the value, rank, four parts and trend
 * chart from the extras; then getGeiInfo asks statistic/gei/ and, on success, fills the same views
 * again through the same show methods. initViews must run before either pass, and mShowRankFirst
 * is read before showRank so that both passes can scroll to the rank. The background follows the
 * theme id from Preferences, and the pager registers with the static listeners proxy for theme
 * changes. A pending request is cancelled in onPause, and a 401 or 403 answer raises the
 * token-expired alert.
 */
package com.ralrano.model.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.graph.GraphTeiTrendChart;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GEI detail of the home page: the GEI value, its 90-day trend, the four parts it is made of
 * and the user's rank. It first shows the figures the home page hands over, then refreshes them
 * from statistic/gei/. show_rank_first scrolls straight to the rank.
 */
public class MPSGEIPager extends BaseActivity implements View.OnClickListener,
        OnThemeChangeListener {

    public static final String TAG = MPSGEIPager.class.getSimpleName();

    /**
     * Static and shared: this pager adds itself in onCreate, and onDestroy removes all listeners.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnThemeChangeListener.class);

    private VolleyRequestHelper mRequestHelper;

    private LinearLayout mRootView;
    private ImageView mBackBtn;
    private ScrollView mScrollView;
    private TextView mTitle;
    private TextView mGeiValue;
    private TextView mActivityNum;
    private TextView mSpeedNum;
    private TextView mAccuracyPercent;
    private TextView mContributeNum;
    private TextView mRank;
    private GraphTeiTrendChart mTrendChart;

    private boolean mShowRankFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is set before the layout; mRootView's own background is then
        // chosen by onThemeChanged.
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_gei_pager);
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        initViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read before showRank below, which needs it to decide whether to scroll.
            mShowRankFirst = extras.getBoolean("show_rank_first", false);
            // Missing extras give 0 here, shown as "0.0", with rank 0 and total 0.
            showGei(extras.getFloat("tei_value", 0f));
            showRank(extras.getInt("rank_company", 0), extras.getInt("total_company", 0));
            showParts(extras.getString("activity_complete_num"),
                    extras.getString("speed_complete_num"),
                    extras.getString("accuracy_percent"),
                    extras.getString("contribute_num"));
            showGraph(extras.getString("gei_graph_json_array"));
        }

        // Applied after initViews, since it sets mRootView's background.
        onThemeChanged(Preferences.getInt("theme_id", 0));
        // Sent after the extras are shown, so those figures stay visible until the answer arrives.
        getGeiInfo();
    }

    private void initViews() {
        mRootView = (LinearLayout) findViewById(R.id.gei_root_layout);
        mBackBtn = (ImageView) findViewById(R.id.gei_back_btn);
        mScrollView = (ScrollView) findViewById(R.id.gei_scroll);
        mTitle = (TextView) findViewById(R.id.gei_title);
        mGeiValue = (TextView) findViewById(R.id.gei_value);
        mActivityNum = (TextView) findViewById(R.id.gei_activity_num);
        mSpeedNum = (TextView) findViewById(R.id.gei_speed_num);
        mAccuracyPercent = (TextView) findViewById(R.id.gei_accuracy_percent);
        mContributeNum = (TextView) findViewById(R.id.gei_contribute_num);
        mRank = (TextView) findViewById(R.id.gei_rank);
        mTrendChart = (GraphTeiTrendChart) findViewById(R.id.gei_trend_chart);

        mTitle.setText(ralrano.core.R.string.my_gei_title);
        mBackBtn.setOnClickListener(this);
        // The chart measures itself from this width (its height is 0.6 of it).
        mTrendChart.setCanvasWidth(GeneralTools.getScreenWidth(this)
                - (int) GeneralTools.dip2px(this, 32));
    }

    /**
     * Shows the value with one decimal, rounded half up, as the home page's arc does.
     */
    private void showGei(float gei) {
        BigDecimal bd = new BigDecimal((double) gei);
        // setScale(1, ROUND_HALF_UP) turns 3.25 into 3.3 and 7 into 7.0, so whole values also show
        // a decimal.
        mGeiValue.setText(String.valueOf(bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()));
    }

    private void showRank(int rank, int total) {
        mRank.setText(getString(R.string.model_gei_rank, rank, total));
        if (mShowRankFirst) {
            // Posted so the scroll runs after layout, when mRank.getTop has its final value. It
            // runs on every showRank call, so on the refresh as well.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0, mRank.getTop());
                }
            });
        }
    }

    private void showParts(String activity, String speed, String accuracy, String contribute) {
        mActivityNum.setText(getString(R.string.model_gei_activity, emptyAsZero(activity)));
        mSpeedNum.setText(getString(R.string.model_gei_speed, emptyAsZero(speed)));
        // Accuracy already arrives as a percent text, so its fallback is "0.0%" rather than
        // emptyAsZero's "0".
        mAccuracyPercent.setText(getString(R.string.model_gei_accuracy,
                GeneralTools.isEmpty(accuracy) ? "0.0%" : accuracy));
        mContributeNum.setText(getString(R.string.model_gei_contribution,
                emptyAsZero(contribute)));
    }

    private static String emptyAsZero(String value) {
        // Null, whatever GeneralTools.isEmpty counts as empty, and the text "null" all become "0".
        return GeneralTools.isEmpty(value) || "null".equals(value) ? "0" : value;
    }

    private void showGraph(String jsonArrayText) {
        // With no graph extra, the chart stays unset until the request's gei_list arrives.
        if (GeneralTools.isEmpty(jsonArrayText)) {
            return;
        }
        try {
            // Text that is not a JSON array throws here and leaves the chart as it was.
            mTrendChart.setSeriesData(new JSONArray(jsonArrayText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request and figures as the home page's getGEIInfo.
     */
    private void getGeiInfo() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONObject detailJson = response.optJSONObject("detail");
                    // Without detail nothing changes, and the figures from the extras stay.
                    if (detailJson == null) {
                        return;
                    }
                    // The default of 0 makes a missing gei show as 0.0.
                    showGei((float) detailJson.optDouble("gei", 0));
                    showRank(detailJson.optInt("rank"), detailJson.optInt("total_users"));

                    JSONObject activity = detailJson.optJSONObject("activity");
                    JSONObject speed = detailJson.optJSONObject("speed");
                    JSONObject accuracy = detailJson.optJSONObject("accuracy");
                    JSONObject contribution = detailJson.optJSONObject("contribution");
                    String accuracyPercent = "0.0%";
                    if (accuracy != null) {
                        // A percent format multiplies by 100 and keeps exactly one decimal. For
                        // example, complete_num 1 of total_num 3 gives 0.333…, shown as 33.3% in
                        // locales such as English.
                        NumberFormat nf = NumberFormat.getPercentInstance();
                        nf.setMinimumFractionDigits(1);
                        nf.setMaximumFractionDigits(1);
                        // optDouble without a default gives NaN for a missing key. NaN > 0 is
                        // false, so a missing or zero total keeps "0.0%" and never divides by
                        // zero.
                        double total = accuracy.optDouble("total_num");
                        double complete = accuracy.optDouble("complete_num");
                        if (total > 0) {
                            accuracyPercent = nf.format(complete / total);
                        }
                    }
                    // Contribution is answers plus finished mobile tasks, each 0 when missing; for
                    // example, 5 and 2 give "7".
                    String contribute = contribution == null ? "0" : "" + (contribution.optInt(
                            "answer_num") + contribution.optInt("mobile_task_complete_num"));
                    // optString gives an empty text for a missing complete_num, which showParts
                    // turns into "0" through emptyAsZero.
                    showParts(activity == null ? "0" : activity.optString("complete_num"),
                            speed == null ? "0" : speed.optString("complete_num"),
                            accuracyPercent, contribute);

                    JSONArray geiList = detailJson.optJSONArray("gei_list");
                    // The chart is replaced only when the answer carries gei_list.
                    if (geiList != null) {
                        mTrendChart.setSeriesData(geiList);
                    }
                } catch (Exception e) {
                    // A failure part way through leaves the views already set in place.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // Only 401 and 403 raise the token-expired alert. Other errors, or errors with
                    // no network response, are silent, and the figures shown so far stay.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSGEIPager.this);
                    }
                }
            }
        };
        String url = AppConfig.getHostV2() + "statistic/gei/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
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
        // Called after finish to set this pager's exit animation.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getGeiInfo runs only from onCreate, so a request cancelled here is not sent again when
        // the pager comes back.
        mRequestHelper.cancelRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAllListeners();
    }

    @Override
    public void onThemeChanged(int theme) {
        // Ids 1 and 2 pick their themed backgrounds; any other id, including the default 0, gets
        // the default one.
        if (theme == 1) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
        } else if (theme == 2) {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
        } else {
            mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
        }
    }
}
