/*
 * Shows the account's finished learning tasks (every request asks for status=2) in a
 * pull-to-refresh expandable list that can be narrowed by category, by content type or, for some
 * packages, by a search keyword; a bottom bar that slides away holds the filter buttons. Most
 * loads read the local cache first. A DatabaseQueryThread reads cached rows from the
 * CacheDBManager and shows them, then getNetData fetches the server page and posts its JSON
 * through the handler as SYNC_DB_ACTION. A DatabaseSyncThread then merges that page into the cache
 * and reads back the rows that are shown. The fragment, its tasks and its listeners share
 * listData, nextPage, mCurrentUrl, the current filter fields and the static loadFinish flag, which
 * stops a new page load while a query runs. onActivityCreated must build BASE_URL and SEARCH_URL
 * and run initUI before the first query, because that query reads accountName and fills listData
 * and the adapter.
 */
package com.android.gikoomlp.phone.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.android.gikoomlp.phone.TestResultActivity;
import com.android.gikoomlp.phone.adapter.CategoryListAdapter;
import com.android.gikoomlp.phone.adapter.CuntomPagerAdapter;
import com.android.gikoomlp.phone.adapter.LearnRecordAdapter;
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
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.oem.ui.PYCF_MainPager;
import com.ralrano.model.main.MPSMainPager;
import com.google.gson.Gson;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;
import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the content-type buttons on the form page and the three bar views
 * all go through onClick, which tells them apart by view id.
 */
@SuppressLint("HandlerLeak")
public class LearnRecordFragment extends Fragment implements View.OnClickListener {

	/**
	 * Assigned this instance in initUI; because the field is static it holds whichever instance
	 * was initialised last, not one per fragment.
	 */
	public static Fragment context = null;    
    /**
     * Content type strings that the child-click listener compares with ResultContents.getType();
     * the course, exam, survey and notice values also act as search keys for the local cache when
     * a type button is pressed.
     */
    public static final String TYPE_COURSE = "course";
    public static final String TYPE_EXAM = "exam";
    public static final String TYPE_NOTICE = "notice";
    public static final String TYPE_SURVEY = "survey";
    public static final String TYPE_APPLY_SYSTEM = "applysystem";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_LIVE_COURSE = "livecourse";
    public static final String TYPE_ALL = "all";
    
    private static final String LEARN_RECORD_SCHEME = "settings";
    private static final String LEARN_RECORD_AUTHORITY = "learnrecord";
    public static final Uri TLEARN_RECORD_URI = new Uri.Builder().scheme(
            LEARN_RECORD_SCHEME).authority(LEARN_RECORD_AUTHORITY).build();
    
    /**
     * Codes for handler's Message.what. The values 0 and 1 are also used by the ACTION_* codes,
     * which causes no clash: ACTION_* values only ever reach DatabaseQueryThread.actionType.
     */
    public static final int SYNC_DB_ACTION = 1;	
	private static final int REFRESH_LIST = 0;	
	private static final int SHOW_BOTTOM = 4;	
	private static final int GONE_BOTTOM = 5;	
	private static final int INIT_TYPE_LIST = 7;	
	/**
	 * Tell DatabaseQueryThread.onPostExecute what to fetch after the local read.
	 * ACTION_DOWN_REFRESH is the load-more fired at the list bottom, and ACTION_UP_REFRESH is the
	 * pull-down refresh.
	 */
	private static final int ACTION_DOWN_REFRESH = 3;
	private static final int ACTION_UP_REFRESH = 2;
	private static final int ACTION_SEARCH = 1;
	private static final int ACTION_INIT = 0;
	
	/**
	 * Name of the SharedPreferences file that keeps the last category JSON for each account, keyed
	 * by account name, so the category grid can be built before the network answers.
	 */
	private static final String CUSTOM_PREF_NAME = "records_pref_type_name";
	
    public static final String TAG = LearnRecordFragment.class.getSimpleName();
	
	/**
	 * Static id of the selected category. It is -1 until a category is picked, and -99999999 marks
	 * the synthetic "all" entry that reorderCategory adds.
	 */
	public static int currentCatId = -1;
	
	/**
	 * Key and URL of the current type or category filter; loadOnPullDownData reuses them, and a
	 * null mCurrentTypeUrl makes it fall back to BASE_URL.
	 */
	private String mCurrentType;
	private String mCurrentTypeUrl;
    private PullToRefreshExpandableListView refreshExpandListView;
    private ExpandableListView expandList;
    private CategoryListAdapter mCategoryListAdapter;
	private GestureDetector mGestureDetector;
    private TaskCategoryWindow mCategoryWindow;
	private TouchInterceptLinearLayout mTouchInterceptLinearLayout;
    private LayoutInflater inflater;
    private View moreFootView;
    private LearnRecordAdapter adapter;
	private CacheDBManager mDBManager;
    private List<View> list;
    /**
     * Backing list for LearnRecordAdapter. Its contents change only in the onPostExecute callbacks
     * of the two tasks, and the group positions the list listeners receive index it directly.
     */
    private List<LearnRecordEntity.Results> listData;    
    private List<CategoryEntity.Result> categoryListData;

	private TextView taskType, taskForm;
	private TextView taskBg;
	private TextView recordTitle;
	private ImageView taskMenu;
	
    private EditText searchEdit;
    private ImageView cursor;// 动画图片
    private int offset = 0;// 动画图片偏移量
    private int bmpW;// 动画图片宽度
    int one;// 移动一页的偏移量
	private GridView taskTypeGrid;
    private ViewPager pager;
    private View bottomView, bottomLL;
    private View pagerLl;
    private RelativeLayout mParentLayout;
	private Animation animationUp, animationDown;
    private View taskTypeView, taskFormView, searchView;
    private ImageButton allBtn, courseBtn, researchBtn, examBtn, newsBtn, noticeBtn;
    private TextView researchTxt;
    private Button cancelBt;
    
	
	private NoticeEntity noticeEntity = null;
	
	/**
	 * isBottomShow records whether the bar is up, so a hide or show animation never plays twice in
	 * a row; showTaskType records whether the category button should come back when the bar is
	 * shown again.
	 */
	private boolean isBottomShow = true, showTaskType = true;

	/**
	 * Static, so every instance shares it. A DatabaseQueryThread sets it false in onPreExecute,
	 * and the list-bottom listener starts no page load while it is false.
	 */
	private static boolean loadFinish = true;
	/**
	 * Next-page URL taken from the last server reply's next field; it is set empty when the reply
	 * has none, and then load-more does nothing.
	 */
	private String nextPage;
	private String BASE_URL;
	private String SEARCH_URL;
    /**
     * URL of the last first-page request. Load-more requests leave it unchanged, so DeleteHistory
     * reloads from the start of the listing currently shown.
     */
    public String mCurrentUrl = "";

	/**
	 * Account that cache rows and the category preference are keyed by; initUI reads it from
	 * Preferences.
	 */
	private static String accountName = null;

	private SharedPreferences customTypePref = null;
	
