/*
 * Shows history records from the ongoing-plan endpoint (status=2) in a pull-to-refresh expandable
 * list, with a category dropdown, a keyword search bar and a favorites mode that reads the local
 * database. All of these paths fill the single list mHistoryDatas, which the adapter holds
 * directly, so every source clears or appends to it and then notifies the adapter. Unfiltered
 * results are mirrored into mHistoryCacheDatas, written to ACache in onDestroy and read back in
 * onViewCreated and when favorites or search are left, so cached rows show before the network
 * reply arrives. Paging is driven by the "next" URL and scroll position, and the flags mIsShow,
 * isMyFavorite and mIsLoading track dropdown, mode and paging state across the callbacks.
 */
package com.ralrano.model.history;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MPSHistoryFragment extends Fragment implements
		View.OnClickListener, OnCountChangeListener, AbsListView.OnScrollListener,
		ExpandableListView.OnGroupClickListener,
		OnFavoriteCountChangeListener,
		PullToRefreshBase.OnRefreshListener<ExpandableListView>, OnEncampmentChangedListener {

	public static final String TAG = MPSHistoryFragment.class.getSimpleName();
	/**
	 * Shared by every instance and built for the three listener interfaces this fragment
	 * implements; initViews registers this fragment with it and onDestroy calls removeAllListeners
	 * on it.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class,OnFavoriteCountChangeListener.class,OnEncampmentChangedListener.class);
	
	private RelativeLayout mTitleLeftLayout;
	private ImageView mTitleLeftBtn;
	private TextView mTitleLeftCount;
	private ImageView mTitleBackBtn;
	private TextView mTitleRightBtn;
	private TextView mTitleDropDownBtn;
	private ImageView mEmptyViewIcon; 
	private TextView mEmptyViewDes;
	private PullToRefreshExpandableListView mRefreshExpandListView;
	private ExpandableListView mExpandableList;
	private View mEmptyRootView;
	/**
	 * Assigned in onCreate, so the cache helpers must not run before that.
	 */
	private ACache mCache = null;
	private LinearLayout mContain_layout;
	private RelativeLayout mMidhSearchLayout;
	private Button mMidhSearchCancelBtn;
	private ImageView mMidhHomeBtn;
	private EditText mMidhSearchEdit;
	/**
	 * Built when each instance is created. That instance therefore uses the "ue_id" value read at
	 * that moment.
	 */
	private final String CACHE_KEY = "gk_record_cache_"
			+ Preferences.getString("ue_id", "");
	
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private MPSHistoryExpandableListAdapter mListAdapter;
	private TaskCategoryView mCategoryView;
	/**
	 * Empty string means no category filter; it is sent as an empty cat_id and also decides
	 * whether results are mirrored into the offline cache.
	 */
	private String mCurrentCategoryId = "";
	/**
	 * Last keyword sent by doMidhHistorySearch; onRefresh compares it with the search box to
	 * decide whether a pull repeats the search.
	 */
	private String mKeyword;
	/**
	 * Only unfiltered rows (no category, empty search box) land here, so the offline cache written
	 * in onDestroy never holds a filtered or searched list.
	 */
	private List<JSONObject> mHistoryCacheDatas = new ArrayList<JSONObject>();
	/**
	 * The same list object is handed to the adapter in invalidateListView, so it is mutated in
	 * place and never replaced.
	 */
	private List<JSONObject> mHistoryDatas = new ArrayList<JSONObject>();
	private List<JSONObject> mCategoryDatas;
	private View mMoreView;
	/**
	 * Value of the last response's "next" field; it can be empty or the text "null", and both mean
	 * no further page.
	 */
	private String mNextUrl;
	/**
	 * Starts at 0, so the first expand may collapse group 0 if that group is open.
	 */
	private int mLastClickGroupPos;
	private boolean mLastItemVisible;
	private boolean mIsLoading;
	private boolean mFromTaskSwitch;
	private boolean isFilter = false;
	private boolean isMyFavorite = false;
	/**
	 * True while the category dropdown is open and the list is dimmed to alpha 0.03.
	 */
	private boolean mIsShow;
	/**
	 * Set at the end of onViewCreated so getCategoryViewShow does nothing before the views exist.
	 */
	private boolean mHasStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCache = ACache.get(getActivity());
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Defaults to false when the flag is absent; when true, a back button replaces the
			// menu or home button in initViews.
			mFromTaskSwitch = bundle.getBoolean("switch_from_task",false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_history_frame, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		// Builds whose package equals YIXIN_PACKAGE skip the cache and the initial history request
		// here.
		if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)){
			loadCacheDatas();
		}
		mHasStart = true;
	}

	// 加载离线数据
	private void loadCacheDatas() {
		// With no cache a request runs with the wait dialog; with a cache the rows are shown at
		// once and refreshed quietly in the background.
		JSONArray jsonArr = getCacheTaskDatas();
		if (jsonArr == null) {
			getHistoryDatas(mCurrentCategoryId, true);
		} else {
			for (int i = 0; i < jsonArr.length(); i++) {
				// Rows are appended without clearing mHistoryDatas; the following network success
				// clears and refills it.
				mHistoryDatas.add(jsonArr.optJSONObject(i));
			}
			invalidateListView();
			getHistoryDatas(mCurrentCategoryId, false);
		}

	}

	private void initViews() {
		// Registers before any view lookups so count, favorite and encampment callbacks reach this
		// fragment from the start.
		listeners.addListener(this);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog drops pending requests and resets paging state, so a later
		// scroll to the bottom can start a new page load.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
						mIsLoading = false;
						mMoreView.setVisibility(View.GONE);
					}
				});
		mTitleLeftLayout = (RelativeLayout) getView().findViewById(
				R.id.titlebar_left_layout);
		mTitleLeftBtn = (ImageView) getView().findViewById(
				R.id.titlebar_left_btn);
		mTitleBackBtn = (ImageView) getView()
				.findViewById(R.id.titlebar_back_btn);
		mMidhHomeBtn = (ImageView) getView().findViewById(R.id.midh_titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(R.id.title_right_btn);
		mTitleLeftCount = (TextView) getView().findViewById(
				R.id.titlebar_left_count);
		mTitleDropDownBtn = (TextView) getView().findViewById(
				R.id.task_title_dropdown_btn);
		mContain_layout = (LinearLayout) getView().findViewById(R.id.contain_layout);

		mTitleLeftBtn.setOnClickListener(this);
		mTitleBackBtn.setOnClickListener(this);
		mMidhHomeBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mTitleDropDownBtn.setOnClickListener(this);
		
		mMidhSearchLayout = (RelativeLayout) getView().findViewById(R.id.midh_search_layout);
		mMidhSearchCancelBtn = (Button) getView().findViewById(R.id.midh_search_cancel_btn);
		mMidhSearchEdit = (EditText) getView().findViewById(R.id.midh_search_input_et);
		mMidhSearchCancelBtn.setOnClickListener(this);
		mMidhSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is handled, but returning true consumes every editor
				// action from this field.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = mMidhSearchEdit.getText().toString().trim();
					if (GeneralTools.isEmpty(keyword)) {
						GeneralTools.showToast(getActivity(), ralrano.core.R.string.task_search_tip, Gravity.CENTER);
					} else {
						// Closes the dropdown the same way as a category pick (list back to full
						// alpha, down arrow, mIsShow false) before running the search.
						ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[]{0.03f,1f}).setDuration(200).start();
						Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
						mIsShow = false;
						mCategoryView.setListviewGone();
						doMidhHistorySearch(keyword);
					}
				}
				return true;
			}
		});
		
		// Builds other than the two MIDH packages hide the search bar and show either a back
		// button or the menu button with the pending-count badge.
		if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mMidhSearchLayout.setVisibility(View.GONE);
			if (mFromTaskSwitch) {
				mTitleBackBtn.setVisibility(View.VISIBLE);
				mTitleLeftLayout.setVisibility(View.GONE);
			} else {
				mTitleBackBtn.setVisibility(View.GONE);
				mTitleLeftLayout.setVisibility(View.VISIBLE);
				int totalCount = 0;
				if (getActivity() != null && getActivity() instanceof MPSMainPager) {
					totalCount = ((MPSMainPager) getActivity()).getTotalCount();
				}
				// The badge starts from the host activity's total only when it is an MPSMainPager;
				// otherwise 0 hides it.
				setCountLabel(totalCount);
			}
		} else {
			mMidhSearchLayout.setVisibility(View.VISIBLE);
			mTitleLeftLayout.setVisibility(View.GONE);
			if (mFromTaskSwitch) {
				mMidhHomeBtn.setVisibility(View.GONE);
				mTitleBackBtn.setVisibility(View.VISIBLE);
			} else {
				mMidhHomeBtn.setVisibility(View.VISIBLE);
				mTitleBackBtn.setVisibility(View.GONE);
				
			}
		}

		mCategoryDatas = new ArrayList<JSONObject>();
		if (AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
			mTitleDropDownBtn.setText("图书馆");
		} else if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
			mTitleDropDownBtn.setText("历史消息");
		} else if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
			mTitleDropDownBtn.setText("目录");
		} else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
			mTitleDropDownBtn.setText("学习档案");
		} else {
			mTitleDropDownBtn.setText(ralrano.core.R.string.menu_record);
		}
		
		// The dropdown receives the same mCategoryDatas list that getCategoryDatas fills, so that
		// method only needs to call notifyDataSetChanged on the view.
		mCategoryView = new TaskCategoryView(getActivity(),
				AppConfig.getHost()
						+ "course/category/?content_type=plan&count=1000",
						mCategoryDatas, mRequestHelper,
						new TaskCategoryView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(String categoryId,
							String categoryName) {
						if (!AppConfig.getPackage().equals(
								AppConfig.YIXIN_PACKAGE))
							mTitleDropDownBtn.setText(categoryName);
						if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
							// In MIDH builds, picking a category clears the search box so later
							// cache and refresh checks treat the list as not searched.
							mMidhSearchEdit.setText(null);
						}
						ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[]{0.03f,1f}).setDuration(200).start();
						Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
						mIsShow = false;
						// A category pick always leaves favorites mode and resets the right
						// button's label to match.
						mTitleRightBtn.setText(ralrano.core.R.string.my_favorite);
						isMyFavorite = false;
						// Collapses every open group before the list is replaced, since positions
						// of the old rows no longer apply.
						for (int i = 0; i < mHistoryDatas.size(); i++) {
							if (mExpandableList.isGroupExpanded(i)) {
								mExpandableList.collapseGroup(i);
							}
						}
						// Set before the request so the success handler, which reads
						// mCurrentCategoryId, sees the new filter when deciding whether to refresh
						// the cache list.
						mCurrentCategoryId = categoryId;
						getHistoryDatas(categoryId, true);
					}
				});
		mContain_layout.addView(mCategoryView);
		getCategoryDatas();
		
		mEmptyRootView = getActivity().getLayoutInflater().inflate(
				R.layout.v4_empty_view, null);
		mEmptyViewIcon = (ImageView) mEmptyRootView
				.findViewById(R.id.emptyViewIcon);
		mEmptyViewDes = (TextView) mEmptyRootView
				.findViewById(R.id.emptyViewDes);

		mRefreshExpandListView = (PullToRefreshExpandableListView) getView()
				.findViewById(R.id.refreshExpandList);
		mExpandableList = mRefreshExpandListView.getRefreshableView();
		if (!AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
			// Without an empty view in QHTF builds, an empty result just shows a blank list and
			// the empty-view text setters have no visible effect.
			mExpandableList.setEmptyView(mEmptyRootView);
		}
		mRefreshExpandListView.setOnRefreshListener(this);
		mExpandableList.setOnScrollListener(this);
		mExpandableList.setOnGroupClickListener(this);

		mMoreView = LayoutInflater.from(getActivity()).inflate(
				ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);
		// The footer is added before any adapter is set and is not selectable; it only becomes
		// visible while a page is loading.
		mExpandableList.addFooterView(mMoreView, null, false);
	}

	/**
	 * Runs a keyword search inside the current category and replaces the list with the results;
	 * the offline cache list is never touched here.
	 */
	private void doMidhHistorySearch(String keyword) {

		// Stored before the request so onRefresh can repeat this search later.
		mKeyword = keyword;
		mDialog.show();
		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONObject jsonObj = JSONDataConverter
						.convertTaskAndHistoryJson(response);
				mRefreshExpandListView.onRefreshComplete();
				if (jsonObj != null) {

					mNextUrl = jsonObj.optString("next");
					mHistoryDatas.clear();
					// A count of 0 clears the list and switches the empty view to the no-result or
					// no-search-match text.
					if (jsonObj.optInt("count") == 0) {
						setSuccessEmptyView();
					} else {
						JSONArray jsonArr = jsonObj.optJSONArray("results");
						if (jsonArr != null) {
							for (int i = 0; i < jsonArr.length(); i++) {
								mHistoryDatas.add(jsonArr.optJSONObject(i));
							}
						}
					}
				} else {
					setFailedEmptyView(false);
				}
				invalidateListView();
				mDialog.dismiss();
			}
		};
		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mRefreshExpandListView.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// 401 or 403 show the token-expired alert and return early, leaving the list
					// and empty view as they were.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
				setFailedEmptyView(false);
				invalidateListView();
			}
		};
		// If encoding fails encodeKey stays null and the URL ends with "keyword=null".
		String encodeKey = null;
		try {
			encodeKey = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String httpUrl = AppConfig.getHostV2()
				+ "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&cat_id="
				+ mCurrentCategoryId + "&keyword="+ encodeKey;
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true,
				success, error);
	}

	/**
	 * Loads the first page of history for categoryId, replacing the list; showDialog false is used
	 * for quiet reloads such as pull-to-refresh and after showing cached rows.
	 */
	private void getHistoryDatas(String categoryId, boolean showDialog) {
		
		// Dismisses any dialog already showing, so a quiet reload also closes a dialog left open
		// by an earlier request.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}

		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONObject jsonObj = JSONDataConverter
						.convertTaskAndHistoryJson(response);
				mRefreshExpandListView.onRefreshComplete();
				if (jsonObj != null) {

					mNextUrl = jsonObj.optString("next");
					mHistoryDatas.clear();

					// The cache list is reset only for an unfiltered, unsearched load; e.g. with
					// mCurrentCategoryId "12" the earlier unfiltered rows stay cached.
					if (GeneralTools.isEmpty(mCurrentCategoryId) && GeneralTools.isEmpty(mMidhSearchEdit.getText().toString().trim()))
						mHistoryCacheDatas.clear();
					if (jsonObj.optInt("count") == 0) {
						setSuccessEmptyView();
					} else {
						JSONArray jsonArr = jsonObj.optJSONArray("results");
						if (jsonArr != null) {
							for (int i = 0; i < jsonArr.length(); i++) {
								// The same condition is checked per row, so each unfiltered row
								// goes into both lists while a filtered row goes only into
								// mHistoryDatas.
								if (GeneralTools.isEmpty(mCurrentCategoryId) && GeneralTools.isEmpty(mMidhSearchEdit.getText().toString().trim()))
									mHistoryCacheDatas.add(jsonArr
										.optJSONObject(i));

								mHistoryDatas.add(jsonArr.optJSONObject(i));
							}
						}
					}
				} else {
					setFailedEmptyView(false);
				}
				invalidateListView();
				mDialog.dismiss();
			}
		};
		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mRefreshExpandListView.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
				setFailedEmptyView(false);
				invalidateListView();
			}
		};
		String httpUrl = AppConfig.getHostV2()
				+ "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&cat_id="
				+ categoryId;
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true,
				success, error);
	}

	/**
	 * Creates the adapter on first use, reattaches it if the list holds another adapter, and
	 * otherwise just notifies it of data changes.
	 */
	private void invalidateListView() {
		if (mListAdapter == null) {
			mListAdapter = new MPSHistoryExpandableListAdapter(getActivity(),
					mHistoryDatas, mRequestHelper);
			mExpandableList.setAdapter(mListAdapter);
		} else if (mExpandableList.getExpandableListAdapter() != mListAdapter) {
			mExpandableList.setAdapter(mListAdapter);
		} else {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends the page at mNextUrl to the list; onScrollStateChanged guards entry with mIsLoading
	 * and a usable next URL.
	 */
	private void loadMoreDatas() {
		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONObject jsonObj = JSONDataConverter
						.convertTaskAndHistoryJson(response);
				if (jsonObj != null) {
					mNextUrl = jsonObj.optString("next");
					JSONArray jsonArr = jsonObj.optJSONArray("results");
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							// Extra pages of an unfiltered list also go into the cache list, so
							// the cache grows with paging.
							if (GeneralTools.isEmpty(mCurrentCategoryId) && GeneralTools.isEmpty(mMidhSearchEdit.getText().toString().trim()))
								mHistoryCacheDatas.add(jsonArr.optJSONObject(i));

							mHistoryDatas.add(jsonArr.optJSONObject(i));
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
				// Reset on success, on a null converted reply and on error, so paging can be
				// retried later.
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
			}
		};
		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT,
				true, success, error);
	}

	/**
	 * Rebuilds the dropdown entries: an "all" entry with an empty id first (except YIXIN_PACKAGE),
	 * then the server's categories after per-build filtering.
	 */
	private void getCategoryDatas() {
		if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("id", "");
				jsonObj.put("name", getString(ralrano.core.R.string.task_all));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Added before the request, so this entry precedes every server category unless the
			// FUTURE_PACKAGE branch clears the list.
			mCategoryDatas.add(jsonObj);
		}

		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					Log.v("tbp", "history category res:" + response);
					JSONArray jsonArr = response.optJSONArray("results");
					if (jsonArr != null) {
						try {
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject jsonObj = jsonArr.optJSONObject(i);

								// 在子分类前插入一个"全部"项
								if (jsonObj != null) {
									JSONArray childrenArray = jsonObj
											.optJSONArray("children");
									// A parent with children gets a new first child copying its
									// id, type, parent and content_type under the localized "all"
									// name; e.g. parent 5 with children [A, B] becomes [all(5), A,
									// B], so choosing it filters by the parent.
									if (childrenArray != null) {
										JSONObject allJsonObject = new JSONObject();

										try {
											allJsonObject.put("id",
													jsonObj.optInt("id"));
											allJsonObject.put("type",
													jsonObj.optInt("type"));
											allJsonObject.put("parent",
													jsonObj.optInt("parent"));
											allJsonObject.put("content_type",
													jsonObj.optInt("content_type"));
											allJsonObject
													.put("name",
															getString(
																	ralrano.core.R.string.task_all));
											JSONArray newChildrenArray = new JSONArray();
											newChildrenArray
													.put(allJsonObject);
											for (int j = 0; j < childrenArray
													.length(); j++) {
												newChildrenArray
														.put(childrenArray
																.get(j));
											}
											jsonObj.put("children",
													newChildrenArray);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

								if (AppConfig.getPackage().equals(
										AppConfig.YIXIN_PACKAGE)) {
									// YIXIN_PACKAGE builds drop top-level categories named "全部" or
									// "其他".
									if (!"全部".equals(jsonObj.optString("name"))
											&& !"其他".equals(jsonObj
													.optString("name")))
										mCategoryDatas.add(jsonObj);
								} else if (AppConfig.FUTURE_PACKAGE
										.equals(AppConfig.getPackage())) {
									// In FUTURE_PACKAGE builds, a user whose role_name is not "领导"
									// sees only the category matching their org_name once it is
									// found.
									if (!"领导".equals(Preferences.getString(
											"role_name", ""))) {
										String myOrgName = Preferences
												.getString("org_name", "");
										String oneLevelOrgName = jsonObj
												.optString("name");

										// On the first match the list is cleared, removing the
										// leading "all" entry and any earlier categories, then
										// filled with that category's children or the category
										// itself if it has none.
										if (myOrgName.equals(oneLevelOrgName)) {
											if (!isFilter)
												mCategoryDatas.clear();

											isFilter = true;
											JSONArray childrens = jsonObj
													.optJSONArray("children");
											if (childrens == null
													|| childrens.length() <= 0) {
												mCategoryDatas.add(jsonObj);
											} else {
												for (int j = 0; j < childrens
														.length(); j++) {
													mCategoryDatas.add(childrens
															.optJSONObject(j));
												}
											}
										} else {
											// Categories after a match are skipped, while those
											// before it stay only until the match clears them.
											if (!isFilter) {
												mCategoryDatas.add(jsonObj);
											}
										}
									} else {
										mCategoryDatas.add(jsonObj);
									}
								} else
									mCategoryDatas.add(jsonObj);
							}
							// Reset after the loop so the next rebuild starts unfiltered again.
							isFilter = false;
							mCategoryView.notifyDataSetChanged();
							// Only YIXIN_PACKAGE builds react: the dropdown button is clicked so
							// the freshly loaded category list opens.
							performClick();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost()
				+ "course/category/?content_type=plan&count=1000",
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Chooses the no-data message; in MIDH builds a non-empty search box selects the
	 * search-specific text.
	 */
	private void setSuccessEmptyView() {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
			mEmptyViewDes.setText("你还没有已读的消息呐，去任务列表看看吧。");
		} else if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) 
				|| AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			if (GeneralTools.isEmpty(mMidhSearchEdit.getText().toString().trim())) {
				mEmptyViewDes.setText(ralrano.core.R.string.history_task_empty);
			} else {
				mEmptyViewDes.setText(ralrano.core.R.string.midh_history_search_empty);
			}
		} else {
			mEmptyViewDes.setText(ralrano.core.R.string.history_task_empty);
		}
	}

	/**
	 * The empty favorites message is used only by the favorites toggle; every other caller passes
	 * false to get the network-error text.
	 */
	private void setFailedEmptyView(boolean isFavorite) {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		if (isFavorite) {
			mEmptyViewDes
					.setText(ralrano.core.R.string.history_favorite_empty);
		} else {
			mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		}
	}

	/**
	 * Pages only when scrolling stops at the bottom outside favorites mode; favorites come from
	 * the local database and have no next page.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			if (mLastItemVisible) {
				if (!isMyFavorite) {
					// optString returns the text "null" for a JSON null "next", so that text is
					// treated as no further page, as is an empty value.
					boolean hasMore = (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) ? true
							: false;
					if (hasMore && !mIsLoading) {
						mIsLoading = true;
						mMoreView.setVisibility(View.VISIBLE);
						loadMoreDatas();
					} else if (!mIsLoading) {
						mMoreView.setVisibility(View.GONE);
					}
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
		// True when the last row is on screen; e.g. 10 rows total, first visible 6, 4 visible
		// gives 6+4 >= 10.
		mLastItemVisible = (totalItemCount > 0)
				&& (firstVisibleItem + visibleItemCount >= totalItemCount);
	}

	/**
	 * Always returns true, so the list's default expand toggle never runs and this method controls
	 * every group click.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		try {
			JSONObject jsonObject = mHistoryDatas.get(groupPosition);
			// Rows flagged "invalid" only show an alert and open nothing.
			boolean isInvalid = jsonObject.optBoolean("invalid");
	
			if (isInvalid) {
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.task_has_invalid);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
				builder.create().show();
			} else {
					// The type of the first content element picks the action; a missing array or
					// element throws and is swallowed by the catch below.
					String taskType = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");
					JSONObject json = mHistoryDatas.get(groupPosition);
					String depends = json.optString("depends");
					// optString yields the text "null" when "depends" is JSON null, so it is
					// replaced with an empty array before Gson builds the Results object.
					if (depends.equals("null")) {
						json.put("depends", new JSONArray());
					}
					LearnRecordEntity.Results results =
						     new Gson().fromJson(json.toString(), LearnRecordEntity.Results.class);
					if ("mobiletask".equals(taskType)) {
						Intent intent = new Intent(getActivity(),MPSMobileTaskDetailPager.class);
						intent.putExtra("mCanEdit", false);
						intent.putExtra("results", results);
						startActivity(intent);
					} else if ("lightapp".equals(taskType)) {
						String name = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
						String htmlUrl = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
						boolean shareable = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
						String shareReportId = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");
						Intent intent = new Intent(getActivity(),SuperCreateHtmlSeePager.class);
						intent.putExtra("html_title", name);
						intent.putExtra("html_url", htmlUrl);
						intent.putExtra("html_shareable", shareable);
						intent.putExtra("html_share_report_id", shareReportId);
						startActivity(intent);
					} else {
						// Other types expand like an accordion: clicking an open group closes it,
						// opening a group closes the last clicked one.
						boolean selfGroupExpanded = mExpandableList.isGroupExpanded(groupPosition);
						if (selfGroupExpanded) {
							mExpandableList.collapseGroup(groupPosition);
						} else {
							if (mLastClickGroupPos != groupPosition) {
								boolean otherGroupExpanded = mExpandableList.isGroupExpanded(mLastClickGroupPos);
								if (otherGroupExpanded) {
									mExpandableList.collapseGroup(mLastClickGroupPos);
								}
							}
							// API levels above 14 use the animated overload; older ones expand and
							// then scroll the group into view with setSelection.
							if(Build.VERSION.SDK_INT > 14) {
								mExpandableList.expandGroup(groupPosition, true);
							} else {
								mExpandableList.expandGroup(groupPosition);
								mExpandableList.setSelection(groupPosition);
								}	
						}
						mLastClickGroupPos = groupPosition;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLeftBtn) {
			if (getActivity() != null && getActivity() instanceof MPSMainPager) {
				((MPSMainPager) getActivity()).showMenu();
			}
		} else if (v == mTitleBackBtn) {
			if (getActivity() != null)
				getActivity().finish();
		} else if (v == mMidhHomeBtn) {
			// The home button finishes the activity after clearing
			// MPSMainPager.mShouldReportLogin.
			MPSMainPager.mShouldReportLogin = false;
			getActivity().finish();
		} else if (v == mTitleDropDownBtn) {
			if (!mIsShow) {
				ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[]{1f,0.03f}).setDuration(400).start();;
				Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
				mIsShow = true;
			} else {
				ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[]{0.03f,1f}).setDuration(200).start();;
				Drawable drawable = getResources()
						.getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mTitleDropDownBtn.setCompoundDrawables(null, null,drawable, null);
				mIsShow = false;
			}
			// The arrow, alpha and mIsShow are switched here, then the category view toggles its
			// own visibility.
			mCategoryView.getViewShowOrMiss();
		} else if (v == mTitleRightBtn) {
			// Entering favorites replaces the list with database rows and does not touch mNextUrl,
			// while paging is blocked by isMyFavorite.
			if (!isMyFavorite) {
				mHistoryDatas.clear();
				List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
				mHistoryDatas.addAll(list);
				if (list == null || list.size() == 0) {
					setFailedEmptyView(true);
				}
				if (mListAdapter != null) {
					mListAdapter.notifyDataSetChanged();
				}
				if (!AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
					mTitleDropDownBtn.setText(ralrano.core.R.string.title_bar_all);
				}
			} else {
				// Leaving favorites resets to the unfiltered category and restores cached rows
				// before a quiet reload, or loads with the dialog when no cache exists.
				if (!AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
					mTitleDropDownBtn.setText(ralrano.core.R.string.title_bar_all);
				}
				mCurrentCategoryId = "";
				JSONArray jsonArr = getCacheTaskDatas();
				if (jsonArr == null) {
					getHistoryDatas(mCurrentCategoryId, true);
				} else {
					mHistoryDatas.clear();
					for (int i = 0; i < jsonArr.length(); i++) {
						mHistoryDatas.add(jsonArr.optJSONObject(i));
					}
					invalidateListView();
					getHistoryDatas(mCurrentCategoryId, false);
				}
			}
			// The label is chosen from the old mode before the flag flips: leaving false shows
			// title_bar_all and sets true.
			mTitleRightBtn.setText(isMyFavorite ? ralrano.core.R.string.my_favorite : ralrano.core.R.string.title_bar_all);
			isMyFavorite = !isMyFavorite;
		} else if (v == mMidhSearchCancelBtn) {
			mMidhSearchEdit.setText(null);
			mTitleDropDownBtn.setText(ralrano.core.R.string.silder_history);
			mCurrentCategoryId = "";
			// Clearing the box first makes the cache checks and empty-view text treat the list as
			// unsearched again.
			loadCacheDatas();
		}
	}

	@Override
	public void onDestroy() {
		// Clears the shared static proxy before caching so no further callbacks reach this
		// fragment while it is being torn down.
		listeners.removeAllListeners();
		cacheTaskDatas();
		super.onDestroy();
	}

	// 缓存列表数据
	private void cacheTaskDatas() {
		// An empty cache list leaves the stored copy untouched, so an empty result does not erase
		// earlier cached rows.
		if (mHistoryCacheDatas != null && mHistoryCacheDatas.size() > 0) {
			JSONArray jsonArr = new JSONArray();
			for (JSONObject jsonObj : mHistoryCacheDatas) {
				jsonArr.put(jsonObj);
			}
			mCache.put(CACHE_KEY, jsonArr);
		}
	}

	/**
	 * Returns null when nothing is stored under CACHE_KEY; loadCacheDatas and the favorites toggle
	 * use that null to choose a request with the dialog.
	 */
	private JSONArray getCacheTaskDatas() {
		return mCache.getAsJSONArray(CACHE_KEY);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Collapses every group before reloading, since group positions may change with the new
		// data.
		for (int i = 0; i < mHistoryDatas.size(); i++) {
			mExpandableList.collapseGroup(i);
		}
		if (isMyFavorite) {
			mRefreshExpandListView.onRefreshComplete();	
		} else {
			String keyword = mMidhSearchEdit.getText().toString().trim();
			// The search repeats only when the box still ends with the last searched keyword; e.g.
			// box "abc" and mKeyword "bc" repeats "bc", while box "xy" reloads the category.
			if (!TextUtils.isEmpty(mKeyword) && !TextUtils.isEmpty(keyword) && keyword.endsWith(mKeyword)) {
				doMidhHistorySearch(mKeyword);
			} else {
				getHistoryDatas(mCurrentCategoryId, false);
			}
		}
		
	}

	@Override
	public void onCountChanged(int count) {
		setCountLabel(count);
	}
	
	private void setCountLabel(int totalCount) {
		// Zero or negative counts hide the badge; e.g. 0 hides it and 3 shows "3".
		if (totalCount <= 0) {
			mTitleLeftCount.setVisibility(View.GONE);
		} else {
			mTitleLeftCount.setText("" + totalCount);
			mTitleLeftCount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFavoriteCountChanged(int count) {
		// Reloads favorites only while favorites mode is visible; otherwise the change is ignored
		// until the next toggle.
		if (isMyFavorite) {
			mHistoryDatas.clear();
			List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
			mHistoryDatas.addAll(list);
			if (mListAdapter != null) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Closes the dropdown from outside with the same arrow, alpha and flag changes as the title
	 * button, and does nothing if it is already closed.
	 */
	public void getCategoryViewMiss(){
		if (mIsShow) {
			ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[]{0.03f,1f}).setDuration(200).start();;
			Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
			mIsShow = false;
			mCategoryView.setListviewGone();
		}
	}
	public void getCategoryViewShow() {
		// Opens the dropdown only if it is closed and onViewCreated has finished, since it needs
		// the views built there.
		if (!mIsShow && mHasStart) {
			ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[]{1f,0.03f}).setDuration(400).start();;
			Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
			mIsShow = true;
			mCategoryView.setListViewShow();			
		}
	}
	public void performClick(){
		if (AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage()) && mTitleDropDownBtn != null)
			mTitleDropDownBtn.performClick();
	}

	/**
	 * Resets the filter and reloads both the history list and the category entries; clearing
	 * mCategoryDatas first keeps getCategoryDatas from adding duplicates.
	 */
	@Override
	public void onEncampmentChanged() {
		mCurrentCategoryId = "";
		mTitleDropDownBtn.setText(getString(ralrano.core.R.string.silder_history));
		getHistoryDatas(mCurrentCategoryId, false);
		mCategoryDatas.clear();
		mCategoryView.notifyDataSetChanged();
		getCategoryDatas();
	}

}
