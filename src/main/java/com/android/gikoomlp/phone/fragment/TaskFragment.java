/*
 * Shows the learner's ongoing tasks in a pull-to-refresh expandable list, filtered by a task type
 * or by a category picked from a sliding bottom panel. Each load runs DatabaseQueryThread, which
 * reads cached rows from the CacheDBManager and shows them, then calls getNetData. A non-empty
 * server page is posted to the handler as SYNC_DB_ACTION, and the handler starts
 * DatabaseSyncThread to write the JSON into the cache, re-query it and redraw. The static
 * loadFinish flag is cleared when a query starts and set again by dismissRefresh, and it gates
 * both pull-down refresh and paging. A tapped item saves its group and task id so that onResume
 * can re-fetch that one task and then either update its row or reload the list.
 */
package com.android.gikoomlp.phone.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrano.persistence.CacheDBManager;
import com.android.gikoomlp.phone.CoursVideoActivity;
import com.android.gikoomlp.phone.CourseDetailActivity;
import com.android.gikoomlp.phone.TaskAttendActivity;
import com.android.gikoomlp.phone.TestDetailOfflineActivity;
import com.android.gikoomlp.phone.adapter.CategoryListAdapter;
import com.android.gikoomlp.phone.adapter.CuntomPagerAdapter;
import com.android.gikoomlp.phone.adapter.TaskListAdapter;
import com.android.gikoomlp.phone.entity.CategoryEntity;
import com.ralrano.modules.LearnRecordEntity;
import com.android.gikoomlp.phone.entity.NoticeEntity;
import com.android.gikoomlp.phone.service.NetStateService;
import com.android.gikoomlp.phone.view.TaskCategoryWindow;
import com.android.gikoomlp.phone.view.TouchInterceptLinearLayout;
import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.listeners.OnInterceptTouchListener;
import com.ralrano.listeners.OnMenuTabChangedListener;
import com.ralrano.listeners.OnTaskCountChangeListener;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.oem.ui.PYCF_MainPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.ui.fragments.MPSMenuFragment;
import com.google.gson.Gson;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;
import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.slidingmenu.app.SlidingFragmentActivity;
import ralrano.core.slidingmenu.lib.SlidingMenu;
import ralrano.core.utils.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**此Fragment为对接口返回的数据进行处理的界面
 * 显示数据界面由PullToRefreshExpandableListView来实现
 * ExpandableListView也放置在其中
 */
