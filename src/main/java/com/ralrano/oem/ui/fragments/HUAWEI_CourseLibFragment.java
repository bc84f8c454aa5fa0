/*
 * Shows the course library as a pull-to-refresh grid of course JSON objects that are loaded page
 * by page over Volley, with a slide-in panel for picking a category or a sort order. initUI runs
 * from onActivityCreated, binds the views and listeners, and then calls initTypeList, which fills
 * the category grid from a per-account SharedPreferences cache and then from the network. Course
 * requests go through getNetData, which replaces or extends mListData, and through getNetAddData,
 * which follows the stored next link. Both post FRESH_UI so the shared Handler pushes the list
 * into the adapter. The same Handler shows and hides the bottom bar in response to vertical scroll
 * gestures on the grid.
 */
package com.ralrano.oem.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gikoomlp.phone.adapter.CourseTypeListAdapter;
import com.android.gikoomlp.phone.adapter.CuntomPagerAdapter;
import com.android.gikoomlp.phone.adapter.Huawei_CourseLibAdapter;
import com.android.gikoomlp.phone.entity.CategoryEntity;
import com.android.gikoomlp.phone.view.TaskCategoryWindow;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.oem.ui.HUAWEI_LibCourseDetail;
import com.google.gson.Gson;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshGridView;

import ralrano.core.R;
import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed because the anonymous Handler field holds an implicit reference to the
 * fragment.
 */
@SuppressLint("HandlerLeak")
public class HUAWEI_CourseLibFragment extends Fragment implements View.OnClickListener{
	/**
	 * Also passed to VolleyRequestHelper as the tag for its requests.
	 */
	public static final String TAG = HUAWEI_CourseLibFragment.class
			.getSimpleName();

	/**
	 * Name of the private SharedPreferences file that caches the raw category JSON, with one entry
	 * per account name.
	 */
	private static final String CUSTOM_PREF_NAME = "custom_pref_type_name";
	/**
	 * Values appended as the order query parameter by the three sort buttons in onClick.
	 */
	public static final String TYPE_CREAT_TIME = "-create_time";
	public static final String TYPE_NAME = "name";
	public static final String TYPE_CLICK_NUM = "-click_num";

	/**
	 * Message codes for handler: FRESH_UI pushes mListData into the adapter, and INIT_TYPE_LIST
	 * rebuilds the category grid.
	 */
	private static final int FRESH_UI = 0;
	
	private static final int INIT_TYPE_LIST = 1;
	
	private RelativeLayout mParentLayout;
	private View courseTypeView;
	private GridView courseTypeList;//课程类别列表
	private GridView mGridView;
	private Context mContext;
	/**
	 * Course items in server order; the grid click position indexes straight into this list, and
	 * it is passed to both the adapter constructor and setData.
	 */
	private List<JSONObject> mListData;
	private Huawei_CourseLibAdapter mAdapter;
	private LayoutInflater mInflater;
	private PullToRefreshGridView mPullToRefreshGridView;
	/**
	 * The next link from the last page response, used by pull-up loading; it is empty or the text
	 * "null" when the response gave no next page.
	 */
	private String mNextPager;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private View courseFormView;
	private CourseTypeListAdapter typeAdapter;

	private TextView courseType;
	private TextView courseForm;
	private ViewPager pager;
	private List<View> list;
	private ImageButton timeBtn;
	private ImageButton nameBtn;
	private ImageButton hotBtn;
	private ImageView cursor;
	private TextView taskBg;
  private String accountName;
  /**
   * Top-level categories as returned by reorderCategory; while this is null, INIT_TYPE_LIST leaves
   * the category grid untouched.
   */
  private List<CategoryEntity.Result> categoryListData;
  private View pagerLl;
  private TaskCategoryWindow mCategoryWindow;
  private SharedPreferences customTypePref = null;


  private GestureDetector mGestureDetector;

