/*
 * Shows a three-page swipeable dashboard of charts (task progress donut, member engagement, and an
 * area chart), fetched from a dashboard statistics endpoint, and lets the user share that
 * dashboard. Setup runs in a fixed order from onViewCreated: initViews builds the request helper,
 * wait dialog and pages; initShare prepares the share model; getChartDatas then loads one JSON
 * response that all three chart methods read from its detail object. Sharing issues a second
 * request to the same endpoint with a share flag and turns the returned key into a link shown in a
 * share dialog. Both requests go through the one helper, so cancelling the wait dialog cancels
 * through it.
 */
package com.ralrano.model.admin.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.graph.GraphAreaChart;
import com.ralrano.graph.GraphDountChart;
import com.ralrano.graph.GraphLivenessChart;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperTabHomeFragment extends Fragment implements View.OnClickListener {
	public static final String	TAG = SuperTabHomeFragment.class.getSimpleName();

	private MPSWaitDialog mDialog;
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;
	private VolleyRequestHelper mRequestHelper;
	private ImageView mBack;
	private TextView mGraphName;
	private ImageView mGraphIcon;
	private ImageButton mShareIbt;
	private View mDountView, mLivenessView, mGeiView;
	private GraphPagerAdapter mGraphAdapter;
	/**
	 * Created once in initShare with title and description; each successful share sets its link
	 * and app id again before the dialog reads it.
	 */
	private ShareModel mModel;
	/**
	 * Replaced by a new dialog on every successful share response.
	 */
	private SharedDialog shareDialog;
	/**
	 * Passed unchanged to the share dialog.
	 */
	private ReportParams reportParams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The page views below are looked up through getView(), so they can only be bound after
		// this returns, which is why setup waits for onViewCreated.
		return inflater.inflate(R.layout.v4_super_tab_home_frame, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews must run first: it creates mRequestHelper and the page views that
		// getChartDatas and its callbacks use.
		initViews();
		initShare();
		getChartDatas();
	}

	private void initShare() {
		mModel = new ShareModel();
		mModel.setTitle(getString(R.string.share_platform_running));
		mModel.setDescription(getString(R.string.share_platform_running_des));
	}

	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The dialog is only shown by doChartShare; cancelling it aborts requests through the same
		// helper that sends the chart load too.
		mDialog = new MPSWaitDialog(getActivity(), R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mBack = (ImageView) getView().findViewById(R.id.title_back);
		mShareIbt = (ImageButton)getView().findViewById(R.id.share_ibt);
		mGraphName = (TextView) getView().findViewById(R.id.graph_name);
		mGraphIcon = (ImageView) getView().findViewById(R.id.graph_icon);

		mBack.setOnClickListener(this);
		mShareIbt.setOnClickListener(this);
		mGraphIcon.setOnClickListener(this);

		mViewPager = (ViewPager) getView().findViewById(R.id.view_pager);
		// With exactly three pages, a limit of 3 keeps every page instantiated, so the page views
		// filled by the chart methods stay attached while swiping.
		mViewPager.setOffscreenPageLimit(3);
		mDountView = getActivity().getLayoutInflater().inflate(
				R.layout.v4_graph_chart_dount, null);
		mLivenessView = getActivity().getLayoutInflater().inflate(
				R.layout.v4_graph_chart_liveness, null);
		mGeiView = getActivity().getLayoutInflater().inflate(
				R.layout.v4_graph_chart_area, null);

		// The adapter reports a fixed count of 3, so this array must hold all three pages in this
		// order: donut, liveness, area.
		View[] views = new View[3];
		views[0] = mDountView;
		views[1] = mLivenessView;
		views[2] = mGeiView;
		mGraphAdapter = new GraphPagerAdapter(views);
		mViewPager.setAdapter(mGraphAdapter);

		mIndicator = (CirclePageIndicator) getView().findViewById(
				R.id.pager_indicator);
		mIndicator.setViewPager(mViewPager, 0);

		// Sets the title and icon state for page 0 directly, matching the position 0 branch of the
		// listener below.
		mGraphName.setText(R.string.home_task_completed_rate);
		mGraphIcon.setVisibility(View.GONE);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					mGraphName.setText(R.string.home_task_completed_rate);
					mGraphIcon.setVisibility(View.GONE);
				} else if (position == 1) {
					mGraphName.setText(R.string.home_member_active_rate);
					mGraphIcon.setVisibility(View.GONE);
				} else if (position == 2) {
					// Page 2 uses a different title string only when the running package equals
					// the LEVOKE package; the info icon is shown only on this page.
					if(AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE)){
						mGraphName.setText(R.string.home_member_gei_levoke);
					}else{
						mGraphName.setText(R.string.home_member_gei);
					}
					mGraphIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Returns early when GKUtils.isFastDoubleClick reports true, so a repeated tap does not,
		// for example, start a second share request.
		if (GKUtils.isFastDoubleClick()){
			return;
		}
		if (v == mBack) {
			getActivity().finish();
			// Called right after finish so the given exit animation applies to this activity
			// closing.
			getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mShareIbt) {
			doChartShare();
		} else if (v == mGraphIcon) {
			showWhatGei();
		}
	}

	private void showWhatGei() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.what_tei_dialog, null);
		TextView content = (TextView) view.findViewById(R.id.content);
		SpannableStringBuilder style = new SpannableStringBuilder();
		String geiSection1 = getString(R.string.super_gei_content1);
		String geiSection2 = getString(R.string.super_gei_content2);

		// Both text sections switch to their LEVOKE variants together, keeping the highlighting
		// below consistent with the dialog title chosen later.
		if(AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE)){
			geiSection1 = getString(R.string.super_gei_content1_levoke);
			geiSection2 = getString(R.string.super_gei_content2_levoke);
		}
		int start = 0;
		// Colors the first section from its start up to and including its first '?'; for "abc?def"
		// indexOf gives 3, so end is 4 and "abc?" is colored.
		int end = geiSection1.indexOf("?") + 1;
		style.append(geiSection1);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")),
				start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The second span is offset by the first section's length because both sections now sit in
		// one builder; if the first is 10 characters and the second's '?' is at index 4, the span
		// covers 10 to 15.
		start = geiSection1.length();
		end = geiSection1.length() + geiSection2.indexOf("?") + 1;
		style.append(geiSection2);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")),
				start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setText(style);

		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(getActivity());
		if(AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE)){
			builder.setTitle("OEI");
		}else{
			builder.setTitle(R.string.gei_dialog_title);
		}
		builder.setCustomView(view);
		builder.setOnPositiveClickListener(R.string.dialog_btn_know,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void doChartShare() {
		// Shown before the request; both callbacks dismiss it first so it closes on any outcome.
		mDialog.show();
		/**
		 * 获取分享页面数据成功回调
		 */
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					JSONObject detailObj = response.optJSONObject("detail");
					// When the key is empty, nothing further happens after the dialog closes: no
					// share dialog and no message.
					String shareKey = detailObj.optString("key");
					if (!GeneralTools.isEmpty(shareKey)) {
						String companyName = Preferences.getString("company_name", "");
						String shareLink = AppConfig.getHost();
						// Keeps the host up to its API version segment and appends the share page
						// path with the stored company name and the returned key as query values.
						shareLink = shareLink.substring(0, shareLink.indexOf("api/v1")) + "wechat/share/user-share.html?name="+ companyName + "&key=" + shareKey;
						mModel.setShareLink(shareLink);
						mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
						shareDialog = new SharedDialog(getActivity(), mModel,reportParams, "platform_running",null);
						// Set after construction and before show so the dialog opens with report
						// sharing turned off.
						shareDialog.SHARE_REPORT_ENABLE = false;
						shareDialog.show();
					}
				} else {
					GeneralTools.showToast(getActivity(), R.string.get_data_fail);
				}
			}
		};

		/**
		 * 获取分享页面数据失败回调
		 */
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				boolean showErrMsg = true;
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 shows the token-expired alert instead of the toast; any other
					// error, or one without a network response, shows the failure toast.
					if (statusCode == 401 || statusCode == 403) {
						showErrMsg = false;
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
				if (showErrMsg) {
					GeneralTools.showToast(getActivity(), R.string.get_data_fail);
				}
			}
		};

		String url = AppConfig.getHostV3() + "statistic/dashboard/?share=1";
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void getChartDatas(){
		/**
		 * 获取图表成功回调
		 */
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				// One response feeds all three pages; each method catches its own exceptions, so a
				// malformed section leaves only that page unfilled.
				if (response != null) {
					showDountChart(response);
					showLivenessChart(response);
					showGeiChart(response);
				}
			}
		};

		/**
		 * 获取图表失败回调
		 */
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Unlike the share request, a failed chart load is silent except for the
				// token-expired alert on 401 or 403.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};

		String url = AppConfig.getHostV3() + "statistic/dashboard/";
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * 甜甜圈图显示
	 * */
	@SuppressLint("WrongViewCast")
	private void showDountChart(JSONObject response){
		try {
			// A missing detail object throws here and is caught below; a missing progress object
			// skips the update, leaving the page as inflated.
			JSONObject jsonObj = response.optJSONObject("detail").optJSONObject("progress");
			if(jsonObj != null){
				// optDouble yields NaN for a missing key; the NaN then reaches new BigDecimal,
				// which throws, and the catch leaves the page unchanged.
				double finishedNum = jsonObj.optDouble("finished");
				double underwayNum = jsonObj.optDouble("underway");
				double initialNum = jsonObj.optDouble("initial");
				double expiredNum = jsonObj.optDouble("expired");
				double totalNum = finishedNum + underwayNum + initialNum + expiredNum;
				// With no tasks, dividing by 1 keeps every share at 0 instead of dividing zero by
				// zero.
				double divisor = (totalNum == 0) ? 1 : totalNum;

				// Each share is rounded half up to one decimal, so counts 3, 1, 0, 0 give 75.0,
				// 25.0 and 0.0.
				BigDecimal b1 = new BigDecimal(finishedNum/divisor * 100.0f);
				float finishedValue = b1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				BigDecimal b2 = new BigDecimal(underwayNum/divisor * 100.0f);
				float underwayValue = b2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				BigDecimal b3 = new BigDecimal(initialNum/divisor * 100.0f);
				float initialValue = b3.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				// Expired is the remainder rather than its own ratio, so with any tasks the four shares
				// add up to 100. With counts 1, 1, 1, 0 the first three are 33.3 each, and expired
				// becomes 100 − 99.9 = 0.1.
				BigDecimal b4 = new BigDecimal(totalNum == 0 ? 0 : 100.0f - (finishedValue +underwayValue +initialValue));
				float expiredValue = b4.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				GraphDountChart dountChart = (GraphDountChart) mDountView.findViewById(R.id.dount_chart_view);
				dountChart.setScales(finishedValue, underwayValue,	initialValue, expiredValue);

				TextView chartFinishedValue = (TextView) mDountView.findViewById(R.id.dount_chart_value);
				// The center label shows the finished share as a bare number, without the percent
				// sign used in the legend lines.
				chartFinishedValue.setText("" + finishedValue);

				TextView finishedText = (TextView) mDountView.findViewById(R.id.dount_completed_text);
				finishedText.setText(getString(R.string.home_task_completed)+ ":  " + finishedValue + "%");

				TextView underwayText = (TextView) mDountView.findViewById(R.id.dount_inprogress_text);
				underwayText.setText(getString(R.string.home_task_doing)+ ":  " + underwayValue + "%");

				TextView initialText = (TextView) mDountView.findViewById(R.id.dount_notstart_text);
				initialText.setText(getString(R.string.home_task_unstart)+ ":  " + initialValue + "%");

				TextView expiredText = (TextView) mDountView.findViewById(R.id.dount_expired_text);
				expiredText.setText(getString(R.string.home_task_expried)+ ":  " + expiredValue + "%");

				TextView empty_tips = (TextView) mDountView.findViewById(R.id.dount_chart_empty_tips);
				RelativeLayout chart_desc_layout = (RelativeLayout) mDountView.findViewById(R.id.dount_chart_des_layout);
				// A zero total swaps the legend for the empty-state tip.
				if(totalNum == 0.0f){
					empty_tips.setVisibility(View.VISIBLE);
					chart_desc_layout.setVisibility(View.GONE);
				}else{
					empty_tips.setVisibility(View.GONE);
					chart_desc_layout.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 活跃度图显示
	 * */
	private void showLivenessChart(JSONObject response){
		try {
			JSONObject jsonObj = response.optJSONObject("detail").optJSONObject("engagement");
			if(jsonObj != null){
				double inactiveNum = jsonObj.optDouble("inactive");
				double activeNum = jsonObj.optDouble("active");
				double engagedNum = jsonObj.optDouble("engaged");
				double totalNum = inactiveNum + activeNum + engagedNum;

				// Same approach as the donut: two shares rounded to one decimal, and engaged taken
				// as the remainder so the three add to 100. Counts 2, 1, 1 give 50.0, 25.0 and
				// 25.0.
				BigDecimal b1 = new BigDecimal(inactiveNum/totalNum * 100.0f);
				float inactiveValue = b1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				BigDecimal b2 = new BigDecimal(activeNum/totalNum * 100.0f);
				float activeValue = b2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				BigDecimal b3 = new BigDecimal(100.0f - (inactiveValue + activeValue));
				float engagedValue = b3.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				GraphLivenessChart livenessChart = (GraphLivenessChart) mLivenessView.findViewById(R.id.liveness_chart_view);
				// The chart receives truncated whole numbers while the legend shows one decimal;
				// counts 1, 1, 1 give 33.3, 33.3 and 33.4 in the text but 33, 33 and 33 in the
				// chart.
				livenessChart.setUserLivenessValue((int)engagedValue, (int)activeValue, (int)inactiveValue);

				TextView highLivenessText = (TextView) mLivenessView.findViewById(R.id.high_liveness_text);
				highLivenessText.setText(getString(R.string.home_active)+ ": " + engagedValue + "%");

				TextView middleLivenessText = (TextView) mLivenessView.findViewById(R.id.middle_liveness_text);
				middleLivenessText.setText(getString(R.string.home_general)+ ": " + activeValue + "%");

				TextView lowLivenessText = (TextView) mLivenessView.findViewById(R.id.low_liveness_text);
				lowLivenessText.setText(getString(R.string.home_unactive)+ ": " + inactiveValue + "%");

				RelativeLayout middleText = (RelativeLayout) mLivenessView.findViewById(R.id.des_middle_liveness);
				RelativeLayout lowText = (RelativeLayout) mLivenessView.findViewById(R.id.des_low_liveness);
				TextView empty_tips = (TextView) mLivenessView.findViewById(R.id.liveness_empty_tips);
				// When the three counts sum to exactly 1, the empty tip is shown and the middle
				// and low legend rows are hidden.
				if(totalNum == 1.0f){
					empty_tips.setVisibility(View.VISIBLE);
					middleText.setVisibility(View.GONE);
					lowText.setVisibility(View.GONE);
				}else{
					empty_tips.setVisibility(View.GONE);
					middleText.setVisibility(View.VISIBLE);
					lowText.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 面积图显示
	 * */
	private void showGeiChart(JSONObject response){
		try {
			// Reads the same engagement counts as the liveness page only to decide the flag passed
			// with the area data.
			JSONObject jsonObj = response.optJSONObject("detail").optJSONObject("engagement");
			JSONArray jsonArr = response.optJSONObject("detail").optJSONArray("gei");
			// No null check on the engagement object here, so a missing one throws and the catch
			// leaves the area chart without data.
			double inactiveNum = jsonObj.optDouble("inactive");
			double activeNum = jsonObj.optDouble("active");
			double engagedNum = jsonObj.optDouble("engaged");
			double totalNum = inactiveNum + activeNum + engagedNum;

			GraphAreaChart mAreaChart = (GraphAreaChart) mGeiView.findViewById(R.id.area_chart_view);
			// The flag is true under the same condition that shows the liveness page's empty
			// state: the three counts sum to exactly 1.
			if(totalNum == 1.0f){
				mAreaChart.setSeriesData(jsonArr, true);
			}else{
				mAreaChart.setSeriesData(jsonArr, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 适配器
	class GraphPagerAdapter extends PagerAdapter {
		/**
		 * Holds the same view instances for the fragment's lifetime; pages are added and removed,
		 * never re-inflated.
		 */
		private View[] views = null;

		public GraphPagerAdapter(View[] views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			// Fixed at 3 regardless of the array passed in, so instantiateItem indexes the array
			// at positions 0 to 2.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches by identity because instantiateItem returns the page view itself as its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views[position];
			// The two -1 values use the width and height overload, so each page is added with
			// MATCH_PARENT in both directions.
			container.addView(view, -1, -1);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; because the array keeps it, the data set by the chart
			// methods remains when the page is added again.
			container.removeView((View) object);
		}
	}
}