@SuppressLint("HandlerLeak")
public class TaskFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = TaskFragment.class.getSimpleName();

	private static final String TASK_SCHEME = "settings";
	private static final String TASK_AUTHORITY = "task";
	// taskcenter scheme uri
	public static final Uri TASK_CENTER_URI = new Uri.Builder().scheme(
			TASK_SCHEME).authority(TASK_AUTHORITY).build();

	/**
	 * initUI sets this to the fragment instance, so other code can reach the fragment statically.
	 * Because the field is static, it holds the last fragment that built its UI.
	 */
	public static Fragment context = null;
	private LayoutInflater inflater;
	private List<View> list;

	private static final String CUSTOM_PREF_NAME = "custom_pref_type_name";

	// 导航栏显示的title文本
	private TextView titleTxt;
	// 用于移动背景图片，以形成动画
	private ImageView bgIv;

	/** account */
	private static String accountName = null;
	/** showFromMetro传入的标记，为true时才重新加载 */
	private static boolean ifHasStart;

	/**
	 * These are the what codes handled by handler; each value maps to exactly one case there.
	 */
	private static final int SHOW_FROM_METRO = 3;
	private static final int SHOW_BOTTOM = 5;// 显示底部栏状态
	private static final int GONE_BOTTOM = 6;// 隐藏底部栏状态
	private static final int INIT_TYPE_LIST = 7;
	public static final int SYNC_DB_ACTION = 10;

	/** 刷新列表 **/
	private static final int REFRESH_LIST = 9;

	private static final int SET_EMPTY_VIEW = 11;

	/** 底部栏是否显示 */
	private boolean isBottomShow = true;

	// (load refresh) step
	private static final int ACTION_INIT = 0;
	/**
	 * DatabaseQueryThread gets one of these. After the cached rows are shown, the value decides
	 * how getNetData is called: INIT shows a loading dialog when the cache was empty, UP_REFRESH
	 * reloads page one silently, and DOWN_REFRESH requests the nextPage link.
	 */
	private static final int ACTION_UP_REFRESH = 1;
	private static final int ACTION_DOWN_REFRESH = 2;
	/** 加载是否完成 */
	private static boolean loadFinish = true;

	/** 任务中心各个分类的type */
	public static final String TYPE_ALL = "all";
	/**
	 * These strings are the autoType key for cached rows and also the value of the content query
	 * parameter in the ongoing-plan URLs, so a new type needs both a cache key and a server
	 * filter.
	 */
	public static final String TYPE_COURSE = "course";
	public static final String TYPE_EXAM = "exam";
	public static final String TYPE_SURVEY = "survey";
	public static final String TYPE_NOTICE = "notice";
	public static final String TYPE_APPLY_SYSTEM = "applysystem";

	/**
	 * Both types load notices filtered by a category named in the URL. For one package, the plain
	 * notice type excludes these same two categories.
	 */
	public static final String TYPE_NOTICE_PRODUCT = "notice_product"; // 产品库
	public static final String TYPE_NOTICE_BOX = "notice_box"; // 百宝箱

	// 评论的type
	public static final String TYPE_COMMENT = "comment";

	/** 视频直播 */
	public static final String TYPE_LIVE_COURSE = "livecourse";

	/**
	 * Holds either one of the TYPE_ constants or, after a category pick, the category's display
	 * name. setAutoType handles any other name as a category and pairs it with currentCatId.
	 */
	public static String currentType = TYPE_ALL;

	/**
	 * This id is sent as cat_id. reorderCategory gives the "all" grid entry the id -99999999, and
	 * when that value is set the URLs leave cat_id out entirely.
	 */
	public static int currentCatId = -1;

	/** 分类列表 **/
	private GridView taskTypeGrid;
	/**
	 * reorderCategory fills this from cached or fetched category JSON. The INIT_TYPE_LIST case
	 * reads it to build the grid adapter.
	 */
	private List<CategoryEntity.Result> categoryListData;
	private CategoryListAdapter adapter;

	/**
	 * Keeps the raw category JSON per account name, so initTypeList can draw the grid before the
	 * network answers.
	 */
	private SharedPreferences customTypePref = null;
	/**
	 * Row count for refreshScreenAfterRatioSubmit: the current list length, but never below 20.
	 */
	static int itemSize;

	/**
	 * Set true when the tapped task's plan_type is 10. onResume may then show the fire marker on
	 * the saved group before a delayed reload.
	 */
	private boolean mIsFireTask; // 标记fire task
	/**
	 * -1 means no tapped row is pending. onResume acts only when this is 0 or more and mSaveTaskID
	 * is non-empty.
	 */
	private int mSaveGroupPos; // 标记group位置
	private String mSaveTaskID;// 点击的任务id，返回时用于刷新该任务
	/**
	 * onActivityCreated takes the local task cache from AppConfig. Both AsyncTasks query it, and
	 * the sync task and onResume also write server JSON into it.
	 */
	private CacheDBManager mDBManager;

	/**
	 * Runs UI steps on the looper of the thread that built the fragment. Network callbacks, the
	 * gesture listener and delayed runnables post here, so view changes and AsyncTask starts
	 * happen on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case SHOW_FROM_METRO:
				// Reloads the first 20 cached rows of currentType, then fetches from the network,
				// but only if showFromMetro passed ifStart as true.
				if (ifHasStart) {
					int totalItem = 20;
					int offsetItem = 0;
					DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
					qt.setAccount(accountName);
					qt.setAutoType(currentType);
					qt.setTotalItem(totalItem);
					qt.setOffsetItem(offsetItem);
					qt.setClearList(true);
					qt.execute((Void) null);
				}
				break;

			case SHOW_BOTTOM:
				System.out.println("显示");
				// isBottomShow stops the slide-up animation from replaying while the bar is
				// already shown. taskType visibility follows showTaskType, and taskForm stays
				// hidden for one package.
				if (!isBottomShow) {
					isBottomShow = true;
					if (showTaskType) {
						taskType.setVisibility(View.VISIBLE);
					} else {
						taskType.setVisibility(View.GONE);
					}
					if (AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())) {
						taskForm.setVisibility(View.GONE);
					} else {
						taskForm.setVisibility(View.VISIBLE);
					}
					bottomView.startAnimation(animationUp);
					taskType.setClickable(true);
					taskForm.setClickable(true);
				}
				break;
			case GONE_BOTTOM:
				System.out.println("隐藏");
				// Slides the bar down and makes both tabs unclickable. The animation uses
				// fill-after, so the bar stays moved off screen even though its visibility is
				// unchanged.
				if (isBottomShow) {
					isBottomShow = false;
					bottomView.startAnimation(animationDown);
					taskType.setClickable(false);
					taskForm.setClickable(false);
				}
				break;
			case INIT_TYPE_LIST:
				// initTypeList sends this message twice: once after reading the cache and once
				// after the category request. Each time the grid adapter is rebuilt from
				// categoryListData. The first message reveals the bottom bar, because initUI
				// leaves it GONE.
				if (bottomView.getVisibility() == View.GONE) {
					bottomView.setVisibility(View.VISIBLE);
					bottomView.startAnimation(animationUp);
				}
				try {
					adapter = new CategoryListAdapter(getActivity(),
							categoryListData);
					taskTypeGrid.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				taskTypeGrid
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								try {
									CategoryEntity.Result rslt = (CategoryEntity.Result) arg0
											.getItemAtPosition(position);
									List<CategoryEntity.Children> childrens = rslt
											.getChildren();

									// A category with children opens a TaskCategoryWindow sized to
									// the parent layout's height. Picking a child sets
									// currentCatId to the child's id and loads by the child's
									// name. reorderCategory puts a "<name>全部" child first,
									// carrying the parent's id, so that entry loads the whole
									// parent category.
									if (childrens != null
											&& childrens.size() > 0) {
										mCategoryWindow = new TaskCategoryWindow(
												getActivity(),
												mParentLayout.getHeight(),
												rslt.getName(),
												childrens);
										mCategoryWindow
												.setOnCheckedListener(new TaskCategoryWindow.OnCheckedListener() {

													@Override
													public void onChecked(
															CategoryEntity.Children child) {
														if (child != null) {
															currentCatId = child
																	.getId();
															categorySelected(child
																	.getName());
														}
													}
												});
										mCategoryWindow
												.showAtLocation(mParentLayout,
														Gravity.BOTTOM,
														0, 0);

									} else {
										// A leaf category, including the -99999999 "all" entry,
										// loads directly. Any exception in this listener is
										// swallowed.
										currentCatId = rslt.getId();
										categorySelected(rslt.getName());
									}
								} catch (Exception e) {
								}
							}
						});
				taskTypeGrid
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								// A long press shows the category's full name in a centred toast.
								// Returning true consumes the press, so no item click follows it.
								CategoryEntity.Result rslt = (CategoryEntity.Result) arg0
										.getItemAtPosition(position);
								if (rslt != null) {
									Toast toast = Toast.makeText(
											getActivity(), rslt
													.getName(),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
								return true;
							}
						});
				break;
			case REFRESH_LIST:
				// notifyRefreshData posts this, so the server reload always starts from the
				// handler thread, even when it is requested from a network callback or a delayed
				// runnable.
				refreshScreenAfterRatioSubmit();
				break;
			case SYNC_DB_ACTION:
				// Unpacks the response body and paging arguments that getNetData or
				// refreshScreenAfterRatioSubmit put in the message bundle. A body that does not
				// parse as a JSONObject starts no sync.
				Bundle bundle = msg.getData();
				String json = bundle.getString("json");
				String autoType = bundle.getString("autoType");
				int offsetItem = bundle.getInt("offsetItem");
				int totalItem = bundle.getInt("totalItem");
				boolean clearList = bundle.getBoolean("clearList");
				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(json);
				} catch (JSONException e) {
				}
				if (jsonObj != null) {
					DatabaseSyncThread st = new DatabaseSyncThread(jsonObj);
					st.setAccount(accountName);
					st.setAutoType(autoType);
					st.setOffsetItem(offsetItem);
					st.setTotalItem(totalItem);
					st.setClearList(clearList);
					st.execute((Void) null);
				}
				break;
			case SET_EMPTY_VIEW:
				// Shows the empty view with the sad image and a load-failure text; one package has
				// its own wording. getNetData sends this when a request returns no body and
				// listData is empty.
				emptyView.setVisibility(View.VISIBLE);
				ifSun.setBackgroundResource(R.drawable.sad_bg);
				if (AppConfig.HUA_WEI_PACKAGE.equals(AppConfig.getPackage())) {
					ifSunTxt.setText(ralrano.core.R.string.get_data_fail_huawei);
				} else {
					ifSunTxt.setText(ralrano.core.R.string.get_data_fail);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private TextView mCourseText;
	private TextView mExamText;
	private TextView mNoticeText;
	private Animation animationUp;
	private Animation animationDown;
	private View bottomView;
	private RelativeLayout mParentLayout;
	private TaskCategoryWindow mCategoryWindow;
	private RelativeLayout emptyView;

	private ImageView ifSun;
	private TextView ifSunTxt;
	private TextView taskBg;
	private ImageButton courseBtn;
	private ImageButton allBtn;
	private ImageButton noticeBtn;

	private TextView taskType;
	private View taskTypeView;

	private TextView taskForm;
	private View taskFormView = null;

	private ViewPager pager;
	private TextView newsText;
	private ImageButton newsBtn;
	private View newsLl;
	private View pagerLl;
	private ImageButton examBtn;

	private View bottomLL;

	private int bmpW;
	private int offset = 0;
	int one;
	private TextView researchTxt;
	private ImageButton researchBtn;
	private PullToRefreshExpandableListView refreshExpandListView;
	private ExpandableListView expandedList;
	private List<LearnRecordEntity.Results> listData = null;
	private TaskListAdapter listAdapter = null;
	private NoticeEntity noticeEntity = null;
	private String noticeResult = "";
	private String nextPage;

	private GestureDetector mGestureDetector;

	private ImageView taskMenu;

	private ImageView taskSecondaryMenu;

	private SlidingMenu.OnCloseListener slidingCloselistener;
	private SlidingMenu.OnOpenListener secondSlidingOpenListener;
	private TouchInterceptLinearLayout mTouchInterceptLinearLayout;

	private RotateAnimation mRotateAnimation;

	private int taskNum;

	private boolean showTaskType = true;

	private float rotationOffset = 0f;

	private View moreFootView;

	private boolean secondSlidingIsOpen = false;

	/**
	 * 选择分类后按分类重新加载列表
	 */
	private void categorySelected(String categoryName) {
		// Closes the category panel, then reloads with the category name as currentType.
		// setAutoType turns a name that is not a TYPE_ constant into a cat_id query using
		// currentCatId, so callers must set that id first.
		pagerLl.setVisibility(View.GONE);
		taskBg.setVisibility(View.GONE);
		currentType = categoryName;
		DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
		qt.setAccount(accountName);
		qt.setAutoType(currentType);
		qt.setTotalItem(20);
		qt.setOffsetItem(0);
		qt.setClearList(true);
		qt.execute((Void) null);
	}

	/**
	 * 只保留question_type为3的通知内容，重新组装json
	 */
	private JSONObject initCommentNotice(JSONObject baseJsonObj) {
		// Copies chosen fields of the page and of each result into new objects. In each result's
		// content array, only entries whose inner content has question_type 3 are kept, and their
		// inner content is cut to id, notice_result, question_type and name. For example, a result
		// whose contents have question types 1, 3 and 3 comes out with two content entries.
		JSONObject targetJsonObj = new JSONObject();
		JSONArray targetJsonArr = new JSONArray();
		try {
			// optString, optInt and optBoolean give an empty string, 0 or false for missing keys,
			// so every copied field appears in the output even when the input lacks it.
			JSONArray baseJsonArr = baseJsonObj.optJSONArray("results");
			targetJsonObj.put("previous", baseJsonObj.optString("previous"));
			targetJsonObj.put("next", baseJsonObj.optString("next"));
			targetJsonObj.put("count", baseJsonObj.optInt("count"));
			for (int i = 0; i < baseJsonArr.length(); i++) {
				JSONObject baseSubObj = baseJsonArr.getJSONObject(i);
				JSONObject targetSubObj = new JSONObject();
				targetSubObj.put("last_update_time",
						baseSubObj.optString("last_update_time"));
				targetSubObj.put("expired_time",
						baseSubObj.optString("expired_time"));
				targetSubObj.put("status", baseSubObj.optInt("status"));
				targetSubObj.put("task", baseSubObj.optInt("task"));
				targetSubObj.put("finish_time",
						baseSubObj.optString("finish_time"));
				targetSubObj.put("plan_settop",
						baseSubObj.optInt("plan_settop"));
				targetSubObj.put("type", baseSubObj.optString("type"));
				targetSubObj.put("urgency", baseSubObj.optInt("urgency"));
				targetSubObj.put("id", baseSubObj.optInt("id"));
				targetSubObj.put("title", baseSubObj.optString("title"));
				targetSubObj.put("category", baseSubObj.optString("category"));
				targetSubObj.put("invalid", baseSubObj.optBoolean("invalid"));
				targetSubObj.put("order_control",
						baseSubObj.optBoolean("order_control"));
				targetSubObj.put("ratio", baseSubObj.optInt("ratio"));
				targetSubObj.put("create_time",
						baseSubObj.optString("create_time"));
				targetSubObj.put("release_time",
						baseSubObj.optString("release_time"));
				JSONArray targetSubDependArr = new JSONArray();
				JSONArray baseSubDependArr = baseSubObj.optJSONArray("depends");
				// The depends and content arrays are read with optJSONArray and then have length()
				// called on them directly, so each result needs both arrays.
				for (int j = 0; j < baseSubDependArr.length(); j++) {
					JSONObject baseSubDependObj = baseSubDependArr
							.getJSONObject(j);
					JSONObject targetSubDependObj = new JSONObject();
					targetSubDependObj.put("id", baseSubDependObj.optInt("id"));
					targetSubDependObj.put("name",
							baseSubDependObj.optString("name"));
					targetSubDependObj.put("ratio",
							baseSubDependObj.optInt("ratio"));
					targetSubDependObj.put("status",
							baseSubDependObj.optInt("status"));
					targetSubDependObj.put("type",
							baseSubDependObj.optString("type"));
					targetSubDependArr.put(targetSubDependObj);
				}
				targetSubObj.put("depends", targetSubDependArr);
				JSONArray tempContentsArr = new JSONArray();
				JSONArray baseSubContentArr = baseSubObj.optJSONArray("content");
				for (int m = 0; m < baseSubContentArr.length(); m++) {
					JSONObject baseSubContentObj = baseSubContentArr
							.getJSONObject(m);
					// The inner content object is read before the type check, so every content
					// entry needs one.
					if (3 == baseSubContentObj.optJSONObject("content").optInt(
							"question_type")) {
						JSONObject targetSubContentObj = new JSONObject();
						targetSubContentObj.put("id",
								baseSubContentObj.optInt("id"));
						targetSubContentObj.put("type",
								baseSubContentObj.optString("type"));
						targetSubContentObj.put("ratio",
								baseSubContentObj.optInt("ratio"));
						targetSubContentObj.put("status",
								baseSubContentObj.optInt("status"));
						JSONObject baseSubSubContentObj = baseSubContentObj
								.optJSONObject("content");
						JSONObject targetSubSubContentObj = new JSONObject();
						targetSubSubContentObj.put("id",
								baseSubSubContentObj.optInt("id"));
						targetSubSubContentObj.put("notice_result",
								baseSubSubContentObj.optInt("notice_result"));
						targetSubSubContentObj.put("question_type",
								baseSubSubContentObj.optInt("question_type"));
						targetSubSubContentObj.put("name",
								baseSubSubContentObj.optString("name"));
						targetSubContentObj.put("content",
								targetSubSubContentObj);
						tempContentsArr.put(targetSubContentObj);
					}
				}
				targetSubObj.put("content", tempContentsArr);
				targetJsonArr.put(targetSubObj);
			}
			targetJsonObj.put("results", targetJsonArr);
			return targetJsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return targetJsonObj;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout here. All view lookups wait for onActivityCreated, where
		// getView() returns this layout.
		final View view = inflater.inflate(R.layout.task_fragment, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("sample", "*********************,currentType:"+currentType);
		mDBManager = AppConfig.getDBManager();
		// Clears any pending tap left over from a previous view, so onResume does not re-fetch a
		// stale task.
		mSaveGroupPos = -1;
		mSaveTaskID = null;
		mIsFireTask = false;

		// initUI must run first: it finds expandedList and the empty view, which initExpandedList
		// and the queries use. initUI also starts the category load.
		initUI();
		initExpandedList();
		initListeners();
		int totalItem = 20;
		int offsetItem = 0;
		// The first load reads 20 cached rows of currentType from offset 0, replaces the list, and
		// then hits the network as ACTION_INIT.
		DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
		qt.setAccount(accountName);
		qt.setAutoType(currentType);
		qt.setTotalItem(totalItem);
		qt.setOffsetItem(offsetItem);
		qt.setClearList(true);
		qt.execute((Void) null);
	}

	private void initListeners() {
		// This only creates the two listeners; onResume attaches them to the activity's sliding
		// menu and onPause detaches them. Opening the secondary menu rotates the right icon by 90
		// degrees. Closing rotates it again only after such an open, which secondSlidingIsOpen
		// tracks, so the icon turns in pairs.
		slidingCloselistener = new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				if (secondSlidingIsOpen) {
					secondSlidingIsOpen = false;
					startRightMenuAnimal();
				}
			}
		};

		secondSlidingOpenListener = new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				secondSlidingIsOpen = true;
				startRightMenuAnimal();
			}
		};
	}

	@Override
	public void onResume() {
		// The host activity is cast to SlidingFragmentActivity, so this fragment can only live
		// inside one.
		SlidingFragmentActivity slidngMenuActivity = ((SlidingFragmentActivity) getActivity());
		slidngMenuActivity.getSlidingMenu().setOnCloseListener(
				slidingCloselistener);
		slidngMenuActivity.getSlidingMenu().setSecondaryOnOpenListner(
				secondSlidingOpenListener);

		Log.v("sample", "task onresume call |||" + mSaveTaskID);
		// A pending tap, set by a child click or a mobiletask group click, fetches that one task
		// from the ongoing-plan endpoint. One package builds the URL with v1 replaced by custom in
		// the host.
		if (mSaveGroupPos >= 0 && !TextUtils.isEmpty(mSaveTaskID)) {
			try {
				Log.v("sample", "mSaveGroupPos:" + mSaveGroupPos
						+ " ,mSaveTaskID:" + mSaveTaskID);
				String refreshUrl = null;
				if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
					refreshUrl = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ mSaveTaskID + "/";
				} else {
					refreshUrl = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ mSaveTaskID + "/";
				}

				final String token = Preferences.getString("token", "");
				HttpUtils httpUtils = HttpUtils.getInstance();
				httpUtils.get(getActivity(), refreshUrl, token, false, false,
						new IQueryCallback() {

							@Override
							public void callback(String url, Object json,
									AjaxStatus status) {
								// Hosts containing a certain marker use this branch. There, a 404
								// means the task has left the ongoing list: groups are collapsed
								// and the list reloads. For a fire task, when AppBuilder allows
								// it, the fire marker is shown first and the reload follows 500 ms
								// later.
								if (AppConfig.getHost().contains("qcmps")) {
									if (status.getCode() == 404) {
										if (mIsFireTask
												&& AppBuilder.hasFireFeature()) {
											for (int i = 0; i < listData.size(); i++) {
												expandedList.collapseGroup(i);
											}
											listAdapter
													.setShowFireGroupPosition(
															true, mSaveGroupPos);
											listAdapter.notifyDataSetChanged();
											// The reload runs 500 ms after the marker is drawn, so
											// the marker is visible before the list is replaced.
											new Handler()
													.postDelayed(
															new Runnable() {
																public void run() {
																	/***
																	 * 延迟500ms刷新
																	 */
																	notifyRefreshData();
																}
															}, 500);
										} else {
											for (int i = 0; i < listData.size(); i++) {
												expandedList.collapseGroup(i);
											}
											notifyRefreshData();
										}
										mSaveGroupPos = -1;
										mIsFireTask = false;
									} else if (json != null) {
										final LearnRecordEntity.Results result = new Gson()
												.fromJson(json.toString(),
														LearnRecordEntity.Results.class);
										// A task with ratio 100 or status 3 or 4 is treated as
										// leaving the list and triggers a full reload. Any other
										// task has its row replaced in place, and its single JSON
										// object is written to the cache.
										if (result.getRatio() == 100
												|| result.getStatus() == 3
												|| result.getStatus() == 4) {
											if (mIsFireTask
													&& AppBuilder
															.hasFireFeature()) {
												for (int i = 0; i < listData
														.size(); i++) {
													expandedList
															.collapseGroup(i);
												}
												listAdapter
														.setShowFireGroupPosition(
																true,
																mSaveGroupPos);
												listAdapter
														.notifyDataSetChanged();
												new Handler()
														.postDelayed(
																new Runnable() {
																	public void run() {
																		/***
																		 * 延迟500ms刷新
																		 */
																		notifyRefreshData();
																	}
																}, 500);
											} else {
												for (int i = 0; i < listData
														.size(); i++) {
													expandedList
															.collapseGroup(i);
												}
												notifyRefreshData();
											}
											mSaveGroupPos = -1;
											mIsFireTask = false;
										} else {
											// Removing and then adding at the same index keeps the
											// row order while swapping in the fresh result.
											listData.remove(mSaveGroupPos);
											listData.add(mSaveGroupPos, result);
											listAdapter.setData(listData);
											listAdapter.setShowFire(false);
											listAdapter.notifyDataSetChanged();
											// singleSyncT runs on a plain background thread. The
											// adapter already shows the new row, so the cache
											// write does not hold up drawing.
											new Thread(new Runnable() {

												@Override
												public void run() {
													mDBManager
															.singleSyncT(
																	(JSONObject) json,
																	accountName);
												}
											}).start();
											mSaveGroupPos = -1;
										}
									}
								} else {
									// On other hosts the status code is not checked; only a
									// non-null body is used.
									if (json != null) {
										final LearnRecordEntity.Results result = new Gson()
												.fromJson(json.toString(),
														LearnRecordEntity.Results.class);
										Trace.e("mzw", "the task object == "+json);
										if (result.getRatio() == 100
												|| result.getStatus() == 3
												|| result.getStatus() == 4) {
											String itemType = null;
											// The first content item's type decides whether this
											// is a plan task; a mobiletask never gets the fire
											// marker.
											itemType = result.getContent()
													.get(0).getType();
											boolean isPlaneTask = false;
											if (itemType.equals("mobiletask")) {
												isPlaneTask = true;
											}
											// showFireOEM ends true only when the package equals
											// one of the constants listed below; every other
											// package leaves it false.
											boolean showFireOEM = false;
											if (!AppConfig.getPackage().equals(
													AppConfig.PKG_BASE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.CCFA_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.WXY_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(
																	AppConfig.WIWJ_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.LENOVO_LOS_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.MIDH_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.LOOK_AHEAD_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.TREND_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.SHYOUYOU_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.VW_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.YSFSD_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.CMBC_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.ESSENCE_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.ISJQC_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.VW_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.TOBACCO_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.ZHANGGUANG_PACAKGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.TALENT_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.DAMUCHANG_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.SKILLSOFT_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.DFJQKIDS_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.YJY_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.FSPM_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.NDYY_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.JRJR_PACAKGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.PEPPER_LUNCH_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.YIXIN_INVESTING_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.WHRHKJ_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.XTE_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.DFJZT_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.CNDFE_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.FORNET_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.YUCHAI_PACKAGE)
													&& !AppConfig
															.getPackage()
															.equals(AppConfig.BNJY_PACKAGE)
													&& !AppConfig.getPackage()
															.equals(AppConfig.WHRHKJ_PACKAGE)) {
											} else {
												showFireOEM = true;
											}
											// Any one of these three conditions skips the marker
											// and reloads at once. Otherwise the saved group is
											// marked and the reload follows after 500 ms.
											if (isPlaneTask
													|| !mIsFireTask
													|| !showFireOEM) {
												for (int i = 0; i < listData
														.size(); i++) {
													expandedList
															.collapseGroup(i);
												}
												notifyRefreshData();
											} else {
												for (int i = 0; i < listData
														.size(); i++) {
													expandedList
															.collapseGroup(i);
												}
												listAdapter
														.setShowFireGroupPosition(
																true,
																mSaveGroupPos);
												listAdapter
														.notifyDataSetChanged();
												new Handler()
														.postDelayed(
																new Runnable() {
																	public void run() {
																		/***
																		 * 延迟500ms刷新
																		 */
																		notifyRefreshData();
																	}
																}, 500);
											}
											mSaveGroupPos = -1;
											mIsFireTask = false;
										} else {
											// Both branches below apply the same in-place row
											// update and cache write; one package takes the first
											// branch.
											if (AppConfig
													.getPackage()
													.equals(AppConfig.MIDH_PACKAGE)) {
												listData.remove(mSaveGroupPos);
												listData.add(mSaveGroupPos,
														result);
												listAdapter.setData(listData);
												listAdapter.setShowFire(false);
												listAdapter.notifyDataSetChanged();
												new Thread(new Runnable() {

													@Override
													public void run() {
														mDBManager
																.singleSyncT(
																		(JSONObject) json,
																		accountName);
													}
												}).start();
												// The saved position is cleared once the row is
												// updated, so a later resume does not reuse it.
												mSaveGroupPos = -1;
											} else {
												listData.remove(mSaveGroupPos);
												listData.add(mSaveGroupPos,
														result);
												listAdapter.setData(listData);
												listAdapter.setShowFire(false);
												listAdapter.notifyDataSetChanged();
												new Thread(new Runnable() {
													@Override
													public void run() {
														mDBManager
																.singleSyncT(
																		(JSONObject) json,
																		accountName);
													}
												}).start();
												mSaveGroupPos = -1;
											}
										}
									}
								}
							}
						});
			} catch (Exception e) {
				// This catch covers only building the URL and issuing the request; the callback
				// runs later, outside it.
				e.printStackTrace();
			}
		} else if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {

			// With no pending tap, one package reloads page one on every resume, which also
			// re-fetches the list from the server.
			int totalItem = 20;
			int offsetItem = 0;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_UP_REFRESH);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(totalItem);
			qt.setOffsetItem(offsetItem);
			qt.setClearList(true);
			qt.execute((Void) null);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Detaches both listeners, so menu events while the fragment is paused do not rotate its
		// icon.
		SlidingFragmentActivity slidngMenuActivity = ((SlidingFragmentActivity) getActivity());
		slidngMenuActivity.getSlidingMenu().setOnCloseListener(null);
		slidngMenuActivity.getSlidingMenu().setSecondaryOnOpenListner(null);
		super.onPause();
	}

	private void initUI() {
		TaskFragment.context = this;

		// accountName must be read before any DatabaseQueryThread is set up, because the query,
		// the sync and the category cache all key on it.
		accountName = Preferences.getString("account_name", "");
		customTypePref = getActivity().getSharedPreferences(CUSTOM_PREF_NAME,
				Context.MODE_PRIVATE);

		// 第一页的列表布局
		refreshExpandListView = (PullToRefreshExpandableListView) getView()
				.findViewById(R.id.home_list);
		expandedList = refreshExpandListView.getRefreshableView();
		mTouchInterceptLinearLayout = (TouchInterceptLinearLayout) getView()
				.findViewById(R.id.interceptLay);

		taskMenu = (ImageView) getView().findViewById(R.id.menu_left);

		taskSecondaryMenu = (ImageView) getView().findViewById(R.id.menu_right);

		// The left icon is the home icon in metro style, and two packages always use it. A click
		// then returns to the main frame instead of opening the menu.
		if (Preferences.getBoolean("is_metro_style", false)) {
			taskMenu.setImageResource(R.drawable.metro_home);
		} else {
			taskMenu.setImageResource(R.drawable.titlebar_menu_left);
		}
		if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())
				|| AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage())) {
			taskMenu.setImageResource(R.drawable.metro_home);
		}
		taskMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check skips clicks that arrive after the fragment is detached from its
				// activity.
				if (getActivity() != null) {

					if (AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage())) {
						if (getActivity() instanceof PYCF_MainPager) {
							PYCF_MainPager mmp = (PYCF_MainPager) getActivity();
							mmp.showMainFrame();
						}
					} else {
						if (getActivity() instanceof MPSMainPager) {
							MPSMainPager mmp = (MPSMainPager) getActivity();
							if (Preferences.getBoolean("is_metro_style", false)) {
								mmp.showMainFrame();
							} else {
								mmp.showMenu();
							}
						}
					}
				}
			}
		});

		taskSecondaryMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					if (AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage())) {
						if (getActivity() instanceof PYCF_MainPager) {
							PYCF_MainPager mmp = (PYCF_MainPager) getActivity();
							mmp.showSecondaryMenu();
						}
					} else {
						if (getActivity() instanceof MPSMainPager) {
							MPSMainPager mps = (MPSMainPager) getActivity();
							mps.showSecondaryMenu();
						}
					}
				}
			}
		});

		// The right menu button appears only when AppConfig reports plan permission.
		if (AppConfig.hasPlanPermission()) {
			taskSecondaryMenu.setVisibility(View.VISIBLE);
		} else {
			taskSecondaryMenu.setVisibility(View.GONE);
		}

		mParentLayout = (RelativeLayout) getView().findViewById(
				R.id.task_parent_layout);

		titleTxt = (TextView) getView().findViewById(R.id.task_title);
		// The empty view is inflated separately, added to the list's parent and registered as the
		// list's empty view. It starts GONE and is shown only by the empty and failure paths in
		// getNetData, SET_EMPTY_VIEW and DatabaseSyncThread.
		emptyView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
				R.layout.task_fragment_emptyview, null);
		ifSunTxt = (TextView) emptyView.findViewById(R.id.if_sun_txt);
		ifSun = (ImageView) emptyView.findViewById(R.id.if_sun);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ViewGroup parent = (ViewGroup) refreshExpandListView.getParent();
		parent.addView(emptyView);
		refreshExpandListView.setEmptyView(emptyView);
		emptyView.setVisibility(View.GONE);
		ifSun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the empty-state image retries the load. Without network it shows a toast
				// and ends any refresh; with network it reloads page one the way a pull-down does.
				if (!NetStateService.getState()) {
					refreshExpandListView.onRefreshComplete();
					Toast.makeText(getActivity(),
							ralrano.core.R.string.common_network_disable, Toast.LENGTH_SHORT)
							.show();
				} else {
					int totalItem = 20;
					int offsetItem = 0;
					DatabaseQueryThread qt = new DatabaseQueryThread(
							ACTION_UP_REFRESH);
					qt.setAccount(accountName);
					qt.setAutoType(currentType);
					qt.setTotalItem(totalItem);
					qt.setOffsetItem(offsetItem);
					qt.setClearList(true);
					qt.execute((Void) null);
				}
			}
		});
		taskType = (TextView) getView().findViewById(R.id.task_type);
		taskForm = (TextView) getView().findViewById(R.id.task_form);

		taskBg = (TextView) getView().findViewById(R.id.task_bg);
		bgIv = (ImageView) getView().findViewById(R.id.cursor);
		list = new ArrayList<View>();
		inflater = LayoutInflater.from(getActivity());

		// This footer shows while a next page loads; dismissRefresh hides it again.
		moreFootView = inflater.inflate(R.layout.list_foot_fresh_view, null);

		// The category grid is the pager's first page. The form page is added second below unless
		// the package is the one that skips it. That is why onClick maps task_type to item 0 and
		// task_form to item 1.
		taskTypeView = inflater.inflate(R.layout.task_type, null);
		taskTypeGrid = (GridView) taskTypeView
				.findViewById(R.id.task_type_grid);
		list.add(taskTypeView);
		pager = (ViewPager) getView().findViewById(R.id.viewpager);

		// changeCategoryType must run here: it inflates taskFormView, and the button lookups just
		// below read from it.
		changeCategoryType();

		allBtn = (ImageButton) taskFormView.findViewById(R.id.all_btn);
		courseBtn = (ImageButton) taskFormView.findViewById(R.id.course_btn);
		researchBtn = (ImageButton) taskFormView
				.findViewById(R.id.research_btn);
		examBtn = (ImageButton) taskFormView.findViewById(R.id.exam_btn);
		noticeBtn = (ImageButton) taskFormView.findViewById(R.id.notice_btn);
		researchTxt = (TextView) taskFormView.findViewById(R.id.research_txt);
		if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
			researchTxt.setText(ralrano.core.R.string.fornet_task_kind_survey);
		}
		noticeBtn = (ImageButton) taskFormView.findViewById(R.id.notice_btn);

		if (!AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())) {
			pager.setOnPageChangeListener(new MyOnViewChangeListener());
			list.add(taskFormView);
		}

		// The pager adapter is built only after both pages are in list. setTaskTypeVisible
		// rebuilds it if the grid page is removed later.
		pager.setAdapter(new CuntomPagerAdapter(list, getActivity()));

		pagerLl = getView().findViewById(R.id.pager_ll);

		// Both the intercepting layout and the list's touch listener feed this detector, so a
		// vertical fling anywhere on the page hides or shows the bottom bar.
		mGestureDetector = new GestureDetector(new MyGestureListener());
		bottomView = getView().findViewById(R.id.task_bottom_operator);
		bottomLL = getView().findViewById(R.id.task_bottom_ll);
		// Two packages hide the bottom tab strip entirely.
		if (AppConfig.FORNET_SCRET_PACKAGE.equals(AppConfig.getPackage())
				|| AppConfig.HUA_WEI_PACKAGE.equals(AppConfig.getPackage())) {
			bottomLL.setVisibility(View.GONE);
		}
		// bottomView starts GONE; the first INIT_TYPE_LIST message makes it visible with the
		// slide-up animation.
		bottomView.setVisibility(View.GONE);
		animationUp = AnimationUtils
				.loadAnimation(getActivity(), R.anim.bottom_up);
		animationDown = AnimationUtils.loadAnimation(getActivity(),
				R.anim.bottom_down);
		// 动画效果停留到最后动作的状态
		animationUp.setFillAfter(true);
		animationDown.setFillAfter(true);
		expandedList.setVisibility(View.VISIBLE);
		expandedList.addFooterView(moreFootView);
		expandedList.setFooterDividersEnabled(false);
		expandedList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts when scrolling stops with the last row (the footer) visible. It
				// needs network, no load in progress (loadFinish) and a non-empty nextPage from
				// the last response. The cache offset is the current row count; for example, 40
				// rows ask the cache for "40,20".
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					if (!NetStateService.getState()) {
						moreFootView.setVisibility(View.GONE);
						Toast.makeText(getActivity(),
								ralrano.core.R.string.common_network_disable,
								Toast.LENGTH_SHORT).show();
					} else {
						if (!loadFinish) {
							moreFootView.setVisibility(View.GONE);
							return;
						}
						if (!TextUtils.isEmpty(nextPage)) {
							moreFootView.setVisibility(View.VISIBLE);
							DatabaseQueryThread qt = new DatabaseQueryThread(
									ACTION_DOWN_REFRESH);
							qt.setAccount(accountName);
							qt.setAutoType(currentType);
							qt.setTotalItem(20);
							qt.setOffsetItem(listData.size());
							qt.setClearList(false);
							qt.execute((Void) null);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		emptyView.setVisibility(View.GONE);

		initImage();

		// Set a listener to be invoked when the list should be refreshed.
		refreshExpandListView.setPullToRefreshEnabled(true);
		refreshExpandListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						if (!NetStateService.getState()) {
							refreshExpandListView.onRefreshComplete();
							Toast.makeText(getActivity(),
									ralrano.core.R.string.common_network_disable,
									Toast.LENGTH_SHORT).show();
						} else {
							// While a load runs, a pull ends at once instead of starting a second
							// load. Otherwise the refresh label is stamped with the current time,
							// every group is collapsed before the list is replaced, and page one
							// reloads.
							if (loadFinish) {
								String label = DateUtils
										.formatDateTime(
												getActivity(),
												System.currentTimeMillis(),
												DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);

								refreshExpandListView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								int totalItem = 20;
								int offsetItem = 0;
								Log.v("sstemp", "begin query local");

								for (int i = 0; i < listData.size(); i++) {
									expandedList.collapseGroup(i);
								}

								DatabaseQueryThread qt = new DatabaseQueryThread(
										ACTION_UP_REFRESH);
								qt.setAccount(accountName);
								qt.setAutoType(currentType);
								qt.setTotalItem(totalItem);
								qt.setOffsetItem(offsetItem);
								qt.setClearList(true);
								qt.execute((Void) null);
							} else {
								refreshExpandListView.onRefreshComplete();
							}
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
					}
				});

		OnInterceptTouchListener listener = new OnInterceptTouchListener() {

			@Override
			public void onTouch(MotionEvent ev) {
				mGestureDetector.onTouchEvent(ev);
			}
		};
		mTouchInterceptLinearLayout.addInterceptTouchListener(listener);

		// Returning false leaves the touch to the list, so scrolling and clicks still work.
		expandedList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		// Category loading starts here, once the grid, pager and taskType exist, because
		// setTaskTypeVisible and the INIT_TYPE_LIST case use them.
		initTypeList();

		allBtn.setOnClickListener(this);
		courseBtn.setOnClickListener(this);
		// The exam button is wired for every package but one. The news button is wired only for
		// the package in which changeCategoryType looks it up.
		if (!AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
			examBtn.setOnClickListener(this);
		}
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			newsBtn.setOnClickListener(this);
		}
		researchBtn.setOnClickListener(this);

		noticeBtn.setOnClickListener(this);

		taskForm.setOnClickListener(this);
		taskType.setOnClickListener(this);
		taskBg.setOnClickListener(this);

	}

	private void changeCategoryType() {
		// Inflates the form page for the running package and sets the tab labels. Every branch
		// assigns taskFormView. One package uses its own form layout and hides the form tab; all
		// the others share task_form.
		if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
			taskFormView = inflater.inflate(R.layout.ccfa_task_form, null);
			taskType.setText(ralrano.core.R.string.ccfa_task_category);
			taskForm.setText(ralrano.core.R.string.ccfa_task_kind);
			taskForm.setVisibility(View.GONE);
		} else if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
			taskFormView = inflater.inflate(R.layout.task_form, null);

			taskType.setText(ralrano.core.R.string.fornet_task_category);
			taskForm.setText(ralrano.core.R.string.fornet_task_kind);
		} else if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			taskFormView = inflater.inflate(R.layout.task_form, null);
			examBtn = (ImageButton) taskFormView.findViewById(R.id.exam_btn);
			newsBtn = (ImageButton) taskFormView.findViewById(R.id.news_btn);
			newsText = (TextView) taskFormView.findViewById(R.id.news_text);
			newsLl = taskFormView.findViewById(R.id.new_ll);
			newsLl.setVisibility(View.VISIBLE);
		} else if (AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)) {
			taskFormView = inflater.inflate(R.layout.task_form, null);
			mCourseText = (TextView) taskFormView.findViewById(R.id.course_text);
			mExamText = (TextView) taskFormView.findViewById(R.id.exam_text);
			mNoticeText = (TextView) taskFormView.findViewById(R.id.notice_text);

			taskType.setText(ralrano.core.R.string.g_talk_type);
			taskForm.setText(ralrano.core.R.string.g_talk_form);
			mCourseText.setText(ralrano.core.R.string.g_talk_title_bar_course);
			mExamText.setText(ralrano.core.R.string.g_talk_title_bar_test);
			mNoticeText.setText(ralrano.core.R.string.g_talk_title_bar_notice);
		} else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
			taskFormView = inflater.inflate(R.layout.task_form, null);
			examBtn = (ImageButton) taskFormView.findViewById(R.id.exam_btn);
			mNoticeText = (TextView) taskFormView.findViewById(R.id.notice_text);
			mNoticeText.setText("讯息");
			taskType.setText("分类");
			taskForm.setText("形式");
		} else {
			taskFormView = inflater.inflate(R.layout.task_form, null);
			examBtn = (ImageButton) taskFormView.findViewById(R.id.exam_btn);
		}
	}

	/**
	 * 从多任务页面，进行此方法相应操作
	 * 
	 * @param type
	 *            当前选择按钮的term： all , course
	 * @param ifStart
	 *            为true时才重新加载列表
	 */
	public void showFromMetro(String type, boolean ifStart) {
		// Stores the new type and flag statically, then replaces any queued SHOW_FROM_METRO
		// message, so rapid calls lead to one reload with the latest values.
		TaskFragment.currentType = type;
		Log.v("sample", "currentType:"+currentType);
		TaskFragment.ifHasStart = ifStart;
		handler.removeMessages(SHOW_FROM_METRO);
		handler.sendEmptyMessage(SHOW_FROM_METRO);
	}

	/**
	 * 用ExpandedList来代替原生的ListView
	 */
	private void initExpandedList() {
		// listData is the single list shared by the adapter, both AsyncTasks and onResume. It is
		// cleared and refilled in place and handed back to the adapter with setData.
		listData = new ArrayList<LearnRecordEntity.Results>();
		listAdapter = new TaskListAdapter(getActivity(), listData);
		if (expandedList != null)
			expandedList.setAdapter(listAdapter);

		// item的单机相当于点击开始任务
		expandedList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				// Saves the group position, the task id and the fire flag for onResume, then opens
				// the item. With order_control "true", any item after the first opens only if the
				// item before it has status 3; otherwise a warning toast is shown. Returning true
				// marks the click as handled.
				mSaveGroupPos = groupPosition;
				mSaveTaskID = listData.get(groupPosition).getId() + "";
				int planType = listData.get(groupPosition).getPlan_type();
				Log.v("sample", "planType:"+planType);
				if (planType == 10) {
					mIsFireTask = true;
				} else {
					mIsFireTask = false;
				}

				Log.v("sample", "is fire task:"+mIsFireTask);
				final List<LearnRecordEntity.ResultContents> contents = listData
						.get(groupPosition).getContent();
				String orderControl = listData.get(groupPosition)
						.getOrder_control();

				int task = listData.get(groupPosition).getTask();
				Trace.e("mzw", "get task == " + task);
				LearnRecordEntity.ResultContents content = contents
						.get(childPosition);
				if ("true".equals(orderControl) && childPosition > 0) {
					LearnRecordEntity.ResultContents contentLast = contents
							.get(childPosition - 1);
					int statusLast = contentLast.getStatus();
					if (3 != statusLast) {
						Toast.makeText(getActivity(),
								ralrano.core.R.string.task_control_ture_worn,
								Toast.LENGTH_SHORT).show();
					} else {
						Go2Other(content, groupPosition, task);
					}
				} else {
					Go2Other(content, groupPosition, task);
				}
				return true;
			}
		});

		expandedList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				String itemType = null;
				try {
					itemType = listData.get(groupPosition).getContent().get(0)
							.getType();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A group whose first item is a mobiletask opens the plan edit screen by intent
				// action instead of expanding, and saves the same pending state as a child tap.
				// Other groups return false, so the list expands them.
				if ("mobiletask".equals(itemType)) {
					mSaveGroupPos = groupPosition;
					mSaveTaskID = listData.get(groupPosition).getId() + "";
					if (listData.get(groupPosition).getPlan_type() == 10) {
						mIsFireTask = true;
					} else {
						mIsFireTask = false;
					}
					Intent intent = new Intent("ralrano.midh.plantask.edit");
					intent.putExtra("results",
							(Serializable) listData.get(groupPosition));
					startActivity(intent);
					return true;
				} else {
					return false;
				}
			}
		});

		expandedList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// An expansion is undone at once for an invalid task or one with a dependency
				// whose status is not 3. A valid expansion collapses every other group, so only
				// one group stays open.
				List<LearnRecordEntity.ResultDepends> depends = listData
						.get(groupPosition).getDepends();
				String wornText = "";
				boolean canGo = true;
				boolean isInvalid = false;
				String invalid = listData.get(groupPosition).getInvalid();
				if ("true".equals(invalid)) {
					isInvalid = true;
				}
				if (isInvalid) {
					// The loop matches only groupPosition, so it collapses just the group being
					// expanded.
					for (int i = 0; i < listData.size(); i++) {
						if (groupPosition == i) {
							expandedList.collapseGroup(i);
						}
					}
					Toast.makeText(
							getActivity(),
							getActivity()
									.getString(ralrano.core.R.string.task_has_invalid),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (depends != null && depends.size() > 0) {
					for (int l = 0; l < depends.size(); l++) {
						LearnRecordEntity.ResultDepends depend = depends.get(l);
						// wornText ends up as the name of the last unfinished dependency. For
						// example, with dependencies A (status 3), B (status 1) and C (status 2),
						// the toast names C.
						if (3 != depend.getStatus()) {
							wornText = depend.getName();
							canGo = false;
						}
					}
				}

				if (!canGo) {
					for (int i = 0; i < listData.size(); i++) {
						if (groupPosition == i) {
							expandedList.collapseGroup(i);
						}
					}
					StringBuffer str = new StringBuffer();
					String currentTaskName = listData.get(groupPosition)
							.getTitle();
					// The toast reads as <<task title>>, the task_do_first text, <<dependency
					// name>>, then the task_not_finished text.
					str.append("<<")
							.append(currentTaskName)
							.append(">>")
							.append(getString(ralrano.core.R.string.task_do_first))
							.append("<<")
							.append(wornText)
							.append(">>")
							.append(getString(ralrano.core.R.string.task_not_finished));
					Toast toast = Toast.makeText(getActivity(), str.toString(),
							Toast.LENGTH_LONG);
					toast.show();
					str.setLength(0);
				} else {

					for (int i = 0; i < listData.size(); i++) {
						if (groupPosition != i) {
							expandedList.collapseGroup(i);
						}
					}
				}
			}
		});
	}

	protected void Go2Other(LearnRecordEntity.ResultContents content,
			int groupPosition, int task) {
		// Dispatches by content type. A course opens the course detail, an exam goes through
		// status and time checks, a survey opens the offline test screen, a notice first fetches
		// its detail, and apply and live course open their own screens. Other types and null
		// content do nothing.
		if (content != null) {
			String type = content.getType();
			if (TYPE_COURSE.equals(type)) {
				final Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("task_id", listData.get(groupPosition).getId()
						+ "");
				bundle.putString("account_name", accountName);
				bundle.putString("course_id", content.getId() + "");
				bundle.putBoolean("from_record", false);
				bundle.putString("big_cover", content.getContent()
						.getBig_cover());
				bundle.putString("description", content.getContent()
						.getDescription());
				bundle.putString("course_name", content.getContent().getName());
				intent.putExtras(bundle);
				intent.setClass(getActivity(), CourseDetailActivity.class);
				getActivity().startActivity(intent);
			} else if (TYPE_EXAM.equals(type)) {
				// Content status 1 shows the reviewing alert. Otherwise, a positive
				// left_spent_time lets the user in: ratio 100 shows the already-passed alert and
				// any other ratio opens the confirm dialog. A value of zero or less shows the
				// no-attempts alert.
				if (1 == content.getContent().getStatus()) {// 判断试卷本身状态
					showAlertDialog(ralrano.core.R.string.task_exam_reviewing);
				} else {
					if (content.getContent().getLeft_spent_time() > 0) {
						if (content.getRatio() == 100) {
							showAlertDialog(ralrano.core.R.string.task_exam_has_pass);
						} else {
							showWornDialog(content);
						}
					} else {
						showAlertDialog(ralrano.core.R.string.task_exam_worn);
					}
				}
			} else if (TYPE_SURVEY.equals(type)) {
				final Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("exam_id", content.getContent().getId() + "");
				bundle.putString("exam_result", 
						content.getContent().getSurvey_result() + "");
				bundle.putString("exam_type", TYPE_SURVEY);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), TestDetailOfflineActivity.class);
				getActivity().startActivity(intent);
			} else if (TYPE_NOTICE.equals(type)) {
				// noticeResult is kept in a field because the callback reads it later. The URL is
				// host + URL_ACTION_NOTICE + notice id + "/?task=" + plan task id; for example,
				// notice 5 in task 9 ends with "5/?task=9".
				noticeResult = content.getContent().getNotice_result() + "";
				final int noticeId = content.getContent().getId();
				final int userTask = content.getId();
				String getNoticeUrl = AppConfig.getHost() + AppHttpUrls.URL_ACTION_NOTICE + noticeId
						+ "/" + "?task=" + task;
				final String token = Preferences.getString("token", "");
				HttpUtils httpUtils = HttpUtils.getInstance();
				httpUtils.get(getActivity(), getNoticeUrl, token, true, true,
						new IQueryCallback() {

							@Override
							public void callback(String url, Object json,
									AjaxStatus status) {
								Log.v("sample", "json:" + json);
								// A network error shows an alert. A null body with any other
								// status is treated as a deleted notice, and one package has its
								// own wording for that.
								if (status.getCode() 
										== AjaxStatus.NETWORK_ERROR) {
									showAlertDialog(ralrano.core.R.string.common_network_disable);
								} else {
									if (json != null) {
										noticeEntity = new Gson().fromJson(
												json.toString(),
												NoticeEntity.class);
										if (noticeEntity != null) {
											Bundle bundle = new Bundle();
											bundle.putSerializable(
													"notice_entity",
													noticeEntity);
											bundle.putString("notice_result",
													noticeResult);
											bundle.putString("notice_id", noticeId
													+ "");
											bundle.putString("notice_task", task
													+ "");
											bundle.putString("user_task",
													userTask + "");
											Intent intent = new Intent(
													"ralrano.midh.action.notice.edit");
											intent.putExtras(bundle);
											getActivity()
													.startActivity(intent);
										} else {
											showAlertDialog(ralrano.core.R.string.learn_record_nodata_tip);
										}
									} else {
										if (AppConfig.getPackage()
												.equals(AppConfig.RYBBABY_PACKAGE)) {
											showAlertDialog(ralrano.core.R.string.ryb_act_notice_has_deleted);
										} else {
											showAlertDialog(ralrano.core.R.string.act_notice_has_deleted);
										}
									}
								}
							}
						});
			} else if (TYPE_APPLY_SYSTEM.equals(type)) {
				// 指定报名
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("task_id", content.getId() + "");
				bundle.putString("apply_system_id", content.getContent().getId()
						+ "");
				intent.putExtras(bundle);
				intent.setClass(getActivity(), TaskAttendActivity.class);
				startActivity(intent);
			} else if (TYPE_LIVE_COURSE.equals(type)) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("task_id", content.getId() + "");
				bundle.putString("live_course_id", content.getContent().getId()
						+ "");
				intent.putExtras(bundle);
				intent.setClass(getActivity(), CoursVideoActivity.class);
				startActivity(intent);
			}
		}
	}

	private void showAlertDialog(int resId) {
		// A one-button alert with the general title. Confirm has no listener, so pressing it only
		// closes the dialog.
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(resId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		// Each type button sets currentType and reloads page one from the cache; the query's
		// onPostExecute closes the panel. task_type and task_form toggle the panel: tapping the
		// tab for the page already shown closes it, otherwise that page is selected and the panel
		// and its backdrop are shown.
		switch (v.getId()) {
		case R.id.all_btn:

			currentType = TYPE_ALL;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
			break;
		case R.id.course_btn:

			currentType = TYPE_COURSE;
			qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
			break;
		case R.id.exam_btn:

			currentType = TYPE_EXAM;
			qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
			break;
		case R.id.research_btn:

			currentType = TYPE_SURVEY;
			qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
			break;
		case R.id.notice_btn:

			currentType = TYPE_NOTICE;
			qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
			break;
		case R.id.news_btn:

			// Asks the menu fragment's registered listener to switch tabs; nothing happens if no
			// listener is registered.
			OnMenuTabChangedListener listener = (OnMenuTabChangedListener) MPSMenuFragment.listeners
					.getListener();
			if (listener != null) {
				listener.changeMenuTab("MPSNewsFragment");
			}
			break;
		case R.id.task_type:
			if (pagerLl.getVisibility() == View.VISIBLE
					&& pager.getCurrentItem() == 0) {
				pagerLl.setVisibility(View.GONE);
				taskBg.setVisibility(View.GONE);
			} else {
				pager.setCurrentItem(0);
				pagerLl.setVisibility(View.VISIBLE);
				taskBg.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.task_form:
			if (pagerLl.getVisibility() == View.VISIBLE
					&& pager.getCurrentItem() == 1) {
				pagerLl.setVisibility(View.GONE);
				taskBg.setVisibility(View.GONE);
			} else {
				pager.setCurrentItem(1);
				pagerLl.setVisibility(View.VISIBLE);
				taskBg.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.task_bg:
			pagerLl.setVisibility(View.GONE);
			taskBg.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 同步网络数据
	 * 
	 * @param showDialog
	 * @param url
	 * @param clearList
	 * @param autoType
	 * @param offsetItem
	 * @param totalItem
	 */
	private void getNetData(final boolean showDialog, final String url,
			final boolean clearList, final String autoType,
			final int offsetItem, final int totalItem) {
		Log.v("mzw", "url="+url);
		// An empty URL, such as an empty nextPage, makes no request and only ends the refresh.
		if (TextUtils.isEmpty(url)) {
			dismissRefresh();
		} else {
			final String token = Preferences.getString("token", "");
			HttpUtils httpUtils = HttpUtils.getInstance();
			httpUtils.get(getActivity(), url, token, showDialog, true,
					new IQueryCallback() {
						@Override
						public void callback(String url, Object json,
								AjaxStatus status) {
							// A 401 hands control to the token-expiry login flow, and nothing else
							// in this callback runs.
							if (401 == status
									.getCode()) {
								GeneralTools
										.loginWhenTokenExpired(getActivity());
							} else {
								Log.v("mzw", "net res:" + json+"||| code == "
										+ status.getCode());
								// A null body ends the refresh. The failure view appears only when
								// no cached rows are on screen, so cached data stays visible when
								// offline.
								if (json == null) {// 网络异常 由handler触发
									dismissRefresh();
									if (listData.size() == 0) {
										handler.sendMessage(handler
												.obtainMessage(SET_EMPTY_VIEW));
									}
								} else {
									LearnRecordEntity entity = new Gson()
											.fromJson(json.toString(),
													LearnRecordEntity.class);
									if (entity != null) {
										taskNum = entity.getCount();
										// A count of 0 means nothing is ongoing for this filter.
										// The empty view shows the smile image and a finished text
										// (one package picks the text by type), listData is
										// cleared, the count is pushed to the menu, and the cached
										// rows for this autoType are deleted.
										if (entity.getCount() == 0) {
											dismissRefresh();
											emptyView
													.setVisibility(View.VISIBLE);
											expandedList
													.setVisibility(View.INVISIBLE);
											ifSun.setBackgroundResource(R.drawable.smile_bg);
											if (AppConfig.getPackage().equals(
													AppConfig.SEAGATE_PACKAGE)) {
												if (TYPE_COURSE
														.equals(currentType)) {
													ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_course);
												} else if (TYPE_EXAM
														.equals(currentType)) {
													ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_exam);
												} else if (TYPE_SURVEY
														.equals(currentType)) {
													ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_survey);
												} else if (TYPE_NOTICE
														.equals(currentType)) {
													ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_notice);
												} else {
													ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_task);
												}
											} else {
												ifSunTxt.setText(ralrano.core.R.string.finish_all_task);
											}
											listData.clear();
											freshSlider();
											if (null != mDBManager) {
												mDBManager.deleteT(accountName,
														autoType);
											}
										} else {
											emptyView
													.setVisibility(View.GONE);
											expandedList
													.setVisibility(View.VISIBLE);

											// nextPage keeps the server's next link for paging; an
											// empty value stops further paging in the scroll
											// listener.
											if (TextUtils.isEmpty(entity
													.getNext())) {
												nextPage = "";
											} else {
												nextPage = entity.getNext();
											}
											// The body travels as a string in the bundle because
											// DatabaseSyncThread is started from the handler, not
											// from this callback.
											Message msg = new Message();
											msg.what = SYNC_DB_ACTION;
											Bundle bundle = msg.getData();
											bundle.putString("json",
													json.toString());
											bundle.putString("autoType",
													autoType);
											bundle.putInt("offsetItem",
													offsetItem);
											bundle.putInt("totalItem",
													totalItem);
											bundle.putBoolean("clearList",
													clearList);
											handler.sendMessage(msg);
										}
									} else {
										dismissRefresh();
									}
								}
							}
						}
					});
		}
	}

	/**
	 * 提交成功后，通知刷新界面
	 */
	public void notifyRefreshData() {
		// Also called from onResume's delayed runnables; the reload itself runs from the handler.
		handler.sendEmptyMessage(REFRESH_LIST);
	}

	/**
	 * 提交成功后，重新请求当前分类的列表并刷新界面
	 */
	public void refreshScreenAfterRatioSubmit() {

		// For example, 35 rows give itemSize 35 and 12 rows give 20. If listData is null, itemSize
		// keeps its previous value.
		if (listData != null) {
			if (listData.size() > 20) {
				itemSize = listData.size();
			} else {
				itemSize = 20;
			}
		}
		String url = null;
		// These URLs mirror the ones in setAutoType but ask for itemSize rows at once instead of
		// 20, so the reloaded list keeps its length.
		if (TYPE_ALL.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?count=" + itemSize;
			}
		} else if (TYPE_SURVEY.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content="+TYPE_SURVEY+"&count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?content="+TYPE_SURVEY+"&count=" + itemSize;
			}
		} else if (TYPE_EXAM.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content=" + TYPE_EXAM + "&count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?content=" + TYPE_EXAM + "&count=" + itemSize;
			}
		} else if (TYPE_COURSE.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content=" + TYPE_COURSE + "&count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?content=" + TYPE_COURSE + "&count=" + itemSize;
			}
		} else if (TYPE_NOTICE.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.PYCF_PACKAGE)) {
				url = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/"
						+ "?content=notice&is_exclude=1&exclude_category=产品库&exclude_category=百宝箱&count=" + itemSize;
			} else if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content=notice&count=" + itemSize;
			} else {
				url = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/"
						+ "?content=notice&count=" + itemSize;
			}
		} else if (TYPE_APPLY_SYSTEM.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content="+TYPE_APPLY_SYSTEM+"&count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?content="+TYPE_APPLY_SYSTEM+"&count=" + itemSize;
			}
		} else if (TYPE_NOTICE_PRODUCT.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content=notice&category=产品库&count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?content=notice&category=产品库&count=" + itemSize;
			}
		} else if (TYPE_NOTICE_BOX.equals(currentType)) {
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				url = AppConfig.getHost().replace("v1", "custom")
						+ "notification/homenins/learner/usertask/ongoing-plan/"
						+ "?content=notice&category=百宝箱&count=" + itemSize;
			} else {
				url = AppConfig.getHost()
						+ "notification/learner/usertask/ongoing-plan/"
						+ "?content=notice&category=百宝箱&count=" + itemSize;
			}
		} else {
			// Outside the named types, currentType is a category name. The -99999999 "all" id
			// leaves cat_id out of the URL.
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
					|| AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					if (-99999999 == currentCatId) {
						url = AppConfig.getHost().replace("v1", "custom")
								+ "notification/homenins/learner/usertask/ongoing-plan/"
								+ "?count=" + itemSize;
					} else {
						url = AppConfig.getHost().replace("v1", "custom")
								+ "notification/homenins/learner/usertask/ongoing-plan/"
								+ "?count=" + itemSize + "&cat_id="
								+ currentCatId;
					}
				} else {
					if (-99999999 == currentCatId) {
						url = AppConfig.getHost()
								+ "notification/learner/usertask/ongoing-plan/"
								+ "?count=" + itemSize;
					} else {
						url = AppConfig.getHost()
								+ "notification/learner/usertask/ongoing-plan/"
								+ "?count=" + itemSize + "&cat_id="
								+ currentCatId;
					}
				}
			} else {
				// Outside the two packages above, the comment type uses the notice_comment filter
				// and a category is sent as a cat_id, as in setAutoType.
				if (TYPE_COMMENT.equals(currentType)) {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_NOTICE + "&notice_comment=1&count=" + itemSize;
				} else if (-99999999 == currentCatId) {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?count=" + itemSize;
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?count=" + itemSize + "&cat_id=" + currentCatId;
				}
			}
		}

		final String token = Preferences.getString("token", "");
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.get(getActivity(), url, token, false, false,
				new IQueryCallback() {
					@Override
					public void callback(String url, Object json,
							AjaxStatus status) {
						Log.v("sample", "response code 404 -> refresh json:"+json);
						// The response replaces the list from offset 0 with itemSize rows through
						// SYNC_DB_ACTION. The refresh UI is dismissed right after posting, before
						// the sync has finished.
						if (401 == status.getCode()) {
							GeneralTools.loginWhenTokenExpired(getActivity());
						} else {
							if (json == null) {
								dismissRefresh();
							} else {
								LearnRecordEntity entity = new Gson()
										.fromJson(json.toString(),
												LearnRecordEntity.class);
								if (entity != null) {
									Message msg = new Message();
									msg.what = SYNC_DB_ACTION;
									Bundle bundle = msg.getData();
									bundle.putString("json", json.toString());
									bundle.putString("autoType", currentType);
									bundle.putInt("offsetItem", 0);
									bundle.putInt("totalItem", itemSize);
									bundle.putBoolean("clearList", true);
									handler.sendMessage(msg);
									dismissRefresh();
								}
							}
						}
					}
				});
	}

	protected void showWornDialog(final LearnRecordEntity.ResultContents content) {
		// The message joins a score part and a time part. A left_spent_time of 0xff selects the
		// task_exam_unlimited text; any other value is formatted into task_exam_description.
		int examLeftTime = content.getContent().getLeft_spent_time();
		String message;

		final String score = content.getContent().getScore() + "";
		final boolean showScore = content.getContent().isShow_score();
		final int showMark = content.getContent().getShow_mark();
		String showScoreDate = content.getContent().getShow_score_date();
		if (0xff == examLeftTime) {
			// For one package, the score part depends on show_score and show_mark. A hidden score
			// shows task_show_score_false, show_mark 1 shows the score, and any other mark formats
			// show_score_date instead. Other packages always show the score.
			if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
				if (showScore) {
					if (1 == showMark) {
						message = String.format(getString(ralrano.core.R.string.task_exam_socre), score)
								+ getString(ralrano.core.R.string.task_exam_unlimited);
					}else{
						message = String.format(getString(ralrano.core.R.string.task_show_score_date_false),showScoreDate)
								+ getString(ralrano.core.R.string.task_exam_unlimited);
					}
				}else{
					message = getString(ralrano.core.R.string.task_show_score_false)
							+ getString(ralrano.core.R.string.task_exam_unlimited);
				}
			}else{
				message = String.format(getString(ralrano.core.R.string.task_exam_socre), score)
						+ getString(ralrano.core.R.string.task_exam_unlimited);
			}
		} else {
			if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
				if (showScore) {
					if (1 == showMark) {
						message = String.format(getString(ralrano.core.R.string.task_exam_socre), score)
								+ String.format(getString(ralrano.core.R.string.task_exam_description), content.getContent().getLeft_spent_time());
					}else{
						message = String.format(getString(ralrano.core.R.string.task_show_score_date_false),showScoreDate)
								+ String.format(getString(ralrano.core.R.string.task_exam_description), content.getContent().getLeft_spent_time());
					}
				}else{
					message = getString(ralrano.core.R.string.task_show_score_false)
							+ String.format(getString(ralrano.core.R.string.task_exam_description), content.getContent().getLeft_spent_time());
				}
			}else{
				message = String.format(getString(ralrano.core.R.string.task_exam_socre), score)
						+ String.format(getString(ralrano.core.R.string.task_exam_description), content.getContent().getLeft_spent_time());
			}
		}


		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.task_exam_tip);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						// Confirm opens the offline test screen with exam_type "test" and passes
						// along the exam's score display settings and result.
						dialog.dismiss();
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("exam_id", content.getContent()
								.getId()
								+ "");
						bundle.putString("exam_type", "test");
						bundle.putBoolean("show_score", content.getContent().isShow_score());
                        bundle.putInt("show_mark", content.getContent().getShow_mark());
                        bundle.putString("show_score_date", content.getContent().getShow_score_date());
						bundle.putString("exam_result", content.getContent().getExam_result() + "");
						intent.putExtras(bundle);
						intent.setClass(getActivity(), TestDetailOfflineActivity.class);
						getActivity().startActivity(intent);
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 刷新完毕后，消除footview且可以执行下一次刷新
	 */
	private void dismissRefresh() {
		// This is the only place loadFinish becomes true again. Pull-down refresh and paging stay
		// blocked until a load path reaches it.
		refreshExpandListView.onRefreshComplete();
		moreFootView.setVisibility(View.GONE);
		loadFinish = true;
	}

	/**
	 * 多任务系统，改变条数
	 */
	protected void freshSlider() {
		try {
			// Sends taskNum, the count from the last server response, to whichever menu listener
			// matches the current style. taskNum is 0 until a response arrives, and any exception
			// is printed.
			if (Preferences.getBoolean("is_metro_style", false)) {
				OnTaskCountChangeListener listener = (OnTaskCountChangeListener) MetroDefaultFragment.listeners
						.getListener();
				if (listener != null) {
					listener.onTaskCountChanged(taskNum);
				}
			} else {
				OnTaskCountChangeListener listener = (OnTaskCountChangeListener) MPSMenuFragment.listeners
						.getListener();
				if (listener != null) {
					listener.onTaskCountChanged(taskNum);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化头标
	 */
	private void initImage() {
		// The cursor image is centred in half the screen width. For example, a 720-pixel screen
		// with a 60-pixel image gives offset (360 − 60) / 2 = 150 and one = 150 × 2 + 60 = 360,
		// the distance between the two tab positions.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a)
				.getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
		one = offset * 2 + bmpW;// 移动一页的偏移量,比如1->2,或者2->3
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		bgIv.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * ViewPager切换监听方法
	 * 
	 */
	public class MyOnViewChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Moves the cursor image between the two tab positions over 300 ms and keeps it at the end
		 * point. The pager has at most two pages, so only cases 0 and 1 come up.
		 */
		int two = one * 2;

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				animation = new TranslateAnimation(one, 0, 0, 0);
				break;
			case 1:
				pager.setCurrentItem(1);
				animation = new TranslateAnimation(offset, one, 0, 0);
				break;
			}
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			bgIv.startAnimation(animation);
			if(AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())){
				bgIv.setVisibility(View.GONE);
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	public void startRightMenuAnimal() {
		// clearAnimation stops any turn still running before the next one starts from
		// rotationOffset.
		taskSecondaryMenu.clearAnimation();

		mRotateAnimation = new RotateAnimation(rotationOffset,
				rotationOffset + 90f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setDuration(500);
		mRotateAnimation.setFillAfter(true);
		taskSecondaryMenu.setAnimation(mRotateAnimation);
		taskSecondaryMenu.startAnimation(mRotateAnimation);

		// Each call turns the icon 90 degrees further, and the offset wraps through 0, 90, 180,
		// 270 and back to 0.
		rotationOffset = (rotationOffset + 90f) % 360f;

	}

	/**
	 * Loads one slice of cached rows in the background, shows it, then picks the network call by
	 * actionType. setAutoType also sets the title text and the URL, so it must be called after
	 * initUI has found titleTxt.
	 */
	class DatabaseQueryThread extends
			AsyncTask<Void, List<LearnRecordEntity.Results>, List<LearnRecordEntity.Results>> {
		private String url;
		private String account;
		private String autoType;
		private int totalItem = 20;
		private int offsetItem = 0;
		private boolean clearList = false;
		private int actionType;

		public DatabaseQueryThread(int actionType) {
			this.actionType = actionType;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public void setAutoType(String autoType) {
			this.autoType = autoType;
			// For one package, the TYPE_ALL URL has no count parameter; the other packages ask for
			// count=20.
			if (TYPE_ALL.equals(autoType)) {
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?count=20";
				}
				if (AppConfig.getPackage().equals(AppConfig.SEAGATE_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.seagate_silder_task);
				} else if (AppConfig.getPackage().equals(
						AppConfig.CCFA_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.ccfa_slider_task);
				} else if (AppConfig.getPackage().equals(
						AppConfig.G_TALK_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.gtalk_silder_task);
				} else if (AppConfig.getPackage().equals(
						AppConfig.RYBBABY_PACKAGE)) {
					titleTxt.setText("趣学习");
				}else if (AppConfig.getPackage().equals(
						AppConfig.FORNET_SCRET_PACKAGE)) {
					titleTxt.setText("我的问卷");
				}else {
					titleTxt.setText(ralrano.core.R.string.silder_task);
				}
			} else if (TYPE_SURVEY.equals(autoType)) {
				if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.fornet_task_kind_survey);
				} else {
					titleTxt.setText(ralrano.core.R.string.task_title_bar_surveys);
				}
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content="+TYPE_SURVEY+"&count=20";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content="+TYPE_SURVEY+"&count=20";
				}
			} else if (TYPE_EXAM.equals(autoType)) {
				if (AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.g_talk_title_bar_test);
				} else {
					titleTxt.setText(ralrano.core.R.string.task_title_bar_exams);
				}
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_EXAM + "&count=20";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_EXAM + "&count=20";
				}
			} else if (TYPE_COURSE.equals(autoType)) {
				if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.ccfa_tilte_bar_course);
				} else if (AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.g_talk_title_bar_course);
				} else {
					titleTxt.setText(ralrano.core.R.string.task_title_bar_course);
				}
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_COURSE + "&count=20";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_COURSE + "&count=20";
				}
			} else if (TYPE_NOTICE.equals(autoType)) {
				if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.ccfa_title_bar_notice);
				} else if (AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.g_talk_title_bar_notice);
				} else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
					titleTxt.setText("讯息");
				} else {
					titleTxt.setText(ralrano.core.R.string.task_title_bar_notices);
				}
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_NOTICE + "&count=20";
				} else if (AppConfig.getPackage().equals(AppConfig.PYCF_PACKAGE)) {
					url = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_NOTICE + "&count=20&is_exclude=1&exclude_category=产品库&exclude_category=百宝箱";
				} else {
					url = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/"
							+ "?content=" + TYPE_NOTICE + "&count=20";
				}
			} else if (TYPE_COMMENT.equals(autoType)) {
				// 评论模块
				if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
					titleTxt.setText(ralrano.core.R.string.ccfa_title_bar_notice);
				} else {
					titleTxt.setText(ralrano.core.R.string.metro_comment);
				}
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content="+TYPE_NOTICE+"&notice_comment=1&count=20";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content="+TYPE_NOTICE+"&notice_comment=1&count=20";
				}
			} else if (TYPE_APPLY_SYSTEM.equals(autoType)) {
				// 指定报名
				titleTxt.setText(ralrano.core.R.string.task_attend_bar_title);
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content="+TYPE_APPLY_SYSTEM+"&count=20";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content="+TYPE_APPLY_SYSTEM+"&count=20";
				}
			} else if (TYPE_NOTICE_PRODUCT.equals(autoType)) {
				// 产品库
				titleTxt.setText("产品库");
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content=notice&count=20&category=产品库";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content=notice&count=20&category=产品库";

				}
			} else if (TYPE_NOTICE_BOX.equals(autoType)) {
				// 百宝箱
				titleTxt.setText("百宝箱");
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					url = AppConfig.getHost().replace("v1", "custom")
							+ "notification/homenins/learner/usertask/ongoing-plan/"
							+ "?content=notice&count=20&category=百宝箱";
				} else {
					url = AppConfig.getHost()
							+ "notification/learner/usertask/ongoing-plan/"
							+ "?content=notice&count=20&category=百宝箱";
				}
			} else {
				// For a category, this.autoType has already been stored, so the cache key keeps
				// the full name even when the title is shortened below.
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
					if (-99999999 == currentCatId) {
						url = AppConfig.getHost()
								.replace("v1", "custom")
								+ "notification/homenins/learner/usertask/ongoing-plan/"
								+ "?count=20";
					} else if (autoType.contains("全部")) {
						// A name containing 全部 loses its last two characters for the title; for
						// example, "Sales全部" becomes "Sales". The URL uses currentCatId either
						// way.
						autoType = autoType.substring(0, autoType.length() - 2);
						url = AppConfig.getHost()
								.replace("v1", "custom")
								+ "notification/homenins/learner/usertask/ongoing-plan/"
								+ "?count=20" + "&cat_id=" + currentCatId;
					} else {
						url = AppConfig.getHost()
								.replace("v1", "custom")
								+ "notification/homenins/learner/usertask/ongoing-plan/"
								+ "?count=20" + "&cat_id=" + currentCatId;
					}
					titleTxt.setText(autoType);
				} else {
					if (-99999999 == currentCatId) {
						url = AppConfig.getHost()
								+ "notification/learner/usertask/ongoing-plan/"
								+ "?count=20";
						titleTxt.setText(autoType);
					} else {
						// For one package this branch only trims the title; its URL is the same as
						// the default one.
						if (AppConfig.getPackage().equals(AppConfig.BSCS_PACKAGE)) {
							if (autoType.contains("全部")) {
								autoType = autoType.substring(0, autoType.length() - 2);
							}
							url = AppConfig.getHost()
									+ "notification/learner/usertask/ongoing-plan/"
									+ "?count=20&cat_id=" + currentCatId;
						} else {
							url = AppConfig.getHost()
									+ "notification/learner/usertask/ongoing-plan/"
									+ "?count=20&cat_id=" + currentCatId;
						}
						titleTxt.setText(autoType);
					}
				}
			}
		}

		public void setTotalItem(int totalItem) {
			this.totalItem = totalItem;
		}

		public void setOffsetItem(int offsetItem) {
			this.offsetItem = offsetItem;
		}

		public void setClearList(boolean clearList) {
			this.clearList = clearList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks pull-down refresh and paging until dismissRefresh runs.
			loadFinish = false;
		}

		@Override
		protected List<LearnRecordEntity.Results> doInBackground(Void... arg0) {
			List<LearnRecordEntity.Results> results = null;
			try {
				// The slice is passed as "offset,total"; for example, "40,20" for the third page.
				results = mDBManager.queryT(account, autoType, offsetItem + ","
						+ totalItem);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return results;
		}

		@Override
		protected void onPostExecute(List<LearnRecordEntity.Results> results) {
			super.onPostExecute(results);
			try {
				// 显示数据的同时关闭分类选择面板
				pagerLl.setVisibility(View.GONE);
				taskBg.setVisibility(View.GONE);
				if (clearList) {
					listData.clear();
				}
				listData.addAll(results);
				listAdapter.setData(listData);
				listAdapter.setShowFire(false);
				listAdapter.notifyDataSetChanged();

				freshSlider();

				emptyView.setVisibility(View.GONE);
				expandedList.setVisibility(View.VISIBLE);
				// ACTION_INIT shows a loading dialog only when the cache returned nothing; one
				// package always shows it. UP_REFRESH is silent. DOWN_REFRESH fetches nextPage: if
				// the cache had rows, the sync re-queries every row from 0 and replaces the list;
				// otherwise it appends the next slice.
				switch (actionType) {
				case ACTION_INIT:
					if (null != results && results.size() > 0) {
						if (AppConfig.getPackage().equals(
								AppConfig.HUA_WEI_PACKAGE)) {
							getNetData(true, url, true, autoType, offsetItem,
									totalItem);
						} else {
							getNetData(false, url, true, autoType, offsetItem,
									totalItem);
						}
					} else {
						getNetData(true, url, true, autoType, offsetItem,
								totalItem);
					}
					break;
				case ACTION_UP_REFRESH:
					getNetData(false, url, true, autoType, offsetItem,
							totalItem);
					break;
				case ACTION_DOWN_REFRESH:
					if (null != results) {
						if (results.size() > 0) {
							getNetData(false, nextPage, true, autoType, 0,
									listData.size());
						} else {
							getNetData(false, nextPage, false, autoType,
									offsetItem, totalItem);
						}
					}
					break;
				}
				cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the server JSON into the cache and reads back a slice in one background step, so the
	 * list is always drawn from the cache, not from the JSON.
	 */
	class DatabaseSyncThread extends
			AsyncTask<Void, List<LearnRecordEntity.Results>, List<LearnRecordEntity.Results>> {

		private String account;
		private String autoType;
		private int totalItem = 20;
		private int offsetItem = 0;
		private boolean clearList = false;
		private JSONObject jsonObj;

		public DatabaseSyncThread(JSONObject jsonObj) {
			this.jsonObj = jsonObj;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public void setAutoType(String autoType) {
			this.autoType = autoType;
		}

		public void setTotalItem(int totalItem) {
			this.totalItem = totalItem;
		}

		public void setOffsetItem(int offsetItem) {
			this.offsetItem = offsetItem;
		}

		public void setClearList(boolean clearList) {
			this.clearList = clearList;
		}

		@Override
		protected List<LearnRecordEntity.Results> doInBackground(Void... arg0) {
			List<LearnRecordEntity.Results> results = null;
			try {
				mDBManager.syncT(jsonObj, account, autoType);
				results = mDBManager.queryT(account, autoType, offsetItem + ","
						+ totalItem);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return results;
		}

		@Override
		protected void onPostExecute(List<LearnRecordEntity.Results> results) {
			super.onPostExecute(results);

			// A null result leaves the screen unchanged apart from ending the refresh. An empty
			// slice shows the finished state and deletes this type's cached rows.
			if (null != results) {
				if (results.size() > 0) {
					emptyView.setVisibility(View.GONE);
					if (clearList) {
						listData.clear();
					}
					listData.addAll(results);
					listAdapter.setData(listData);
					listAdapter.setShowFire(false);
					listAdapter.notifyDataSetChanged();
					freshSlider();
				} else {
					emptyView.setVisibility(View.VISIBLE);
					ifSun.setBackgroundResource(R.drawable.smile_bg);
					if (AppConfig.getPackage().equals(
							AppConfig.SEAGATE_PACKAGE)) {
						// In this package's empty state, a category name matches none of these
						// types, so the text is left as it was.
						if (TYPE_ALL.equals(currentType)) {
							ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_task);
						} else if (TYPE_COURSE.equals(currentType)) {
							ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_course);
						} else if (TYPE_EXAM.equals(currentType)) {
							ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_exam);
						} else if (TYPE_SURVEY.equals(currentType)) {
							ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_survey);
						} else if (TYPE_NOTICE.equals(currentType)) {
							ifSunTxt.setText(ralrano.core.R.string.seagate_finish_all_notice);
						}
					} else {
						ifSunTxt.setText(ralrano.core.R.string.finish_all_task);
					}
					freshSlider();
					if (null != mDBManager) {
						mDBManager.deleteT(accountName, autoType);
					}
				}
			}
			Log.v("sstemp", "sync success close progress");
			dismissRefresh();
			cancel(true);
		}
	}

	/**
	 * Only onFling acts. A fling that ends above where it started hides the bottom bar, and one
	 * that ends below shows it. The return values are ignored by both callers.
	 */
	class MyGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			Trace.i("mzw", "on down");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Trace.i("mzw", "on fling");
			// Either event can be null, so the fling is ignored then.
			if (null == e1 || null == e2) {
				return false;
			}
			float y1 = e1.getY();
			float y2 = e2.getY();
			if (y1 > y2) {
				System.out.println("上");
				if (isBottomShow) {
					handler.sendEmptyMessage(GONE_BOTTOM);
				}
			}
			if (y1 < y2) {
				System.out.println("下");
				if (!isBottomShow) {
					handler.sendEmptyMessage(SHOW_BOTTOM);
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Trace.i("mzw", "on long press");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Trace.i("mzw", "on show press");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Trace.i("mzw", "on show click");
			return false;
		}
	}

	/**
	 * 初始化列表项 同时去判断更新是否可以显示TextView供切换
	 */
	private void initTypeList() {
		try {
			SharedPreferences sharedPreferences = customTypePref;
			// Draws from the cached category JSON first, then refreshes from the server and caches
			// the new body under the account. A result holding a single category named 其他 hides
			// the type tab and removes the grid page; otherwise the list is reordered.
			// INIT_TYPE_LIST is sent after each step, even with no cache or no body, so the bottom
			// bar is always revealed.
			String jsonCache = sharedPreferences.getString(accountName, "");
			if (!TextUtils.isEmpty(jsonCache)) {
				CategoryEntity categoryEntity = new Gson().fromJson(jsonCache,
						CategoryEntity.class);
				if (categoryEntity.getResults().size() == 1
						&& "其他".equals(
								categoryEntity.getResults().get(0).getName())) {
					setTaskTypeVisible(false);
				} else {
					setTaskTypeVisible(true);
					categoryListData = reorderCategory(categoryEntity);
				}
			}
			handler.sendEmptyMessage(INIT_TYPE_LIST);

			final String token = Preferences.getString("token", "");

			// Requests plan categories with a fixed large count parameter.
			String url = AppConfig.getHost()
					+ "course/category/?content_type=plan&count=100000000";

			HttpUtils httpUtils = HttpUtils.getInstance();
			httpUtils.get(getActivity(), url, token, false, false,
					new IQueryCallback() {

						@Override
						public void callback(String url, Object json,
								AjaxStatus status) {
							if (json != null) {
								Log.v("sample", "json:"+json.toString());
								customTypePref.edit()
										.putString(accountName, json.toString())
										.commit();

								CategoryEntity categoryEntity = new Gson()
										.fromJson(json.toString(),
												CategoryEntity.class);
								if (categoryEntity.getResults().size() == 1
										&& "其他"
												.equals(categoryEntity
														.getResults().get(0)
														.getName())) {
									setTaskTypeVisible(false);
								} else {
									setTaskTypeVisible(true);
									categoryListData = reorderCategory(categoryEntity);
								}
							}
							handler.sendEmptyMessage(INIT_TYPE_LIST);
						}
					});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理子分类问题
	 * 
	 * @param categoryEntity
	 * @return
	 */
	private List<CategoryEntity.Result> reorderCategory(
			CategoryEntity categoryEntity) {
		// Changes the entity's own list and returns it. A category with children gets a "<name>全部"
		// child first, carrying the parent's id; for example, A with children x and y becomes A全部,
		// x, y. The loop stops at the first category named 其他, which it removes, so categories
		// after it keep their children unchanged.
		List<CategoryEntity.Result> rslt = categoryEntity.getResults();
		CategoryEntity.Result temp = null;
		try {
			for (int i = 0; i < rslt.size(); i++) {
				if ("其他".equals(rslt.get(i).getName())) {
					temp = rslt.get(i);
					rslt.remove(i);
					break;
				} else {
					CategoryEntity.Result res = rslt.get(i);
					List<CategoryEntity.Children> children = res.getChildren();

					List<CategoryEntity.Children> tempChildrens = new ArrayList<CategoryEntity.Children>();
					if (children != null && children.size() > 0) {
						for (int j = 0; j < children.size() + 1; j++) {
							if (j == 0) {
								CategoryEntity.Children child = new CategoryEntity().new Children();
								child.setName(res.getName() + "全部");
								child.setId(res.getId());
								tempChildrens.add(child);
							} else {
								tempChildrens.add(children.get(j - 1));
							}
						}
						res.setChildren(tempChildrens);
					}
				}
			}

			// One package puts the "all" entry (id -99999999) first and drops the 其他 entry. The
			// others also put "all" first and then append 其他 at the end.
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				CategoryEntity.Result result = new CategoryEntity().new Result();
				result.setName(
						getString(ralrano.core.R.string.title_bar_all));
				result.setId(-99999999);
				rslt.add(0, result);
				return rslt;
			}
			CategoryEntity.Result result = new CategoryEntity().new Result();
			result.setName(
					getString(ralrano.core.R.string.title_bar_all));
			result.setId(-99999999);
			rslt.add(0, result);
			if (temp != null) {
				rslt.add(temp);
			}
		} catch (Exception e) {
			// On an exception, the list is returned as it stood at that point.
			return rslt;
		}

		return rslt;
	}

	private void setTaskTypeVisible(boolean visible) {
		// showTaskType is remembered for the SHOW_BOTTOM case. Hiding the tab removes the grid
		// page and rebuilds the pager adapter, so the form page becomes page 0.
		showTaskType = visible;
		if (AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())) {
			taskForm.setVisibility(View.GONE);
			bgIv.setVisibility(View.INVISIBLE);
		} else {
			if (visible) {
				taskType.setVisibility(View.VISIBLE);
				bgIv.setVisibility(View.VISIBLE);
			} else {
				taskType.setVisibility(View.GONE);
				bgIv.setVisibility(View.INVISIBLE);
				list.remove(taskTypeView);
				pager.setAdapter(new CuntomPagerAdapter(list, getActivity()));
			}
		}
	}

}
