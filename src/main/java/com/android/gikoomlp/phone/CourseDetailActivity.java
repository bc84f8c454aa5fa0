/*
 * Shows one course's detail screen. It has two swipeable pages: a chapter list with download state
 * and a description list. Chapter data is first read from the local cache DB by
 * DatabaseQueryThread, then refreshed from the server by getNetData, written back by
 * DatabaseSyncThread, and drawn by ShowFrame through the handler. Download rows come from
 * download_table and are kept current by DownloadReceiver broadcasts. Tapping a row routes through
 * itemDo to the quiz screen, the video player (local file or stream) or the PDF opener chain
 * openPDFDocument → changeURL → download. Most cross-thread work reaches the UI by posting
 * messages to the single handler field.
 */
package com.android.gikoomlp.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.ralrano.persistence.CacheDBManager;
import com.android.gikoomlp.phone.adapter.CourseDetailFrameAdapter;
import com.android.gikoomlp.phone.adapter.CourseDetailItemDetailAdapter;
import com.android.gikoomlp.phone.adapter.CuntomPagerAdapter;
import com.android.gikoomlp.phone.data.DataHandler;
import com.android.gikoomlp.phone.entity.DownloadItem;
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
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;
import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CourseDetailActivity extends Activity {

	/**
	 * Static reference to the most recently created instance; onCreate overwrites it, and InitUI
	 * and ShowDetail pass it where a Context is needed.
	 */
	public static Context context;
	private Button frame, detail, mCheckBtn;
	private ImageButton back;
	private ImageView cursor, courseImg;
	private TextView courseTitle, pageTitle, detailTxt;
	private View FrameView, DetailView, DetailHead;
	private ViewPager pager;
	private List<View> list;
	private LayoutInflater inflater;
	private ListView courseList, itemDetail;
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	int one;
	/**
	 * Becomes true only after ShowDetail gets a non-null response, so a failed description fetch
	 * is retried the next time the detail page is chosen.
	 */
	private boolean hasShowDetail = false;
	private int _width;
	private CacheDBManager mDBManager;

	public static final String TAG = CourseDetailActivity.class.getSimpleName();
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private JSONArray jsonArray;
	/**
	 * Static, like fromCourseLib and the id strings below, so the values are shared by every
	 * instance and reset from the launching intent on each onCreate. Together with fromCourseLib
	 * it decides whether the check button shows and whether row taps are blocked.
	 */
	private static int buyStatus = 0;
	private static boolean fromCourseLib = false;

	@Override
	protected void onPause() {
		// Cancels whatever the TAG-scoped request helper has in flight (course check or manlist
		// fetch), so those callbacks do not fire while the screen is paused.
		mRequestHelper.cancelRequest();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; catching it lets super.onDestroy still run.
		try {
			if (_mDownloadReceiver != null) {
				unregisterReceiver(_mDownloadReceiver);
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_detail);
		// The order matters: context must be set before imageLoader.init and InitUI use it, and
		// InitUI must copy the ids from the intent into the static fields before
		// DatabaseQueryThread is built from them.
		CourseDetailActivity.context = this;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		mDBManager = AppConfig.getDBManager();
		registerReceiver();
		InitUI();
		initArrayList();
		DatabaseQueryThread qt = new DatabaseQueryThread(taskId, courseId, accountName);
		qt.execute((Void) null);

	}

	private SharedPreferences pdfPref = null;

	/**
	 * Reads the launch extras into fields, builds both pager pages and the header image, and
	 * applies package-specific text. mRequestHelper and mDialog are created here because onPause,
	 * CheckCourse and openPDFDocument all assume they exist.
	 */
	private void InitUI() {

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		pdfPref = PreferenceManager.getDefaultSharedPreferences(this);
		// getExtras is used without a null check, so the launching intent must carry at least one
		// extra. Missing keys fall back to null for strings and to false/0 for the boolean and int
		// values.
		Bundle bundle = getIntent().getExtras();
		// 获取课程ID
		courseId = bundle.getString("course_id");
		bigCover = bundle.getString("big_cover");
		fromRecord = bundle.getBoolean("from_record");
		// 获取任务ID
		taskId = bundle.getString("task_id");
		// 获取用户账号
		accountName = bundle.getString("account_name");
		description = bundle.getString("description");
		courseName = bundle.getString("course_name");
		buyStatus = bundle.getInt("buy_status");
		fromCourseLib = bundle.getBoolean("from_course_lib");

		_width = Tools.getWidth(this);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(new MyOnViewChangeListener());
		frame = (Button) findViewById(R.id.frame);
		detail = (Button) findViewById(R.id.detail);
		back = (ImageButton) findViewById(R.id.course_detail_back);
		mCheckBtn = (Button) findViewById(R.id.course_check_btn);
		// The check button is visible only when buyStatus is 0 and the screen was opened from the
		// course library; every other combination hides it.
		if(buyStatus == 0){
			if(fromCourseLib){
				mCheckBtn.setVisibility(View.VISIBLE);
			}
			else{
				mCheckBtn.setVisibility(View.GONE);
			}
		}
		else{
			mCheckBtn.setVisibility(View.GONE);
		}
		courseImg = (ImageView) findViewById(R.id.course_image);
		initImage();
		// Keeps the header image at a 320:224 aspect ratio of the screen width; for a width of 720
		// px the height is 720 * 224 / 320 = 504 px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) courseImg.getLayoutParams();
		params.width = _width;
		params.height = _width * 224 / 320;
		courseImg.setLayoutParams(params);
		courseTitle = (TextView) findViewById(R.id.course_name);
		pageTitle = (TextView) findViewById(R.id.course_detail_title);
		// A getAPNType result of -1 picks the alternative title string; any other value keeps the
		// normal title.
		if (Tools.getAPNType(this) == -1) {
			pageTitle.setText(ralrano.core.R.string.course_detail_title_bar_outline_title);
		} else {
			pageTitle.setText(ralrano.core.R.string.course_detail_title_bar_title);

		}

		// The order pages are added sets their pager index: the chapter list is page 0 and the
		// detail list, with its description header, is page 1. MyOnViewChangeListener and
		// MyOnClickListener rely on those indexes.
		list = new ArrayList<View>();
		inflater = LayoutInflater.from(this);
		FrameView = inflater.inflate(R.layout.course_detail_list, null);
		courseList = (ListView) FrameView.findViewById(R.id.frame_list);
		list.add(FrameView);

		DetailView = inflater.inflate(R.layout.course_detail_detail, null);
		itemDetail = (ListView) DetailView.findViewById(R.id.item_detail);

		DetailHead = inflater.inflate(R.layout.course_detail_detail_head, null);
		detailTxt = (TextView) DetailHead.findViewById(R.id.detail_text);
		itemDetail.addHeaderView(DetailHead);
		list.add(DetailView);
		pager.setAdapter(new CuntomPagerAdapter(list, this));
		pager.setCurrentItem(0);

		// 设置选项
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.course_detail_defaut).showImageForEmptyUri(R.drawable.course_detail_defaut)
				.showImageOnFail(R.drawable.course_detail_defaut).cacheInMemory(false).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// bigCover can be null if the extra was absent; the display options map empty and failed
		// loads to the same default drawable.
		imageLoader.displayImage(bigCover, courseImg, options);
		courseTitle.setText("《" + courseName + "》");
		// Package checks override the defaults set above: one package hides the course title, and
		// another swaps in its own page title and frame-tab text.
		if(AppConfig.getPackage().equals(AppConfig.LENOVO_LOS_PACKAGE)){
			courseTitle.setVisibility(View.INVISIBLE);
		}
		
		if(AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)){
			pageTitle.setText(ralrano.core.R.string.ccfa_course_detail_title);
			frame.setText(ralrano.core.R.string.ccfa_course_detail_frame);
		}
	}

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

	private static boolean fromRecord = false;

	/**
	 * 初始化游标
	 */
	private void initImage() {
		// 初始化动画图片
		cursor = (ImageView) findViewById(R.id.cursor);
		// Centres the tab cursor under the first half of the screen. Example: screenW 720 and bmpW
		// 60 give offset (360 - 60) / 2 = 150 and one = 150 * 2 + 60 = 360, so one is the distance
		// from one tab's cursor spot to the next.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = (screenW / 2 - bmpW) / 2;
		one = offset * 2 + bmpW;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/**
	 * Public download-state codes. Handler message codes below reuse the same integer space;
	 * FRAM_DATA and ready are both 0, and UPDATE and completed are both 3. Only the what values
	 * are compared inside handleMessage.
	 */
	public static final int ready = 0;
	public static final int downloading = 1;
	public static final int failed = 2;
	public static final int completed = 3;
	private static final int UPDATE = 3;
	public static final int CHANGESTATUS = 5;
	private static final int GET_RATIO_ID = 6;
	private static final int REFRESH_LIST = 7;
	private static final int FRAM_DATA = 0;
	private static final int INIT_DETAIL = 8;
	/**
	 * Static copies of the intent extras, empty until InitUI runs. DatabaseQueryThread,
	 * getNetData, REFRESH_LIST, CheckCourse and the player intents all read them.
	 */
	private static String taskId = "";
	private static String accountName = "";
	private static String courseId = "";
	private static String courseName = "";
	private static String bigCover = "";
	private static final int SYNC_DB_ACTION = 9;

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are re-attached on every resume; each call replaces the earlier listener with
		// a new MyOnClickListener.
		SetOnClickListener();
	}

	/**
	 * In-memory copy of download_table rows, matched to chapters by fvid. It is replaced as a
	 * whole by initArrayList and changed in place by the receiver methods and update.
	 */
	ArrayList<DownloadItem> _arrayList = new ArrayList<DownloadItem>();
	private DownloadReceiver _mDownloadReceiver;
	private CourseDetailFrameAdapter adapter;
	private String description;

	/**
	 * Reads every download_table row on a worker thread. If the remaining bytes (filesize -
	 * completeSize) do not fit in free space, a paused row's status is relabelled so the list
	 * shows why it cannot resume.
	 */
	private void initArrayList() {
		new Thread(new Runnable() {
			public void run() {
				Trace.i("ActivityOffline, initArrayList");
				final ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
				Cursor cursor = DataHandler.select(CourseDetailActivity.this, "download_table", new String[] { "id", "fvid", "title",
						"percent", "readcount", "filesize", "status", "videoUrl", "completeSize",
						"pic" }, null, null, null, null, null, null);
				// A null cursor skips both the loop and the FRAM_DATA message, so _arrayList is
				// replaced by an empty list and no redraw is requested.
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DownloadItem downloadItem = new DownloadItem();
						downloadItem.fvid = cursor.getString(cursor.getColumnIndexOrThrow("fvid"));
						downloadItem.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
						downloadItem.percent = cursor.getInt(cursor.getColumnIndexOrThrow("percent"));
						downloadItem.readcount = cursor.getInt(cursor.getColumnIndexOrThrow("readcount"));
						downloadItem.filesize = cursor.getInt(cursor.getColumnIndexOrThrow("filesize"));
						downloadItem.videoUrl = cursor.getString(cursor.getColumnIndexOrThrow("videoUrl"));
						downloadItem.completeSize = cursor.getInt(cursor.getColumnIndexOrThrow("completeSize"));
						downloadItem.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
						if(!Tools.hasSufficientSpace(downloadItem.filesize - downloadItem.completeSize)){
						// The comparison includes the trailing space, matching the exact status
						// string that pause() writes.
						if(downloadItem.status.equals("暂停 ")){
								downloadItem.status = "暂停(空间不足)";
							}
						}
						downloadItem.pic = cursor.getString(cursor.getColumnIndexOrThrow("pic"));
						Trace.e("cdlog", "the video status == " + downloadItem.status + "|||" + downloadItem.fvid);
						items.add(downloadItem);
						cursor.moveToNext();
					}
					cursor.close();
				}
				// The list is swapped in on the handler's thread instead of the worker thread. The
				// FRAM_DATA message sent next is queued behind this runnable, so ShowFrame reads
				// the new list.
				handler.post(new Runnable() {
					public void run() {
						_arrayList = items;
					}
				});
				if (cursor != null) {
					handler.sendEmptyMessage(FRAM_DATA);
				}
			}
		}).start();
	}

	/**
	 * Listens for the six download-state actions. DownloadReceiver reacts to five of them;
	 * "item_update" is registered but matches no branch there.
	 */
	private void registerReceiver() {
		_mDownloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gikoo.update");
		filter.addAction("complete");
		filter.addAction("pause");
		filter.addAction("remove");
		filter.addAction("changestatus");
		filter.addAction("item_update");
		registerReceiver(_mDownloadReceiver, filter);
	}

	public class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {

			// The progress broadcast carries fvid as an int, but the other actions carry it as a
			// CharSequence; update() converts the int to a string before comparing with stored
			// fvids.
			if (intent.getAction().equals("com.gikoo.update")) {
				Bundle bundle = intent.getExtras();
				int percent = bundle.getInt("percent"); // 百分比
				int fvid = bundle.getInt("fvid"); // 远程视频id
				update(percent, fvid);
			} else if (intent.getAction().equals("pause")) {
				Bundle bundle = intent.getExtras();
				String fvid = (String) bundle.getCharSequence("fvid");
				pause(fvid);
			} else if (intent.getAction().equals("complete")) {
				Bundle bundle = intent.getExtras();
				String fvid = (String) bundle.getCharSequence("fvid");
				complete(fvid);
			} else if (intent.getAction().equals("remove")) {
				Bundle bundle = intent.getExtras();
				String fvid = (String) bundle.getCharSequence("fvid");
				remove(fvid);
			} else if (intent.getAction().equals("changestatus")) {
				Bundle bundle = intent.getExtras();
				String fvid = (String) bundle.getCharSequence("fvid");
				String status = (String) bundle.getCharSequence("status");
				changeStatus(fvid, status);
			}
		}

		/**
		 * Changes the first row whose fvid matches, then sends UPDATE even when nothing matched.
		 * UPDATE reruns initArrayList, so the list is rebuilt from download_table and the
		 * in-memory edit is replaced by whatever the database holds.
		 */
		private void changeStatus(String fvid, String status) {
			for (int i = 0; i < _arrayList.size(); i++) {
				if (_arrayList.get(i).fvid.equals(fvid)) {
					_arrayList.get(i).status = status;
					break;
				}
			}
			handler.sendEmptyMessage(UPDATE);
		}

		/**
		 * Removes only the first match, and a redraw is requested only when a row was removed.
		 */
		private void remove(String fvid) {
			for (int i = 0; i < _arrayList.size(); i++) {
				if (_arrayList.get(i).fvid.equals(fvid)) {
					_arrayList.remove(i);
					handler.sendEmptyMessage(FRAM_DATA);
					break;
				}
			}
		}

		/**
		 * Marks the row finished by hand (100 percent, completeSize equal to filesize, the
		 * completed status string). That status is the one itemDo and continueLearn check before
		 * playing the local .mp4. FRAM_DATA then rebuilds the adapter.
		 */
		private void complete(String fvid) {
			for (int i = 0; i < _arrayList.size(); i++) {
				DownloadItem item = _arrayList.get(i);
				if (item.fvid.equals(fvid)) {
					item.percent = 100;
					item.completeSize = item.filesize;
					item.status = "缓存完成";
					break;
				}
			}
			handler.sendEmptyMessage(FRAM_DATA);
		}

		/**
		 * Only the status field changes and no message is sent, so the new label appears the next
		 * time the list is redrawn.
		 */
		private void pause(String fvid) {
			for (int i = 0; i < _arrayList.size(); i++) {
				if (_arrayList.get(i).fvid.equals(fvid)) {
					_arrayList.get(i).status = "暂停 ";
					break;
				}
			}
		}
	}

	/**
	 * Called from the receiver for progress broadcasts. The int fvid is turned into a string to
	 * match stored ids; for example fvid 12345 matches a row whose fvid is "12345".
	 */
	public void update(int percent, int fvid) {
		// 更新进度条
		for (int i = 0; i < _arrayList.size(); i++) {
			if (_arrayList.get(i).fvid.equals(String.valueOf(fvid))) {
				DownloadItem item = _arrayList.get(i);
				item.fvid = String.valueOf(fvid);// 文件id
				item.percent = percent;// 下载百分比

				_arrayList.get(i).percent = percent;

				break;
			}
		}
		// CHANGESTATUS only calls notifyDataSetChanged on the existing adapter instead of
		// rebuilding it, which is enough because the row objects were edited in place.
		handler.sendEmptyMessage(CHANGESTATUS);
	}

	private void SetOnClickListener() {
		MyOnClickListener listener = new MyOnClickListener();
		frame.setOnClickListener(listener);
		detail.setOnClickListener(listener);
		back.setOnClickListener(listener);
		mCheckBtn.setOnClickListener(listener);
	}

	/**
	 * 检查课程
	 */
	private void CheckCourse() {
		// Shows the wait dialog; both listeners dismiss it, and cancelling the dialog cancels the
		// request through the listener set in InitUI.
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject data) {

				mDialog.dismiss();
				Trace.i("cdlog", "acme check course data == " + data);
				// Only code 0 counts as success; it hides the check button. Any other code just
				// closes the dialog with no message.
				int code = data.optInt("code");
				if (code == 0) {
					MsgHelper.createSimpleMsg(CourseDetailActivity.this, ralrano.core.R.string.huawei_check_success, AppMsg.STYLE_INFO).show();
					mCheckBtn.setVisibility(View.GONE);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				mDialog.dismiss();
				Trace.e("cdlog", "acme check course error ===");
				MsgHelper.createSimpleMsg(CourseDetailActivity.this, ralrano.core.R.string.huawei_check_failed, AppMsg.STYLE_ALERT).show();
			}
		};

		HashMap<String, Object> jsonParam = new HashMap<String, Object>();
		jsonParam.put("course", courseId);
		// Posts {"course": courseId} as a JSON body with a 10000 ms timeout.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppHttpUrls.URL_HUAWEI_CHECK_COURSE, jsonParam, 10000, true, success, error);
	}

	/**
	 * 显示课程目录
	 */
	public void ShowFrame(ArrayList<DownloadItem> downloadItems) {
		// Rebuilds the adapter from the expanded chapter array and keeps that same array in
		// jsonArray, so a list position indexes the same element in itemDo.
		JSONArray allArray = getAllDate();
		jsonArray = allArray;
		Log.v("cdlog", "ShowFrame() jsonArray=" + jsonArray + " ,allArray=" + allArray);
		adapter = new CourseDetailFrameAdapter(this, allArray, downloadItems, handler);
		adapter.notifyDataSetChanged();
		courseList.setAdapter(adapter);
		courseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v("cdlog", "jsonArray:" + jsonArray.toString());
				Tools.getAPNType(CourseDetailActivity.this);
				// Course-library courses with buyStatus 0 are blocked with a notice instead of
				// opening the item.
				if(fromCourseLib && buyStatus == 0){
					MsgHelper.createSimpleMsg(CourseDetailActivity.this, ralrano.core.R.string.huawei_havnt_checked, AppMsg.STYLE_ALERT).show();
				} else {
					itemDo(position);
				}
			}

		});
	}

	/**
	 * Asks for confirmation before opening an item; only the positive button calls itemDo with the
	 * saved position.
	 */
	protected void ShowNetWorkWorn(final int position) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.course_dialog_tip);
		builder.setMessage(ralrano.core.R.string.course_dialog_net_worn);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				itemDo(position);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		MPSAlert2BDialog dlg2b = builder.create();
		dlg2b.show();
	}

	private String urlID;
	private DownloadItem _downloadItem;
	private String pdfId;

	/**
	 * Drops two leading characters at a time until the id is shorter than 10. Example:
	 * "12345678901" (11 chars) becomes "345678901" (9 chars); a 10-char id loses two and ends at
	 * 8, and anything under 10 is returned unchanged. Callers build the input as item id +
	 * object_id to match download fvids.
	 */
	private String getId(String id) {
		String newID = id;
		while (newID.length() >= 10) {
			newID = newID.substring(2);
		}
		return newID;
	}

	/**
	 * Opens a given item object directly, with the same routing as itemDo. The one difference is
	 * the streaming test: here any download below 100 percent streams, while itemDo streams only
	 * at 0 percent.
	 */
	public void continueLearn(JSONObject data) {
		if (data != null) {
			// media_type 5 marks the quiz entries that getAllDate inserts; their quzi_id is passed
			// as both exam_id and exam_result.
			if (5 == data.optInt("media_type")) {
				int quziID = data.optInt("quzi_id");
				Intent _intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("exam_type", "quzi");
				bundle.putString("exam_id", String.valueOf(quziID));
				bundle.putString("exam_result", String.valueOf(quziID));
				_intent.setClass(CourseDetailActivity.this, TestDetailOfflineActivity.class);
				_intent.putExtras(bundle);
				startActivity(_intent);

			} else {

				JSONObject section = data.optJSONObject("section");
				Trace.i("课程信息：" + data);
				String objectId = data.optString("object_id");
				String id = data.optString("id");
				urlID = objectId + courseId;
				String fvid = getId(data.optString("id") + objectId);
				String url = section.optString("url");
				int currentRatio = data.optInt("ratio");// 跳转到对应章节的播放进度
				int type = section.optInt("media_type");
				// A section media_type of 1 goes to the PDF path; every other type is handled as
				// video.
				if (1 != type) {

					// _downloadItem ends up as the matching row, or null. break keeps the match,
					// and every non-matching pass resets it to null.
					for (int i = 0; i < _arrayList.size(); i++) {
						DownloadItem item = _arrayList.get(i);
						Log.v("cdlog", "视频的fvid == " + item.fvid + "||||||" + fvid);
						if (item.fvid.equals(fvid)) {
							_downloadItem = item;
							break;
						}
						_downloadItem = null;
					}
					// With an empty list the loop body never runs, so this reset stops a row left
					// over from an earlier tap being reused.
					if (_arrayList.size() == 0) {
						_downloadItem = null;
					}
					if (_downloadItem == null) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", url);
						bundle.putString("play_type", "2");
						bundle.putString("id", id);
						bundle.putString("urlID", urlID);
						bundle.putInt("current_ratio", currentRatio);
						bundle.putBoolean("from_record", fromRecord);
						bundle.putString("big_cover", bigCover);
						intent.putExtras(bundle);
						intent.setClass(CourseDetailActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
						return;
					}

					// play_type "2" streams from the section url; the local-file branch below uses
					// "1" with the saved .mp4 path.
					if (_downloadItem.percent != 100) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", url);
						bundle.putString("play_type", "2");
						bundle.putString("id", id);
						bundle.putString("urlID", urlID);
						bundle.putInt("current_ratio", currentRatio);
						bundle.putBoolean("from_record", fromRecord);
						bundle.putString("big_cover", bigCover);
						intent.putExtras(bundle);
						intent.setClass(CourseDetailActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
						return;
					}
					// A 100-percent row whose file is missing gets an error dialog instead of
					// playback.
					if (!Tools.isFileExist(Tools.getSavePath(_downloadItem.fvid) + _downloadItem.fvid + ".mp4")) {
						showDialog_no(getResources().getString(ralrano.core.R.string.filenoexist));
						return;
					}
					// Local playback starts only when the status equals the exact string that
					// complete() writes.
					if ("缓存完成".equals(_downloadItem.status)) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", Tools.getSavePath(_downloadItem.fvid) + _downloadItem.fvid + ".mp4");
						bundle.putString("play_type", "1");
						bundle.putString("id", id);
						bundle.putString("urlID", urlID);
						bundle.putInt("current_ratio", currentRatio);
						bundle.putBoolean("from_record", fromRecord);
						bundle.putString("big_cover", bigCover);
						intent.putExtras(bundle);
						intent.setClass(CourseDetailActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
						return;

					}
				} else {
					openPDFDocument(id, url, currentRatio);
				}
			}
		}
	}

	protected void showDialog_no(String msg) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.updateTip);
		builder.setMessage(msg);
		builder.setOnPositiveClickListener(ralrano.core.R.string.confirm, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		MPSAlert1BDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * 获取所有数据（章节、试卷）
	 * 
	 * @return
	 */
	private JSONArray getAllDate() {
		// Builds the list shown in the chapter tab: each section is copied in order, and a
		// synthetic quiz entry follows any section whose quiz id is above 0. Example: sections A
		// (quiz 0) and B (quiz 12) become [A, B, {media_type 5, quzi_id 12}]. A null array gives
		// an empty result.
		JSONArray allArray = new JSONArray();
		if (array != null) {
			Log.v("cdlog", "array != null and array size:" + array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.optJSONObject(i);
				int quizID = data.optJSONObject("section").optInt("quiz");
				JSONObject quziObject = new JSONObject();
				// If put throws, the half-filled quiz object is still added after the section.
				if (quizID > 0) {
					try {
						quziObject.put("media_type", 5);
						quziObject.put("quzi_id", quizID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					allArray.put(data);
					allArray.put(quziObject);
				} else {
					allArray.put(data);
				}
			}
		} else {
			Log.v("cdlog", "array == null");
		}
		return allArray;
	}

	/**
	 * 元素点击处理
	 * 
	 * @param position
	 *            （元素位置）
	 */
	private void itemDo(int position) {
		// optJSONObject returns null for an out-of-range position, so a stale position is only
		// logged instead of throwing.
		JSONObject data = jsonArray.optJSONObject(position);
		if (data == null) {
			Log.v("cdlog", "item object:" + data);
		} else {
			if (5 == data.optInt("media_type")) {
				int quziID = data.optInt("quzi_id");
				Intent _intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("exam_type", "quzi");
				bundle.putString("exam_id", String.valueOf(quziID));
				bundle.putString("exam_result", String.valueOf(quziID));
				_intent.setClass(CourseDetailActivity.this, TestDetailOfflineActivity.class);
				_intent.putExtras(bundle);
				startActivity(_intent);

			} else {
				JSONObject section = data.optJSONObject("section");
				Trace.i("课程信息：" + data);
				String objectId = data.optString("object_id");
				urlID = objectId + courseId;
				String id = data.optString("id");
				String fvid = getId(data.optString("id") + objectId);
				String url = section.optString("url");
				int currentRatio = data.optInt("ratio");// 跳转到对应章节的播放进度
				int type = section.optInt("media_type");
				if (1 != type) {
					for (int i = 0; i < _arrayList.size(); i++) {
						DownloadItem item = _arrayList.get(i);
						Log.i("cdlog", "视频的fvid == " + item.fvid + "||||||" + fvid);
						if (item.fvid.equals(fvid)) {
							_downloadItem = item;
							break;
						}
						_downloadItem = null;
					}
					if (_arrayList.size() == 0) {
						_downloadItem = null;
					}
					if (_downloadItem == null) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", url);
						bundle.putString("play_type", "2");
						bundle.putString("id", id);
						bundle.putString("urlID", urlID);
						bundle.putInt("current_ratio", currentRatio);
						bundle.putBoolean("from_record", fromRecord);
						bundle.putString("big_cover", bigCover);
						intent.putExtras(bundle);
						intent.setClass(CourseDetailActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
						return;
					}

					// Here only a 0-percent row is streamed; partly downloaded rows fall through
					// to the file-existence check below.
					if (_downloadItem.percent == 0) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", url);
						bundle.putString("play_type", "2");
						bundle.putString("id", id);
						bundle.putString("urlID", urlID);
						bundle.putInt("current_ratio", currentRatio);
						bundle.putBoolean("from_record", fromRecord);
						bundle.putString("big_cover", bigCover);
						intent.putExtras(bundle);
						intent.setClass(CourseDetailActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
						return;
					}
					if (!Tools.isFileExist(Tools.getSavePath(_downloadItem.fvid) + _downloadItem.fvid + ".mp4")) {
						showDialog_no(getResources().getString(ralrano.core.R.string.filenoexist));
						return;
					}
					// If the file exists but the status is not the completed string, nothing is
					// started.
					if ("缓存完成".equals(_downloadItem.status)) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", Tools.getSavePath(_downloadItem.fvid) + _downloadItem.fvid + ".mp4");
						bundle.putString("play_type", "1");
						bundle.putString("id", id);
						bundle.putString("urlID", urlID);
						bundle.putInt("current_ratio", currentRatio);
						bundle.putBoolean("from_record", fromRecord);
						bundle.putString("big_cover", bigCover);
						intent.putExtras(bundle);
						intent.setClass(CourseDetailActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
					}
				} else {
					openPDFDocument(id, url, currentRatio);
				}
			}
		}
	}

	/**
	 * Opens a PDF section in three steps: use the manlist JSON cached for this id if there is one;
	 * otherwise fetch url + ".manlist?v=2014"; if that yields nothing, fall back to changeURL.
	 * Empty id or url stops at a dialog.
	 */
	private void openPDFDocument(String id, String url, int currentRatio) {
		Log.v("cdlog", "baseUrl:" + url);
		if (GeneralTools.isAnyEmpty(url, id)) {
			PDFOpenHelper.showDialog(this, ralrano.core.R.string.pdf_params_null);
		} else {
			String mzContent = PDFOpenHelper.getManlistContent(CourseDetailActivity.this, id);
			if (GeneralTools.isEmpty(mzContent)) {
				if (!GeneralTools.isNetworkConnected()) {
					PDFOpenHelper.showDialog(CourseDetailActivity.this, ralrano.core.R.string.common_network_disable);
				} else {
					// url is reassigned on the next lines, so the anonymous listeners cannot
					// capture it; baseUrl keeps the original value for them.
					String baseUrl = url;
					mDialog.show();
					url = baseUrl + ".manlist?v=2014";
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject data) {
							mDialog.dismiss();
							if (data != null) {
								PDFOpenHelper.saveManlistContent(CourseDetailActivity.this, id, data.toString());
								PDFManlist pdfManlist = GeneralTools.convertJsonToObject(data.toString(), PDFManlist.class);
								PDFParams pdfParams = new PDFParams(baseUrl, pdfManlist, id, true, false);
								pdfParams.setCurrentRatio(currentRatio);
								PDFOpenHelper.openDocument(CourseDetailActivity.this, pdfParams, false, null, PDFConfig.Direct.None);
							} else {
								changeURL(id, baseUrl, currentRatio);
							}
						}
					};
					// 数据获取失败,执行回调
					Response.ErrorListener error = new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							// A 401 sends the user to log in again. Any other failure, including a
							// null error or no network response, falls back to the access-url
							// path.
							if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
								GeneralTools.loginWhenTokenExpired(CourseDetailActivity.this);
							} else {
								changeURL(id, baseUrl, currentRatio);
							}
						}
					};
					// Fetched with a 5000 ms timeout.
					mRequestHelper.getJSONObject4Get(url, 5000, false, success, error);
				}
			} else {
				// With cached manlist content no network call is made; the document opens with the
				// caller's url and ratio.
				PDFManlist pdfManlist = GeneralTools.convertJsonToObject(mzContent, PDFManlist.class);
				PDFParams pdfParams = new PDFParams(url, pdfManlist, id, true, false);
				pdfParams.setCurrentRatio(currentRatio);
				PDFOpenHelper.openDocument(CourseDetailActivity.this, pdfParams, false, null, PDFConfig.Direct.None);
			}
		}
	}

	/**
	 * Stores the id in pdfId because download() and its callback read it from that field, not from
	 * a parameter. The server url is wrapped in the host's util/accessurl endpoint to get a usable
	 * PDF link.
	 */
	protected void changeURL(String id, String url, final int currentRatio) {
		pdfId = id;
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(CourseDetailActivity.this, getString(ralrano.core.R.string.invalid_url), Toast.LENGTH_SHORT).show();
		} else {
			url = AppConfig.getHost() + "util/accessurl/?url=" + url;
			final String token = Preferences.getString("token", "");
			HttpUtils httpUtil = HttpUtils.getInstance();
			httpUtil.get(this, url, token, false, false, new IQueryCallback() {

				@Override
				public void callback(String url, Object data, AjaxStatus status) {
					// Non-401 responses with data read detail.url and pass it on. Null data calls
					// download with an empty url, which leads to the preference-cache fallback.
					if (401 == status.getCode()) {
						GeneralTools.loginWhenTokenExpired(CourseDetailActivity.this);
					} else {
						if (data != null) {
							JSONObject jsonData = (JSONObject) data;
							JSONObject mlp = jsonData.optJSONObject("detail");
							String pdfUrl = mlp.optString("url");
							download(pdfUrl, currentRatio);
						} else {
							download("", currentRatio);
						}
					}
				}
			});
		}
	}

	/**
	 * Fetches url + ".gkp", stores the raw response in the default SharedPreferences under pdfId,
	 * parses it with Gson into PDFGkp and opens GikooPDFActivity. Without a url, or when the fetch
	 * returns no data, it uses the cached copy for pdfId.
	 */
	protected void download(String url, final int currentRatio) {
		if (!TextUtils.isEmpty(url)) {
			url = url + ".gkp";
			Log.v("gkplog", "gkpUrl:" + url);
			String token = Preferences.getString("token", "");
			HttpUtils httpUtil = HttpUtils.getInstance();
			httpUtil.get(this, url, token, true, true, new IQueryCallback() {

				@Override
				public void callback(String url, Object data, AjaxStatus status) {
					if (401 == status.getCode()) {
						GeneralTools.loginWhenTokenExpired(CourseDetailActivity.this);
					} else {
						// With no data, the cached copy is used if present; otherwise status -101
						// shows the no-network toast and any other status shows the invalid-url
						// toast.
						if (null == data) {
							String pdf = pdfPref.getString(pdfId, "");
							if (!TextUtils.isEmpty(pdf)) {
								PDFGkp mPDFGkp = new Gson().fromJson(pdf, PDFGkp.class);
								Intent intent = new Intent(CourseDetailActivity.this, GikooPDFActivity.class);
								intent.putExtra("pdf_id", pdfId);
								intent.putExtra("pdf_gkp", mPDFGkp);
								if (fromRecord) {
									intent.putExtra("pdf_update_ratio_flag", false);
								} else {
									intent.putExtra("pdf_update_ratio_flag", true);
								}
								intent.putExtra("pdf_current_ratio", currentRatio);
								intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
								startActivity(intent);
							} else {
								if (status.getCode() == -101) {
									Toast.makeText(CourseDetailActivity.this, getString(ralrano.core.R.string.common_network_disable), Toast.LENGTH_SHORT).show();
								} else {

									Toast.makeText(CourseDetailActivity.this, getString(ralrano.core.R.string.invalid_url), Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							// commit writes the preference synchronously, so the cached copy is
							// saved before the viewer starts.
							pdfPref.edit().putString(pdfId, data.toString()).commit();
							PDFGkp mPDFGkp = new Gson().fromJson(data.toString(), PDFGkp.class);
							Intent intent = new Intent(CourseDetailActivity.this, GikooPDFActivity.class);
							intent.putExtra("pdf_id", pdfId);
							intent.putExtra("pdf_gkp", mPDFGkp);
							// Viewers opened from the record flow get false for updating progress;
							// all others get true.
							if (fromRecord) {
								intent.putExtra("pdf_update_ratio_flag", false);
							} else {
								intent.putExtra("pdf_update_ratio_flag", true);
							}
							intent.putExtra("pdf_current_ratio", currentRatio);
							intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
							startActivity(intent);
						}
					}
				}
			});
		} else {
			// No url reached this point, so only the cached copy can be shown; with none the
			// no-network toast appears.
			String pdf = pdfPref.getString(pdfId, "");
			if (!TextUtils.isEmpty(pdf)) {
				PDFGkp mPDFGkp = new Gson().fromJson(pdf, PDFGkp.class);
				Intent intent = new Intent(CourseDetailActivity.this, GikooPDFActivity.class);
				intent.putExtra("pdf_id", pdfId);
				intent.putExtra("pdf_gkp", mPDFGkp);
				if (fromRecord) {
					intent.putExtra("pdf_update_ratio_flag", false);
				} else {
					intent.putExtra("pdf_update_ratio_flag", true);
				}
				intent.putExtra("pdf_current_ratio", currentRatio);
				startActivity(intent);
			} else {
				Toast.makeText(CourseDetailActivity.this, getString(ralrano.core.R.string.common_network_disable), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fills the header text at once from the launch extra, then asks the server for the sections
	 * with description=1 and hands the results to the handler as INIT_DETAIL.
	 */
	public void ShowDetail() {

		detailTxt.setText(description);
		String token = Preferences.getString("token", "");
		HttpUtils httpUtil = HttpUtils.getInstance();
		httpUtil.get(context, AppConfig.getHost() + "notification/user-task-for-mobile/?type=section&parent=" + courseId + "&order=create_time&count=999&description=1",
				token, true, true, new IQueryCallback() {

					@Override
					public void callback(String url, Object data, AjaxStatus status) {
						Trace.i("cdlog", "get the description == " + data);
						JSONObject jsonData = (JSONObject) data;
						// A null response leaves hasShowDetail false so the fetch is retried on
						// the next visit to the detail page.
						if (jsonData != null) {
							desArray = jsonData.optJSONArray("results");
							handler.sendEmptyMessage(INIT_DETAIL);
							hasShowDetail = true;
						}
					}
				});
	}

	private JSONArray desArray;
	private CourseDetailItemDetailAdapter itemDetailAdapter;

	/**
	 * Course-library courses use a host in which "v1" is replaced by "custom" and the
	 * course/detail path. Other courses use the notification endpoint with description=0. The
	 * dialog flag shows the library's wait dialog only when there is no cached data.
	 */
	private void getNetData(boolean dialog, final String taskId, final String courseId, final String accountName) {
		String url;
		if (fromCourseLib) {
			String host = AppConfig.getHost().replace("v1", "custom");
			url = host + "course/detail/" + courseId;
		} else {
			url = AppConfig.getHost() + "notification/user-task-for-mobile/?type=section&parent=" + courseId + "&order=create_time&count=999&description=0";
		}

		String token = Preferences.getString("token", "");
		HttpUtils httpUtil = HttpUtils.getInstance();
		httpUtil.get(CourseDetailActivity.this, url, token, dialog, true, new IQueryCallback() {

			@Override
			public void callback(String url, Object jsonData, AjaxStatus status) {

				if (401 == status.getCode()) {
					GeneralTools.loginWhenTokenExpired(CourseDetailActivity.this);
				} else {
					// The response is not handled here; it is sent as a string to the handler so
					// DatabaseSyncThread can store it and reload from the DB.
					if (jsonData != null) {
						Log.v("cdlog", "course json:" + jsonData);
						Message msg = new Message();
						msg.what = SYNC_DB_ACTION;
						Bundle bundle = msg.getData();
						bundle.putString("json", jsonData.toString());
						bundle.putString("taskId", taskId);
						bundle.putString("courseId", courseId);
						handler.sendMessage(msg);
					}
				}
			}
		});
	}

	public void notifyRefreshData() {
		handler.sendEmptyMessage(REFRESH_LIST);
	}

	private JSONArray array;

	/**
	 * Single main-thread dispatcher for work from worker threads, HTTP callbacks, the receiver and
	 * the adapter it is passed to. Each what code maps to one UI or reload action.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Rebuilds the chapter list from array and the current download rows.
			case FRAM_DATA:
				ShowFrame(_arrayList);
				break;
			// Sent by changeStatus; reloads download rows from the database.
			case UPDATE:
				initArrayList();
				break;
			// Refreshes the existing adapter without rebuilding it; if no adapter exists yet,
			// nothing happens.
			case CHANGESTATUS:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case GET_RATIO_ID:
				String oldID = (String) msg.obj;
				if (!"".equals(oldID)) {
				}
				break;
			// Reached through notifyRefreshData; refetches without a wait dialog.
			case REFRESH_LIST:
				getNetData(false, taskId, courseId, accountName);
				break;

			case INIT_DETAIL:
				if (desArray != null) {
					itemDetailAdapter = new CourseDetailItemDetailAdapter(CourseDetailActivity.this, desArray);
					itemDetail.setAdapter(itemDetailAdapter);
				}
				break;
			// The ids come from the message bundle and shadow the static fields, but accountName
			// is the activity's static field because the bundle does not carry it.
			case SYNC_DB_ACTION:
				Bundle bundle = msg.getData();
				String jsonStr = bundle.getString("json");
				String taskId = bundle.getString("taskId");
				String courseId = bundle.getString("courseId");

				// The string is parsed only to check it is valid JSON; on a parse error json stays
				// null and no sync is started.
				JSONObject json = null;
				try {
					json = new JSONObject(jsonStr);
				} catch (JSONException jsonErr) {
				}

				if (json != null) {
					DatabaseSyncThread st = new DatabaseSyncThread(jsonStr, taskId, courseId, accountName);
					st.execute((Void) null);
				}

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Writes a server response into the cache DB with syncD, then reads it back with queryD, so
	 * the list always shows the stored form and not the raw response.
	 */
	class DatabaseSyncThread extends AsyncTask<Void, JSONObject, JSONObject> {
		private String jsonStr;
		private String taskId;
		private String courseId;
		private String accountName;

		public DatabaseSyncThread(String jsonStr, String taskId, String courseId, String accountName) {
			this.jsonStr = jsonStr;
			this.taskId = taskId;
			this.courseId = courseId;
			this.accountName = accountName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				// An exception from either call is printed and leaves json null, and onPostExecute
				// then skips the redraw.
				mDBManager.syncD(taskId, courseId, accountName, jsonStr);
				json = mDBManager.queryD(taskId, courseId, accountName);
				Log.v("cdlog", "db sync json obj:" + json);
			} catch (Exception err) {
				err.printStackTrace();
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {

			super.onPostExecute(json);
			// The DB's results array replaces array, and FRAM_DATA redraws the chapter list from
			// it.
			if (json != null) {
				array = json.optJSONArray("results");
				handler.sendEmptyMessage(FRAM_DATA);
			}
			cancel(true);
		}
	}

	/**
	 * Startup read of cached course data. A cache hit is drawn at once and then refreshed quietly;
	 * a miss fetches from the server with a wait dialog.
	 */
	class DatabaseQueryThread extends AsyncTask<Void, JSONObject, JSONObject> {
		private String taskId;
		private String courseId;
		private String accountName;

		public DatabaseQueryThread(String taskId, String courseId, String accountName) {
			this.taskId = taskId;
			this.courseId = courseId;
			this.accountName = accountName;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				json = mDBManager.queryD(taskId, courseId, accountName);
			} catch (Exception err) {
				err.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (json != null) {
				array = json.optJSONArray("results");
				handler.sendEmptyMessage(FRAM_DATA);
				getNetData(false, taskId, courseId, accountName);
			} else {
				getNetData(true, taskId, courseId, accountName);
			}
			cancel(true);
		}
	}

	/**
	 * Moves the underline cursor and recolours the tab buttons when the page changes; the first
	 * visit to page 1 also starts ShowDetail.
	 */
	public class MyOnViewChangeListener implements ViewPager.OnPageChangeListener {
		int two = one * 2;

		@Override
		public void onPageSelected(int index) {
			Animation animation = null;
			// Page 0 slides the cursor from one back to 0, and page 1 slides it from offset to
			// one. The pager has only these two pages, so animation is always set before use.
			switch (index) {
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
				if (!hasShowDetail) {
					ShowDetail();
				}

				break;
			}

			// setFillAfter keeps the cursor at the end position after the 300 ms slide.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * 头标点击监听
	 */
	class MyOnClickListener implements View.OnClickListener {

		/**
		 * Tab buttons switch pages directly. The frame tab also rebuilds the list from the current
		 * download rows, and the detail tab fetches the description only if it has not loaded yet.
		 */
		@Override
		public void onClick(View v) {
			if (v == frame) {
				pager.setCurrentItem(0);
				frame.setTextColor(Color.rgb(228, 147, 12));
				detail.setTextColor(Color.BLACK);
				ShowFrame(_arrayList);
			} else if (v == detail) {
				pager.setCurrentItem(1);
				frame.setTextColor(Color.BLACK);
				detail.setTextColor(Color.rgb(228, 147, 12));
				if (!hasShowDetail) {
					ShowDetail();
				}
			} else if (v == back) {
				finish();
			} else if (v == mCheckBtn) {
				// Without a network connection the check is refused with a notice. Otherwise a
				// yes/no dialog guards CheckCourse.
				if (!GeneralTools.isNetworkConnected()) {
					MsgHelper.createSimpleMsg(CourseDetailActivity.this, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
				} else {
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(CourseDetailActivity.this);
					builder.setTitle(ralrano.core.R.string.dialog_general_title);
					String msg = getString(ralrano.core.R.string.huawei_check_worn);
					builder.setMessage(msg);
					builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes1, new MPSAlertInterface.PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							CheckCourse();
						}
					});
					builder.setOnNegativeClickListener(ralrano.core.R.string.alert_no1, new MPSAlertInterface.NegativeClickListener() {

						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
						}
					});
					MPSAlert2BDialog dlg2b = builder.create();
					dlg2b.show();
				}
			}
		}
	};

}
