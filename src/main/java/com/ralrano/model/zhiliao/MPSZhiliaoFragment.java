/*
 * Shows two pull-to-refresh lists of JSON records loaded over Volley, a "mine" list and a "find"
 * list, and two toggle buttons switch which one is visible. In admin mode only the find list is
 * built, and the title bar is hidden. For each list, getXDatas fetches a page that replaces all
 * rows, and loadMoreXDatas appends the page at the stored "next" URL when the last row scrolls
 * into view; a loading flag keeps two page loads from running at once. onResume and the toggles
 * reload each list, asking for as many rows as it already holds. The fragment registers on a
 * static listener proxy so that badge counts and encampment changes reach it.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.ZhiliaoFindListAdapter;
import com.ralrano.adapters.ZhiliaoMineListAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSZhiliaoFragment extends Fragment implements View.OnClickListener,OnCountChangeListener,OnEncampmentChangedListener{
	public static final String 					TAG 				= MPSZhiliaoFragment.class.getSimpleName();
	/**
	 * Static, so it outlives any single fragment instance; initComponents adds this fragment and
	 * onDestroy calls removeAllListeners on the same shared proxy.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class,OnEncampmentChangedListener.class);
	private VolleyRequestHelper 				mRequestHelper;
	private MPSWaitDialog 						mDialog;
	private boolean								mIsAdmin; 					// 表示是否是领导进来的
	private boolean								mIsMineLoading; 			// 是否处理正在加载更多
	/**
	 * Set true when a next-page request starts and cleared by both of its callbacks; while true it
	 * blocks another load-more and makes pull-to-refresh end at once. mIsMineLoading follows the
	 * same rule for the mine list.
	 */
	private boolean 							mIsFindLoading;
	/**
	 * Created in initComponents and attached to the left title button by setCountLabel only when
	 * the count is positive.
	 */
	private BadgeView 							mBadgeView;


	/**
	 * 发现
	 */
	private List<JSONObject> 					mFindListDatas;
	private PullToRefreshListView				mFindRefreshList;
	private ListView 							mFindListView;
	private LinearLayout 						mFindFooterView;
	private ZhiliaoFindListAdapter 				mFindListAdapter;
	/**
	 * Holds the "next" value of the latest response. An empty value or the text "null" means there
	 * are no more pages, because Android's optString turns a JSON null into "null".
	 */
	private String 								mFindNextUrl;
	/**
	 * In admin mode this is the record empty layout, where only the description is looked up, so
	 * mFindEmptyViewIcon stays null and the empty-view setters branch on mIsAdmin.
	 */
	private View 								mFindEmptyRootView;
	private TextView 							mFindEmptyViewDes;
	private ImageView 							mFindEmptyViewIcon;

	/**
	 * 我的
	 */
	private List<JSONObject> 					mMineListDatas;
	private PullToRefreshListView 				mMineRefreshList;
	private ListView 							mMineListView;
	private LinearLayout 						mMineFooterView;
	private ZhiliaoMineListAdapter 				mMineListAdapter;
	private String 								mMineNextUrl;
	private View								mMineEmptyRootView;
	private TextView 							mMineEmptyViewDes;
	private ImageView 							mMineEmptyViewIcon;

	/**
	 * 布局
	 */
	private RelativeLayout 						mTitle_bar;
	private RelativeLayout 						mTitleLeftBtn;
	private TextView 							mTitleRightBtn;
	private ToggleButton						mMineSwitchBtn;
	private ToggleButton						mFindSwitchBtn;
	private ImageView                           mMidhHomeBtn;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, or no "is_admin" key, mIsAdmin stays false and the fragment runs in
		// the normal two-list mode.
		Bundle args = getArguments();
		if (args != null){
			mIsAdmin = args.getBoolean("is_admin", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_zhiliao_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initComponents reads widgets through getView(), so it can only run once the view exists,
		// which is why it sits here and not in onCreate.
		initComponents();
	}

	private void initComponents() {
		// Runs each time the view is created, so every created view adds another registration on
		// the static proxy.
		listeners.addListener(this);
		mBadgeView = new BadgeView(getActivity());
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog also cancels the helper's pending request, so a stuck fetch
		// can be abandoned by the user.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mTitle_bar = (RelativeLayout) getView().findViewById(R.id.title_bar);
		mTitleLeftBtn = (RelativeLayout) getView().findViewById(R.id.titlebar_left_btn);
		mMidhHomeBtn = (ImageView)getView().findViewById(R.id.midh_titlebar_left_btn);
		mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);
		mMineSwitchBtn = (ToggleButton)getView().findViewById(R.id.mine_switch_btn);
		mFindSwitchBtn = (ToggleButton)getView().findViewById(R.id.find_switch_btn);
		mMineRefreshList = (PullToRefreshListView) getView().findViewById(R.id.mine_refresh_listview);
		mFindRefreshList = (PullToRefreshListView) getView().findViewById(R.id.find_refresh_listview);

		mTitleLeftBtn.setOnClickListener(this);
		mMidhHomeBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		// For either of the two MIDH package names, the left button gives way to a home button
		// that finishes the activity, and the find toggle gets its own label.
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
			mTitleLeftBtn.setVisibility(View.GONE);
			mMidhHomeBtn.setVisibility(View.VISIBLE);
			mFindSwitchBtn.setText("广场");
		} else{
			mTitleLeftBtn.setVisibility(View.VISIBLE);
			mMidhHomeBtn.setVisibility(View.GONE);
		}
		if (mIsAdmin){//如果是领导，则只显示发现列表
			mTitle_bar.setVisibility(View.GONE);
			mMineRefreshList.setVisibility(View.GONE);
			mFindRefreshList.setBackgroundColor(Color.WHITE);
		} else {
			mFindRefreshList.setVisibility(View.GONE);
			initMineRefreshListeners();
			// Seeds the badge from the activity's current total; later changes arrive through
			// onCountChanged.
			if (getActivity() != null && getActivity() instanceof MPSMainPager){
				int totalCount = ((MPSMainPager)getActivity()).getTotalCount();
				setCountLabel(totalCount);
			}
		}


		initFindRefreshListeners();


		// The two toggles act as a radio pair. Checking one unchecks the other, and the other's
		// listener then sees this one checked and stays off. Tapping the checked one to turn it
		// off finds the other unchecked, so it checks itself again and one list always stays
		// shown.
		mMineSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					mFindSwitchBtn.setChecked(false);
					mMineSwitchBtn.setChecked(true);
					mMineRefreshList.setVisibility(View.VISIBLE);
					mFindRefreshList.setVisibility(View.GONE);
					// An empty list loads the first page with a dialog. Otherwise it refetches
					// without a dialog and passes the current row count as the count parameter;
					// for example, 25 loaded rows give "social/plane/relation/?count=25".
					if (mMineListDatas.size() == 0){
						getMineDatas(true);
					} else {
						String url = AppConfig.getHostV2() + "social/plane/relation/?count=" + mMineListDatas.size();
						getMineDatas(url, false);
					}
				} else {
					if (!mFindSwitchBtn.isChecked()){
						mMineSwitchBtn.setChecked(true);
					}
				}
			}
		});

		mFindSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					mFindSwitchBtn.setChecked(true);
					mMineSwitchBtn.setChecked(false);
					mMineRefreshList.setVisibility(View.GONE);
					mFindRefreshList.setVisibility(View.VISIBLE);
					if (mFindListDatas.size() == 0){
						getFindDatas(true);
					} else {
						String url = AppConfig.getHostV2() + "social/plane/?count=" + mFindListDatas.size();
						getFindDatas(url, false);
					}
				} else {
					if (!mMineSwitchBtn.isChecked()){
						mFindSwitchBtn.setChecked(true);
					}
				}
			}
		});

		// At startup the ask button's visibility is computed only when this package check holds;
		// onEncampmentChanged recomputes it in every case.
		if(AppConfig.FUTURE_PACKAGE.endsWith(AppConfig.getPackage())){
			setAskButtonVisibility();
		}
	}

	private void initMineRefreshListeners() {
		// Inflated without a parent and hidden; onLastItemVisible shows it while a next page is
		// loading.
		mMineFooterView = (LinearLayout)getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMineFooterView.setVisibility(View.GONE);

		mMineEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
		mMineEmptyViewIcon = (ImageView)mMineEmptyRootView.findViewById(R.id.emptyViewIcon);
		mMineEmptyViewDes = (TextView)mMineEmptyRootView.findViewById(R.id.emptyViewDes);

		mMineListDatas = new ArrayList<JSONObject>();
		mMineListAdapter = new ZhiliaoMineListAdapter(getActivity(), mMineListDatas);
		mMineListView = mMineRefreshList.getRefreshableView();
		// The footer is added before setAdapter, because older ListView versions reject
		// addFooterView after an adapter is set.
		mMineListView.addFooterView(mMineFooterView);
		mMineListView.setEmptyView(mMineEmptyRootView);
		// The adapter was given the same mMineListDatas instance that the callbacks clear and fill
		// in place; reassigning the field would disconnect the adapter from later data.
		mMineListView.setAdapter(mMineListAdapter);
		mMineRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a load-more is in flight the pull gesture is ended at once, so a page
				// replace and a page append never overlap.
				if (mIsMineLoading){
					mMineRefreshList.onRefreshComplete();
					return;
				}
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				mMineRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				getMineDatas(false);
			}
		});
		mMineRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
				// No next page hides the footer. Otherwise the flag is set before the request
				// starts, so repeated last-item events trigger a single loadMoreMineDatas until
				// one of its callbacks clears the flag.
				if (GeneralTools.isEmpty(mMineNextUrl) || "null".equals(mMineNextUrl)){
					mMineFooterView.setVisibility(View.GONE);
				} else {
					if (mIsMineLoading){
						return;
					} else {
						mIsMineLoading = true;
						mMineFooterView.setVisibility(View.VISIBLE);
						loadMoreMineDatas();
					}
				}
			}
		});

		mMineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the footer row yields the footer's data, which is null because it was
				// added without data, so the check skips it.
				JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
				if (jsonObj != null){
					Intent intent = new Intent(getActivity(), MPSZhiLiaoDetailPager.class);
					// Mine rows open the detail page with their "plane" field, while find rows use
					// "id".
					intent.putExtra("dataid", jsonObj.optInt("plane"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}
		});
	}

	private void initFindRefreshListeners() {
		mFindFooterView = (LinearLayout)getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mFindFooterView.setVisibility(View.GONE);
		if (mIsAdmin){
			// Admin mode uses a different empty layout with only a description view.
			mFindEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_record_empty_view, null);
			mFindEmptyViewDes = (TextView)mFindEmptyRootView.findViewById(R.id.emptyViewDes);
		} else {
			mFindEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
			mFindEmptyViewIcon = (ImageView)mFindEmptyRootView.findViewById(R.id.emptyViewIcon);
			mFindEmptyViewDes = (TextView)mFindEmptyRootView.findViewById(R.id.emptyViewDes);
		}

		mFindListDatas = new ArrayList<JSONObject>();
		mFindListAdapter = new ZhiliaoFindListAdapter(getActivity(), mFindListDatas);
		mFindListView = mFindRefreshList.getRefreshableView();
		mFindListView.addFooterView(mFindFooterView);
		mFindListView.setEmptyView(mFindEmptyRootView);
		mFindListView.setAdapter(mFindListAdapter);
		mFindRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mIsFindLoading){
					mFindRefreshList.onRefreshComplete();
					return;
				}
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				mFindRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				getFindDatas(false);
			}
		});
		mFindRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
				if (GeneralTools.isEmpty(mFindNextUrl) || "null".equals(mFindNextUrl)){
					mFindFooterView.setVisibility(View.GONE);
				} else {
					if (mIsFindLoading){
						return;
					} else {
						mIsFindLoading = true;
						mFindFooterView.setVisibility(View.VISIBLE);
						loadMoreFindDatas();
					}
				}
			}
		});

		mFindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
				if (jsonObj != null){
					Intent intent = new Intent(getActivity(), MPSZhiLiaoDetailPager.class);
					intent.putExtra("dataid", jsonObj.optInt("id"));
					if(mIsAdmin){
						intent.putExtra("isAdmin", true);
					}
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}
		});
	}

	private void getMineDatas(boolean showDialog) {
		getMineDatas(null, showDialog);
	}

	/**
	 * Closes any dialog already showing before optionally opening a new one, so overlapping calls
	 * leave at most one dialog up. A null or empty URL falls back to the default relation
	 * endpoint. On success the rows are replaced, not appended; a null response or a network error
	 * switches the empty view to its failure text.
	 */
	private void getMineDatas(String httpUrl, boolean showDialog) {
		if (mDialog.isShowing())
			mDialog.dismiss();
		if (showDialog)
			mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mMineRefreshList.onRefreshComplete();
				if (response != null){
					int count = response.optInt("count");
					// Every full reload resets paging to the "next" URL of this response.
					mMineNextUrl = response.optString("next");
					// A count of zero clears the list rows and switches the empty view to its
					// success text.
					if (count == 0){
						mMineListDatas.clear();
						mMineListAdapter.notifyDataSetChanged();
						setMineSuccessEmptyView();
					} else {
						// Clearing first makes a refresh replace the rows instead of duplicating
						// the rows already shown.
						mMineListDatas.clear();
						 JSONArray jsonArr = response.optJSONArray("results");
						 for (int i = 0;i<jsonArr.length();i++){
							 JSONObject jsonObj = jsonArr.optJSONObject(i);
							 mMineListDatas.add(jsonObj);
						 }
						 mMineListAdapter.notifyDataSetChanged();
					}
				} else {
	                setMineFailedEmptyView();
				}

			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mMineRefreshList.onRefreshComplete();
				setMineFailedEmptyView();
				// Volley gives no networkResponse for failures without an HTTP reply, such as
				// timeouts, so only real HTTP status codes reach the 401/403 check.
				if (error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// 权限验证失败，需要重新登录
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String s = httpUrl;
		if (GeneralTools.isEmpty(s)){
			s = AppConfig.getHostV2() + "social/plane/relation/";
		}
		mRequestHelper.getJSONObject4Get(s, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void getFindDatas(boolean showDialog) {
		getFindDatas(null, showDialog);
	}

	/**
	 * Has the same flow as getMineDatas, but for the find list and its default endpoint
	 * "social/plane/".
	 */
	private void getFindDatas(String httpUrl, boolean showDialog) {
		if (mDialog.isShowing())
			mDialog.dismiss();
		if (showDialog)
			mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mFindRefreshList.onRefreshComplete();
				if (response != null){
					int count = response.optInt("count");
					mFindNextUrl = response.optString("next");
					if (count == 0){
						setFindSuccessEmptyView();
					} else {
						mFindListDatas.clear();
						 JSONArray jsonArr = response.optJSONArray("results");
						 for (int i = 0;i<jsonArr.length();i++){
							 JSONObject jsonObj = jsonArr.optJSONObject(i);
							 mFindListDatas.add(jsonObj);
						 }
						 mFindListAdapter.notifyDataSetChanged();
					}
				} else {
	                setFindFailedEmptyView();
				}

			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mFindRefreshList.onRefreshComplete();
				setFindFailedEmptyView();
				if (error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// 权限验证失败，需要重新登录
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String s = httpUrl;
		if (GeneralTools.isEmpty(s)){
			s = AppConfig.getHostV2() + "social/plane/";
		}
		mRequestHelper.getJSONObject4Get(s, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Appends the page at mMineNextUrl to the existing rows and moves mMineNextUrl on to the
	 * following page. Both callbacks clear mIsMineLoading so scrolling can trigger the next page.
	 * No dialog is shown, and a failure leaves the rows and the empty view unchanged.
	 */
	private void loadMoreMineDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mIsMineLoading = false;
				if (response != null){
					mMineNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					for (int i = 0;i<jsonArr.length();i++){
						JSONObject jsonObj = jsonArr.optJSONObject(i);
						mMineListDatas.add(jsonObj);
					}
					mMineListAdapter.notifyDataSetChanged();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsMineLoading = false;
				if (error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// 权限验证失败，需要重新登录
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		// The URL is used exactly as the server returned it in "next"; onLastItemVisible has
		// already ruled out empty and "null".
		mRequestHelper.getJSONObject4Get(mMineNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Mirrors loadMoreMineDatas for the find list and its own loading flag and next URL.
	 */
	private void loadMoreFindDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mIsFindLoading = false;
				if (response != null){
					mFindNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					for (int i = 0;i<jsonArr.length();i++){
						JSONObject jsonObj = jsonArr.optJSONObject(i);
						mFindListDatas.add(jsonObj);
					}
					mFindListAdapter.notifyDataSetChanged();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsFindLoading = false;
				if (error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// 权限验证失败，需要重新登录
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mFindNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Shown when the server reports zero rows; the text differs for the two MIDH package names.
	 */
	private void setMineSuccessEmptyView() {
		mMineEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
			mMineEmptyViewDes.setText("你还没有关注或回答任何问题呢，去‘广场’看看吧。");
		}else{
			mMineEmptyViewDes.setText(ralrano.core.R.string.zhiliao_mine_empty);
		}


	}

	private void setMineFailedEmptyView() {
		mMineEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mMineEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}

	private void setFindSuccessEmptyView() {
		// The admin empty layout has no icon view, so only its text is set.
		if (mIsAdmin){
			mFindEmptyViewDes.setText(ralrano.core.R.string.zhiliao_find_success_empty);
		} else {
			mFindEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
			mFindEmptyViewDes.setText(ralrano.core.R.string.zhiliao_find_empty);
		}
	}

	private void setFindFailedEmptyView() {
		if (mIsAdmin){
			mFindEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		} else {
			mFindEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
			mFindEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		}
	}

	/**
	 * Reloads on every resume with a dialog. A list that already has rows is refetched with its
	 * row count as the count parameter, so rows paged in earlier remain covered; the find list
	 * reloads in both modes.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if (!mIsAdmin){
			if (mMineListDatas == null || mMineListDatas.size() == 0){
				getMineDatas(true);
			} else {
				String url = AppConfig.getHostV2() + "social/plane/relation/?count=" + mMineListDatas.size();
				getMineDatas(url, true);
			}
		}
		if (mFindListDatas == null || mFindListDatas.size() == 0){
			getFindDatas(true);
		} else {
			String url = AppConfig.getHostV2() + "social/plane/?count=" + mFindListDatas.size();
			getFindDatas(url, true);
		}
	}

	@Override
	public void onDestroy() {
		// Clears the shared static proxy before the fragment goes away, so callbacks stop reaching
		// this destroyed instance.
		listeners.removeAllListeners();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields stored in initComponents.
		if (v == mTitleLeftBtn){
			if (getActivity() != null && getActivity() instanceof MPSMainPager){
				((MPSMainPager)getActivity()).showMenu();
			}
		} else  if(v == mMidhHomeBtn){
			if(getActivity()!=null){
				getActivity().finish();
			}

		} else if (v == mTitleRightBtn){
			// The right title button opens the search page with the same slide transition used for
			// detail pages.
			Intent intent = new Intent(getActivity(), MPSZhiLiaoSearchPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	@Override
	public void onCountChanged(int count) {
		setCountLabel(count);
	}

	/**
	 * Never shows the badge for the two MIDH package names. Otherwise a count of zero or less
	 * hides it, and a positive count shows it on the left title button with red text on a white
	 * background.
	 */
	private void setCountLabel(int totalCount) {
		if(!(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())||AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage()))){
			if (totalCount <=0){
				mBadgeView.setVisibility(View.GONE);
			} else {
				mBadgeView.setVisibility(View.VISIBLE);
				mBadgeView.setBadgeCount(totalCount);
				mBadgeView.setTargetView(mTitleLeftBtn);
				mBadgeView.setTextColor(Color.parseColor("#ff0000"));
				mBadgeView.setBackground(9,Color.parseColor("#ffffff"));
			}
		}
	}

	/**
	 * After an encampment change both lists reload from their first page without a dialog, and the
	 * ask button visibility is recomputed. The mine list is skipped in admin mode.
	 */
	@Override
	public void onEncampmentChanged() {
		setAskButtonVisibility();
		if (!mIsAdmin){
			getMineDatas(false);
		}
		getFindDatas(false);

	}

	/**
	 * The search button is shown when the stored "role_name" equals the literal "领导" or when
	 * AppConfig.isMyEncampment() is true, and hidden otherwise. A missing preference reads as null
	 * and fails the first test.
	 */
	private void setAskButtonVisibility(){
		String roleName = Preferences.getString("role_name",null);
		boolean isMyEncampment = AppConfig.isMyEncampment();
		if("领导".equals(roleName)){
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}else if(isMyEncampment){
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}else{
			mTitleRightBtn.setVisibility(View.GONE);
		}
	}

}
