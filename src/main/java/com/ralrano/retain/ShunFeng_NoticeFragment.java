/*
 * Shows the learner's ongoing tasks in a pull-to-refresh expandable list, filtered by a category
 * picked from a drop-down popup, and opens or expands a task when its group is tapped.
 * onActivityCreated runs initViews, which builds the views, the popup and the category request,
 * and then getTaskDatas loads the first page into mTaskDatas. The adapter reads that same list, so
 * later code edits it in place and calls invalidateList. Scrolling to the end loads further pages
 * from the server's "next" URL, while mIsLoading keeps list loads from overlapping. Callbacks
 * through the static listener proxy, and onResume after a tapped plan_type 10 task, trigger a full
 * reload or a single-task refresh that replaces or removes one group.
 */
package com.ralrano.retain;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.model.task.MPSTaskExpandableListAdapter;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ShunFengCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学习-提醒页面
 */
@SuppressLint("NewApi")
public class ShunFeng_NoticeFragment extends Fragment implements View.OnClickListener, 
		OnTaskRefreshListener, OnCountChangeListener, OnSingleTaskChangedListener, AbsListView.OnScrollListener, 
		ExpandableListView.OnGroupClickListener, PullToRefreshBase.OnRefreshListener<ExpandableListView> {
	/**
	 * TAG is also passed to AppConfig.getRequestHelper in initViews to obtain this fragment's
	 * request helper.
	 */
	public static final String TAG = ShunFeng_NoticeFragment.class.getSimpleName();
	/**
	 * One proxy shared by every instance of this fragment. initViews registers the instance, and
	 * onDestroy removes that instance's entry.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class, 
			OnCountChangeListener.class, OnSingleTaskChangedListener.class);
	/**
	 * Sent as cat_id on every first-page request; it starts equal to the id of the "all" entry
	 * that initViews puts first in mCategoryDatas, and the category popup's selection callback
	 * replaces it.
	 */
	public String currentCategoryId  = "";
	/**
	 * Each element is one group of the list, and its index is the group position. The adapter is
	 * built on this instance, so it is cleared and refilled rather than reassigned.
	 */
	private List<JSONObject> mTaskDatas = new ArrayList<JSONObject>();
	/**
	 * Ids of tasks that singleTaskRefresh removed from the list; onGroupClick treats a dependency
	 * whose root_usertask_id is in here as already met.
	 */
	private List<String> mDeleteTaskIds = new ArrayList<String>();
	private VolleyRequestHelper mRequestHelper;
	private RelativeLayout mTitleLeftBtn;
	private ImageView mTitleBackBtn;
	private ImageView mRightButton;
	private TextView mTitleDropDownBtn;
	private PullToRefreshExpandableListView mRefreshExpandListView;
	private ExpandableListView mExpandableList;
	private TextView mEmptyViewDes;
	private ImageView mEmptyViewIcon;
	private View mEmptyRootView;
	private BadgeView mBadgeView;
	private boolean mFromHomeAll;
	private MPSWaitDialog mDialog;
	/**
	 * URL of the next page taken from the last response's "next" field; empty or the text "null"
	 * means there are no more pages.
	 */
	private String mNextUrl;
	private View mMoreView;
	/**
	 * True while a first-page or next-page request is in flight; onScrollStateChanged, onRefresh
	 * and onTaskRefresh check it before starting another load. Response handlers, the wait
	 * dialog's cancel and onPause clear it.
	 */
	private boolean mIsLoading;
	/**
	 * Set on every scroll when the last adapter item, the footer included, is on screen, and read
	 * once scrolling stops.
	 */
	private boolean mLastItemVisible;
	/**
	 * Id, ratio and plan_type 10 flag of the last group that passed onGroupClick's checks;
	 * onResume uses them to refresh that task when the user comes back.
	 */
	private String mClickedTaskGroupId;
	private int mChickedTaskRatio;
	private boolean mIsFireTask;
	/**
	 * These four are reset on each group click and set by onSingleTaskConfigChanged; onResume
	 * reads them to decide whether to submit a ratio first.
	 */
	private boolean mIsExam;
	private boolean mShouldSubmit;
	private int mSubmitRatio;
	private String mSubmitId;
	/**
	 * Static id of the task singleTaskRefresh is fetching, or null when none is in progress.
	 */
	public static String mRefreshingTaskId = null;
	/**
	 * Group most recently toggled by a tap; -1 until the first one. onGroupClick collapses it
	 * before expanding a different group, so taps keep one group open.
	 */
	private int mLastClickGroupPos = -1;
	/**
	 * Created on the first list response, whether it succeeds or fails, and only refreshed
	 * afterwards.
	 */
	private MPSTaskExpandableListAdapter mListAdapter;
	private ShunFengCategoryView mCategoryView;
	/**
	 * Entries shown by the category popup: a local "all" entry first, then the server categories
	 * that getCategoryDatas appends.
	 */
	private List<JSONObject> mCategoryDatas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// With from_home_all set, initViews shows a back button in place of the menu button.
			mFromHomeAll = args.getBoolean("from_home_all", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_task_content_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews has to run first because getTaskDatas uses the dialog, list view, footer and
		// empty views it creates.
		initViews();
		getTaskDatas(currentCategoryId,true);
	}

	protected void initViews() {
		// Registers this instance so refresh, count and single-task callbacks reach it; onDestroy
		// removes it again.
		listeners.addListener(this);
		mBadgeView = new BadgeView(getActivity());
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The wait dialog can be cancelled; cancelling drops in-flight requests and clears the
		// loading state so a later scroll or pull can start a new load.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
			}
		});
		mTitleLeftBtn = (RelativeLayout) getView().findViewById(R.id.task_title_left_btn);
		mTitleBackBtn = (ImageView) getView().findViewById(R.id.task_title_left_back_btn);
		mTitleDropDownBtn = (TextView) getView().findViewById(R.id.task_title_dropdown_btn);
		mRightButton = (ImageView) getView().findViewById(R.id.task_title_right_btn);
		mRightButton.setVisibility(View.GONE);
		// Initial badge count comes from the host activity only when it is MPSMainPager; later
		// counts arrive through onCountChanged.
		if (getActivity() != null && getActivity() instanceof MPSMainPager) {
			int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
			setCountLabel(totalCount);
		}
		mTitleLeftBtn.setOnClickListener(this);
		mTitleBackBtn.setOnClickListener(this);
		mTitleDropDownBtn.setOnClickListener(this);

		if (mFromHomeAll) {
			mTitleLeftBtn.setVisibility(View.GONE);
			mTitleBackBtn.setVisibility(View.VISIBLE);
		} else {
			mTitleLeftBtn.setVisibility(View.VISIBLE);
			mTitleBackBtn.setVisibility(View.GONE);
		}

		// Seeds the popup with a local "all" entry whose id matches the initial currentCategoryId.
		// The title text is chosen by app package in the same block.
		mCategoryDatas = new ArrayList<JSONObject>();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", "");
			jsonObj.put("name", getString(ralrano.core.R.string.task_all));
			if (AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
				mTitleDropDownBtn.setText("课程");
			} else if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
				mTitleDropDownBtn.setText("待读消息");
			} else {
				mTitleDropDownBtn.setText(getString(ralrano.core.R.string.menu_notcie));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCategoryDatas.add(jsonObj);
		//分类分配器
		mCategoryView = new ShunFengCategoryView(getActivity(), mCategoryDatas, mRequestHelper, new ShunFengCategoryView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(String categoryId, String categoryName) {
				// Selecting a category collapses every expanded group before the reload, because
				// expanded positions would otherwise point at groups of the old data; then it
				// stores the id and reloads page one with the wait dialog.
				mCategoryView.dismiss();
				mTitleDropDownBtn.setText(categoryName);
				for (int i = 0; i < mTaskDatas.size(); i++) {
					if (mExpandableList.isGroupExpanded(i)) {
						mExpandableList.collapseGroup(i);
					}
				}
				currentCategoryId = categoryId;
				getTaskDatas(categoryId,true);
			}
		});
		mCategoryView.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Fades the list back in and restores the down arrow, undoing what onClick does
				// when it opens the popup.
				ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[] { 0.03f, 1.0f }).setDuration(200).start();
				Drawable drawableRight = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
				drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
				mTitleDropDownBtn.setCompoundDrawables(null, null, drawableRight, null);
			}
		});
		// Called only after mCategoryView exists, because its success handler passes the new data
		// to mCategoryView.
		getCategoryDatas();
		mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
		mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
		mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
		mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
		mExpandableList = mRefreshExpandListView.getRefreshableView();
		// For the QHTF package no empty view is attached, so an empty list shows nothing in its
		// place.
		if (!AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
			mExpandableList.setEmptyView(mEmptyRootView);
		}
		mRefreshExpandListView.setOnRefreshListener(this);
		mExpandableList.setOnScrollListener(this);
		mExpandableList.setOnGroupClickListener(this);

		// Footer that signals a page load; it starts hidden, is added as not selectable, and
		// counts in totalItemCount for onScroll.
		mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);
		mExpandableList.addFooterView(mMoreView, null, false);
	}

	/**
	 * Replaces the list with the first page for categoryId, six tasks per request. A showing
	 * dialog is dismissed first, then shown again only when showDialog is true, so pull-to-refresh
	 * and listener reloads run without it.
	 */
	private void getTaskDatas(String categoryId,boolean showDialog) {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}
		mIsLoading = true;

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The raw response is normalized by JSONDataConverter before count, next and
				// results are read; a null result is handled as a failure.
				JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);

				// Ends the pull indicator on every success, including loads not started by a pull.
				mRefreshExpandListView.onRefreshComplete();
				
				Log.v("tbp", "res:"+response);
				if (jsonObj != null) {
					mNextUrl = jsonObj.optString("next");
					if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
						mMoreView.setVisibility(View.GONE);
					}
					// The old tasks are cleared only when the converted response exists; on a null
					// conversion they stay and only the empty view changes to the failure state.
					mTaskDatas.clear();
					int count = jsonObj.optInt("count");
					// A count of 0 leaves the cleared list empty and switches the empty view to
					// the success face; otherwise each element of results is appended in order.
					if (count == 0) {
						setSuccessEmptyView();
					} else {
						JSONArray jsonArr = jsonObj.optJSONArray("results");
						if (jsonArr != null) {
							for (int i = 0; i < jsonArr.length(); i++) {
								mTaskDatas.add(jsonArr.optJSONObject(i));
							}
						}
					}
				} else {
					// Clearing mNextUrl stops onScrollStateChanged from requesting more pages
					// after a failed conversion.
					mNextUrl = "";
					mMoreView.setVisibility(View.GONE);
					setFailedEmptyView();
				}
				// The first response binds a new adapter to mTaskDatas; later ones reuse it and
				// only ask it to redraw.
				if (mListAdapter == null) {
					mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
					mExpandableList.setAdapter(mListAdapter);
				}else {
					mListAdapter.invalidateList();
				}

				mIsLoading = false;
				mDialog.dismiss();
			}
		};

		// On failure the current tasks stay, the empty view shows the failure state, and a 401 or
		// 403 status shows the token-expired alert.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mIsLoading = false;
				mRefreshExpandListView.onRefreshComplete();
				setFailedEmptyView();
				if (mListAdapter == null) {
					mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
					mExpandableList.setAdapter(mListAdapter);
				}else {
					mListAdapter.invalidateList();
				}
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		// The SHUNFENG_PACKAGE build uses the custom host and its own path; every other package
		// uses the V2 host.
		String url = "";
		if(AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
			url = AppConfig.getCustomHost() + "notification/shunfeng/youhuo/learner/usertask/ongoing-plan/?count=6&cat_id="+categoryId;
		}else {
			url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=6&cat_id="+categoryId;
		}

		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Appends the page at mNextUrl to mTaskDatas without clearing it or touching the dialog and
	 * empty view. onScrollStateChanged sets mIsLoading and shows the footer before calling it;
	 * both handlers clear the flag and hide the footer.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
				if (jsonObj != null) {
					mNextUrl = jsonObj.optString("next");
					if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
						mMoreView.setVisibility(View.GONE);
					}
					JSONArray jsonArr = jsonObj.optJSONArray("results");
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							mTaskDatas.add(jsonArr.optJSONObject(i));
						}
						// mListAdapter exists here because mNextUrl can only become non-empty in a
						// success handler that runs after getTaskDatas created the adapter.
						mListAdapter.invalidateList();
					}
				} else {
					mMoreView.setVisibility(View.GONE);
					mNextUrl = "";
				}

				// The footer is hidden on every success path, whatever the "next" value was.
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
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

		// Requests the stored next URL as is; the category and page size are whatever the server
		// put into it.
		mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	/**
	 * 获取分类数据
	 */
	private void getCategoryDatas(){
		// Appends each server category to mCategoryDatas after the local "all" entry. A category
		// with a children array gets a synthetic "all" child put first, copying the parent's id,
		// type, parent and content_type. For example children [A, B] become [all(parent id), A,
		// B], so choosing that child selects the parent's id.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null){
					Trace.i("mzw", "get category datas == " + response);
					JSONArray jsonArr = response.optJSONArray("results");
					if(jsonArr != null){
						for(int i = 0 ; i < jsonArr.length() ; i ++){
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							if(jsonObj != null){
								JSONArray childrenArray = jsonObj.optJSONArray("children");
								if(childrenArray != null){
									JSONObject allJsonObject = new JSONObject();
									try {
										// optInt yields 0 for a missing field, so an absent value
										// is copied as 0.
										allJsonObject.put("id", jsonObj.optInt("id"));
										allJsonObject.put("type", jsonObj.optInt("type"));
										allJsonObject.put("parent", jsonObj.optInt("parent"));
										allJsonObject.put("content_type", jsonObj.optInt("content_type"));
										allJsonObject.put("name",getString(ralrano.core.R.string.task_all));
										JSONArray newChildrenArray = new JSONArray();
										newChildrenArray.put(allJsonObject);
										for(int j = 0 ; j < childrenArray.length() ; j ++){
											newChildrenArray.put(childrenArray.get(j));
										}
										jsonObj.put("children", newChildrenArray);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							mCategoryDatas.add(jsonObj);
						}
						// The popup receives the whole list once per response, after every
						// category has been added.
						mCategoryView.notifyDataSetChanged(mCategoryDatas);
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
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		// The host and path depend on the package in the same way as the task list URL.
		String url = "";
		if(AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
			url = AppConfig.getCustomHost() + "course/shunfeng/plan/youhuo/category/?content_type=plan&count=100000000";
		}else{
			url = AppConfig.getHost() + "course/category/?content_type=plan&count=1000";
		}
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Empty state for a successful load with no tasks; the text for the CCFALM package differs
	 * from the others.
	 */
	private void setSuccessEmptyView() {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
		if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
			mEmptyViewDes.setText("太棒了，你没有任何未读的消息呦。");
		} else {
			mEmptyViewDes.setText(ralrano.core.R.string.task_empty);
		}
	}

	/**
	 * Empty state shown after a request error or a response the converter could not read.
	 */
	private void setFailedEmptyView() {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}

	/**
	 * A new page is requested only when scrolling stops with the last item visible, a next URL
	 * exists and no load is running. Setting mIsLoading before the call keeps a second idle event
	 * from sending a duplicate request.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (mLastItemVisible) {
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
		// Example: firstVisibleItem 4, visibleItemCount 3, totalItemCount 7 gives 4 + 3 >= 7, so
		// the last item counts as visible. An empty adapter gives false.
		mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
	}

	/**
	 * Every path returns true, so the list never runs its own expand or collapse and this method
	 * does it. An invalid task shows an alert. Otherwise each dependency is checked: removed tasks
	 * are skipped, status 3 passes, status 4 blocks, a dependency with no other group in the list
	 * blocks, and one with ratio under 100 offers to jump to it. Exceptions are printed and the
	 * click is still consumed.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		try {
			// Clears the submit configuration left by an earlier task before this click is
			// handled.
			mIsExam = false;
			mShouldSubmit = false;
			mSubmitRatio = 0;
			mSubmitId = null;

			boolean invalid = mTaskDatas.get(groupPosition).optBoolean("invalid");
			if (invalid) {
				showAlertDialog(ralrano.core.R.string.task_has_invalid);
			} else {
				JSONArray depends = mTaskDatas.get(groupPosition).optJSONArray("depends");
				if (null != depends && depends.length() > 0) {
					String title = mTaskDatas.get(groupPosition).optString("title");
					for (int i = 0; i < depends.length(); i++) {
						JSONObject depend = depends.optJSONObject(i);
						String dependId = depend.optString("root_usertask_id");
						String type = depend.optString("type");
						String name = depend.optString("name");
						int status = depend.optInt("status");
						// A dependency removed from the list by singleTaskRefresh no longer holds
						// the task back.
						if (mDeleteTaskIds.contains(dependId)) {
							continue;
						}
						if (status != 3) {
							if (status == 4) {
								showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title1), title, getTipType(type), name));
								return true;
							}
							// The search skips the clicked group, so a task whose dependency id
							// equals its own id is not sent to itself.
							final int position = getPositionFromSectionId(dependId, groupPosition);
							if (position == -1) {
								showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title3), title, getTipType(type), name));
								return true;
							}
							// Finds the dependency's ratio inside the groups' content items; a
							// missing match gives 0 and counts as unfinished. With 100 the loop
							// moves on to the next dependency.
							int currentRatio = getTaskRatioFromSectionId(dependId);
							if (currentRatio < 100) {
								String message = String.format(getString(ralrano.core.R.string.task_do_depend_title2), title, getTipType(type), name);

								MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
								builder.setTitle(ralrano.core.R.string.dialog_general_title);
								builder.setMessage(message);
								// Confirming collapses every group and then expands the
								// dependency's group; above API 14 the expansion is animated,
								// otherwise the list also scrolls to it.
								builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

									@Override
									public void onPositiveClick(Dialog dialog) {
										dialog.dismiss();
										for (int i = 0; i < mTaskDatas.size(); i++) {
											mExpandableList.collapseGroup(i);
										}
										if (android.os.Build.VERSION.SDK_INT > 14) {
											mExpandableList.expandGroup(position, true);
										} else {
											mExpandableList.expandGroup(position);
											mExpandableList.setSelection(position);
										}
									}
								});
								builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
								builder.create().show();
								return true;
							}
						}
					}

				}

				// Saved for onResume, which refreshes this task on return when plan_type is 10.
				mClickedTaskGroupId = mTaskDatas.get(groupPosition).optString("id");
				mChickedTaskRatio = mTaskDatas.get(groupPosition).optInt("ratio");
				mIsFireTask = mTaskDatas.get(groupPosition).optInt("plan_type") == 10;
				// The type of the first content item decides the action: "mobiletask" opens the
				// detail page, any other type toggles the group.
				String taskType = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");
				if ("mobiletask".equals(taskType)) {
					// The task JSON is mapped with Gson to LearnRecordEntity.Results and passed
					// whole as the "results" extra.
					LearnRecordEntity.Results results = new Gson().fromJson(mTaskDatas.get(groupPosition).toString(), LearnRecordEntity.Results.class);

					Intent intent = new Intent(getActivity(), MPSMobileTaskDetailPager.class);
					intent.putExtra("mCanEdit", true);
					intent.putExtra("ratio_task_id", mClickedTaskGroupId);
					intent.putExtra("is_fire_task", mIsFireTask);

					intent.putExtra("results", results);
					startActivity(intent);

				} else {
					// Tapping an expanded group collapses it; tapping a collapsed one first
					// collapses the previously tapped group if it differs.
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
						if (android.os.Build.VERSION.SDK_INT > 14) {
							mExpandableList.expandGroup(groupPosition, true);
						} else {
							mExpandableList.expandGroup(groupPosition);
							mExpandableList.setSelection(groupPosition);
						}
					}
					// Recorded only for non-mobiletask groups, because only they are expanded
					// here.
					mLastClickGroupPos = groupPosition;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Maps a dependency type to the label used in the dependency alerts; unknown types get the
	 * same label as "course".
	 */
	private String getTipType(String type) {
		String rslt = "";
		if ("course".equals(type)) {
			rslt = getString(ralrano.core.R.string.task_title_bar_course);
		} else if ("exam".equals(type)) {
			rslt = getString(ralrano.core.R.string.task_title_bar_exams);
		} else if ("survey".equals(type)) {
			rslt = getString(ralrano.core.R.string.task_title_bar_surveys);
		} else if ("notice".equals(type)) {
			rslt = getString(ralrano.core.R.string.task_title_bar_notices);
		} else if ("applysystem".equals(type)) {
			rslt = getString(ralrano.core.R.string.task_attend_bar_title);
		} else if ("livecourse".equals(type)) {
			rslt = getString(ralrano.core.R.string.course_video_bar_tilte);
		} else {
			rslt = getString(ralrano.core.R.string.task_title_bar_course);
		}
		return rslt;
	}

	/**
	 * One-button alert taking message text; the overload below takes a string resource id.
	 */
	private void showAlertDialog(String msg) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msg);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}

	private void showAlertDialog(int msgId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}

	/**
	 * After returning from a tapped plan_type 10 task, refreshes that task with the
	 * delayed-removal effect. When onSingleTaskConfigChanged asked for a submit and not an exam,
	 * the ratio is PUT first and the refresh follows only on success. mIsFireTask is not reset
	 * here, so later resumes repeat this until a group click changes it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mIsFireTask) {
			if (mIsExam) {
				singleTaskRefresh(mClickedTaskGroupId, true);
			} else if (mShouldSubmit) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mDialog.show();
				// The ratio travels as a string under "ratio" to the user-task URL built from
				// mSubmitId.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ratio", String.valueOf(mSubmitRatio));
				Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The wait dialog shown above is dismissed by singleTaskRefresh's response
						// handlers, and the pending ratio for this id is dropped once the server
						// accepted it.
						singleTaskRefresh(mClickedTaskGroupId, true);
						NetStateService.removePendingRatio(mSubmitId);
					}
				};

				Response.ErrorListener error = new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						// On failure the ratio is handed to NetStateService to keep as pending
						// under mSubmitId.
						NetStateService.putPendingRatio(mSubmitId, mSubmitRatio);
					}
				};
				mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mSubmitId + "/", params, AppConfig.HTTP_TIMEOUT, true,
						success, error);
			} else {
				singleTaskRefresh(mClickedTaskGroupId, true);
			}
		}
	}

	/**
	 * Leaving the screen cancels the helper's in-flight requests and resets the loading state and
	 * footer, so a load cut off here can be started again later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mRequestHelper.cancelRequest();
		mIsLoading = false;
		mMoreView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Removes this instance from the shared proxy before the fragment is torn down, so
		// callbacks stop reaching it.
		listeners.removeListener(this);
		super.onDestroy();
	}

	/**
	 * The menu button opens the host activity's menu, the back button finishes the activity with a
	 * custom transition, and the title fades the list nearly out, flips the arrow up and shows the
	 * category popup under it.
	 */
	@Override
	public void onClick(View v) {
		if (v == mTitleLeftBtn) {
			if (getActivity() != null && getActivity() instanceof MPSMainPager) {
				((MPSMainPager) getActivity()).showMenu();
			}
		} else if (v == mTitleBackBtn) {
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if(v == mTitleDropDownBtn){
			ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", new float[] { 1.0f, 0.03f }).setDuration(400).start();
			Drawable drawableRight = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
			drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
			mTitleDropDownBtn.setCompoundDrawables(null, null, drawableRight, null);
			mCategoryView.showAsDropDown(mTitleDropDownBtn, 0, 0);
		}
	}

	/**
	 * The pull label shows the current date and time, and every group is collapsed before the
	 * reload. If a load is already running, no new request is made and the indicator is completed
	 * in a posted runnable, after this callback has returned.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_ABBREV_ALL);
		mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		for(int i = 0; i< mTaskDatas.size();i++){
			mExpandableList.collapseGroup(i);
		}
		if (!mIsLoading) {
			getTaskDatas(currentCategoryId,false);
		} else {
			mRefreshExpandListView.post(new Runnable() {
				@Override
				public void run() {
					mRefreshExpandListView.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * Refresh requests from other screens are ignored while a load is running.
	 */
	@Override
	public void onTaskRefresh() {
		if (!mIsLoading) {
			getTaskDatas(currentCategoryId,false);
		}
	}

	@Override
	public void onCountChanged(int count) {
		setCountLabel(count);
	}

	/**
	 * Zero or a negative count hides the badge; a positive count shows it on the menu button in
	 * red text on a white background.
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
	 * Returns the position of the first group whose "id" equals taskId, or -1 when none matches.
	 */
	private int getPositionFromTaskId(String taskId) {
		int position = -1;
		try {
			for (int i = 0; i < mTaskDatas.size(); i++) {
				String id = mTaskDatas.get(i).optString("id");
				if (taskId.equals(id)) {
					position = i;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return position;
	}

	/**
	 * Like getPositionFromTaskId but skips clickPosition. Example: ids [a, b, a], clickPosition 0
	 * and sectionId a give 2; with ids [a, b] the result is -1.
	 */
	private int getPositionFromSectionId(String sectionId, int clickPosition) {
		int position = -1;
		try {
			for (int i = 0; i < mTaskDatas.size(); i++) {
				String id = mTaskDatas.get(i).optString("id");
				if (id.equals(sectionId)) {
					if (i != clickPosition) {
						position = i;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return position;
	}

	/**
	 * Walks every group's content items and returns the ratio of the first item whose nested
	 * content id equals sectionId, or 0 when none matches.
	 */
	private int getTaskRatioFromSectionId(String sectionId) {
		int ratio = 0;
		try {
			for (int i = 0; i < mTaskDatas.size(); i++) {

				JSONArray jsonArr = mTaskDatas.get(i).optJSONArray("content");
				for (int j = 0; j < jsonArr.length(); j++) {
					String id = jsonArr.optJSONObject(j).optJSONObject("content").optString("id");
					if (sectionId.equals(id)) {
						ratio = jsonArr.optJSONObject(j).optInt("ratio");
						return ratio;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ratio;
	}

	/**
	 * 单个任务刷新
	 */
	private void singleTaskRefresh(String taskId, final boolean hasFireEffect) {
		// Fetches one task and updates its group. A task not in the list is left alone and no
		// request is sent. The position is taken before the request, and mRefreshingTaskId holds
		// the id until a response arrives.
		GeneralTools.dazhi("单任务回传刷新了-taskId--->" + taskId);
		mRefreshingTaskId = taskId;
		final int position = getPositionFromTaskId(taskId);
		GeneralTools.dazhi("单任务回传刷新了-position--->" + position);
		if (position == -1) {
			mRefreshingTaskId = null;
			return;
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
					GeneralTools.dazhi("---刷新成功了--->");
				if (response != null) {
					// Wraps the single task in a page shape with count 1, next "null" and a
					// one-element results array, so the same converter as the list loads can
					// normalize it.
					JSONObject tmpObj = new JSONObject();
					try {
						tmpObj.put("count", 1);
						tmpObj.put("next", "null");
						tmpObj.put("previous", "null");
						JSONArray jsonArr = new JSONArray();
						jsonArr.put(response);
						tmpObj.put("results", jsonArr);
						JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);

						if (jsonObj != null) {
							JSONObject newJsonObj = jsonObj.optJSONArray("results").optJSONObject(0);
							int ratio = newJsonObj.optInt("ratio", 0);
							int status = newJsonObj.optInt("status");
							// A ratio of 100 or a status of 3 or 4 removes the task, after
							// collapsing every group; any other result replaces the group in
							// place.
							if (ratio == 100 || status == 3 || status == 4) {
								for (int i = 0; i < mTaskDatas.size(); i++) {
									mExpandableList.collapseGroup(i);
								}
								// hasFireEffect is true when called from onResume and false from
								// onSingleTaskChanged. With it, the adapter first redraws the one
								// position and the removal runs 3000 ms later on a Handler.
								if (hasFireEffect) {
									mListAdapter.invalidateList(position);
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											// The id is saved before the remove call because
											// saveRemovedSectionIds reads the entry at position.
											saveRemovedSectionIds(position);
											mTaskDatas.remove(position);
											mListAdapter.invalidateList();
										}
									}, 3000);
								} else {
									saveRemovedSectionIds(position);
									mTaskDatas.remove(position);
									mListAdapter.invalidateList();
								}
							} else {
								// Replacing at the same index keeps the group order.
								mTaskDatas.remove(position);
								mTaskDatas.add(position, newJsonObj);
								mListAdapter.invalidateList();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				mRefreshingTaskId = null;
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				GeneralTools.dazhi("---刷新失败了--->");
				
				mRefreshingTaskId = null;

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		// The single-task request uses the V2 host path for every package.
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/" + taskId + "/", AppConfig.HTTP_TIMEOUT,
				true, success, error);
	}

	/**
	 * Adds the id of the task at position to mDeleteTaskIds; any exception, such as a position
	 * past the end, is printed and nothing is added.
	 */
	private void saveRemovedSectionIds(int position) {
		try {
			String taskId = mTaskDatas.get(position).optString("id");
			mDeleteTaskIds.add(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Proxy callback: refreshes the task without the delayed-removal effect.
	 */
	@Override
	public void onSingleTaskChanged(String taskId) {
		singleTaskRefresh(taskId, false);
	}

	/**
	 * Stores the submit configuration that onResume reads when the user returns to this fragment.
	 */
	@Override
	public void onSingleTaskConfigChanged(boolean isExam, boolean submit, int ratio, String submitId) {
		mIsExam = isExam;
		mShouldSubmit = submit;
		mSubmitRatio = ratio;
		mSubmitId = submitId;
	}
}
