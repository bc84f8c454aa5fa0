/*
 * Shows the learner's ongoing tasks in a pull-to-refresh expandable list, with tasks as groups and
 * their content items as children, filtered by a category type. A load first reads the local cache
 * through DatabaseQueryThread and shows it, then getNetData fetches the ongoing-plan endpoint. A
 * usable response is passed through the handler's SYNC_DB_ACTION message to DatabaseSyncThread,
 * which writes it to the cache and re-reads it into listData. Tapping a child routes through
 * Go2Other to the matching screen; the saved group position and task id let onResume refetch that
 * one task. The static loadFinish flag blocks new pull-down and scroll-to-bottom loads while a
 * cache query is running, and dismissRefresh clears it.
 */
package com.ralrano.oem.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrano.persistence.CacheDBManager;
import com.android.gikoomlp.phone.CoursVideoActivity;
import com.android.gikoomlp.phone.CourseDetailActivity;
import com.android.gikoomlp.phone.TaskAttendActivity;
import com.android.gikoomlp.phone.TestDetailOfflineActivity;
import com.android.gikoomlp.phone.adapter.TaskListAdapter;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.modules.LearnRecordEntity.ResultContents;
import com.ralrano.modules.LearnRecordEntity.ResultDepends;
import com.ralrano.modules.LearnRecordEntity.Results;
import com.android.gikoomlp.phone.entity.NoticeEntity;
import com.android.gikoomlp.phone.service.NetStateService;
import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.listeners.OnTaskCountChangeListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.ui.fragments.MPSMenuFragment;
import com.google.gson.Gson;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;
import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for the anonymous Handler field below, an inner class that holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class YIXIN_TaskActivity extends Activity implements
		android.view.View.OnClickListener {

	public static final String TAG = YIXIN_TaskActivity.class.getSimpleName();
	private static final String TASK_SCHEME = "settings";
	private static final String TASK_AUTHORITY = "task";

	public static final Uri TASK_CENTER_URI = new Uri.Builder()
			.scheme(TASK_SCHEME).authority(TASK_AUTHORITY).build();

	/**
	 * Set to the current instance in initUI; being static, it is shared by all instances and holds
	 * whichever one ran initUI last.
	 */
	public static Context context = null;
	/**
	 * Read from Preferences in initUI, defaulting to an empty string, and used as the account key
	 * for every cache query, sync and delete.
	 */
	private static String accountName = null;
	/**
	 * Replaced in onCreate by the intent's category_type extra and by the filter buttons in
	 * onClick. It drives URL choice in refreshScreenAfterRatioSubmit and the flags in freshSlider.
	 * If the extra is absent it becomes null, which setAutoType handles in its catch-all category
	 * branch.
	 */
	public static String currentType = "all";
	/**
	 * all selects the unfiltered URL; survey, exam, course, notice and applysystem are sent as the
	 * content= query value; any other string is sent as category=. Go2Other and freshSlider
	 * compare content types against the same literals.
	 */
	public static final String TYPE_ALL = "all";
	public static final String TYPE_LIVE_COURSE = "livecourse";
	public static final String TYPE_COURSE = "course";
	public static final String TYPE_EXAM = "exam";
	public static final String TYPE_SURVEY = "survey";
	public static final String TYPE_NOTICE = "notice";
	public static final String TYPE_APPLY_SYSTEM = "applysystem";
	/**
	 * Keys for the boolean extras on the update_slider broadcast built in freshSlider.
	 */
	public static final String IF_HAS_EXAM = "if_has_exam";
	public static final String IF_HAS_APPLY = "if_has_apply";
	public static final String IF_HAS_NOTIC = "if_has_notice";
	public static final String IF_HAS_COURSE = "if_has_course";
	/**
	 * Set false in DatabaseQueryThread.onPreExecute and true again only by dismissRefresh. While
	 * it is false, pull-down completes at once and scrolling to the bottom hides the footer
	 * without loading. Being static, the flag is shared by all instances.
	 */
	private static boolean loadFinish = true;
	/**
	 * Total count from the last getNetData response. It is reported to the side menu listener when
	 * the type is all, and sent as fresh_num by freshSlider.
	 */
	private int taskNum;

	// 下拉刷新容器及其元素
	private PullToRefreshExpandableListView refreshExpandListView;
	/**
	 * The inner list taken from refreshExpandListView.getRefreshableView; all group and child
	 * listeners are attached to it.
	 */
	private ExpandableListView expandedList;

	private LayoutInflater inflater;

	// 加载更多视图
	private View moreFootView;

	// 数据库表示
	private CacheDBManager mDBManager;

	/**
	 * Empty-state panel holding ifSun and ifSunTxt. It is made visible, with expandedList set
	 * INVISIBLE, when a load fails on an empty list or the server reports no tasks.
	 */
	private View rl;
	/**
	 * Bottom bar container, hidden and shown together with taskForm by the SHOW_BOTTOM and
	 * INVISIABLE_VIEW messages.
	 */
	private View rlView;

	// url获取标示
	private String nextPage;
	// 事项列表
	private ImageButton taskBack;
	/**
	 * The five filter buttons each set currentType in onClick and reload the first 20 rows from
	 * scratch.
	 */
	private ImageButton allBtn;
	private ImageButton courseBtn;
	private ImageButton examBtn;
	private ImageButton researchBtn;
	private ImageButton noticeBtn;
	/**
	 * Its background switches between sad_bg after a failed load and smile_bg when there are no
	 * ongoing tasks.
	 */
	private ImageView ifSun;
	private TextView ifSunTxt;
	private TextView titleTxt;

	// 手势
	private GestureDetector mGestureDetector;

	// 事项底部显示或隐藏
	private TextView taskForm;

	/**
	 * Tapping this view hides pagerLl.
	 */
	private TextView taskBg;

	/**
	 * Toggled by taskForm, hidden by taskBg, and hidden again whenever a cache query finishes.
	 */
	private View pagerLl;

	/**
	 * Backing list shared with listAdapter. The listeners index it by group position, and both
	 * AsyncTasks clear or extend it in onPostExecute on the UI thread.
	 */
	private List<LearnRecordEntity.Results> listData = null;
	private TaskListAdapter listAdapter = null;

	// 页面参数设置
	private Animation animationUp, animationDown;
	/**
	 * Starts true because initUI runs animationUp on taskForm. The handler checks it so repeated
	 * scroll events do not restart the same animation.
	 */
	private boolean isBottomShow = true;

	// 隐藏底部
	private static final int GONE_BOTTOM = 6;
	// 显示底部
	private static final int SHOW_BOTTOM = 5;
	// 界面无内容时，隐藏控件
	private static final int INVISIABLE_VIEW = 8;
	// 执行刷新列表
	private static final int REFRESH_LIST = 9;

	// 页面状态码
	// 初始化
	private static final int ACTION_INIT = 0;
	// 上拉刷新
	private static final int ACTION_UP_REFRESH = 1;
	// 下拉刷新
	private static final int ACTION_DOWN_REFRESH = 2;
	// 同步本地数据库
	public static final int SYNC_DB_ACTION = 10;
	// 通告数据
	private NoticeEntity noticeEntity = null;
	/**
	 * Copied from the tapped notice before its request is sent and read back in the response
	 * callback, so a later notice tap replaces it.
	 */
	private String noticeResult = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yixin_task_activity);
		// The cache manager comes from AppConfig; the AsyncTasks and onResume use it from
		// background threads.
		mDBManager = AppConfig.getDBManager();
		// getStringExtra returns null when the extra is missing, and that null then flows into
		// setAutoType below.
		currentType = getIntent().getStringExtra("category_type");
		// Clearing the saved id makes the first onResume, which follows onCreate, skip the
		// single-task refetch because TextUtils.isEmpty(null) is true.
		mSaveGroupPos = 0;
		mSaveTaskID = null;
		// initUI must run before initExpandedList, which uses expandedList, and before
		// setAutoType, which writes titleTxt.
		initUI();
		initExpandedList();

		// 查询本地数据库内容
		DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
		// Initial load of cache rows 0 to 20 with a cleared list; its onPostExecute then requests
		// the network, showing the progress dialog only when the cache was empty.
		qt.setAccount(accountName);
		qt.setAutoType(currentType);
		qt.setTotalItem(20);
		qt.setOffsetItem(0);
		qt.setClearList(true);
		qt.execute((Void) null);
	}

	/**
	 * Group position of the task last opened from this list; onResume sets it to -1 after a
	 * finished-task reload.
	 */
	private int mSaveGroupPos ;
	/**
	 * Id string of that task, used to build the single-task URL in onResume.
	 */
	private String mSaveTaskID;
	/**
	 * True when the opened task's plan_type was 10; onResume reads it to pick the delayed-reload
	 * branch.
	 */
	private boolean mIsFireTask;

	/**
	 * When a task was opened from this screen, every return refetches that one task from
	 * ongoing-plan/<id>/ and either reloads the whole list or patches the task in place.
	 */
	@Override
	public void onResume() {
		if (mSaveGroupPos >= 0 && !TextUtils.isEmpty(mSaveTaskID)) {
			try {
				// Single-task endpoint, e.g. host + notification/learner/usertask/ongoing-plan/57/
				// for task id 57.
				String refreshUrl = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append(mSaveTaskID).append("/").toString();
				HttpUtils httpUtils = HttpUtils.getInstance();
				httpUtils.get(this, refreshUrl, AppConfig.getToken(), false, false, new IQueryCallback() {
					@Override
					public void callback(String url, Object json, AjaxStatus status) {
						// A null response changes nothing and keeps the saved position, so the
						// next resume tries again.
						if (json != null) {
							Gson gson = new Gson();
							final LearnRecordEntity.Results oneResult = gson
									.fromJson(json.toString(), LearnRecordEntity.Results.class);
							// A ratio of 100 or a status of 3 or 4 takes the full-reload path; any
							// other state replaces just this task in the list.
							if (oneResult.getRatio() == 100 || oneResult.getStatus() == 3 || oneResult.getStatus() == 4) {
								// 任务完成、提交、已提交
								String type = oneResult.getContent().get(0).getType();
								boolean isPlaneTask = false;
								if(type.equals("mobiletask")) {
									isPlaneTask = true;
								}
								// True when the running package equals any of the listed package
								// constants.
								boolean showFireOEM = AppConfig.getPackage().equals(AppConfig.PKG_BASE)
										|| AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.WXY_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.LENOVO_LOS_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.LOOK_AHEAD_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.TREND_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.YSFSD_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.CMBC_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.ESSENCE_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.ISJQC_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.TOBACCO_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
										|| AppConfig.getPackage().equals(AppConfig.TALENT_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.DAMUCHANG_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.SKILLSOFT_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.DFJQKIDS_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.YJY_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.FSPM_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.NDYY_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.JRJR_PACAKGE)
										|| AppConfig.getPackage().equals(AppConfig.PEPPER_LUNCH_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.YIXIN_INVESTING_PACKAGE)
										|| AppConfig.getPackage().equals(AppConfig.WHRHKJ_PACKAGE);
								// A plain reload runs unless all three hold: the task is not a
								// mobiletask, its plan_type was 10, and the package is in the list
								// above.
								if(isPlaneTask || !mIsFireTask || !showFireOEM) {
									// 不是碎片则走原来逻辑
									for (int i = 0; i < listData.size(); i++) {
										expandedList.collapseGroup(i);
									}
									notifyRefreshData();
								} else {
									//是碎片则走自己逻辑
									for (int i = 0; i < listData.size(); i++) {
										expandedList.collapseGroup(i);
									}
									Trace.i("mzw", "the show fire save group position == " + mSaveGroupPos);
									// The saved group position is passed to the adapter with the
									// flag set, and the list is redrawn before the reload starts.
									listAdapter.setShowFireGroupPosition(true, mSaveGroupPos);
									listAdapter.notifyDataSetChanged();
									//延迟刷新
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											notifyRefreshData();
										}
									},500);
								}
								// Clearing the position stops later resumes from refetching this
								// finished task.
								mSaveGroupPos = -1;
								mIsFireTask = false;
							} else {
								// 未完成
								if (mSaveGroupPos >= 0 && mSaveGroupPos < listData.size()
										&& (oneResult.getId() + "").equals(listData.get(mSaveGroupPos).getId() + "")) {
									listData.remove(mSaveGroupPos);
									listData.add(mSaveGroupPos, oneResult);
									listAdapter.setData(listData);
									listAdapter.setShowFire(false);
									listAdapter.notifyDataSetChanged();
								}
								// The cache write runs off the UI thread. The cast assumes the
								// callback delivered a JSONObject.
								new Thread(new Runnable() {
									@Override
									public void run() {
										mDBManager.singleSyncT((JSONObject) json,
												accountName);
									}
								}).start();
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}

	private void initUI() {
		context = this;
		// An empty default means cache and sync calls run under an empty account key when no
		// account is stored.
		accountName = Preferences.getString("account_name", "");
		refreshExpandListView = (PullToRefreshExpandableListView) findViewById(R.id.home_list);
		rlView = findViewById(R.id.task_bottom_ll);
		// 实例化下拉刷新控件
		expandedList = refreshExpandListView.getRefreshableView();
		// 定义返回按钮
		taskBack = (ImageButton) findViewById(R.id.task_back);
		taskBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleTxt = (TextView) findViewById(R.id.task_title);
		allBtn = (ImageButton) findViewById(R.id.all_btn);
		courseBtn = (ImageButton) findViewById(R.id.course_btn);
		examBtn = (ImageButton) findViewById(R.id.exam_btn);
		researchBtn = (ImageButton) findViewById(R.id.research_btn);
		noticeBtn = (ImageButton) findViewById(R.id.notice_btn);
		ifSun = (ImageView) findViewById(R.id.if_sun);
		ifSunTxt = (TextView) findViewById(R.id.if_sun_txt);
		taskForm = (TextView) findViewById(R.id.task_form);
		taskBg = (TextView) findViewById(R.id.task_bg);
		rl = findViewById(R.id.rl);

		// 初始化下拉刷新元素
		inflater = LayoutInflater.from(this);
		// The footer is inflated without a parent and starts visible; dismissRefresh hides it
		// after a load.
		moreFootView = inflater.inflate(R.layout.list_foot_fresh_view, null);
		pagerLl = findViewById(R.id.pager_ll);
		// 手势与动画初始化
		mGestureDetector = new GestureDetector(new MyGestureListener());
		animationUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
		animationDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		// setFillAfter keeps taskForm at each animation's end position instead of snapping back.
		animationUp.setFillAfter(true);
		animationDown.setFillAfter(true);
		// The up animation runs at start to match isBottomShow being true.
		taskForm.startAnimation(animationUp);

		expandedList.setVisibility(View.VISIBLE);
		// The footer is added here, before initExpandedList calls setAdapter, because older
		// Android versions reject addFooterView after an adapter has been set.
		expandedList.addFooterView(moreFootView);
		expandedList.setFooterDividersEnabled(false);
		// 监听下拉列表滚动，执行上拉刷新
		expandedList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer row, so this fires once scrolling stops with the
				// footer itself on screen.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
					if (NetStateService.getState()) {
						// 无加载更多
						if (!loadFinish)
							moreFootView.setVisibility(View.GONE);
						else {
							// More rows load only while the last response had a next URL;
							// otherwise the footer keeps whatever visibility it had.
							if (!TextUtils.isEmpty(nextPage)) {
								moreFootView.setVisibility(View.VISIBLE);
								// Reads the next cache window first, e.g. with 20 rows shown it
								// asks for rows 20 to 40, then onPostExecute requests nextPage.
								DatabaseQueryThread qt = new DatabaseQueryThread(
										ACTION_UP_REFRESH);
								qt.setAccount(accountName);
								qt.setAutoType(currentType);
								qt.setTotalItem(20);
								qt.setOffsetItem(listData.size());
								qt.setClearList(false);
								qt.execute((Void) null);
							}
						}
					} // 网络正常
					else {
						// 移除移动端上拉加载更多操作
						moreFootView.setVisibility(View.GONE);
						Toast.makeText(YIXIN_TaskActivity.this,
								ralrano.core.R.string.common_network_disable,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 隐藏无内容提示
		rl.setVisibility(View.GONE);
		// 下拉刷新控件初始化
		refreshExpandListView.setPullToRefreshEnabled(true);
		// Only pull-down is handled; the pull-up callback is empty because loading more comes from
		// the scroll listener.
		refreshExpandListView
				.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						if (NetStateService.getState()) {
							// A pull while a query is running is completed at once rather than
							// starting a second load.
							if (!loadFinish)
								refreshExpandListView.onRefreshComplete();
							else {
								// 更新最后项
								String label = DateUtils.formatDateTime(
										YIXIN_TaskActivity.this,
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								// Stamps the pull header with the current date and time before the
								// reload begins.
								refreshExpandListView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								// 开启同步线程
								Log.v("sstemp", "begin query local");
								// A pull-down rereads cache rows 0 to 20 into a cleared list, then
								// fetches the first page from the server.
								DatabaseQueryThread qt = new DatabaseQueryThread(
										ACTION_DOWN_REFRESH);
								qt.setAccount(accountName);
								qt.setAutoType(currentType);
								qt.setTotalItem(20);
								qt.setOffsetItem(0);
								qt.setClearList(true);
								qt.execute((Void) null);
							}
						} else {
							// Without a network the spinner is stopped at once and a toast is
							// shown, so the list stays as it was.
							refreshExpandListView.onRefreshComplete();
							Toast.makeText(YIXIN_TaskActivity.this,
									ralrano.core.R.string.common_network_disable,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
					}
				});
		// 设置底部手势监控
		expandedList.setOnTouchListener(new OnTouchListener() {
			// Returning false leaves scrolling and clicks to the list; the detector only watches
			// the events.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// 事件绑定
		allBtn.setOnClickListener(this);
		courseBtn.setOnClickListener(this);
		examBtn.setOnClickListener(this);
		researchBtn.setOnClickListener(this);
		noticeBtn.setOnClickListener(this);
		// taskForm toggles pagerLl and taskBg hides it; both are handled in onClick.
		taskForm.setOnClickListener(this);
		taskBg.setOnClickListener(this);

	}

	private void initExpandedList() {
		// The adapter is given this same list object, so later clear and addAll calls on listData
		// change what the adapter holds.
		listData = new ArrayList<Results>();
		listAdapter = new TaskListAdapter(this, listData);
		if (expandedList != null) {
			expandedList.setAdapter(listAdapter);
		}

		//事项点击事件
		expandedList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Position, id and flag are saved before navigating so onResume can refetch this
				// task when the user returns.
				mSaveTaskID = listData.get(groupPosition).getId() + "";
				mSaveGroupPos = groupPosition;
                int planType = listData.get(groupPosition).getPlan_type();
                Log.v("sample","planType:" + planType);
                // Only a plan_type of exactly 10 sets mIsFireTask.
                if(planType == 10) {
                    mIsFireTask = true;
                }else{
                    mIsFireTask = false;
                }
                
				List<ResultContents> contents = listData.get(groupPosition).getContent();
				// order_control is a string; only the literal "true" turns on sequential order.
				String orderControl = listData.get(groupPosition).getOrder_control();

				Trace.e("mzw", "get order control == " +orderControl);

				int task = listData.get(groupPosition).getTask();
				ResultContents content = contents.get(childPosition);
				// With order control on, any child after the first opens only when the child
				// before it has status 3. For example, tapping child 2 while child 1 has status 1
				// shows a toast instead of navigating.
				if("true".equals(orderControl) && childPosition > 0) {
					
					ResultContents contentLast = contents.get(childPosition - 1);
					int statusLast = contentLast.getStatus();
					if(3 != statusLast) {
						Toast.makeText(YIXIN_TaskActivity.this,
								ralrano.core.R.string.task_control_ture_worn,
								Toast.LENGTH_SHORT).show();
					} else {
						//跳转到对应内容
						Go2Other(content, groupPosition, task);
					}

				} else {
					//跳转到对应内容
					Go2Other(content, groupPosition, task);
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
		// 折叠组（任务）点击处理
		expandedList.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {


                boolean ret = false;
                
                //mobiletask类型直接打开编辑界面，其余类型按默认方式展开
                String type = null;
                try{
                    type =  listData.get(groupPosition).getContent().get(0).getType();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // A mobiletask group opens the plan edit screen instead of expanding, saving the
                // same onResume state as a child click.
                if("mobiletask".equals(type)) {
                    mSaveGroupPos = groupPosition;
                    mSaveTaskID = listData.get(groupPosition).getId() + "";
                    if(listData.get(groupPosition).getPlan_type() == 10) {
                        mIsFireTask = true;
                    }else{
                        mIsFireTask = false;
                    }
                    // 打开计划任务编辑界面
                    Intent intent = new Intent("ralrano.midh.plantask.edit");
                    // Passes the task through the intent as Serializable, so Results must
                    // implement Serializable or the cast throws.
                    intent.putExtra("results", (Serializable) listData.get(groupPosition));
                    startActivity(intent);
                    ret = true;
                }

				// false lets the list expand the group as usual; true suppresses the expand.
				return ret;
			}
		});
		// 展开折叠组（任务）的提示
		expandedList.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				List<ResultDepends> depends = listData.get(groupPosition)
						.getDepends();
				String wornText = "";
				boolean canGo = true;
				// invalid is compared as a string; only "true" marks the task.
				String invalid = listData.get(groupPosition).getInvalid();
				
				boolean isInvalid = false;
				
				// "isInvalid" is true when the task is marked invalid. Such a group is collapsed
				// right after it expands.
				if("true".equals(invalid)) {
					isInvalid = true;
				}
				
				if(isInvalid) {
					// Only the index equal to groupPosition matches, so this undoes just the
					// expand that triggered the callback.
					for (int i = 0; i < listData.size(); i++) {
						if (groupPosition == i) {
							expandedList.collapseGroup(i);
						}
					}
					Toast.makeText(YIXIN_TaskActivity.this,
							getString(ralrano.core.R.string.task_has_invalid),
							Toast.LENGTH_SHORT).show();
					
				} else { 
					// Any dependency whose status is not 3 blocks the expand. wornText keeps the
					// last unfinished one, so for statuses A=3, B=1, C=2 the message names C.
					if (depends != null && depends.size() > 0) {
						for (int l = 0; l < depends.size(); l++) {
							ResultDepends depend = depends.get(l);
							if (3 != depend.getStatus()) {
								wornText = depend.getName();
								canGo = false;
							}
						}
					}
					// 不可操作
					if (!canGo) {
						for (int i = 0; i < listData.size(); i++) {
							if (groupPosition == i) {
								expandedList.collapseGroup(i);
							}
						}
						StringBuffer str = new StringBuffer();
						String currentTaskName = listData.get(groupPosition)
								.getTitle();
						// Builds a message that names the current task in << >>, then the
						// task_do_first text, then the blocking dependency in << >>, then the
						// task_not_finished text.
						str.append("<<").append(currentTaskName).append(">>")
								.append(getString(ralrano.core.R.string.task_do_first))
								.append("<<").append(wornText).append(">>")
								.append(getString(ralrano.core.R.string.task_not_finished));
						Toast.makeText(YIXIN_TaskActivity.this,
								str.toString(), Toast.LENGTH_LONG).show();
						str.setLength(0);
					} else {
						// 折叠其他展开项
						for (int i = 0; i < listData.size(); i++) {
							if (groupPosition != i) {
								expandedList.collapseGroup(i);
							}
						} 
					}
				}
			}
		});
	}

	// 处置颗粒各种类型任务的跳转
	protected void Go2Other(ResultContents content, int groupPosition, int task) {
		// Routes by the content's type string; a null content or an unmatched type does nothing.
		if (content != null) {
			String type = content.getType();
			if ("course".equals(type)) {
				// 进入课程
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("task_id", "" + listData.get(groupPosition).getId());
				bundle.putString("account_name", accountName);
				bundle.putString("course_id", "" + content.getId());
				// from_record is always false when the course is opened from this task list.
				bundle.putBoolean("from_record", false);
				bundle.putString("big_cover", content.getContent()
						.getBig_cover());
				bundle.putString("description", content.getContent()
						.getDescription());
				bundle.putString("course_name", content
						.getContent().getName());
				intent.putExtras(bundle);
				intent.setClass(this, CourseDetailActivity.class);
				startActivity(intent);
			} else if ("exam".equals(type)) {
				// 跳转到考试提示
				if (content.getContent().getLeft_spent_time() > 0) {
					// An exam opens only when left_spent_time is above zero. Then ratio 100 shows
					// the passed toast and content status 1 shows the reviewing toast, checked in
					// that order; anything else shows the confirmation dialog.
					if (content.getRatio() == 100) {
						Toast.makeText(this, ralrano.core.R.string.task_exam_has_pass,
								Toast.LENGTH_LONG).show();
					} else if (1 == (content.getContent().getStatus())) {
						Toast.makeText(this, ralrano.core.R.string.task_exam_reviewing,
								Toast.LENGTH_SHORT).show();
					} else {
						showWornDialog(content);
					}
				} else {
					Toast.makeText(this, ralrano.core.R.string.task_exam_worn,
							Toast.LENGTH_SHORT).show();
				}

			} else if ("survey".equals(type)) {
				// 进入调研
				Intent intent = new Intent();
				// Surveys open in TestDetailOfflineActivity with exam_type survey; exams reach the
				// same screen with exam_type test through showWornDialog.
				Bundle bundle = new Bundle();
				bundle.putString("exam_id", "" + content.getContent().getId());
				bundle.putString("exam_result", ""
						+ content.getContent().getSurvey_result());
				bundle.putString("exam_type", "survey");
				intent.putExtras(bundle);
				intent.setClass(this, TestDetailOfflineActivity.class);
				startActivity(intent);
			} else if ("notice".equals(type)) {
				// Saved to the field so the response callback can put it in the notice bundle.
				noticeResult = content.getContent().getNotice_result() + "";
				final int noticeId = content.getContent().getId();
				// Notice URL is host + URL_ACTION_NOTICE + id + /?task= + the task number, e.g.
				// .../42/?task=7.
				String getNoticeUrl = new StringBuilder(
						String.valueOf(AppConfig.getHost() + AppHttpUrls.URL_ACTION_NOTICE)).append(noticeId)
						.append("/?task=").append(task).toString();
				// This request takes the token from Preferences; the other requests in this class
				// use AppConfig.getToken.
				String token = Preferences.getString("token",
						"");
				HttpUtils httpUtils = HttpUtils.getInstance();
				httpUtils.get(this, getNoticeUrl, token, true, true,
						new IQueryCallback() {
							@Override
							public void callback(String url,
									Object json, AjaxStatus status) {
								Log.v("sample", "json:" + json);
								// A status code of -101 shows the network-disabled alert instead
								// of reading the body.
								if (status.getCode() == -101) {
									showAlertDialog(ralrano.core.R.string.common_network_disable);
								} else {
									// A null body with any other status is reported as a deleted
									// notice.
									if (json != null) {
										Gson gson = new Gson();
										noticeEntity = gson.fromJson(
												json.toString(),
												NoticeEntity.class);
										if (noticeEntity != null) {
											// 通告跳转
											Bundle bundle = new Bundle();
											bundle.putSerializable(
													"notice_entity",
													noticeEntity);
											bundle.putString(
													"notice_result",
													noticeResult);
											bundle.putString(
													"notice_id",
													noticeId + "");
											bundle.putString(
                                                            "notice_task",
                                                            task + "");
											// The notice screen is opened through an implicit
											// action string rather than a class.
											Intent intent = new Intent(
													"ralrano.midh.action.notice.edit");
											intent.putExtras(bundle);
											startActivity(intent);
										} else {
											// 没有数据
											showAlertDialog(ralrano.core.R.string.learn_record_nodata_tip);
										}
									} else {
										showAlertDialog(ralrano.core.R.string.act_notice_has_deleted);
									}
								}
							}
						});
			} else if ("applysystem".equals(type)) {
				// 进入报名详情
				Intent intent = new Intent();
				// Sign-up items pass the task id and the sign-up content id to TaskAttendActivity.
				Bundle bundle = new Bundle();
				bundle.putString("task_id", "" + listData.get(groupPosition).getId());
				bundle.putString("apply_system_id", ""
						+ content.getContent().getId());
				intent.putExtras(bundle);
				intent.setClass(this, TaskAttendActivity.class);
				startActivity(intent);
			} else if ("livecourse".equals(type)) {
				// 进入直播详情
				Intent intent = new Intent();
				// Live items pass the task id and the live course id to CoursVideoActivity.
				Bundle bundle = new Bundle();
				bundle.putString("task_id", "" + listData.get(groupPosition).getId());
				bundle.putString("live_course_id", ""
						+ content.getContent().getId());
				intent.putExtras(bundle);
				intent.setClass(this, CoursVideoActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// 事项类型切换
		if (id == R.id.all_btn) {
			// Each filter button reloads the same way onCreate does: ACTION_INIT, offset 0, 20
			// rows, list cleared. setAutoType also updates the title.
			currentType = TYPE_ALL;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
		} else if (id == R.id.course_btn) {
			currentType = TYPE_COURSE;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
		} else if (id == R.id.exam_btn) {
			currentType = TYPE_EXAM;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
		} else if (id == R.id.research_btn) {
			currentType = TYPE_SURVEY;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
		} else if (id == R.id.notice_btn) {
			currentType = TYPE_NOTICE;
			DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
			qt.setAccount(accountName);
			qt.setAutoType(currentType);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute((Void) null);
		} else if (id == R.id.task_form) {
			// taskForm toggles pagerLl between VISIBLE and GONE.
			if (pagerLl.getVisibility() == View.VISIBLE) {
				pagerLl.setVisibility(View.GONE);
			} else {
				pagerLl.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.task_bg) {
			pagerLl.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches one page and, on a usable response, hands it to the cache sync. clearList, offset
	 * and total are passed through unchanged so the sync thread knows which cache window to
	 * re-read.
	 */
	private void getNetData(final boolean showDialog, final String url,
			final boolean clearList, final String autoType,
			final int offsetItem, final int totalItem) {

		Log.v("sstemp", "begin request network,url == "
				+ url);

		
		// An empty url, as when nextPage is empty, just ends the refresh without a request.
		if(TextUtils.isEmpty(url)) {
			dismissRefresh();
		} else {
			// 网络请求获取数据
			HttpUtils httpUtils = HttpUtils.getInstance();
			httpUtils.get(this, url, AppConfig.getToken(), showDialog, true,
					new IQueryCallback() {
						@Override
						public void callback(String url, Object json,
								AjaxStatus status) {

							// A 401 sends the user to log in again; the refresh spinner and
							// loadFinish are left unchanged.
							if (401 == status.getCode()) {
								GeneralTools
										.loginWhenTokenExpired(YIXIN_TaskActivity.this);
							} else {

								Log.v("sstemp", "net res:"
										+ json);
								// 无网络数据
								if (json == null) {
									// With no body, the sad-face panel appears only when nothing
									// is listed; rows already loaded from the cache stay on
									// screen.
									dismissRefresh();
									if (listData.size() == 0) {
										rl.setVisibility(View.VISIBLE);
										expandedList.setVisibility(View.INVISIBLE);
										ifSun.setBackgroundResource(R.drawable.sad_bg);
										ifSunTxt.setText(ralrano.core.R.string.get_data_fail);
									}
								} else {
									// 解析网络数据
									Gson gson = new Gson();
									LearnRecordEntity entity = gson.fromJson(
											json.toString(),
											LearnRecordEntity.class);
									if (entity != null) {
										// 更新网络数据总项目数
										taskNum = entity.getCount();
										// 更新侧滑
										if (TYPE_ALL.equals(autoType)) {
											// 返回事务数量
											OnTaskCountChangeListener listener = ((OnTaskCountChangeListener) MPSMenuFragment.listeners.getListener());
											listener.onTaskCountChanged(taskNum);
										}
										// 无数据
										if (entity.getCount() == 0) {
											// 加载进度设置
											dismissRefresh();
											// A zero count shows the all-done panel, empties the
											// list and deletes this account's cached rows for the
											// type.
											rl.setVisibility(View.VISIBLE);
											expandedList
													.setVisibility(View.INVISIBLE);
											ifSun.setBackgroundResource(R.drawable.smile_bg);
											ifSunTxt.setText(ralrano.core.R.string.finish_all_task);
											listData.clear();
											// 删除事项
											if (mDBManager != null) {
												mDBManager.deleteT(accountName,
														autoType);
											}
										} else {
											// 获取服务端等待项数
											rl.setVisibility(View.GONE);
											// The list is shown before the sync runs, so cached
											// rows stay visible until DatabaseSyncThread swaps
											// them.
											expandedList
													.setVisibility(View.VISIBLE);
											// 获取下一项url地址
											if (TextUtils.isEmpty(entity
													.getNext())) {
												// A missing next link is stored as an empty string,
												// which stops further scroll-to-bottom loads.
												nextPage = "";
											} else {
												nextPage = entity.getNext();
											}
											// 执行同步
											Message msg = new Message();
											// The body travels as a string in the message Bundle
											// and is parsed again in the handler. The spinner is
											// not cleared here; DatabaseSyncThread calls
											// dismissRefresh when it finishes.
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
										// 加载进度设置
										dismissRefresh();
									}
								}
							}
						}
					});
		}
	}

	// 刷新页面
	public void notifyRefreshData() {
		// Posts REFRESH_LIST so the refetch starts from the handler, on the thread that created
		// it.
		handler.sendEmptyMessage(REFRESH_LIST);
	}

	/**
	 * Row count to refetch: the larger of the current list size and 20. For example, 35 rows gives
	 * count=35 and 12 rows gives count=20. It keeps its previous value if listData is null.
	 */
	static int itemSize;
	/**
	 * Refetches everything currently shown in one request, sized by itemSize, and replaces the
	 * list through a cleared sync from offset 0.
	 */
	public void refreshScreenAfterRatioSubmit() {
		String url;
		if (listData != null) {
			if (listData.size() > 20) {
				itemSize = listData.size();
			} else {
				itemSize = 20;
			}
		}
		// URL choice matches setAutoType, except that count is itemSize instead of a fixed 20.
		if (TYPE_ALL.equals(currentType)) {
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?count=").append(itemSize).toString();
		} else if (TYPE_SURVEY.equals(currentType)) {
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?content=survey&count=").append(itemSize)
					.toString();
		} else if (TYPE_EXAM.equals(currentType)) {
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?content=exam&count=").append(itemSize).toString();
		} else if (TYPE_COURSE.equals(currentType)) {
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?content=course&count=").append(itemSize)
					.toString();
		} else if (TYPE_NOTICE.equals(currentType)) {
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?content=notice&count=").append(itemSize)
					.toString();
		} else if (TYPE_APPLY_SYSTEM.equals(currentType)) {
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?content=applysystem&count=").append(itemSize)
					.toString();
		} else {
			// Any unlisted type is sent as a category filter.
			url = new StringBuilder(String.valueOf(AppConfig.getHost()))
					.append("notification/learner/usertask/ongoing-plan/")
					.append("?count=").append(itemSize).append("&category=")
					.append(currentType).toString();
		}
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.get(this, url, AppConfig.getToken(), false, false,
				new IQueryCallback() {
					@Override
					public void callback(String url, Object json,
							AjaxStatus status) {
						// A 401 sends the user to log in again, as in getNetData.
						if (401 == status.getCode()) {
							GeneralTools
									.loginWhenTokenExpired(YIXIN_TaskActivity.this);
						} else {
							// 无网络数据
							if (json == null) {
								// No body ends the spinner; the list keeps its current rows.
								dismissRefresh();
							} else {
								// 解析网络数据
								Gson gson = new Gson();
								LearnRecordEntity entity = gson
										.fromJson(json.toString(),
												LearnRecordEntity.class);
								// Unlike getNetData, this path checks neither the count nor the
								// next link, so nextPage and the empty-state panel are left as
								// they were.
								if (entity != null) {
									// 执行同步
									Message msg = new Message();
									msg.what = SYNC_DB_ACTION;
									Bundle bundle = msg.getData();
									bundle.putString("json", json.toString());
									bundle.putString("autoType", currentType);
									bundle.putInt("offsetItem", 0);
									bundle.putInt("totalItem", itemSize);
									// clearList true with offset 0 and total itemSize makes the
									// sync re-read the whole visible range from the start.
									bundle.putBoolean("clearList", true);
									handler.sendMessage(msg);
									// 加载进度设置
									dismissRefresh();
								}
							}
						}
					}
				});
	}

	// 事件参数类
	Handler handler = new Handler() {
		// The handler is created on the main thread, so every message, including SYNC_DB_ACTION
		// sent from network callbacks, runs on the UI thread, where the AsyncTasks below are
		// started.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_BOTTOM:
				// Shows both bars and slides taskForm up only if they are currently hidden.
				if (!isBottomShow) {
					isBottomShow = true;
					taskForm.setVisibility(View.VISIBLE);
					rlView.setVisibility(View.VISIBLE);
					taskForm.startAnimation(animationUp);
				}
				break;
			case GONE_BOTTOM:
				// Slides taskForm down, then 200 ms later INVISIABLE_VIEW sets both bars to GONE
				// once the slide has played.
				if (isBottomShow) {
					isBottomShow = false;
					taskForm.startAnimation(animationDown);
					handler.sendEmptyMessageDelayed(INVISIABLE_VIEW, 200);
				}
				break;
			case INVISIABLE_VIEW:
				taskForm.setVisibility(View.GONE);
				rlView.setVisibility(View.GONE);
				break;
			case REFRESH_LIST:
				// 刷新页面
				refreshScreenAfterRatioSubmit();
				break;
			// Unpacks the values getNetData or refreshScreenAfterRatioSubmit packed and starts the
			// cache sync with them.
			case SYNC_DB_ACTION:
				Bundle bundle = msg.getData();
				String json = bundle.getString("json");
				String autoType = bundle.getString("autoType");
				int offsetItem = bundle.getInt("offsetItem");
				int totalItem = bundle.getInt("totalItem");
				boolean clearList = bundle.getBoolean("clearList");
				JSONObject jsonObj = null;
				try {
					// A body that cannot be parsed leaves jsonObj null, and no sync starts.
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
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 查询本地数据库，返回后更新UI并请求网络数据
	 * 
	 */
	class DatabaseQueryThread extends
			AsyncTask<Void, List<LearnRecordEntity.Results>, List<LearnRecordEntity.Results>> {
		// 页面参数
		private String account;
		/**
		 * Stored for the cache query; setAutoType also derives url and the title from it.
		 */
		private String autoType;
		/**
		 * Row count for the cache window, default 20.
		 */
		private int totalItem = 20;
		private int offsetItem = 0;
		/**
		 * First-page URL built by setAutoType; ACTION_INIT and ACTION_DOWN_REFRESH request it,
		 * while ACTION_UP_REFRESH requests nextPage.
		 */
		private String url;
		private boolean clearList = false;

		/**
		 * One of ACTION_INIT, ACTION_UP_REFRESH or ACTION_DOWN_REFRESH; it picks which network
		 * request follows the cache read.
		 */
		private int actionType;

		public DatabaseQueryThread(int actionType) {
			this.actionType = actionType;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		/**
		 * Also sets the title text, so it must be called on the UI thread. The URL always asks for
		 * count=20, whatever setTotalItem receives.
		 */
		public void setAutoType(String autoType) {
			this.autoType = autoType;
			// 包装url
			if (TYPE_ALL.equals(autoType)) {
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?count=20").toString();
				titleTxt.setText(ralrano.core.R.string.task_title_bar_title);
			} else if (TYPE_SURVEY.equals(autoType)) {
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?content=survey&count=20").toString();
				titleTxt.setText(ralrano.core.R.string.task_title_bar_surveys);
			} else if (TYPE_EXAM.equals(autoType)) {
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?content=exam&count=20").toString();
				titleTxt.setText(ralrano.core.R.string.task_title_bar_exams);
			} else if (TYPE_COURSE.equals(autoType)) {
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?content=course&count=20").toString();
				titleTxt.setText(ralrano.core.R.string.task_title_bar_course);
			} else if (TYPE_NOTICE.equals(autoType)) {
				titleTxt.setText(ralrano.core.R.string.task_title_bar_notices);
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?content=notice&count=20").toString();
			} else if (TYPE_APPLY_SYSTEM.equals(autoType)) {
				titleTxt.setText(ralrano.core.R.string.task_attend_bar_title);
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?content=applysystem&count=20").toString();
			} else {
				// An unknown type is shown as the raw title string and sent as category=.
				titleTxt.setText(autoType);
				url = new StringBuilder(String.valueOf(AppConfig.getHost()))
						.append("notification/learner/usertask/ongoing-plan/")
						.append("?count=20").append("&category=")
						.append(autoType).toString();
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
			// Clearing loadFinish here blocks overlapping loads until dismissRefresh runs.
			super.onPreExecute();
			// 标记正在加载
			loadFinish = false;
		}

		@Override
		protected List<LearnRecordEntity.Results> doInBackground(Void... params) {
			List<LearnRecordEntity.Results> results = null;
			try {
				// The window is passed as the string offset,total, e.g. 20,20 for the second page
				// of 20.
				results = mDBManager.queryT(account, autoType, offsetItem + ","
						+ totalItem);
			} catch (Exception e) {
				// A failed query returns null instead of throwing.
				e.printStackTrace();
			}

			return results;
		}

		@Override
		protected void onPostExecute(List<LearnRecordEntity.Results> results) {
			super.onPostExecute(results);
			try {
				// The rows are placed in the list before the network call, so cached data appears
				// at once.
				pagerLl.setVisibility(View.GONE);
				if (clearList) {
					listData.clear();
				}
				listData.addAll(results);
				listAdapter.setData(listData);
				// 刷新页面
				listAdapter.setShowFire(false);
				listAdapter.notifyDataSetChanged();
				rl.setVisibility(View.GONE);
				expandedList.setVisibility(View.VISIBLE);
				switch (actionType) {
				case ACTION_INIT:
					// 有查询结果，暂不显示进度
					if (results != null && results.size() > 0) {
						// If the cache had rows, the request runs without the progress dialog; if
						// not, the else branch below shows it while waiting.
						getNetData(false, url, true, autoType, offsetItem,
								totalItem);
					} else { // 数据库无内容，执行等待
						// 开启网络同步线程
						getNetData(true, url, true, autoType, offsetItem,
								totalItem);
					}
					break;
				// 上拉改变偏移量，不清空列表
				case ACTION_UP_REFRESH:
					// 更新页面参数
					if (results != null) {
						// 更新数据
						if (results.size() > 0) {
							// If the cache returned more rows, the sync re-reads everything from
							// offset 0 up to the new list size into a cleared list. For example,
							// 20 rows plus 20 cached gives a 0,40 window. With no cached rows, the
							// sync appends the original window instead.
							getNetData(false, nextPage, true, autoType, 0,
									listData.size());
						} else {
							getNetData(false, nextPage, false, autoType,
									offsetItem, totalItem);
						}
					}
					break;
				// 下拉刷新 清空数据
				case ACTION_DOWN_REFRESH:
					// 开启网络同步线程
					getNetData(false, url, true, autoType, offsetItem,
							totalItem);
					break;
				}
				// Called after all work is done; the task has already passed doInBackground by
				// this point.
				cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同步json数据到本地数据库
	 * 
	 */
	class DatabaseSyncThread
			extends
			AsyncTask<Void, List<LearnRecordEntity.Results>, List<LearnRecordEntity.Results>> {
		// 页面参数
		private String account;
		private String autoType;
		private int totalItem = 20;
		private int offsetItem = 0;
		private boolean clearList = false;
		/**
		 * Parsed response body that doInBackground writes to the cache before re-reading it.
		 */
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
		protected List<LearnRecordEntity.Results> doInBackground(Void... params) {
			// Writing and then querying in the same background call means the rows shown reflect
			// the data just synced.
			List<LearnRecordEntity.Results> results = null;
			try {
				// 同步数据
				mDBManager.syncT(jsonObj, account, autoType);
				// 查询数据
				results = mDBManager.queryT(account, autoType, offsetItem + ","
						+ totalItem);
			} catch (Exception e) {
				// A failure in either step leaves results null, so onPostExecute only ends the
				// refresh.
				e.printStackTrace();
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<LearnRecordEntity.Results> results) {
			super.onPostExecute(results);
			if (results != null) {
				// Rows are added to the list only when the re-read found some; clearList decides
				// whether they replace the list or are appended.
				if (results.size() > 0) {
					if (clearList) {
						listData.clear();
					}
					listData.addAll(results);
					listAdapter.setData(listData);
					// 刷新页面
					listAdapter.setShowFire(false);
					listAdapter.notifyDataSetChanged();
				} else {
					// 没有进行中内容
					rl.setVisibility(View.VISIBLE);
					// Nothing left after the sync shows the all-done panel and deletes the cached
					// rows for this type.
					expandedList.setVisibility(View.INVISIBLE);
					ifSun.setBackgroundResource(R.drawable.smile_bg);
					ifSunTxt.setText(ralrano.core.R.string.finish_all_task);
					// 清空本地数据
					if (mDBManager != null) {
						mDBManager.deleteT(accountName, autoType);
					}
				}
			}
			Log.v("sstemp", "sync success close progress");
			// Every sync ends the spinner and hides the footer, and dismissRefresh sets loadFinish
			// back to true.
			dismissRefresh();
			cancel(true);
		}
	}

	/**
	 * 监听列表滑动手势
	 * 
	 */
	class MyGestureListener implements OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Only onScroll acts. Every callback returns false, so the detector never consumes
			// events meant for the list.
			Trace.i("mzw", "on down");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Trace.i("mzw", "on fling");
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Trace.i("mzw", "on long press");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Compares the y of the first touch with the current y: a finger moving up hides the
			// bottom bar and a finger moving down shows it. Equal values do neither.
			if (e1 != null && e2 != null) {
				float y1 = e1.getY();
				float y2 = e2.getY();
				if (y1 > y2) {
					// 向上滚动,隐藏
					if (isBottomShow) {
						handler.sendEmptyMessage(GONE_BOTTOM);
					}
				}
				if (y1 < y2) {
					// 向下滚动时候显示
					if (!isBottomShow) {
						handler.sendEmptyMessage(SHOW_BOTTOM);
					}
				}
			}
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

	protected void showWornDialog(ResultContents content) {
		// left_spent_time and score are both shown in the confirmation message.
		int examLeftTime = content.getContent().getLeft_spent_time();
		int score = content.getContent().getScore();
		String message = "";
		// A value of exactly 255 uses the task_exam_unlimited text; any other value is formatted
		// into task_exam_description, e.g. 3 goes into that template, and the score text is
		// appended.
		if (255 == examLeftTime) {
			message = new StringBuilder(getResources().getString(
					ralrano.core.R.string.task_exam_unlimited)).append(
					String.format(
							getString(ralrano.core.R.string.task_exam_socre),
							score)).toString();
		} else {
			message = new StringBuilder(String.format(
					getString(ralrano.core.R.string.task_exam_description),
					content.getContent().getLeft_spent_time())).append(
							String.format(
									getString(ralrano.core.R.string.task_exam_socre),
									score)).toString();
		}
		// The confirm button opens the exam and the cancel button only closes the dialog.
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.task_exam_tip);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// 去考试界面
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("exam_id", ""
								+ content.getContent().getId());
						// The screen is opened with exam_type test, unlike the survey path, which
						// uses survey.
						bundle.putString("exam_type", "test");
						bundle.putString("exam_result", ""
								+ content.getContent().getExam_result());
						intent.putExtras(bundle);
						intent.setClass(YIXIN_TaskActivity.this,
								TestDetailOfflineActivity.class);
						startActivity(intent);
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

	// 加载进度设置
	private void dismissRefresh() {
		// Resets every loading indicator: the pull spinner, the footer and loadFinish.
		refreshExpandListView.onRefreshComplete();
		moreFootView.setVisibility(View.GONE);
		// Setting this to true lets pull-down and scroll-to-bottom loads start again.
		loadFinish = true;
	}

	/**
	 * Broadcasts update_slider with the task count and flags for the content types present in the
	 * list.
	 */
	protected void freshSlider() {
		try {
			boolean ifHasExam = false;
			boolean ifHasApply = false;
			boolean ifHasNotice = false;
			boolean ifHasCourse = false;

			boolean fromApply = false;
			boolean fromAll = false;
			// Only all and applysystem change the flags; every other type sends them all as false.
			// A null currentType throws here, and the catch skips the broadcast.
			if (currentType.equals(TYPE_APPLY_SYSTEM)) {
				fromApply = true;
			} else if (currentType.equals(TYPE_NOTICE)) {

			} else if (currentType.equals(TYPE_EXAM)) {

			} else if (currentType.equals(TYPE_COURSE)) {

			} else if (currentType.equals(TYPE_ALL)) {
				fromAll = true;
			}
			Intent intent = new Intent("update_slider");
			Bundle bundle = new Bundle();
			if (fromAll) {
				// For all, every content item of every loaded task is checked, so a single exam
				// anywhere sets IF_HAS_EXAM.
				for (int i = 0; i < listData.size(); i++) {
					List<ResultContents> contents = listData.get(i)
							.getContent();
					for (int j = 0; j < contents.size(); j++) {
						String type = contents.get(j).getType();
						if ("exam".equals(type)) {
							ifHasExam = true;
						} else if ("applysystem"
								.equals(type)) {
							ifHasApply = true;
						} else if ("notice".equals(type)) {
							ifHasNotice = true;
						} else if ("course".equals(type)) {
							ifHasCourse = true;
						}
					}
				}
			} else if (fromApply) {
				// For applysystem, any loaded row counts as having sign-ups.
				if (listData.size() > 0) {
					ifHasApply = true;
				}
			}
			bundle.putInt("fresh_num", taskNum);
			bundle.putBoolean(IF_HAS_EXAM, ifHasExam);
			bundle.putBoolean(IF_HAS_APPLY, ifHasApply);
			bundle.putBoolean(IF_HAS_NOTIC, ifHasNotice);
			bundle.putBoolean(IF_HAS_COURSE, ifHasCourse);
			intent.putExtras(bundle);
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 监听返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		// 默认返回
		return super.onKeyDown(keyCode, event);
	}

	// 显示提示框
	private void showAlertDialog(int resId) {
		// One-button dialog with a generic title, used by the notice request for the network,
		// no-data and deleted cases.
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(resId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
}
