/*
 * Shows one course as a two-page ViewPager: page 0 lists the course's sections and page 1 shows
 * the description above per-section details. InitUI copies the launching Intent extras into static
 * fields and builds both pages. getNetData then fetches the section list, and its callback stores
 * the array and posts FRAM_DATA so that handler builds the list adapter on the main thread. The
 * detail page is fetched on first selection by ShowDetail, which posts INIT_DETAIL the same way. A
 * check button, shown only for unbought courses opened from the course library, sends a confirmed
 * POST through the Volley helper.
 */
package com.ralrano.oem.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gikoomlp.phone.adapter.CourseDetailItemDetailAdapter;
import com.android.gikoomlp.phone.adapter.CuntomPagerAdapter;
import com.android.gikoomlp.phone.adapter.HUAWEI_LibCourseDetailAdapter;
import com.android.gikoomlp.phone.util.Tools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HUAWEI_LibCourseDetail extends Activity{
	
	private Button frame;
	private Button detail;
	private ImageButton back;
	private Button mCheckBtn;
	private ImageView courseImg;
    private TextView courseTitle;
    private TextView pageTitle;
    
    private ListView itemDetail;
    private CourseDetailItemDetailAdapter itemDetailAdapter;
	
	private ListView courseList;
	private HUAWEI_LibCourseDetailAdapter adapter;	
	private JSONArray array;
	private JSONArray desArray;
	/**
	 * Set to the current instance in onCreate and later passed as the request context in
	 * ShowDetail.
	 */
	public static Context context;
	
    private List<View> list;
    private ViewPager pager;
    private View FrameView;
    private View DetailView;
	private View DetailHead;
    private TextView detailTxt;
    private String description;
    
    
    public static final String TAG = HUAWEI_LibCourseDetail.class.getSimpleName();
    
    /**
     * These course fields are static and are overwritten from the extras each time InitUI runs, so
     * they always hold the values of the most recently created instance.
     */
    private static String taskId = "";
    private static String accountName = "";
    private static String courseId = "";
	private static String courseName = "";
	private static String bigCover = "";
	/**
	 * A value of 0 together with fromCourseLib true is the only combination that makes the check
	 * button visible.
	 */
	private static int buyStatus = 0;
	private static boolean fromCourseLib = false;
    
    /**
     * Set in initImage to 2*offset+bmpW. For example, a 720-pixel screen and a 100-pixel cursor
     * give offset 130 and one 360, which is exactly half the screen.
     */
    int one; // 单个水平偏移量   
    private int offset = 0;// 动画图片偏移量
	/**
	 * Becomes true only after the description request returns a non-null body, so a failed fetch
	 * is retried the next time page 1 is selected.
	 */
	private boolean hasShowDetail = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private int bmpW;// 动画图片宽度
	
    private LayoutInflater inflater;
	private ImageView cursor;// 动画图片
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private int _width;// 屏幕宽度
    
    /**
     * Message codes for handler, used to move network results back onto the main thread.
     */
    private final static int FRAM_DATA = 0;
    private final static int INIT_DETAIL = 1;
    
    public final static int ready = 0;
    public final static int downloading = 1;
    public final static int failed = 2;
    public final static int completed = 3;
	
	@Override
	protected void onPause() {
		// Cancels the helper's pending requests, such as the course check POST, whenever the
		// activity leaves the foreground.
		mRequestHelper.cancelRequest();
		super.onPause();
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_detail);
		context = this;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		InitUI();
		// This must follow InitUI, which fills taskId, courseId and accountName from the extras.
		// With fromCourseLib true, only courseId is used to build the URL.
		getNetData(true, taskId, courseId, accountName);
	}	
	
	private void InitUI(){
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog also cancels the helper's requests, so a slow check can be
		// abandoned.
		mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
				
			}
		});
	    // The extras bundle must be present. Missing string keys give null, buy_status gives 0 and
	    // from_course_lib gives false.
	    Bundle bundle = getIntent().getExtras();
	    
	    courseId = bundle.getString("course_id");
	    bigCover = bundle.getString("big_cover");
	    taskId = bundle.getString("task_id");
	    accountName = bundle.getString("account_name");
	    description = bundle.getString("description");
	    courseName = bundle.getString("course_name");
	    buyStatus = bundle.getInt("buy_status");
	    fromCourseLib = bundle.getBoolean("from_course_lib");
	    
	    _width = Tools.getWidth(this);
	    pager = (ViewPager)findViewById(R.id.viewpager);
		// The listener is created here, before initImage has computed one and offset.
		pager.setOnPageChangeListener(new MyOnViewChangeListener());
		frame = (Button)findViewById(R.id.frame); 
		detail = (Button)findViewById(R.id.detail);
		back = (ImageButton) findViewById(R.id.course_detail_back);
		mCheckBtn = (Button) findViewById(R.id.course_check_btn);
		if (buyStatus == 0) {
			if (fromCourseLib) {
				mCheckBtn.setVisibility(View.VISIBLE);
			} else {
				mCheckBtn.setVisibility(View.GONE);
			}
		} else {
			mCheckBtn.setVisibility(View.GONE);
		}
		//背景图
		courseImg = (ImageView) findViewById(R.id.course_image);
	    // Measures the cursor and sets its start position before the pages exist, because
	    // onPageSelected animates with offset and one.
	    initImage();
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) courseImg.getLayoutParams();  
        params.width = _width;  
        // Keeps a 320:224 aspect ratio, so a 720-pixel width gives a height of 720*224/320 = 504.
        params.height = _width * 224/320;  
        courseImg.setLayoutParams(params); 	
        
        courseTitle = (TextView) findViewById(R.id.course_name);
        pageTitle = (TextView) findViewById(R.id.course_detail_title);
        // An APN type of -1 selects the offline title bar text.
        if (Tools.getAPNType(this) == -1) {
			pageTitle.setText(ralrano.core.R.string.course_detail_title_bar_outline_title);
		} else {
	        pageTitle.setText(ralrano.core.R.string.course_detail_title_bar_title);
		}
		
		list = new ArrayList<View>();
		//inflate布局
		inflater = LayoutInflater.from(this);
		// The order of list defines the pager indices: the section list is page 0 and the detail
		// view is page 1, matching the click and page listeners.
		FrameView = inflater.inflate(R.layout.course_detail_list, null);
		courseList = (ListView)FrameView.findViewById(R.id.frame_list);
		list.add(FrameView);
		//课程详情
		DetailView = inflater.inflate(R.layout.course_detail_detail, null);
		itemDetail = (ListView)DetailView.findViewById(R.id.item_detail);
		DetailHead = inflater.inflate(R.layout.course_detail_detail_head, null);
		detailTxt = (TextView)DetailHead.findViewById(R.id.detail_text);
		// The header is added before the pager or any adapter is attached, which older ListView
		// versions require for addHeaderView.
		itemDetail.addHeaderView(DetailHead);
		list.add(DetailView);
		
		pager.setAdapter(new CuntomPagerAdapter(list, this));
		pager.setCurrentItem(0);
		//图片异步加载
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.course_detail_defaut)
			.showImageForEmptyUri(R.drawable.course_detail_defaut)
			.showImageOnFail(R.drawable.course_detail_defaut)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		imageLoader.displayImage(bigCover, courseImg,
				options);
		courseTitle.setText("《"+courseName+"》");
		// There are two package-specific variants: one hides the course title, and the other
		// replaces the page title and the first tab's label.
		if (AppConfig.getPackage().equals(AppConfig.LENOVO_LOS_PACKAGE)){
			courseTitle.setVisibility(View.INVISIBLE);
		}
		if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
			pageTitle.setText(ralrano.core.R.string.ccfa_course_detail_title);
			frame.setText(ralrano.core.R.string.ccfa_course_detail_frame);
		}
	}
	/**
     * 初始化动画
     */
    private void initImage() {
        cursor =(ImageView)findViewById(R.id.cursor);   
        // Decodes the cursor drawable only to read its width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a).getWidth();// 获取图片宽度   
        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);   
        int screenW = dm.widthPixels;// 获取分辨率宽度      
        // Centres the cursor within half of the screen: (720/2 - 100)/2 = 130 for the example in
        // one.
        offset = (screenW/2-bmpW)/2;// 计算偏移量   
        one = offset*2+bmpW;// 单个水平偏移量 
        Matrix matrix = new Matrix();   
        matrix.postTranslate(offset, 0);   
        cursor.setImageMatrix(matrix);// 设置动画初始位置    
    } 
    
	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are reattached on every resume. Each call replaces the previous listener with
		// a fresh one.
		SetOnClickListener();
	}
	
	private void SetOnClickListener(){
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		frame.setOnClickListener(myOnClickListener);
		detail.setOnClickListener(myOnClickListener);
		back.setOnClickListener(myOnClickListener);
		mCheckBtn.setOnClickListener(myOnClickListener);
	}
	
	class MyOnClickListener implements View.OnClickListener {
		@Override  
        public void onClick(View v) {	
			// Besides switching to page 0, this rebuilds the section adapter from whatever array
			// holds at that moment.
			if(v==frame){
				pager.setCurrentItem(0);
				frame.setTextColor(Color.rgb(228, 147, 12));
				detail.setTextColor(Color.BLACK);
				ShowFrame();
			}
	        else if(v==detail){
				pager.setCurrentItem(1);
				frame.setTextColor(Color.BLACK);
				detail.setTextColor(Color.rgb(228, 147, 12));
				// Fetches the details only until one fetch has succeeded.
				if(hasShowDetail==false){
					ShowDetail();
				}
				
			}
	        else if(v == back){
	        	finish();
	        } else if (v == mCheckBtn) {
	        	//Checkcourse
				if (!GeneralTools.isNetworkConnected()) {
					AppMsg appMsg = MsgHelper
							.createSimpleMsg(HUAWEI_LibCourseDetail.this,
									ralrano.core.R.string.common_network_disable,
									AppMsg.STYLE_ALERT);
					appMsg.show();
					return;
				}
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(HUAWEI_LibCourseDetail.this);
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				String message = getString(ralrano.core.R.string.huawei_check_worn);
				builder.setMessage(message);
				builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes1, new MPSAlertInterface.PositiveClickListener() {
					
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// The check request is sent only after the user confirms.
						CheckCourse();
					}
				});
				builder.setOnNegativeClickListener(ralrano.core.R.string.alert_no1, new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}
	
	public class MyOnViewChangeListener implements ViewPager.OnPageChangeListener{	
	    int two = one * 2;   
		@Override    	
		public void onPageScrollStateChanged(int arg0) {    	
		}    	
		@Override    	
		public void onPageScrolled(int arg0, float arg1, int arg2) {    	
		}    	
		@Override    	
		public void onPageSelected(int arg0) {
			// Page 1 slides the cursor from offset to one, and page 0 slides it from one back to
			// 0, both relative to the cursor's own position. Tab clicks reach this method too,
			// because setCurrentItem changes the page.
			Animation animation = null;
			switch (arg0) { 
			case 0:   
			    animation = new TranslateAnimation(one, 0, 0, 0);
			    frame.setTextColor(Color.rgb(228, 147, 12));
			    detail.setTextColor(Color.BLACK);
				break;
			case 1:
				pager.setCurrentItem(1);
				animation = new TranslateAnimation(offset, one, 0, 0);
			    frame.setTextColor(Color.BLACK);
			    detail.setTextColor(Color.rgb(228, 147, 12));
			    if(hasShowDetail==false){
					ShowDetail();
				}
				break;
			}
		 animation.setFillAfter(true);// true表示图片停在动画结束位置   
         animation.setDuration(300);   
         cursor.startAnimation(animation);
		}	
	}
	/**
	 * 提交课程校验请求
	 */
	
	private void CheckCourse () {
		// The wait dialog stays up until either listener dismisses it. A response with a nonzero
		// code dismisses it silently, and only code 0 shows success and hides the check button.
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject data) {
				mDialog.dismiss();
				Trace.i("dbg", "partner check course data == "+data);
				int code = data.optInt("code");
				if (code == 0) {
					AppMsg appMsg = MsgHelper.createSimpleMsg(HUAWEI_LibCourseDetail.this
							, ralrano.core.R.string.huawei_check_success, AppMsg.STYLE_INFO);
					appMsg.show();
					mCheckBtn.setVisibility(View.GONE);
				}
			}
			
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				Trace.e("dbg", "partner check course error ===");
				AppMsg appMsg = MsgHelper.createSimpleMsg(HUAWEI_LibCourseDetail.this
						, ralrano.core.R.string.huawei_check_failed, AppMsg.STYLE_ALERT);
				appMsg.show();
			}
		};
		// The JSON body carries only the course id, under "course".
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("course", courseId);
		mRequestHelper.getJSONObject4PostWithJsonParam(AppHttpUrls.URL_HUAWEI_CHECK_COURSE, params, 10000, true, success, error);
	}
		
	public void ShowFrame(){
		// A new adapter is built on every call. Tapping any section only shows a not-checked
		// message and opens nothing.
		adapter = new HUAWEI_LibCourseDetailAdapter(this,array);
		adapter.notifyDataSetChanged();
		courseList.setAdapter(adapter);
		
		courseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
					AppMsg appMsg = MsgHelper.createSimpleMsg(HUAWEI_LibCourseDetail.this
							, ralrano.core.R.string.huawei_havnt_checked, AppMsg.STYLE_INFO);
					appMsg.show();
			}
			
		});
}

	public void ShowDetail(){	
		// The description from the extras is shown at once; the section details arrive later
		// through INIT_DETAIL.
		detailTxt.setText(description);
		
		String tokenStr = Preferences.getString("token", "");
		// This uses the same section query as getNetData, with description=1 so the results carry
		// per-section descriptions.
		String url = AppConfig.getHost()+"notification/user-task-for-mobile/?type=section&parent="+courseId+"&order=create_time&count=999&description=1";
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.get(context, url, tokenStr, true,true, new IQueryCallback() {

			@Override
			public void callback(String url, Object jsonObject, AjaxStatus status) {
				Trace.i("dbg", "get the description == "+ jsonObject);
				if (jsonObject != null) {
					JSONObject json = (JSONObject) jsonObject;
					desArray = json.optJSONArray("results");
					handler.sendEmptyMessage(INIT_DETAIL);
					hasShowDetail = true;
				}
			}
		});
	}

	/**
	 * The Handler is created during construction on the main thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	@SuppressLint("HandlerLeak") Handler handler =  new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FRAM_DATA:
				ShowFrame();
				break;
			case INIT_DETAIL:
				// If the response lacked "results", the detail list is left without an adapter.
				if(desArray!=null){
					itemDetailAdapter = new CourseDetailItemDetailAdapter(HUAWEI_LibCourseDetail.this,desArray);
					itemDetail.setAdapter(itemDetailAdapter);
				}
				break;
			}
			super.handleMessage(msg);
		}	
	};
	/**
	 * 请求课程列表接口
	 */
	private void getNetData(boolean showDialog, String taskId, String courseId, String accountName){
		String url = null;
		// Course-library entries use a different endpoint: every "v1" in the host is replaced by
		// "custom", so a host ending in v1/ becomes one ending in custom/.
		if (fromCourseLib) {
			String host = AppConfig.getHost().replace("v1", "custom");
			url = host + "course/detail/" + courseId;
		} else {
			url = AppConfig.getHost()+"notification/user-task-for-mobile/?type=section&parent="+courseId+"&order=create_time&count=999&description=0";
		}
		String tokenStr = Preferences.getString("token", "");
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.get(HUAWEI_LibCourseDetail.this, url, tokenStr,showDialog,true,new IQueryCallback() {

			@Override
			public void callback(String url, Object json, AjaxStatus status) {
				// A 401 sends the user to log in again. Any other non-null body is read for
				// "sections", whichever URL form was used.
				if (401 == status.getCode()) {
					GeneralTools.loginWhenTokenExpired(HUAWEI_LibCourseDetail.this);
				} else if (json != null) {
					Log.v("dbg", "course json:"+json);
					JSONObject obj = (JSONObject) json;
					array = obj.optJSONArray("sections");
					handler.sendEmptyMessage(FRAM_DATA);
				}
			};
		});
	}
	
}