	private View bottomView;
	/**
	 * The gesture listener and the SHOW_BOTTOM/GONE_BOTTOM cases both check this flag, so one long
	 * scroll triggers only one animation per direction.
	 */
	private boolean isBottomShow = true;

	private Animation animationUp;
	private Animation animationDown;

	/**
	 * Bottom bar messages: slide up, slide down, and the delayed hiding of the two panel labels.
	 */
	private static final int SHOW_BOTTOM = 3;
	private static final int GONE_BOTTOM = 4;
	private static final int INVISIABLE_VIEW = 5;
  /**
   * Holds the last category or sort URL; pull-down refresh does not read it and reloads the
   * default course URL instead.
   */
  private String currentUrl;
  private TextView mCourseLibTitle;
	
	/**
	 * All adapter refreshes, category grid rebuilds and bottom bar changes arrive here as
	 * messages.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FRESH_UI:
					 mAdapter.setData(mListData);
				break;
			// Builds a new adapter and click listener on every message, because it is posted after
			// the cache load, after a network refresh and each time the panel is opened from
			// onClick.
			case INIT_TYPE_LIST:
        if(categoryListData != null){
          typeAdapter = new CourseTypeListAdapter(getActivity(), categoryListData);
          courseTypeList.setAdapter(typeAdapter);
          courseTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

              // Any exception while opening the window or selecting a category is swallowed, and
              // the screen stays as it was.
              try {
                CategoryEntity.Result rslt = (CategoryEntity.Result) parent.getItemAtPosition(position);
                List<CategoryEntity.Children> childrens = rslt.getChildren();
                // A category with children opens TaskCategoryWindow at the bottom of the parent
                // layout, sized to its height, and picking a child loads that child's courses; a
                // category without children is loaded directly.
                if(childrens != null && childrens.size() > 0){
                  mCategoryWindow = new TaskCategoryWindow(getActivity(), mParentLayout.getHeight(), rslt.getName(), childrens);
                  mCategoryWindow.setOnCheckedListener(new TaskCategoryWindow.OnCheckedListener() {
                    @Override
                    public void onChecked(CategoryEntity.Children child) {
                      if(child != null){
                        categroySelected(child.getName(), child.getId());
                      }
                    }
                  });
                  mCategoryWindow.showAtLocation(mParentLayout, Gravity.BOTTOM, 0, 0);
                } else {
                  categroySelected(rslt.getName(), rslt.getId());
                }
              } catch (Exception e) {

              }

            }
          });
        }
			break;

			// Makes the two panel labels visible again before the bar slides up.
			case SHOW_BOTTOM:
				if (!isBottomShow) {
					isBottomShow = true;
					courseType.setVisibility(View.VISIBLE);
					courseForm.setVisibility(View.VISIBLE);
					bottomView.startAnimation(animationUp);
				}
				break;
			case GONE_BOTTOM:
				if (isBottomShow) {
					isBottomShow = false;
					bottomView.startAnimation(animationDown);
					// The slide-down starts first, and the labels are set to GONE only after a 200
					// ms delay, so they do not vanish before the bar moves.
					handler.sendEmptyMessageDelayed(INVISIABLE_VIEW, 200);
				}
				break;
			case INVISIABLE_VIEW:
				courseType.setVisibility(View.GONE);
				courseForm.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Calls initUI first because the request below needs mDialog, mRequestHelper and mListData;
	 * with no network, only an alert is shown and nothing is requested.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
    if(!GeneralTools.isNetworkConnected()){
      MsgHelper.createSimpleMsg(getActivity(), R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
    }else{
      // String.replace swaps every "v1" in the URL for "custom"; clearList is false because
      // mListData is still empty at this point.
      String url = AppHttpUrls.URL_HUAWEI_COURSE_LIB.replace("v1", "custom");
			getNetData(url, mDialog, true,false);
    }
  }

	/**
	 * Closes the category/sort panel and its backdrop so that they are not left open when the
	 * fragment comes back.
	 */
	@Override
	public void onPause() {
		pagerLl.setVisibility(View.GONE);
		taskBg.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Builds the 20-per-page course URL for the chosen category, sets the title to its name and
	 * reloads the list from scratch. The id -99999999 is the one reorderCategory gives its
	 * synthetic first entry, and for it the category parameter is left out; for example, id 12
	 * gives host + "course/?count=20&category=12".
	 */
	private void categroySelected(String name, int id){
    pagerLl.setVisibility(View.GONE);
    taskBg.setVisibility(View.GONE);
    String host = AppConfig.getHost().replace("v1","custom");
    if (id == -99999999) {
			currentUrl = host + "course/?count=20";
		} else {
			currentUrl = host + "course/?count=20"
					+ "&category=" + id;
		}
    mCourseLibTitle.setText(name);
    Trace.i("mzw", "the category url == " + currentUrl);
    getNetData(currentUrl, mDialog, true,true);

  }

	/**
	 * Issues a GET for httpUrl. On success it stores the next link, clears mListData if clearList
	 * is set, appends every result and posts FRESH_UI. showDialog decides whether the wait dialog
	 * is shown and whether it is dismissed on success, but on error the dialog is dismissed
	 * whenever it is non-null. Both outcomes end the pull-to-refresh animation.
	 */
	private void getNetData(final String httpUrl, final MPSWaitDialog dialog,
			 final boolean showDialog,  final  boolean clearList) {
		if (showDialog) {
			dialog.show();
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mPullToRefreshGridView.onRefreshComplete();
				if (showDialog) {
					dialog.dismiss();
				}
				Trace.i("mzw", "huawei course lib return data == " + response);
				JSONArray resultArray = response.optJSONArray("results");
				mNextPager = response.optString("next");
        // Clearing happens only after a successful response, so a failed request keeps the
        // previous items on screen.
        if(clearList){
          mListData.clear();
        }
				// Missing or empty results still post FRESH_UI, so the grid shows the cleared or
				// unchanged list.
				if (resultArray != null && resultArray.length() > 0) {
					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject jsonObject = resultArray.optJSONObject(i);
						mListData.add(jsonObject);
					}
				}
				handler.sendEmptyMessage(FRESH_UI);
			}

		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null) {
					dialog.dismiss();
				}
				mPullToRefreshGridView.onRefreshComplete();
				Trace.e("mzw", "huawei course lib get data error == ");
        MsgHelper.createSimpleMsg(getActivity(),
                R.string.get_data_fail, AppMsg.STYLE_INFO).show();

			}
		};
		mRequestHelper.getJSONObject4Get(httpUrl, 10000, true, success, error);
	}

	/**
	 * Appends the page at mNextPager without clearing the list or showing a dialog, then updates
	 * mNextPager for the next pull-up; the pull-up handler calls it only when that link is usable.
	 */
	private void getNetAddData() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Trace.i("mzw", "huawei course lib return data == " + response);
				mPullToRefreshGridView.onRefreshComplete();
				JSONArray resultArray = response.optJSONArray("results");
				mNextPager = response.optString("next");

        if (resultArray != null && resultArray.length() > 0) {
          for (int i = 0; i < resultArray.length(); i++) {
            JSONObject jsonObject = resultArray.optJSONObject(i);
            mListData.add(jsonObject);
          }
        }
        handler.sendEmptyMessage(FRESH_UI);
			}

		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Trace.e("mzw", "huawei course lib get data error == ");
        mPullToRefreshGridView.onRefreshComplete();
        MsgHelper.createSimpleMsg(getActivity(),
                R.string.get_data_fail, AppMsg.STYLE_INFO).show();
			}
		};

			// mNextPager is read when the request is issued, and the success callback then
			// replaces it with the following page's link.
			mRequestHelper.getJSONObject4Get(mNextPager, 10000, true, success, error);

	}

	/**
	 * Must run after onCreateView has returned a view, since every lookup goes through getView().
	 * initImage needs cursor, mListData must exist before the adapter is built, and initTypeList
	 * needs customTypePref, accountName and mRequestHelper, all set above it.
	 */
	private void initUI() {
		mContext = getActivity();
    accountName = Preferences.getString("account_name", "");
    customTypePref = getActivity().getSharedPreferences(CUSTOM_PREF_NAME, Context.MODE_PRIVATE);
		mRequestHelper = new VolleyRequestHelper(mContext, TAG);
		mDialog = new MPSWaitDialog(mContext,
				com.gikoomlp.phone.midh.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});


		View self = getView();
    mCourseLibTitle = (TextView) getView().findViewById(com.gikoomlp.phone.midh.R.id.huawei_lib_title);
		list = new ArrayList<View>();

            taskBg = (TextView) self.findViewById(com.gikoomlp.phone.midh.R.id.course_bg);
            cursor = (ImageView) getView().findViewById(com.gikoomlp.phone.midh.R.id.cursor);
            // Runs before MyOnViewChangeListener is constructed below, because that listener
            // computes two from one when it is created.
            initImage();
	    mListData = new ArrayList<JSONObject>();
	    mInflater = LayoutInflater.from(getActivity());
            //初始化“类别”控件
            courseTypeView=mInflater.inflate(com.gikoomlp.phone.midh.R.layout.course_type_grid, null);
            courseTypeList=(GridView)courseTypeView.findViewById(com.gikoomlp.phone.midh.R.id.course_type_grid);
            courseType = (TextView) self.findViewById(com.gikoomlp.phone.midh.R.id.course_type);
            courseForm = (TextView) self.findViewById(com.gikoomlp.phone.midh.R.id.course_form);
            // Page 0 of the pager is the category grid and page 1 holds the sort buttons, matching
            // the indices used in onClick and onPageSelected.
            list.add(courseTypeView);
            
            //初始化“分类”空间
            courseFormView = mInflater.inflate(com.gikoomlp.phone.midh.R.layout.course_form, null);
            timeBtn = (ImageButton) courseFormView.findViewById(com.gikoomlp.phone.midh.R.id.time_btn);
            nameBtn = (ImageButton) courseFormView.findViewById(com.gikoomlp.phone.midh.R.id.name_btn);
            hotBtn = (ImageButton) courseFormView.findViewById(com.gikoomlp.phone.midh.R.id.hot_btn);
            list.add(courseFormView);
            
			pager = (ViewPager) getView().findViewById(com.gikoomlp.phone.midh.R.id.viewpager);
	        pager.setOnPageChangeListener(new MyOnViewChangeListener());
	        pager.setAdapter(new CuntomPagerAdapter(list, getActivity()));
            pagerLl = getView().findViewById(com.gikoomlp.phone.midh.R.id.pager_ll);

			mGestureDetector = new GestureDetector(new MyGestureListener());
			bottomView = getView().findViewById(com.gikoomlp.phone.midh.R.id.course_bottom_operator);
			animationUp = AnimationUtils.loadAnimation(getActivity(), com.gikoomlp.phone.midh.R.anim.bottom_up);
		animationDown = AnimationUtils.loadAnimation(getActivity(), com.gikoomlp.phone.midh.R.anim.bottom_down);
		// fillAfter keeps the bar at the end position of each slide, because the bar view itself
		// is never moved or hidden.
		animationUp.setFillAfter(true);
		animationDown.setFillAfter(true);
			mParentLayout = (RelativeLayout) getView().findViewById(com.gikoomlp.phone.midh.R.id.parent_layout);

            mAdapter = new Huawei_CourseLibAdapter(mContext, mListData);
	    mPullToRefreshGridView = (PullToRefreshGridView) self.findViewById(com.gikoomlp.phone.midh.R.id.course_grid_view);
        mGridView = mPullToRefreshGridView.getRefreshableView();
	    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
	     	// Only items with buy_status 0 open HUAWEI_LibCourseDetail, with the course fields
	     	// copied into the extras; any other value shows the huawei_has_checked alert instead.
	     	String courseID = mListData.get(position).optString("id");
	     	String bigCover = mListData.get(position).optString("big_cover");
	     	String courseName = mListData.get(position).optString("name");
       		int buyStatus = mListData.get(position).optInt("buy_status");
	     	String object_id = mListData.get(position).optString("object_id");
	     	
				String accountName = Preferences.getString("account_name", "");
				String des = mListData.get(position).optString("description");
				if (buyStatus == 0) {	
					Intent intent = new Intent(); 
					Bundle bundle = new Bundle(); 
					bundle.putString("course_id", courseID);
					bundle.putString("big_cover", bigCover);
					bundle.putString("task_id", object_id);
					bundle.putString("course_name", courseName);
					bundle.putString("description", des);
					bundle.putString("account_name", accountName);
					bundle.putBoolean("from_record", false);
					bundle.putBoolean("from_course_lib", true);
					bundle.putInt("buy_status", buyStatus);
					intent.putExtras(bundle);
					intent.setClass(getActivity(), HUAWEI_LibCourseDetail.class);
					startActivity(intent);
				} else {
					MsgHelper.createSimpleMsg(getActivity(),
        		            R.string.huawei_has_checked, AppMsg.STYLE_ALERT).show();
				}
			}
		});
	    
	    mGridView.setAdapter(mAdapter);

        // Feeds every touch to the gesture detector and returns false, so the grid still scrolls
        // and pull-to-refresh still gets the event.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
	    // Pull-down reloads the default course URL and replaces the list without a dialog; pull-up
	    // appends the next page when one is known and otherwise just ends the refresh animation.
	    mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(HUAWEI_CourseLibFragment.this.getActivity()
                        .getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);


				mPullToRefreshGridView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
        String url = AppHttpUrls.URL_HUAWEI_COURSE_LIB.replace("v1", "custom");
        getNetData(url , mDialog, false, true);


			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(HUAWEI_CourseLibFragment.this.getActivity()
                        .getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
				mPullToRefreshGridView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				// optString turns a JSON null next link into the text "null", so both that text
				// and an empty string mean there is no further page.
				if (!TextUtils.isEmpty(mNextPager)
						&& !"null".equals(mNextPager)) {
					getNetAddData();
				} else {
					mPullToRefreshGridView.onRefreshComplete();
				}
			}
		});

		initTypeList();
    setOnclick();
	}
	
	private void setOnclick() {
	    courseType.setOnClickListener(this);
	    courseForm.setOnClickListener(this);
        timeBtn.setOnClickListener(this);
        nameBtn.setOnClickListener(this);
        hotBtn.setOnClickListener(this);
        taskBg.setOnClickListener(this);
    }
  /**
   * Fills the category grid in two stages: first from the JSON cached under the account name, then
   * from the network. The network's raw response overwrites the cache, replaces categoryListData
   * and posts INIT_TYPE_LIST again. The first post happens even without a usable cache; the
   * handler ignores it while categoryListData is null.
   */
  private void initTypeList(){
    try {

      // An empty string means nothing has been cached yet for this account.
      String jsonCache = customTypePref.getString(accountName, "");

      if (!TextUtils.isEmpty(jsonCache)) {
        CategoryEntity categoryEntity = new Gson()
                .fromJson(jsonCache, CategoryEntity.class);

        // a cache holding only the "其他" category is not used
        if(categoryEntity.getResults().size() != 1 || !"其他".equals(categoryEntity.getResults().get(0).getName())){
          categoryListData = reorderCategory(categoryEntity);
        }
      }

      handler.sendEmptyMessage(INIT_TYPE_LIST);

      Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject object) {

          if (null != object) {
            Log.i("mzw","get course lib category :" + object.toString());
            // The unparsed response is cached before it is parsed, so the next start shows these
            // categories before the network answers.
            customTypePref.edit().putString(accountName, object.toString())
                    .commit();

            CategoryEntity categoryEntity = new Gson().fromJson(object.toString(), CategoryEntity.class);
            categoryListData = reorderCategory(categoryEntity);

            handler.sendEmptyMessage(INIT_TYPE_LIST);

          }
        }

      };

      Response.ErrorListener error = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
          Log.i("mzw", "get course lib category error !");

        }
      };

      mRequestHelper.getJSONObject4Get(AppHttpUrls.URL_HUAWEI_LIB_CATEGORY,
              1000, true, success, error);

    } catch (Exception e) {
      // Also reached when Gson cannot parse the cached JSON, and in that case the network request
      // below it is never sent.
      e.printStackTrace();
    }

  }
  /**
   * Changes and returns the server's own result list. The first entry named "其他" is moved to the
   * end, a synthetic entry titled title_bar_all with id -99999999 is inserted at index 0, and each
   * child named "全部" gets its parent's name as a prefix, its parent's id and course_count_all as
   * its count. For example, [A, 其他, B] becomes [all, A, B, 其他]. The loop stops at "其他", so entries
   * after it keep their children unchanged, and if an exception occurs the list is returned as far
   * as it got.
   */
  private List<CategoryEntity.Result> reorderCategory(CategoryEntity categoryEntity){
    List<CategoryEntity.Result> rslt = categoryEntity.getResults();
    try {
      CategoryEntity.Result temp = null;
      for (int i = 0; i < rslt.size(); i++) {

        if("其他".equals(rslt.get(i).getName())){
          temp = rslt.get(i);
          rslt.remove(i);
          break;
        }

        CategoryEntity.Result res = rslt.get(i);
        List<CategoryEntity.Children> children = res.getChildren();

        if(children!=null&& children.size() > 0){
          for (int j = 0; j <children.size() ; j++) {

            CategoryEntity.Children child = children.get(j);

            if("全部".equals(child.getName())){
              child.setName(res.getName()+"全部");
              child.setId(res.getId());
              child.setCourse_count(child.getCourse_count_all());
            }

          }
        }

      }

      // Result is an inner class, so a CategoryEntity instance is needed to create it.
      CategoryEntity.Result result = new CategoryEntity().new Result();
      result.setName(this.getString(R.string.title_bar_all));
      result.setId(-99999999);

      rslt.add(0, result);

      if (temp!=null){
        rslt.add(temp);
      }

      return rslt;
    }catch (Exception e){
      return rslt;
    }
  }

	/**
	 * Inflated without a parent; initUI later finds every view through getView().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.gikoomlp.phone.midh.R.layout.huawei_course_lib_fragment, null);
		return view;
	}
	
	/**
	 * The two labels open the panel on the matching page and repost INIT_TYPE_LIST, and the
	 * backdrop closes the panel. Each sort button closes the panel, resets the title and reloads
	 * the first 20 courses ordered by its TYPE_ constant; for example, hot_btn requests host +
	 * "course/?count=20&order=-click_num".
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
    String host = AppConfig.getHost().replace("v1","custom");
		if (viewId == com.gikoomlp.phone.midh.R.id.course_type) {
            handler.sendEmptyMessage(INIT_TYPE_LIST);
            pager.setCurrentItem(0);
            pagerLl.setVisibility(View.VISIBLE);
            taskBg.setVisibility(View.VISIBLE);
		} else if (viewId == com.gikoomlp.phone.midh.R.id.course_form) {
            handler.sendEmptyMessage(INIT_TYPE_LIST);
			pager.setCurrentItem(1);
			pagerLl.setVisibility(View.VISIBLE);
			taskBg.setVisibility(View.VISIBLE);
		} else if (viewId == com.gikoomlp.phone.midh.R.id.course_bg) {
			pagerLl.setVisibility(View.GONE);
			taskBg.setVisibility(View.GONE);
		} else if (viewId == com.gikoomlp.phone.midh.R.id.time_btn) {
      pagerLl.setVisibility(View.GONE);
      taskBg.setVisibility(View.GONE);
      mCourseLibTitle.setText(R.string.course_lib_all_course_title);
      currentUrl = host + "course/?count=20"
              + "&order=" + TYPE_CREAT_TIME;
      getNetData(currentUrl, mDialog, true, true);
		} else if (viewId == com.gikoomlp.phone.midh.R.id.name_btn) {
			pagerLl.setVisibility(View.GONE);
			taskBg.setVisibility(View.GONE);
			mCourseLibTitle.setText(R.string.course_lib_all_course_title);
			currentUrl = host + "course/?count=20"
					+ "&order=" + TYPE_NAME;
			getNetData(currentUrl, mDialog, true, true);
		} else if (viewId == com.gikoomlp.phone.midh.R.id.hot_btn) {
			pagerLl.setVisibility(View.GONE);
			taskBg.setVisibility(View.GONE);
			mCourseLibTitle.setText(R.string.course_lib_all_course_title);
			currentUrl = host + "course/?count=20"
					+ "&order=" + TYPE_CLICK_NUM;
			getNetData(currentUrl, mDialog, true, true);
		}
	}

	/**
	 * Centres the cursor bitmap in the left half of the screen. For a 1080 px wide screen and a
	 * 100 px bitmap, offset is (540 - 100) / 2 = 220 and one is 220 * 2 + 100 = 540, the distance
	 * from the centre of one half to the centre of the other.
	 */
	private void initImage() {
        bmpW = BitmapFactory.decodeResource(getResources(), com.gikoomlp.phone.midh.R.drawable.a)
                .getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenW = dm.widthPixels;
        offset = (screenW / 2 - bmpW) / 2;
        one = offset * 2 + bmpW;

        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);
    }
	
	/**
	 * Set by initImage: bmpW is the cursor bitmap width, offset is the cursor's start x, and one
	 * is the step between the two tabs.
	 */
	private int bmpW;
    private int offset = 0;
    private int one;

    /**
     * Slides the cursor under the selected tab when the panel page changes; the pager holds two
     * pages.
     */
    public class MyOnViewChangeListener implements ViewPager.OnPageChangeListener {
      
        /**
         * Computed once, when the listener is constructed, from one as set by initImage.
         */
        int two = one * 2;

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
                    // The deltas are relative to the start position set by the matrix, and
                    // fillAfter holds the end position: page 0 goes back to delta 0, and page 1
                    // moves to delta one.
                    animation = new TranslateAnimation(one, 0, 0, 0);
                    break;
                case 1:
                    pager.setCurrentItem(1);
                    animation = new TranslateAnimation(offset, one, 0, 0);
                    break;
            }
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

    }

	/**
	 * Only onScroll acts; the other callbacks just log and return false.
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
			return false;
		}


		@Override
		public void onLongPress(MotionEvent e) {
			Trace.i("mzw", "on long press");
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (e1 != null && e2 != null) {
				float y1 = e1.getY();
				float y2 = e2.getY();
				// y1 is where the gesture went down and y2 is the current point, so a finger
				// moving up (y1 > y2) hides the bar and a finger moving down shows it.
				if (y1 > y2 && isBottomShow) {
					handler.sendEmptyMessage(GONE_BOTTOM);
				}
				if (y1 < y2 && !isBottomShow) {
					handler.sendEmptyMessage(SHOW_BOTTOM);
				}
				
			}
			
			
			// Returning false leaves the scroll itself to the grid.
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

}
