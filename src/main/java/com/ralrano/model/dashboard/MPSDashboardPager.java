/*
 * Shows a four-page dashboard in a ViewPager and fills it from two HTTP requests, one for
 * dashboard statistics and one for a service phone number. The statistics response's "detail"
 * object is kept two ways: as raw JSON for pages 0 and 1, and as a Gson-parsed DashBoardEntity for
 * pages 2 and 3. It reaches each page's fragment through static listener holders on that
 * fragment's class. onPageSelected sends the stored data again whenever a page is shown. The
 * selected page is restored from Preferences on create and saved on destroy, and it picks the
 * share link, icon and text. A dashboard request still running at pause is cancelled and sent
 * again on resume.
 */
package com.ralrano.model.dashboard;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.ViewPageManagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnDashBoradChangeListener;
import com.ralrano.listeners.OnDashBoradDataChangeListener;
import com.ralrano.modules.DashBoardEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class MPSDashboardPager extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static final String TAG = MPSDashboardPager.class.getSimpleName();
	private ImageView mBackImv;
	private ImageView nShareImg;
	private DashBoardEntity mDashBoardEntity;
	private JSONObject mJsonObject;
	private ViewPager mViewPager;
	private ShareModel mModel;
	private ReportParams reportParams;
	private SharedDialog shareDialog;
	private List<Fragment> mFragmentList;
	private int mPageIndex;
	private VolleyRequestHelper mRequestHelper;
	private CirclePageIndicator mIndicator;
	private MPSWaitDialog mDialog;
	private TextView mMessage;
	/**
	 * Indexed by page number, so the order must match the fragment order built in initViews.
	 */
	private final int[] mShareImage = new int[] { R.drawable.ic_v4_wechat_icon_improved, R.drawable.ic_v4_wechat_icon_activity, R.drawable.ic_v4_wechat_icon_cost, R.drawable.ic_v4_wechat_icon_mps };

	/**
	 * Path suffixes indexed by page number; doChartShare appends the entity's share key to the
	 * chosen one.
	 */
	private final String[] mShareUrlList = new String[] { "skill-share.html?sharekey=", "activity-share.html?sharekey=", "cost-share.html?sharekey=", "mps-share.html?sharekey=" };
	/**
	 * Filled in initViews, where string resources can be read, in the same page order as the other
	 * share arrays.
	 */
	private String[] mShareContext = null;
	/**
	 * Default SMS recipient for the message link; getPhone replaces it only when the server value
	 * passes checkPhoneNumber.
	 */
	private String mTelNub = "13900000000";
	private TextView mTime;
	/**
	 * True from the moment a dashboard request is sent until its response, its error or a dialog
	 * cancel; onPause copies it into mReloadOnResume.
	 */
	private boolean mDashLoading;
	private boolean mReloadOnResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_dashboard_page);

		// initViews must run first because it creates mDialog and mRequestHelper, which both
		// requests use.
		initViews();
		initShare();
		getNetData(true);
		getPhone(false);
	}

	private void initViews() {
		mShareContext = new String[] { getString(ralrano.core.R.string.dashboard_power_score), getString(ralrano.core.R.string.dashboard_power_active), getString(ralrano.core.R.string.super_boss_per_const), getString(ralrano.core.R.string.super_boss_support_person) };
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the dialog clears mDashLoading, so a load the user abandoned is not sent
		// again on resume.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mDashLoading = false;
				mRequestHelper.cancelRequest();
			}
		});

		// 标题栏
		mBackImv = (ImageView) findViewById(R.id.titlebar_left_btn);
		nShareImg = (ImageView) findViewById(R.id.titlebar_right_btn);
		mMessage = (TextView) findViewById(R.id.bom_tv);
		// setFlags replaces the paint's existing flags with only the underline flag.
		mMessage.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mMessage.setOnClickListener(this);
		mBackImv.setOnClickListener(this);
		nShareImg.setOnClickListener(this);

		// 内嵌的4个Fragment
		mViewPager = (ViewPager) findViewById(R.id.dash_vp);
		// The add order fixes page indexes 0 to 3, which onPageSelected, getReportContext and the
		// share arrays all rely on.
		mFragmentList = new ArrayList<Fragment>();
		mFragmentList.add(new MPSDashMployeesFragment());
		mFragmentList.add(new MPSDashActiveFragment());
		mFragmentList.add(new MPSDashCostFragment());
		mFragmentList.add(new MPSDashSupportFragment());

		FragmentPagerAdapter adapter = new ViewPageManagerAdapter(getSupportFragmentManager(), mFragmentList);
		mViewPager.setAdapter(adapter);
		// A limit of 4 covers every page, so no fragment is destroyed when the user swipes between
		// pages.
		mViewPager.setOffscreenPageLimit(4);
		// Restores the page saved in onDestroy; as in onPageSelected, the gesture view is enabled
		// only on page 0.
		mPageIndex = Preferences.getInt("dashboard_last_preview_page", 0);
		if (mPageIndex != 0) {
			setIsGestureViewEnable(false);
		}
		mViewPager.setCurrentItem(mPageIndex);

		mIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
		mIndicator.setViewPager(mViewPager, mPageIndex);
		// Page changes reach onPageSelected through the indicator's listener, not through a
		// listener set on the pager.
		mIndicator.setOnPageChangeListener(this);
	}

	/**
	 * 请求仪表盘数据
	 */
	private void getNetData(boolean isShow) {
		// Any open dialog is dismissed first, so a call with isShow false leaves no dialog
		// showing.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (isShow) {
			mDialog.show();
		}
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDashLoading = false;
				mDialog.dismiss();
				if (response != null) {
					// A response without "detail" sets mJsonObject to null and returns, so later
					// page switches pass null to the first two fragments.
					mJsonObject = response.optJSONObject("detail");
					if (mJsonObject == null) {
						return;
					}
					// mTime is looked up only here, before dealWithHttpResponse sets the entity,
					// so doChartShare can read mTime whenever it has an entity.
					mTime = (TextView) findViewById(R.id.time_tv);

					// Keeps the first ten characters and swaps dashes for slashes, so
					// "YYYY-MM-DD…" becomes "YYYY/MM/DD". The text is set only when both time
					// fields are at least ten characters long.
					String start_data = mJsonObject.optString("begin_time");
					String end_data = mJsonObject.optString("update_time");
					if (start_data.length() >= 10 && end_data.length() >= 10) {
						mTime.setText(start_data.substring(0, 10).replace("-", "/") + " - " + end_data.substring(0, 10).replace("-", "/"));
					}

					// 员工每天使用情况
					OnDashBoradDataChangeListener mylisteners = (OnDashBoradDataChangeListener) MPSDashMployeesFragment.listeners.getListener();
					// The employees page is always updated, but the active page only when it is
					// the current page; otherwise it gets the data from onPageSelected.
					if (mylisteners != null) {
						mylisteners.onChanged(mJsonObject);
					}

					// 技能活动情况
					OnDashBoradDataChangeListener activeListener = (OnDashBoradDataChangeListener) MPSDashActiveFragment.listeners.getListener();
					if (activeListener != null && mPageIndex == 1) {
						activeListener.onChanged(mJsonObject);
					}

					// Passes the whole response, because dealWithHttpResponse parses the "detail"
					// text again with Gson.
					dealWithHttpResponse(response);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDashLoading = false;
				mDialog.dismiss();
				// 员工每天使用情况
				OnDashBoradDataChangeListener mylisteners = (OnDashBoradDataChangeListener) MPSDashMployeesFragment.listeners.getListener();
				if (mylisteners != null) {
					mylisteners.onChanged(null);
				}

				if (error != null && error.networkResponse != null) {
					int code = error.networkResponse.statusCode;
					// A 401 or 403 shows the token-expired alert; every other error ends silently
					// after the dialog is dismissed.
					if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSDashboardPager.this);
						return;
					}
				}
			}
		};
		// 网络获取数据
		String url = AppConfig.getHostV3() + "statistic/boss-dashboard/";
		// Set before sending, so a pause that happens while the request runs triggers a reload in
		// onResume.
		mDashLoading = true;
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
	}

	/**
	 * 初始化 share
	 */
	private void initShare() {
		mModel = new ShareModel();
	}

	/**
	 * 获取客服电话
	 */
	private void getPhone(boolean isShow) {
		if (isShow) {
			mDialog.show();
		}
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					try {
						int code = response.optInt("code");
						// The phone number is read only when the body's "code" is 0 and "detail"
						// is present.
						if (code == 0) {
							JSONObject detail = response.optJSONObject("detail");
							if (detail != null) {
								String phone = detail.optString("service_phone");
								if (GeneralTools.checkPhoneNumber(phone)) {
									mTelNub = phone;
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int code = error.networkResponse.statusCode;
					if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSDashboardPager.this);
						return;
					}
				}
			}
		};
		// Uses getHost, not the getHostV3 base that the dashboard request uses.
		String url = AppConfig.getHost() + "company/profile/?service_phone";
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
	}

	protected void dealWithHttpResponse(JSONObject response) {
		try {
			// Malformed JSON is caught below, and a null entity skips all notifications.
			mDashBoardEntity = new Gson().fromJson(response.optString("detail"), DashBoardEntity.class);
			if (mDashBoardEntity != null) {
				OnDashBoradChangeListener listeners1 = (OnDashBoradChangeListener) MPSDashCostFragment.listeners.getListener();
				OnDashBoradChangeListener listeners2 = (OnDashBoradChangeListener) MPSDashSupportFragment.listeners.getListener();

				if (listeners1 != null) {
					// Fresh data calls onChanged, while onPageSelected calls onPageChanged with
					// the same stored entity.
					listeners1.onChanged(mDashBoardEntity);
				}

				if (listeners2 != null) {
					listeners2.onChanged(mDashBoardEntity);
				}

			}

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Takes the snapshot before cancelling; the cancel does not clear mDashLoading.
		mReloadOnResume = mDashLoading;
		mRequestHelper.cancelRequest();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mReloadOnResume) {
			// Clears the flag before reloading, so each pause triggers at most one reload.
			mReloadOnResume = false;
			getNetData(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Runs after finish so the closing animation replaces the default transition; onClick does
		// the same for the back button.
		this.overridePendingTransition(com.gikoomlp.phone.midh.R.anim.v4_anim_zoomin_100p_3s, com.gikoomlp.phone.midh.R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackImv) {
			finish();
			this.overridePendingTransition(com.gikoomlp.phone.midh.R.anim.v4_anim_zoomin_100p_3s, com.gikoomlp.phone.midh.R.anim.v4_anim_right_out_3s);
		} else if (v == nShareImg) {
			doChartShare(mPageIndex);
		} else if (v == mMessage) {
			// Opens an SMS to mTelNub; with show name X and a saved phone Y, the body's sender
			// becomes "X (Y)", or just "X" when no phone is saved.
			Uri smsToUri = Uri.parse("smsto:" + mTelNub);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			String mCompanyName = Preferences.getString("company_name", "");
			String name = AppConfig.getShowName();
			String phone = Preferences.getString("phone", "");
			if (!phone.equals("")) {
				name = name + " (" + phone + ")";
			}
			String str = String.format(getString(ralrano.core.R.string.dashboard_send_message), mCompanyName, name);
			intent.putExtra("sms_body", str);
			startActivity(intent);
		}
	}

	/**
	 * Returns null until the first dashboard response has been parsed.
	 */
	public DashBoardEntity getmDashBoardEntity() {
		return mDashBoardEntity;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Updated first, so sharing and the active-page check in the dashboard response both see
		// the page now shown.
		mPageIndex = position;
		switch (position) {
		case 0:
			setIsGestureViewEnable(true);
			// 员工每天使用情况
			OnDashBoradDataChangeListener mylisteners = (OnDashBoradDataChangeListener) MPSDashMployeesFragment.listeners.getListener();
			if (mylisteners != null) {
				// mJsonObject may still be null if no dashboard response has arrived.
				mylisteners.onChanged(mJsonObject);
			}
			break;
		case 1:
			setIsGestureViewEnable(false);

			// 技能活动情况
			OnDashBoradDataChangeListener mylisteners2 = (OnDashBoradDataChangeListener) MPSDashActiveFragment.listeners.getListener();
			if (mylisteners2 != null) {
				mylisteners2.onChanged(mJsonObject);
			}
			break;
		case 2:
			setIsGestureViewEnable(false);
			OnDashBoradChangeListener listeners1 = (OnDashBoradChangeListener) MPSDashCostFragment.listeners.getListener();
			if (listeners1 != null) {
				// The stored entity may be null before the first response; the fragment receives
				// it unchanged.
				listeners1.onPageChanged(mDashBoardEntity);
			}
			break;

		case 3:
			setIsGestureViewEnable(false);
			OnDashBoradChangeListener listeners2 = (OnDashBoradChangeListener) MPSDashSupportFragment.listeners.getListener();
			if (listeners2 != null) {
				listeners2.onPageChanged(mDashBoardEntity);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 分享当前页的图表报告
	 */
	private void doChartShare(int index) {
		// Sharing does nothing until a dashboard entity has been loaded.
		if (mDashBoardEntity != null) {
			// 获取链接
			String host = AppConfig.getHost();

			// Cuts the host at "api/v1", so a host "X/api/v1/" gives "X/", and the link becomes
			// "X/wechat/share/" plus the page's suffix and the share key.
			int pos = host.indexOf("api/v1");
			String beginStr = host.substring(0, pos);

			String url = beginStr + "wechat/share/" + mShareUrlList[index] + mDashBoardEntity.getShare_key();
			mModel.setShareLink(url);
			// 设置分享的内容, titile, content, image, imageId
			String title = mTime.getText().toString() + getString(ralrano.core.R.string.dashboard_week_report);
			mModel.setTitle(title);
			// Combines the page's label with the text that page's fragment reports.
			String description = mShareContext[index] + ": \n" + getReportContext(index);
			mModel.setDescription(description);
			mModel.setPic(null);
			mModel.setResourceId(mShareImage[index]);
			mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
			shareDialog = new SharedDialog(this, mModel, reportParams, "dashboard", null);
			// Set before show, so the dialog opens with report sharing turned off.
			shareDialog.SHARE_REPORT_ENABLE = false;
			shareDialog.show();
		}
	}

	/**
	 * 获取分享的内容
	 */
	private String getReportContext(int index) {
		// Stays empty for any index outside 0 to 3.
		String mes = "";
		switch (index) {
		case 0:
			// The casts depend on the fragment order set in initViews.
			MPSDashMployeesFragment employeesFragment = (MPSDashMployeesFragment) mFragmentList.get(index);
			mes = employeesFragment.getReportInfo();
			break;
		case 1:
			MPSDashActiveFragment activeFragment = (MPSDashActiveFragment) mFragmentList.get(index);
			mes = activeFragment.getReportInfo();
			break;

		case 2:
			MPSDashCostFragment costFragment = (MPSDashCostFragment) mFragmentList.get(index);
			mes = costFragment.getReportInfo();
			break;

		case 3:
			MPSDashSupportFragment supportFragment = (MPSDashSupportFragment) mFragmentList.get(index);
			mes = supportFragment.getReportInfo();
			break;
		}
		return mes;
	}

	@Override
	protected void onDestroy() {
		// Saved so the next onCreate opens on the same page.
		Preferences.putInt("dashboard_last_preview_page", mPageIndex);
		super.onDestroy();
	}
}