    /**
     * Bound to the looper of the thread that constructs the fragment; network callbacks and
     * gesture handling post their UI work here instead of doing it directly.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Rebuilds the category grid from categoryListData. initTypeList sends this message
            // once after reading the cache and again after the network reply, so it can run twice.
            // The first run also slides in the bottom bar, which initUI leaves GONE.
            case INIT_TYPE_LIST :            	
            	if (bottomView.getVisibility() == View.GONE) {
					bottomView.setVisibility(View.VISIBLE);
					bottomView.startAnimation(animationUp);
				}
            	// categoryListData stays null when neither the cache nor the server gave
            	// categories; any exception while building the adapter is caught so that the
            	// listeners below are still attached.
            	try {
					mCategoryListAdapter = new CategoryListAdapter(getActivity(), categoryListData);

					taskTypeGrid.setAdapter(mCategoryListAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}                
				taskTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						try {							
							CategoryEntity.Result rslt = (CategoryEntity.Result) arg0.getItemAtPosition(position);
							List<CategoryEntity.Children> childrens = rslt.getChildren();
							// A category with children opens a pop-up of its children sized to the
							// fragment view's height. A leaf category is selected directly.
							if (childrens != null && childrens.size() > 0) {
								mCategoryWindow = new TaskCategoryWindow(
									getActivity(), getView().getHeight(),
									rslt.getName(), childrens);
								mCategoryWindow
									.setOnCheckedListener(new TaskCategoryWindow.OnCheckedListener() {
										@Override
										public void onChecked(
												CategoryEntity.Children child) {
											// The child's id is stored in currentCatId before
											// categorySelected builds the request URL from it.
											if (child != null) {
												currentCatId = (int) child.getId();
												categorySelected(child.getName());
											}
										}
									});
								mCategoryWindow.showAtLocation(getView(),
										Gravity.BOTTOM, 0, 0);
							} else {
								currentCatId = (int) rslt.getId();
								categorySelected(rslt.getName());
							}						

						} catch (Exception e) {
						}
					}
				});
				// A long press only shows the full category name as a centred toast; returning
				// true consumes it so no click follows.
				taskTypeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						CategoryEntity.Result rslt = (CategoryEntity.Result) arg0.getItemAtPosition(position);
						if (rslt != null) {
							Toast toast = Toast.makeText(getActivity(), rslt.getName(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}						
						return true;
					}
            		
            	});
            	
            	break;
            case REFRESH_LIST:
                refreshScreenAfterRatioSubmit();
                break;	
            case SYNC_DB_ACTION:
            	// The network callback sends the JSON text and paging arguments in a Bundle, and
            	// the text is parsed again here. Text that does not parse as a JSON object starts
            	// no sync.
            	Bundle bundle = msg.getData();
            	String json = bundle.getString("json");
            	int offsetItem = bundle.getInt("offsetItem");
            	int totalItem = bundle.getInt("totalItem");
            	String searchKey = bundle.getString("searchKey");
            	boolean clearList = bundle.getBoolean("clearList");
            	JSONObject jsonObj = null;
            	try {
        			jsonObj = new JSONObject(json);
        		} catch (JSONException e) {
        		}
            	if (jsonObj != null) {
					// The sync task stores the page, reads back the slice "offsetItem,totalItem"
					// for searchKey, and uses clearList to decide whether that slice replaces
					// listData or is added to it.
					DatabaseSyncThread st = new DatabaseSyncThread(jsonObj);
					st.setAccount(accountName);
					st.setOffsetItem(offsetItem);
					st.setTotalItem(totalItem);
					st.setSearchKey(searchKey);
					st.setClearList(clearList);
					st.execute(new Void[]{null});
            	}            	
            	break;
            case GONE_BOTTOM:
            	System.out.println("隐藏");
            	// The two buttons are made unclickable because a view animation with fillAfter
            	// moves only the drawing; without this they would still take taps at their old
            	// place on screen.
            	if (isBottomShow) {
                    isBottomShow = false;                      
                    bottomView.startAnimation(animationDown);
                    taskType.setClickable(false);
                    taskForm.setClickable(false);
                }
               
                break;
            case SHOW_BOTTOM:
            	System.out.println("显示");
            	// Each button's visibility is restored as the bar comes back: the category button
            	// follows showTaskType, and the form button stays hidden for CCFA_PACKAGE.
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
            default:
                break;
            }
        }
    };
	
    /**
     * Loads one category: closes the filter pager, puts the name in the title, then runs an
     * ACTION_SEARCH query that uses the category name as the local cache key.
     */
    private void categorySelected(String categoryName) {
    	pagerLl.setVisibility(View.GONE);
    	taskBg.setVisibility(View.GONE);
		recordTitle.setText(categoryName);			
		
		DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_SEARCH);
		String url;
		// The "all" entry leaves out cat_id. Example: picking id 12 requests the same URL ending
		// in &cat_id=12, and the cached rows are filtered by that category's name.
		if (-99999999 == currentCatId) {
			url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&count=20&order=-last_update_time";
		} else {
			url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&count=20&order=-last_update_time&cat_id="
					+ currentCatId;
		}
		// Stored so that a later pull-down refresh repeats this URL and key.
		mCurrentType = categoryName;
		mCurrentTypeUrl = url;
		qt.setUrl(url);
		qt.setAccount(accountName);
		qt.setTotalItem(20);
		qt.setOffsetItem(0);
		qt.setSearchKey(categoryName);
		qt.setClearList(true);
		qt.execute(new Void[] { null });		
	}
    
	public LearnRecordFragment() {
		super();		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_line_fragment, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// HOMEINNS_PACKAGE uses its own endpoint: every "v1" in the host becomes "custom" and
		// is_delete=1 is added. In both branches SEARCH_URL is the base query with keyword= at the
		// end, and the raw search text is appended to it.
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			BASE_URL = AppConfig.getHost().replace("v1", "custom") + "notification/homenins/learner/usertask/ongoing-plan/?status=2&is_delete=1&count=20&order=-last_update_time";
			SEARCH_URL = AppConfig.getHost().replace("v1", "custom") + "notification/homenins/learner/usertask/ongoing-plan/?status=2&is_delete=1&count=20&order=-last_update_time&keyword=";
		} else {
			BASE_URL = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/?status=2&count=20&order=-last_update_time";
			SEARCH_URL = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/?status=2&count=20&order=-last_update_time&keyword=";
		}
		// initUI runs first because it sets accountName, listData and the adapter, which the query
		// below reads and fills.
		initUI();
		
		mDBManager = AppConfig.getDBManager();

		// First load of cached rows with no search key. clearList is false here, but the network
		// follow-up of ACTION_INIT passes true, so the synced page replaces these rows.
		DatabaseQueryThread qt = new DatabaseQueryThread(ACTION_INIT);
		qt.setUrl(BASE_URL);
		qt.setAccount(accountName);
		qt.setTotalItem(20);
		qt.setOffsetItem(0);
		qt.setClearList(false);
		qt.execute(new Void[] { null });
		super.onActivityCreated(savedInstanceState);
	}

	private void initUI() {
		context = this;
		// The title text depends on the package. Later branches can overwrite earlier ones: the
		// menu icon chosen from the metro-style preference is replaced by metro_home for
		// RYBBABY_PACKAGE and PYCF_PACKAGE.
		taskMenu = (ImageView) getView().findViewById(R.id.menu_left);
		recordTitle = (TextView) getView().findViewById(R.id.task_title);
		searchEdit = (EditText) getView().findViewById(R.id.search_et);
		if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)){
			recordTitle.setText(ralrano.core.R.string.ccfa_slider_history);
		} else if(AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)){
			recordTitle.setText(ralrano.core.R.string.gtalk_silder_history);
		} else if(AppConfig.getPackage().equals(AppConfig.SEAGATE_PACKAGE)){
			recordTitle.setText(ralrano.core.R.string.seagate_silder_history);
		}
		if (Preferences.getBoolean("is_metro_style", false)) {
			taskMenu.setImageResource(R.drawable.metro_home);
		} else {
			taskMenu.setImageResource(R.drawable.titlebar_menu_left);
		}
		if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
			taskMenu.setImageResource(R.drawable.metro_home);
			recordTitle.setText("学习档案");
		} else if (AppConfig.FORNET_SCRET_PACKAGE.equals(AppConfig.getPackage())){
			recordTitle.setText("已完成问卷");
		}
		if (AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage())) {
			taskMenu.setImageResource(R.drawable.metro_home);
		}
		// The menu button calls showMainFrame or showMenu on the host activity, depending on the
		// package and on metro style; if the host is not the expected activity class it does
		// nothing.
		taskMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		accountName = Preferences.getString("account_name", "");
		customTypePref = getActivity().getSharedPreferences(CUSTOM_PREF_NAME, Activity.MODE_PRIVATE);

		// The pull-to-refresh wrapper holds the actual ExpandableListView, and every list listener
		// below is attached to that inner view.
		refreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
		expandList = refreshExpandListView.getRefreshableView();
		inflater = LayoutInflater.from(getActivity());
		moreFootView = inflater.inflate(R.layout.list_foot_fresh_view, null);
		taskType = (TextView) getView().findViewById(R.id.task_type);
		taskForm = (TextView) getView().findViewById(R.id.task_form);
		taskBg = (TextView) getView().findViewById(R.id.task_bg);
		cursor = (ImageView) getView().findViewById(R.id.cursor);
		list = new ArrayList<View>();
		inflater = LayoutInflater.from(getActivity());
		moreFootView = inflater.inflate(R.layout.list_foot_fresh_view, null);
		//======任务类别弹出窗口
		taskTypeView = inflater.inflate(R.layout.task_type, null);
		taskTypeGrid = (GridView)taskTypeView.findViewById(R.id.task_type_grid);
		list.add(taskTypeView);
		pager = (ViewPager) getView().findViewById(R.id.viewpager);
		
		//=======任务形式弹出窗口		
		taskFormView = inflater.inflate(R.layout.task_form, null);
		allBtn = (ImageButton) taskFormView.findViewById(R.id.all_btn);
        courseBtn = (ImageButton) taskFormView.findViewById(R.id.course_btn);
        researchBtn = (ImageButton) taskFormView.findViewById(R.id.research_btn);
        examBtn = (ImageButton) taskFormView.findViewById(R.id.exam_btn);
        noticeBtn = (ImageButton) taskFormView.findViewById(R.id.notice_btn);
        researchTxt = (TextView) taskFormView.findViewById(R.id.research_txt);
        if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
        	researchTxt.setText(ralrano.core.R.string.fornet_task_kind_survey);
        }
        noticeBtn = (ImageButton) taskFormView.findViewById(R.id.notice_btn);
        // Page 0 of the pager is the category grid and page 1 the content-form buttons;
        // CCFA_PACKAGE gets neither the form page nor the page listener that moves the cursor.
        if(!AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())){
        	pager.setOnPageChangeListener(new MyOnViewChangeListener());
        	list.add(taskFormView);
        }
        pager.setAdapter(new CuntomPagerAdapter(list, getActivity()));
        
        pagerLl = getView().findViewById(R.id.pager_ll);
        
        // One gesture detector receives events from two places, the intercepting parent layout and
        // the list's own touch listener. The list listener returns false, so the list still
        // scrolls normally.
        mGestureDetector = new GestureDetector(new MyGestureListener());

		mTouchInterceptLinearLayout = (TouchInterceptLinearLayout) getView().findViewById(R.id.interceptLay);
		
		OnInterceptTouchListener listener = new OnInterceptTouchListener() {
			@Override
			public void onTouch(MotionEvent ev) {
				mGestureDetector.onTouchEvent(ev);			
			}
		};
		mTouchInterceptLinearLayout.addInterceptTouchListener(listener);
		expandList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// bottomLL is shown only for the two YIXIN packages. bottomView starts GONE until
		// INIT_TYPE_LIST slides it in, and fillAfter keeps each slide at its end position.
		bottomView = getView().findViewById(R.id.task_bottom_operator);
		bottomLL = getView().findViewById(R.id.task_bottom_ll);
		if(AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())){
			bottomLL.setVisibility(View.VISIBLE);
		}else if(AppConfig.getPackage().equals(AppConfig.YIXIN_INVESTING_PACKAGE)){
			bottomLL.setVisibility(View.VISIBLE);
		}
		bottomView.setVisibility(View.GONE);
		animationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
		animationDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
		animationUp.setFillAfter(true);
		animationDown.setFillAfter(true); 
		
		expandList.addFooterView(moreFootView);
		expandList.setFooterDividersEnabled(false);
		// Load-more: once scrolling stops with the last position (the footer row) visible, the
		// next server page is fetched, but only if the network is up, no load is running and
		// nextPage is set.
		expandList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (!NetStateService.getState()){
							moreFootView.setVisibility(View.GONE);
							Toast.makeText(getActivity(),
									ralrano.core.R.string.common_network_disable,
									Toast.LENGTH_SHORT).show();
						} else{
							if (!loadFinish) {
								moreFootView.setVisibility(View.GONE);
								return;
							}
							Trace.i("mzw", "learn record fragment next page == " + nextPage);
							String searchKey = searchEdit.getText().toString()
									.trim();
							if (!TextUtils.isEmpty(nextPage)) {
								moreFootView.setVisibility(View.VISIBLE);
								DatabaseQueryThread qt = new DatabaseQueryThread(
										ACTION_DOWN_REFRESH);
								qt.setUrl(nextPage);
								qt.setAccount(accountName);
								if (!TextUtils.isEmpty(searchKey)) {
									qt.setSearchKey(searchKey);
								}
								qt.setTotalItem(20);
								// The offset is the current list length. Example: with 20 rows
								// shown, the local read asks for "20,20", the next 20 cached rows.
								qt.setOffsetItem(listData.size());
								qt.setClearList(false);
								qt.execute(new Void[] { null });
							}

						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}

		});
        refreshExpandListView.setPullToRefreshEnabled(true);
        // Only pull-down is handled here; pull-up does nothing, and paging comes from the scroll
        // listener above.
        refreshExpandListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                loadOnPullDownData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
            }
        });
        listData = new ArrayList<LearnRecordEntity.Results>();
        adapter = new LearnRecordAdapter(getActivity(), listData);
        expandList.setAdapter(adapter);
        // A child row is handled according to its content type. Returning true marks every child
        // click as handled, including types that have no branch.
        expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				
				LearnRecordEntity.Results result = listData.get(groupPosition);
				final int task = listData.get(groupPosition).getTask();
				LearnRecordEntity.ResultContents content = result.getContent().get(childPosition);
				String type = content.getType();
				if(TYPE_COURSE.equals(type)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(getActivity(), CourseDetailActivity.class);
					bundle.putString("task_id", listData.get(groupPosition).getId() + "");
					bundle.putString("account_name", accountName);
					bundle.putString("course_id", content.getId() + "");
					bundle.putBoolean("from_record", true);
					bundle.putString("big_cover", content.getContent().getBig_cover());
					bundle.putString("description", content.getContent().getDescription());
					bundle.putString("course_name", content.getContent().getName());
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				} else if (TYPE_EXAM.equals(type)) {
					LearnRecordEntity.Results results = listData.get(groupPosition);
					// Exam content with status 1 shows a "reviewing" dialog. Otherwise a group
					// status of 4 gives a toast, and any other status opens the result screen with
					// the exam's data.
					int status = results.getStatus();
					if (1 == ((LearnRecordEntity.ResultContents)(content)).getContent().getStatus()){
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
		        		builder.setMessage(ralrano.core.R.string.task_exam_reviewing);
		        		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		        		builder.create().show();
					}else{
						if (4!=status){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							intent.setClass(getActivity(), TestResultActivity.class);
							bundle.putString("usertask_id", ((LearnRecordEntity.ResultContents)(results.getContent().get(childPosition))).getId() + "");
							bundle.putString("exam_time",content.getContent().getExam_time());
							bundle.putString("exam_score", ((LearnRecordEntity.ResultContents)(content)).getContent().getScore() + "");
							bundle.putString("exam_id", ((LearnRecordEntity.ResultContents)(content)).getContent().getId() + "");
							bundle.putString("exam_result", ((LearnRecordEntity.ResultContents)(content)).getContent().getExam_result() + "");
							bundle.putBoolean("show_score", ((LearnRecordEntity.ResultContents)(content)).getContent().isShow_score());
							bundle.putInt("show_mark", ((LearnRecordEntity.ResultContents)(content)).getContent().getShow_mark());
							bundle.putString("show_score_date", ((LearnRecordEntity.ResultContents)(content)).getContent().getShow_score_date());
							bundle.putString("left_spend_time", ((LearnRecordEntity.ResultContents)(content)).getContent().getLeft_spent_time() + "");
							bundle.putBoolean("exam_if_passed", ((LearnRecordEntity.ResultContents) (content)).getContent().getIs_passed());
							intent.putExtras(bundle);
							getActivity().startActivity(intent);
						}else{
							Toast.makeText(getActivity(), ralrano.core.R.string.learn_record_overdue_exam_worn, Toast.LENGTH_SHORT).show();
						}
					}					
				}else if (TYPE_NOTICE.equals(type)){
					// The notice detail is fetched first. The browser activity opens only when the
					// reply parses to a NoticeEntity, which is also kept in the noticeEntity
					// field.
					final int noticeId = ((LearnRecordEntity.ResultContents)(content)).getContent().getId();
					String getNoticeUrl = AppConfig.getHost() + AppHttpUrls.URL_ACTION_NOTICE + noticeId + "/?task=" + task;
					String token = Preferences.getString("token", "");
	                HttpUtils httpUtils = HttpUtils.getInstance();	                
	                httpUtils.get(getActivity(), getNoticeUrl, token, true, true, new IQueryCallback() {				
						@Override
						public void callback(String url, Object json, AjaxStatus status) {
							Intent intent;
							if (json != null) {
								Gson gson = new Gson();
								noticeEntity = gson.fromJson(json.toString(), NoticeEntity.class);
								if(noticeEntity != null) {
				                    Bundle bundle = new Bundle();
				                    bundle.putSerializable("notice_entity", noticeEntity);
				                    bundle.putString("notice_id", noticeId + "");
				                    bundle.putString("notice_task", task + "");
				                    intent = new Intent("ralrano.midh.action.notice.broswer");
				                    intent.putExtras(bundle);
				                    getActivity().startActivity(intent);
								}else {
									Toast.makeText(getActivity(), ralrano.core.R.string.learn_record_nodata_tip, Toast.LENGTH_SHORT).show();
								}
							} else {
								if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
									Toast.makeText(getActivity(), ralrano.core.R.string.ryb_learn_record_null_tip, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getActivity(), ralrano.core.R.string.learn_record_null_tip, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				} else if(TYPE_SURVEY.equals(type)){
					Toast.makeText(getActivity(), ralrano.core.R.string.learn_record_survey_worn, Toast.LENGTH_SHORT).show();
				} else if(TYPE_APPLY_SYSTEM.equals(type)){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("task_id", listData.get(groupPosition).getId() + "");
					bundle.putString("apply_system_id", ((LearnRecordEntity.ResultContents)(content)).getContent().getId() + "");
					intent.putExtras(bundle);

					intent.putExtra("from_history", true);
					intent.setClass(getActivity(), TaskAttendActivity.class);
					startActivity(intent);
				}else if(TYPE_LIVE_COURSE.equals(type)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("task_id", listData.get(groupPosition).getId() + "");
					bundle.putString("live_course_id", ((LearnRecordEntity.ResultContents)(content)).getContent().getId() + "");
					bundle.putBoolean("live_course_ratio_false", true);
					intent.putExtras(bundle);
					intent.setClass(getActivity(), CoursVideoActivity.class);
					startActivity(intent);
				}
				return true;
			}
		});
        // A group whose first content is "mobiletask" opens the plan-task browser with the whole
        // group, and returning true keeps it from expanding; any other group expands as usual.
        expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				String itemType = listData.get(groupPosition).getContent().get(0).getType();
				boolean state = false;
				if ("mobiletask".equals(itemType)) {
					Intent intent = new Intent("ralrano.midh.plantask.broswer");
	                intent.putExtra("results", (Serializable) listData.get(groupPosition));
	                startActivity(intent);
					state = true;
				}
				return state;
			}
		});
        
        // Long-pressing a record offers to delete it from the history
        if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
        	expandList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        		@Override
        		public boolean onItemLongClick(AdapterView<?> arg0, View v, final int position,
        				long arg3) {
        			// Only rows whose tag under R.id.refreshExpandList is negative offer deletion.
        			// The flat list position is turned into a group index before DeleteHistory
        			// runs, and returning false leaves the long press unconsumed.
        			int childId =  (Integer) v.getTag(R.id.refreshExpandList);
        			if(childId < 0){
        				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
        				builder.setTitle(ralrano.core.R.string.alert_title);
        				builder.setMessage(ralrano.core.R.string.learn_recorde_delet_worn);
        				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {

        					@Override
        					public void onPositiveClick(Dialog dialog) {
        						dialog.dismiss();
        						DeleteHistory(ExpandableListView.getPackedPositionGroup(expandList.getExpandableListPosition(position)));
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
        			return false;
        		}
        	});
		} 
        
        // At most one group stays open. A task whose invalid field is "true" is collapsed again at
        // once and a toast is shown; otherwise every other group is collapsed.
        expandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {  
        	    	      
            @Override  
            public void onGroupExpand(int groupPosition) {
            	boolean isInvalid = false;
            	String invalid = listData.get(groupPosition).getInvalid();
            	if("true".equals(invalid)){
            		isInvalid = true;
            	}
            	if(isInvalid){
            		for (int i = 0; i < listData.size(); i++) {  
                        if (groupPosition == i) {     
                        	expandList.collapseGroup(i);
                        }  
                    }
            		Toast.makeText(getActivity(), 
							getActivity().getString(ralrano.core.R.string.task_has_invalid),  
							Toast.LENGTH_SHORT).show();  
            		return;
            	}
            	for (int i = 0; i < listData.size(); i++) {  
                    if (groupPosition != i) {     
                    	expandList.collapseGroup(i);  
                    }  
                }  
            }  
        });  
        
        // Runs after list, pager and taskType exist, because setTaskTypeVisible adds or removes
        // the grid page and resets the pager adapter.
        initTypeList(); 
        
        allBtn.setOnClickListener(this);
        courseBtn.setOnClickListener(this);
        researchBtn.setOnClickListener(this);
        noticeBtn.setOnClickListener(this);
        taskForm.setOnClickListener(this);
        examBtn.setOnClickListener(this);
        taskType.setOnClickListener(this);
        taskBg.setOnClickListener(this);
        
        // initImage sets offset and one, which MyOnViewChangeListener reads when the page changes.
        initImage();        
        initSearchUi();
	}
	/**
	 * The position is the group index of the long-pressed row and indexes listData directly.
	 */
	private void DeleteHistory(final int position) {
		// Posts the usertask id to the custom delete endpoint. On code 0 it removes the same row
		// from the cache and reloads the first page of mCurrentUrl, as a search when the search
		// box holds text.
		HttpUtils  httpUtils = HttpUtils.getInstance();
		HashMap<String, Object>params = new HashMap<String, Object>();
		params.put("usertask_id", listData.get(position).getId());
		String token = Preferences.getString("token", "");
		String url = AppConfig.getHost().replace("v1", "custom")+"notification/delete/";
		httpUtils.post(LearnRecordFragment.this.getActivity(), url, params, token, true, true, new IQueryCallback() {
			
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				Trace.i("mzw", "delete the history return data == " + object);
				JSONObject json = (JSONObject) object;
				if(null != json){
					int code = json.optInt("code");
					if(code == 0){
						Toast.makeText(getActivity(), ralrano.core.R.string.learn_record_delete_success, Toast.LENGTH_SHORT).show();
						// listData has not changed yet at this point, so position still indexes
						// the deleted row.
						mDBManager.deleteRecordWithID(accountName,listData.get(position).getId()+"");
						String searchKey = searchEdit
								.getText().toString()
								.trim();
						if (!TextUtils.isEmpty(searchKey)) {
							DatabaseQueryThread qt = new DatabaseQueryThread(
									ACTION_SEARCH);
							qt.setUrl(mCurrentUrl);
							qt.setAccount(accountName);
							qt.setSearchKey(searchKey);
							qt.setTotalItem(20);
							qt.setOffsetItem(0);
							qt.setClearList(true);
							qt.execute(new Void[] { null });
						}else {
							DatabaseQueryThread qt = new DatabaseQueryThread(
									ACTION_INIT);
							qt.setUrl(mCurrentUrl);
							qt.setAccount(accountName);
							qt.setTotalItem(20);
							qt.setOffsetItem(0);
							qt.setClearList(true);
							qt.execute(new Void[] { null });
						}
					}else {
						Toast.makeText(getActivity(), ralrano.core.R.string.learn_record_delete_fail, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		
	}
	private void initImage() {
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
		// Example: a 720 px screen and a 100 px cursor image give offset (360 - 100) / 2 = 130 and
		// one = 130 * 2 + 100 = 360, half the screen, so the cursor sits centred in the half of
		// its page.
		one = offset * 2 + bmpW;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置		
	}
	/**
	 * Shows the cached categories first, then fetches them from the server and caches the reply
	 * for the account; both paths end by sending INIT_TYPE_LIST. A list whose only entry is "其他"
	 * hides the category button and its page.
	 */
	private void initTypeList() {
		try {			
			String jsonCache = customTypePref.getString(accountName, "");
			if (!TextUtils.isEmpty(jsonCache)) {
				CategoryEntity categoryEntity = new Gson().fromJson(jsonCache, CategoryEntity.class);
				if (categoryEntity.getResults().size() == 1
						&& "其他".equals(categoryEntity.getResults().get(0).getName())) {
					setTaskTypeVisible(false);					
				} else {					
					setTaskTypeVisible(true);
					categoryListData = reorderCategory(categoryEntity);
				}				
			}
			handler.sendEmptyMessage(INIT_TYPE_LIST);
			String token = Preferences.getString("token", "");
	        // The very large count asks for every category in one response.
	        String url = AppConfig.getHost() + "course/category/?content_type=plan&count=100000000";
		    HttpUtils httpUtils = HttpUtils.getInstance();
		    httpUtils.get(getActivity(), url, token, false, false, new IQueryCallback() {				
				@Override
				public void callback(String url, Object json, AjaxStatus status) {
					if (json != null) {
						Log.v("sample", "json:" + json.toString());
						customTypePref.edit().putString(accountName, json.toString()).commit();
						CategoryEntity categoryEntity = new Gson().fromJson(json.toString(), CategoryEntity.class);
						if (categoryEntity.getResults().size() == 1
								&& "其他".equals(categoryEntity.getResults().get(0).getName())) {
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
	 * 把CategoryEntity里的“其他”分组提出来，放到末尾。Children不用重排。
	 * */
	private List<CategoryEntity.Result> reorderCategory(CategoryEntity categoryEntity) {
		// Works on the entity's own list in place. It inserts a synthetic "all" entry with id
		// -99999999, which categorySelected treats as "no category filter".
		List<CategoryEntity.Result> rslt = categoryEntity.getResults();
		CategoryEntity.Result temp = null;
		try {
			for (int i = 0; i < rslt.size(); i++) {
				if ("其他".equals(rslt.get(i).getName())){
					temp = rslt.get(i);
					rslt.remove(i);
					break;
				}
			}
			
			// Example: [A, 其他, B] becomes [all, A, B, 其他]; for HOMEINNS_PACKAGE it becomes [A, B,
			// all], because that branch returns before "其他" is added back.
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				CategoryEntity.Result result = new CategoryEntity().new Result();
				result.setName(getString(ralrano.core.R.string.title_bar_all));
				result.setId(-99999999);
				rslt.add(result);
				return rslt;
			}
			
			
			CategoryEntity.Result result = new CategoryEntity().new Result();
			result.setName(getString(ralrano.core.R.string.title_bar_all));
			result.setId(-99999999);
			rslt.add(0, result);
			
			if (null != temp) {
				rslt.add(temp);
			}
		} catch (Exception e) {			
		}
		return rslt;
	}
	
	/**
	 * Keeps the pager pages in step with the category button: the grid is page 0 only while the
	 * button is visible, and each change installs a new adapter. For CCFA_PACKAGE only the form
	 * button and the cursor are hidden.
	 */
	private void setTaskTypeVisible(boolean visible) {
		showTaskType= visible;
    	if (AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())) {
    		taskForm.setVisibility(View.GONE);
    		cursor.setVisibility(View.INVISIBLE);
    	} else {
    		if (visible) {
	    		taskType.setVisibility(View.VISIBLE);
	    		cursor.setVisibility(View.VISIBLE);	    		
	    		if (!list.contains(taskTypeView)) {
	    			list.add(0, taskTypeView);
	    			pager.setAdapter(new CuntomPagerAdapter(list, getActivity()));
	    		}
	    	} else {
	    		taskType.setVisibility(View.GONE);
	    		cursor.setVisibility(View.INVISIBLE);
	    		list.remove(taskTypeView);
	    		pager.setAdapter(new CuntomPagerAdapter(list, getActivity()));
	    		
	    	}
    	}
	}
    /**
     * Search is wired up only for HOMEINNS_PACKAGE and MIDH_PACKAGE.
     */
    private void initSearchUi() {
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
                || AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
            searchView = getView().findViewById(R.id.search_rl);
            searchView.setVisibility(View.VISIBLE);
            cancelBt = (Button) getView().findViewById(R.id.cancel_bt);
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A search requests SEARCH_URL with the trimmed text appended and uses the
                    // same text as the local cache key. The listener returns true for every editor
                    // action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String searchKey = searchEdit
                                .getText().toString()
                                .trim();
                        if (TextUtils.isEmpty(searchKey)) {
                            GeneralTools.showToast(getActivity(),
                                            ralrano.core.R.string.task_search_tip,
                                            Gravity.CENTER);
                        } else {
                            DatabaseQueryThread qt = new DatabaseQueryThread(
                                    ACTION_SEARCH);
                            qt.setUrl(SEARCH_URL + searchKey);
                            qt.setAccount(accountName);
                            qt.setTotalItem(20);
                            qt.setOffsetItem(0);
                            qt.setSearchKey(searchKey);
                            qt.setClearList(true);
                            qt.execute(new Void[] { null });
                        }
                    }
                    return true;
                }
            });
            cancelBt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String searchKey = searchEdit
                            .getText().toString()
                            .trim();
                    // Clearing the text first makes loadOnPullDownData take the branch that
                    // reloads the current type or category without a keyword.
                    searchEdit.setText("");
                    loadOnPullDownData();
                }
            });
        }
    }

    /**
     * Shared by pull-down refresh and the search cancel button. Search text (HOMEINNS_PACKAGE and
     * MIDH_PACKAGE only) runs the search again; otherwise, if the network is up, the current type
     * or category reloads from offset 0.
     */
    private void loadOnPullDownData() {
        String searchKey = "";
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
                || AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
            searchKey = searchEdit
                    .getText().toString()
                    .trim();
        }
        if (TextUtils.isEmpty(searchKey)) {
            String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            if (NetStateService.getState()) {
                refreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                for (int i = 0; i < listData.size(); i++) {
                    expandList.collapseGroup(i);
                }
                DatabaseQueryThread qt = new DatabaseQueryThread(
                        ACTION_UP_REFRESH);
                qt.setUrl(mCurrentTypeUrl != null ? mCurrentTypeUrl : BASE_URL);
                qt.setAccount(accountName);
                // The local cache is filtered by the current category or type key, so the refresh
                // stays inside the selected filter.
                qt.setSearchKey(mCurrentType);
                qt.setTotalItem(20);
                qt.setOffsetItem(0);
                qt.setClearList(true);
                qt.execute(new Void[] { null });
            } else {
                // With no network the pull indicator is stopped here, because no task will finish
                // the refresh.
                refreshExpandListView.onRefreshComplete();
                Toast.makeText(getActivity(),
                        ralrano.core.R.string.common_network_disable,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            DatabaseQueryThread qt = new DatabaseQueryThread(
                    ACTION_SEARCH);
            qt.setUrl(SEARCH_URL + searchKey);
            qt.setAccount(accountName);
            qt.setTotalItem(20);
            qt.setOffsetItem(0);
            qt.setSearchKey(searchKey);
            qt.setClearList(true);
            qt.execute(new Void[] { null });
        }
    }
	/**
	 * Fetches one server page and hands it to the cache sync through the handler. isNextPage marks
	 * load-more requests, which must not overwrite mCurrentUrl. The empty-url, null-reply and
	 * null-entity paths end the loading state themselves, because no DatabaseSyncThread runs for
	 * them.
	 */
	private void getNetData(boolean showDialog, String url, String searchKey, boolean clearList,
			int offsetItem, int totalItem, boolean isNextPage) {
        if(TextUtils.isEmpty(url)){
            refreshExpandListView.onRefreshComplete();
            moreFootView.setVisibility(View.GONE);
            loadFinish = true;
        }else{
            if(!isNextPage){
                mCurrentUrl = url;
            }
            Trace.i("mzw", "current url == " + mCurrentUrl);
            String token = Preferences.getString("token", "");
            HttpUtils httpUtils = HttpUtils.getInstance();
            httpUtils.get(getActivity(), url, token, showDialog, true, new IQueryCallback() {
                @Override
                public void callback(String url, Object json, AjaxStatus status) {
                    // A 401 sends the user back to login instead of updating the list.
                    if (401 == status.getCode()) {
                        GeneralTools.loginWhenTokenExpired(getActivity());
                    } else {
                        Trace.i("mzw", "learn record net data == " + json);
                        if (json == null) {
                            refreshExpandListView.onRefreshComplete();
                            moreFootView.setVisibility(View.GONE);
                            loadFinish = true;
                        } else {

                            Gson gson = new Gson();
                            LearnRecordEntity entity = gson.fromJson(
                                    json.toString(), LearnRecordEntity.class);
                            if(entity != null){
                                // nextPage is updated before the sync runs, so the next load-more
                                // already uses the new value.
                                if(TextUtils.isEmpty(entity.getNext())){
                                    nextPage = "";
                                }else{
                                    nextPage = entity.getNext();
                                }
                                // Only text goes into the Bundle; the handler builds the
                                // JSONObject again on its own thread.
                                Message msg = new Message();
                                msg.what = SYNC_DB_ACTION;
                                Bundle bundle = msg.getData();
                                bundle.putString("json", json.toString());
                                bundle.putInt("offsetItem", offsetItem);
                                bundle.putInt("totalItem", totalItem);
                                bundle.putString("searchKey", searchKey);
                                bundle.putBoolean("clearList", clearList);
                                handler.sendMessage(msg);
                            }else{
                                refreshExpandListView.onRefreshComplete();
                                moreFootView.setVisibility(View.GONE);
                                loadFinish = true;
                            }
                        }
                    }
                }
            });
        }
	}
	
	/**
	 * Other screens call this to refresh; posting REFRESH_LIST runs the refresh on the handler's
	 * thread.
	 */
	public void notifyRefreshData() {
		handler.sendEmptyMessage(REFRESH_LIST);
	}
	
	/**
	 * Static, so when listData is null it keeps its last value, which is 0 before any call.
	 */
	static int itemSize;
	/**
	 * Reloads every shown row in one request, with no type, category or keyword filter. Example:
	 * 35 rows shown gives count=35, and 12 rows gives count=20. The reply replaces listData
	 * through a DatabaseSyncThread that has no search key.
	 */
	public void refreshScreenAfterRatioSubmit(){
		if (listData!=null){
			if (listData.size()>20){
				itemSize=listData.size();
			} else{
				itemSize=20;
			}
		}
		String url = AppConfig.getHost()+"notification/learner/usertask/ongoing-plan/?status=2&order=-last_update_time&count=" +itemSize;
		String token = Preferences.getString("token", "");
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.get(getActivity(), url, token, false, false, new IQueryCallback() {				
			@Override
			public void callback(String url, Object json, AjaxStatus status) {
                if (401 == status.getCode()) {
                    GeneralTools.loginWhenTokenExpired(getActivity());
                } else {
                    if (json == null) {
                        refreshExpandListView.onRefreshComplete();
                    } else {
                        Log.v("tbp","json="+json);
                        Gson gson = new Gson();
                        LearnRecordEntity entity = gson.fromJson(
                                json.toString(), LearnRecordEntity.class);
                        if (entity != null) {
                            DatabaseSyncThread st = new DatabaseSyncThread(
                                    (JSONObject) json);
                            st.setAccount(accountName);
                            st.setOffsetItem(0);
                            st.setTotalItem(itemSize);
                            st.setClearList(true);
                            st.execute(new Void[]{null});
                        } else {
                            refreshExpandListView.onRefreshComplete();
                        }
                    }
                }
			}
		});
	}
	
	/**
	 * Off the main thread it writes a server page into the cache (syncR) and reads back the
	 * requested slice (queryR); onPostExecute then replaces or extends listData. onPostExecute
	 * always ends the loading state, even when the database work threw and nothing changed.
	 */
	class DatabaseSyncThread extends
            AsyncTask<Void, List<LearnRecordEntity.Results>, List<LearnRecordEntity.Results>> {
		
		private JSONObject jsonObj;
		private int totalItem = 20;
		private int offsetItem = 0;
		private String account;
		private String searchKey = null;
		private boolean clearList = false;
		
		public DatabaseSyncThread(JSONObject jsonObj) {
			this.jsonObj = jsonObj;
		}
		
		public void setAccount(String account) {
			this.account = account;
		}
		public void setTotalItem(int totalItem) {
			this.totalItem = totalItem;
		}
		public void setOffsetItem(int offsetItem) {
			this.offsetItem = offsetItem;
		}
		public void setSearchKey(String searchKey) {
			this.searchKey = searchKey;
		}
		public void setClearList(boolean clearList) {
			this.clearList = clearList;
		}

		@Override
		protected List<LearnRecordEntity.Results> doInBackground(Void... params) {
			List<LearnRecordEntity.Results> results = null;
			try {
				mDBManager.syncR(jsonObj, account, searchKey);				
				// The slice is passed as one "offset,count" string, for example "20,20" for the
				// second page of 20.
				results = mDBManager.queryR(account, searchKey, offsetItem + "," + totalItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}
		
		@Override  
        protected void onPostExecute(List<LearnRecordEntity.Results> results) {  
           super.onPostExecute(results);
           // A null result, from a caught exception, leaves listData as it was.
           if (results != null) {
        	   if (clearList) {
        		   listData.clear();
        	   }
        	   listData.addAll(results);
   	     	   adapter.setData(listData);
   	     	   adapter.notifyDataSetChanged();
           }
           refreshExpandListView.onRefreshComplete();
           moreFootView.setVisibility(View.GONE);
           loadFinish = true;
           
           cancel(true); 		          
        }

	};
	
	
	
	/**
	 * Off the main thread it reads a slice of the cache for the account and search key, shows it,
	 * then picks the network follow-up from actionType. onPreExecute clears loadFinish, and the
	 * follow-up is what sets it again.
	 */
	class DatabaseQueryThread extends
			AsyncTask<Void, List<LearnRecordEntity.Results>, List<LearnRecordEntity.Results>> {
		private String url;
		private String account;
		private int totalItem = 20;
		private int offsetItem = 0;
		private String searchKey = null;
		private boolean clearList = false;
		private int actionType;
		
		public DatabaseQueryThread(int actionType) {
			this.actionType = actionType;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		public void setAccount(String account) {
			this.account = account;
		}
		public void setTotalItem(int totalItem) {
			this.totalItem = totalItem;
		}
		public void setOffsetItem(int offsetItem) {
			this.offsetItem = offsetItem;
		}
		public void setSearchKey(String searchKey) {
			this.searchKey = searchKey;
		}
		public void setClearList(boolean clearList) {
			this.clearList = clearList;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadFinish = false;
		}

		@Override
		protected List<LearnRecordEntity.Results> doInBackground(Void... params) {
			List<LearnRecordEntity.Results> results = null;
			try {
				results = mDBManager.queryR(account, searchKey, offsetItem + "," + totalItem);				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}
		
		@Override  
        protected void onPostExecute(List<LearnRecordEntity.Results> results) {  
           super.onPostExecute(results); 
           
           pagerLl.setVisibility(View.GONE);
           taskBg.setVisibility(View.GONE);
           
           // An empty local result neither clears nor extends the list, so the rows already shown
           // stay until a sync replaces them.
           if (results != null && results.size() > 0) {
        	   if (clearList) {
        		   listData.clear();
        	   }
        	   listData.addAll(results);
   	     	   adapter.setData(listData);
   	     	   adapter.notifyDataSetChanged();
           }
           switch (actionType) {
           		// Init and search pass showDialog as true only when the cache had nothing to show.
           		case ACTION_INIT:
					if (results != null && results.size() > 0) {
						getNetData(false, url, searchKey, true, offsetItem, totalItem, false);						
					} else {
						getNetData(true, url, searchKey, true, offsetItem, totalItem, false);
					}
           			
           			break;
           		case ACTION_SEARCH:
					if (results != null && results.size() > 0) {						
						getNetData(false, url, searchKey, true, offsetItem, totalItem, false);
					} else {
						getNetData(true, url, searchKey, true, offsetItem, totalItem, false);
					}
           			break;
           		// Pull-down always fetches again with showDialog false and replaces the list after
           		// the sync.
           		case ACTION_UP_REFRESH:
           			getNetData(false, url, searchKey, true, offsetItem, totalItem, false);
           			break;
           		// When the cache already held the next rows, the network page is synced and the
           		// slice is read again from 0 with count listData.size(), replacing the whole list;
           		// when it held none, the fetched page is appended at the old offset. Example: 20
           		// rows plus 20 cached ones make 40, and the sync reads "0,40". A null result
           		// starts no request.
           		case ACTION_DOWN_REFRESH:
           			if (results != null) {
						if (results.size() > 0) {
							getNetData(false, url, searchKey, true, 0, listData.size(), true);
						} else {
							getNetData(false, url, searchKey, false, offsetItem, totalItem, true);
						}
					}
           			break;
           }		
           cancel(true); 		          
        }

	};
	
	/**
	 * Only onFling acts. An upward fling (start y larger than end y) hides the bottom bar and a
	 * downward one shows it; every method returns false, so touches still reach the list.
	 */
	class MyGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			Trace.i("mzw", "on down");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Trace.i("mzw", "on fling");
			if(e1 != null && e2 !=null){
				float y1 = e1.getY();
				float y2 = e2.getY();
				//隐藏
				if(y1 > y2){
					System.out.println("上");
					if (isBottomShow) {
						handler.sendEmptyMessage(GONE_BOTTOM);						
					}
				}
				//显示
				if(y1 < y2){
					System.out.println("下");
					if (!isBottomShow) {
						handler.sendEmptyMessage(SHOW_BOTTOM);
					}
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Trace.i("mzw", "on long press");			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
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
	 * Each content-type button clears the list and loads that type through ACTION_INIT, keeping
	 * the type and URL for later refreshes. task_type and task_form open the filter pager at their
	 * page, and task_bg closes it.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.all_btn) {
			recordTitle.setText(ralrano.core.R.string.silder_history);
			// No search key is set, so neither the local query nor a later refresh is filtered.
			mCurrentType = null;
			DatabaseQueryThread qt = new DatabaseQueryThread(
					ACTION_INIT);
			String url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&count=20&order=-last_update_time";
			// A null value makes loadOnPullDownData fall back to BASE_URL, which for
			// HOMEINNS_PACKAGE is a different endpoint from this URL.
			mCurrentTypeUrl = null;
			qt.setUrl(url);
			qt.setAccount(accountName);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setClearList(true);
			qt.execute(new Void[] { null });
		} else if(id == R.id.course_btn) {
			recordTitle.setText(ralrano.core.R.string.task_title_bar_course);
			mCurrentType = TYPE_COURSE;
			DatabaseQueryThread qt = new DatabaseQueryThread(
					ACTION_INIT);
			String url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&content=course&count=20&order=-last_update_time";
			mCurrentTypeUrl = url;
			qt.setUrl(url);
			qt.setAccount(accountName);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setSearchKey(TYPE_COURSE);
			qt.setClearList(true);
			qt.execute(new Void[] { null });
		} else if(id == R.id.exam_btn) {
			recordTitle.setText(ralrano.core.R.string.task_title_bar_exams);
			mCurrentType = TYPE_EXAM;
			DatabaseQueryThread qt = new DatabaseQueryThread(
					ACTION_INIT);
			String url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&content=exam&count=20&order=-last_update_time";
			mCurrentTypeUrl = url;
			qt.setUrl(url);
			qt.setAccount(accountName);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setSearchKey(TYPE_EXAM);			
			qt.setClearList(true);
			qt.execute(new Void[] { null });
		} else if(id == R.id.research_btn) {
			recordTitle.setText(ralrano.core.R.string.task_title_bar_surveys);
			mCurrentType = TYPE_SURVEY;

			String url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&content=survey&count=20&order=-last_update_time";
			mCurrentTypeUrl = url;
			DatabaseQueryThread qt = new DatabaseQueryThread(
					ACTION_INIT);	
			qt.setUrl(url);
			qt.setAccount(accountName);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setSearchKey(TYPE_SURVEY);
			qt.setClearList(true);
			qt.execute(new Void[] { null });			
		} else if(id == R.id.notice_btn) {
			if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
				recordTitle.setText(ralrano.core.R.string.ryb_task_title_bar_notice);
				mCurrentType = TYPE_NOTICE;
			} else {
				recordTitle.setText(ralrano.core.R.string.task_title_bar_notices);
				mCurrentType = TYPE_NOTICE;
			}
			
			String url = AppConfig.getHost()
					+ "notification/learner/usertask/ongoing-plan/?status=2&content=notice&count=20&order=-last_update_time";
			mCurrentTypeUrl = url;
			DatabaseQueryThread qt = new DatabaseQueryThread(
					ACTION_INIT);
			qt.setUrl(url);
			qt.setAccount(accountName);
			qt.setTotalItem(20);
			qt.setOffsetItem(0);
			qt.setSearchKey(TYPE_NOTICE);			
			qt.setClearList(true);
			qt.execute(new Void[] { null });		
			
		} else if(id == R.id.task_type) {
			// Tapping the same button while its page is open closes the pager; otherwise the pager
			// opens at that page.
			if (pagerLl.getVisibility() == View.VISIBLE && 0 == pager.getCurrentItem()) {
				pagerLl.setVisibility(View.GONE);
				taskBg.setVisibility(View.GONE);
			} else {
				pager.setCurrentItem(0);
				pagerLl.setVisibility(View.VISIBLE);
				taskBg.setVisibility(View.VISIBLE);
			}			
		} else if(id == R.id.task_form) {
			if (pagerLl.getVisibility() == View.VISIBLE && 1 == pager.getCurrentItem()) {
				pagerLl.setVisibility(View.GONE);
				taskBg.setVisibility(View.GONE);
			} else {
				pager.setCurrentItem(1);
				pagerLl.setVisibility(View.VISIBLE);
				taskBg.setVisibility(View.VISIBLE);
			}
		} else if(id == R.id.task_bg) {
			pagerLl.setVisibility(View.GONE);
			taskBg.setVisibility(View.GONE);
		} 
	}	
	
	/**
	 * Moves the page cursor between the two halves of the screen over 300 ms and keeps it at the
	 * end position: page 0 slides from one back to 0, and page 1 from offset to one. For
	 * CCFA_PACKAGE the cursor is hidden after each change.
	 */
	public class MyOnViewChangeListener implements ViewPager.OnPageChangeListener {
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}		

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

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
			cursor.startAnimation(animation);
			if (AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage())) {
				cursor.setVisibility(View.GONE);
			}
		}
	}
    
}
