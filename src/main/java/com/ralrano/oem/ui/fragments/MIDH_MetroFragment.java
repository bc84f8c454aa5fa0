/*
 * Builds a tile-style home screen that shows headline news in an auto-scrolling pager and a badge
 * with the count of ongoing tasks. onCreateView inflates the layout; onActivityCreated then binds
 * every tile to onClick, registers this fragment with the static listener proxy, locks the host's
 * sliding menu and starts both network loads. The headline load keeps at most five headliner
 * items, and each page change updates a title, a comment count and a category label. A tile click
 * either starts another activity or picks a fragment by tag and hands it to the host MPSMainPager,
 * which enables the sliding menu only for task-type tags that have plan permission. onResume
 * repeats both loads without the wait dialog, and onDestroy undoes the listener and receiver
 * registrations.
 */
package com.ralrano.oem.ui.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gikoomlp.phone.EditUserInfoActivity;
import com.android.gikoomlp.phone.MyMessageCenterActivity;
import com.ralrano.modules.NewsEntity;
import com.android.gikoomlp.phone.fragment.LearnRecordFragment;
import com.android.gikoomlp.phone.fragment.TaskFragment;
import com.android.gikoomlp.phone.fragment.ZhiLiaoFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.NewsHeaderAdapter;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.listeners.OnChangeHeadListener;
import com.ralrano.listeners.OnLogoutListener;
import com.ralrano.listeners.OnTaskCountChangeListener;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.ui.fragments.MPSNewsFragment;
import com.ralrano.ui.fragments.TEIFragment;
import com.qq.wx.voice.recognizer.VoiceRecognizer;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIDH_MetroFragment extends Fragment implements View.OnClickListener, OnTaskCountChangeListener, OnLogoutListener {
	public static final String TAG = MIDH_MetroFragment.class.getSimpleName();
	private static final String NEWS_TAG = "MPSNewsFragment";
	/**
	 * The proxy is shared by every instance and accepts listeners of the three listed interfaces,
	 * which is how onTaskCountChanged and onLogout reach this fragment.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskCountChangeListener.class, OnLogoutListener.class, OnChangeHeadListener.class);

	private static final String TEI_TAG = TEIFragment.TAG;
	private static final String MIDH_TEI_TAG = MIDH_TEIFragment.TAG;
	private static final String TASK_TAG = TaskFragment.TAG;
	/**
	 * Each task category gets its own tag made of the TaskFragment tag plus a suffix, so one
	 * category's fragment can be found and replaced without touching another's; onClick also
	 * checks these tags to decide whether the sliding menu is enabled.
	 */
	private static final String COURSE_TAG = TaskFragment.TAG + "_course";
	private static final String NOTICE_TAG = TaskFragment.TAG + "_notice";
	private static final String EXAM_TAG = TaskFragment.TAG + "_exam";
	private static final String COMMENT_TAG = TaskFragment.TAG + "_comment";
	private static final String SIGN_TAG = TaskFragment.TAG + "_sign";

	private static final String ZHILIAO_TAG = ZhiLiaoFragment.TAG;
	private static final String RECORD_TAG = LearnRecordFragment.TAG;
	protected Animation mAnimation;
	private RelativeLayout mTaskView;
	private RelativeLayout mHistoryView;
	private RelativeLayout mTeiView_Midh;
	private RelativeLayout mOfflineView;
	private RelativeLayout mNoteView;
	private RelativeLayout mChatView;
	private RelativeLayout mMicrosell_Midh;
	private RelativeLayout mZhiliaoView_Midh;
	private RelativeLayout mCourseView;
	private RelativeLayout mSetting_Midh;
	private ImageView mMetroLogo;
	private RelativeLayout mSquareView_Midh;

	private TextView mTaskCount;
	private UpdateSliderReceiver sliderReceiver;

	private AutoScrollViewPager mAutoScrollPager;
	private CirclePageIndicator mPagerIndicator;
	private View mHeaderView;
	private List<NewsEntity> mHeaderDatas;
	private NewsHeaderAdapter mHeaderAdapter;
	private VolleyRequestHelper mRequestHelper;
	private TextView mHeaderTitle;
	private LinearLayout mHeadIndicatorContain;
	private MPSWaitDialog mDialog;
	// 头条下面的2个控件
	private TextView mHeadCommentCountTv;
	private TextView headNewsTypeTv;

	// 绑定
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view=inflater.inflate(R.layout.metro_midh_defaut_ui, container, false);
		return view;
	}

	//初始化
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// initViews creates mRequestHelper and mDialog, which getAllHeaderDatas uses next, and
		// looks views up through getView(), which exists only after onCreateView has returned.
		initViews();
		// The proxy is static and shared. onDestroy removes only this listener from it.
		listeners.addListener(this);
		((MPSMainPager)getActivity()).getSlidingMenu().setSlidingEnabled(false);
		getAllTaskCount();
		// The response handler fills mHeaderDatas, which initHeaderView creates, so it relies on
		// the response arriving after this method has returned.
		getAllHeaderDatas(true);
		initHeaderView();
	}


	/**
	 * 获取头条新闻
	 */
	private void getAllHeaderDatas(final boolean showDialog) {
		if(mDialog != null && showDialog) {
			mDialog.show();
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(mDialog!=null && showDialog) {
					mDialog.dismiss();
				}

				Trace.i("metro","get metro news:"+response);

				if(response != null) {
					headerListViewDatas(response);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(mDialog!=null && showDialog) {
					mDialog.dismiss();
				}
				// A 401 status means the token has expired and sends the user to log in again; any
				// other failure, including one with no network response such as a timeout, shows a
				// toast instead.
				if(error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
					GeneralTools.loginWhenTokenExpired(getActivity());
				} else {
					GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_getdata_failed);
				}
			}
		};

		// Asks for page 1 with 40 items, newest first, filtered to headliners, with a timeout of 5
		// * 1000 = 5000 ms.
		mRequestHelper.getJSONObject4Get((AppConfig.getHost() + "news/mobile/?page=1&count=40&order=-create_time") + "&is_headliner=True", 5 * 1000, true, success, error);
	}

	/**
	 * Rebuilds the headline list from the "results" array and then rebinds the pager; a missing
	 * field falls back to the opt* default (0, an empty string or false) rather than throwing.
	 */
	protected void headerListViewDatas(JSONObject response) {
		if(response != null) {
			try {
				// The list is cleared first so each refresh from onResume replaces the previous
				// items instead of appending to them.
				mHeaderDatas.clear();
				JSONArray jsonArr = response.optJSONArray("results");
				if(jsonArr != null) {
					for(int i = 0; i < jsonArr.length(); i ++) {
						JSONObject obj = jsonArr.optJSONObject(i);
						NewsEntity entity = new NewsEntity();

						entity.setId(obj.optInt("id"));
						entity.setCategory(obj.optInt("category"));
						entity.setCategoryName(obj.optString("category_name"));
						entity.setNewsAbstract(obj.optString("abstract"));
						entity.setName(obj.optString("name"));
						entity.setBigCover(obj.optString("big_cove" + "r"));

						entity.setCreateTime(obj.optString("create_time"));
						entity.setLastUpdateTime(obj.optString("last_update_time"));
						// Share flag, share count and comment count are read only for the MIDH and
						// HOMEINNS packages; other packages keep the entity's defaults for the
						// share fields.
						if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
							int shareStr = obj.optInt("share_able");
							entity.setShareAble(shareStr == 1);
							entity.setShareCount(obj.optInt("share_num"));
							entity.setCommentCount(obj.optInt("comment_num"));
						}

						// The comment flag defaults to false when "is_comment" is absent, and it
						// is honoured only for the two packages above.
						boolean commentAble = obj.optBoolean("is_comment", false);
						if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
							entity.setComment(commentAble);
						} else {
							entity.setComment(false);
						}

						// The comment count is set for every package here, defaulting to 0.
						entity.setCommentCount(obj.optInt("comment_num", 0));
						entity.setBrowseCount(obj.optInt("click_times", 0));
						entity.setPraiseCount(obj.optInt("praise_num", 0));

						boolean isHeadliner = obj.optBoolean("is_headliner");
						entity.setHeadliner(isHeadliner);

						// Items are kept in response order up to five; for example, if 40
						// headliners come back, only items 0 to 4 are shown and the rest are
						// parsed and dropped.
						if(isHeadliner) {
							if(mHeaderDatas.size() < 5) { // 最多显示5条头条信息
								mHeaderDatas.add(entity);
							}
						}
					}

					// With no headlines, auto-scroll stops and the logo and a fixed title are
					// shown; the logo is wired to onClick and opens the news fragment like the
					// header does.
					if(mHeaderDatas.size() == 0) {
						mAutoScrollPager.stopAutoScroll();
						mMetroLogo.setVisibility(View.VISIBLE);
						mHeaderTitle.setText("易圈");
					} else {
						mMetroLogo.setVisibility(View.GONE);
						mHeaderTitle.setText(mHeaderDatas.get(0).getName());
						// Comment count and category labels are updated only for the MIDH package,
						// using the same rules that onPageSelected applies to the other pages.
						if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
							if(mHeaderDatas.get(0).isComment()) {
								mHeadCommentCountTv.setVisibility(View.VISIBLE);
								mHeadCommentCountTv.setText(mHeaderDatas.get(0).getCommentCount()+"");
							} else {
								mHeadCommentCountTv.setVisibility(View.GONE);
							}

							String newsType = mHeaderDatas.get(0).getCategoryName();
							if(newsType != null && !newsType.equals("")) {
								headNewsTypeTv.setVisibility(View.VISIBLE);
								headNewsTypeTv.setText(newsType);
							} else {
								headNewsTypeTv.setVisibility(View.GONE);
							}
						}
					}

					// A new adapter is built on each response, and a tap on its image is forwarded
					// to mHeaderView so that onClick opens the news fragment.
					mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas, true);

					mHeaderAdapter.setOnHeaderImageClickListener(new NewsHeaderAdapter.OnHeaderImageClickListener() {
						@Override
						public void imageClickListener() {
							mHeaderView.performClick();
						}
					});

					mAutoScrollPager.setAdapter(mHeaderAdapter);
					mHeaderAdapter.notifyDataSetChanged();

					// Auto-scroll restarts only when at least one headline exists, matching the
					// stop in the empty branch above.
					if(mHeaderDatas.size() > 0) {
						mAutoScrollPager.startAutoScroll();
					}
				}
			} catch (Exception e) {
				// A parse failure is only printed; items added before the failure stay in
				// mHeaderDatas and the pager is not rebound.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Auto-scroll stops while the fragment is hidden and resumes when it is shown again, except
	 * for the PORTQHD package, where the pager is left as it is.
	 */
	public void onHiddenChanged (boolean hidden){
		super.onHiddenChanged(hidden);
		if(!AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)) {
			if (hidden){
				mAutoScrollPager.stopAutoScroll();
			} else {
				mAutoScrollPager.startAutoScroll();
			}
		}
	}
	/**
	 * 初始化上方ViewPager
	 */
	private void initHeaderView() {
		// Every view is found through getView(), so this must run after onCreateView, which is why
		// it is called from onActivityCreated.
		mHeadCommentCountTv = (TextView) getView().findViewById(R.id.head_comment_count);
		headNewsTypeTv = (TextView) getView().findViewById(R.id.type);
		mHeaderTitle = (TextView) getView().findViewById(R.id.header_title);
		mHeadIndicatorContain = (LinearLayout) getView().findViewById(R.id.head_indicator_contain);
		mAutoScrollPager = (AutoScrollViewPager) getView().findViewById(R.id.header_view_pager);
		mPagerIndicator = (CirclePageIndicator) getView().findViewById(R.id.header_indicator);

		mHeaderDatas = new ArrayList<NewsEntity>();
		// Starts with an empty list so the pager has an adapter before the first response;
		// headerListViewDatas later replaces it.
		mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas, true);

		mHeaderAdapter.setOnHeaderImageClickListener(new NewsHeaderAdapter.OnHeaderImageClickListener() {
			@Override
			public void imageClickListener() {
				mHeaderView.performClick();
			}
		});

		mAutoScrollPager.setAdapter(mHeaderAdapter);
		mPagerIndicator.setViewPager(mAutoScrollPager);
		// Pages advance every 5000 ms.
		mAutoScrollPager.setInterval(5000);
		mAutoScrollPager.setSlideBorderMode(2);

		// Page changes are received through the indicator that was bound to the pager by
		// setViewPager above.
		mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if(getActivity() != null) {
					// The first page uses one touch mode for the sliding menu and every other page
					// uses another.
					switch(position) {
						case 0:
							((MPSMainPager) getActivity()).getSlidingMenu().setTouchModeAbove(1);
							break;
						default:
							((MPSMainPager) getActivity()).getSlidingMenu().setTouchModeAbove(0);
							break;
					}

					// position indexes mHeaderDatas directly, so this relies on the pager's page
					// count matching the list size.
					mHeaderTitle.setText(mHeaderDatas.get(position).getName());
					if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
						if(mHeaderDatas.get(position).isComment()) {
							mHeadCommentCountTv.setVisibility(View.VISIBLE);
							mHeadCommentCountTv.setText(mHeaderDatas.get(position).getCommentCount()+"");
						} else {
							mHeadCommentCountTv.setVisibility(View.GONE);
						}

						String newsType = mHeaderDatas.get(position).getCategoryName();
						if(newsType != null && !newsType.equals("")) {
							headNewsTypeTv.setVisibility(View.VISIBLE);
							headNewsTypeTv.setText(newsType);
						} else {
							headNewsTypeTv.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removes only this listener from the shared static proxy.
		listeners.removeListener(this);
		// The receiver was registered on the activity in initViews, so it is unregistered from the
		// activity as well.
		if (sliderReceiver != null)
			getActivity().unregisterReceiver(sliderReceiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Refreshes the task badge and the headlines each time the fragment resumes; the headline
		// refresh is silent because showDialog is false.
		getAllTaskCount();
		getAllHeaderDatas(false);
	}

	// 所有控件的初始化
	void initViews(){
		// The request helper is obtained under this fragment's TAG, and cancelling the wait dialog
		// cancels that helper's request.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(), R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}

		});
		registerUpdateSliderReceiver();

		// 录音对话框初始化
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.record_recording);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// cancel recording
				VoiceRecognizer.shareInstance().cancel();
			}
		});
		// The header view is clickable as a whole and opens the news fragment through onClick, as
		// image taps in the pager do.
		mHeaderView = getView().findViewById(R.id.header_view);

		mMetroLogo = (ImageView) getView().findViewById(R.id.metro_logo);

		mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

		mTaskView = (RelativeLayout) getView().findViewById(R.id.metro_task_ll);
		mTaskCount = (TextView) getView().findViewById(R.id.task_count_txt);

		mHistoryView = (RelativeLayout) getView().findViewById(R.id.metro_history_ll);
		mOfflineView = (RelativeLayout) getView().findViewById(R.id.metro_offline_ll);
		mNoteView = (RelativeLayout) getView().findViewById(R.id.metro_note_ll);
		mChatView = (RelativeLayout) getView().findViewById(R.id.metro_chat_ll);
		mCourseView = (RelativeLayout) getView().findViewById(R.id.metro_course_ll);

		mMicrosell_Midh =(RelativeLayout)getView().findViewById(R.id.metro_microsell_ll_midh);
		mZhiliaoView_Midh =(RelativeLayout)getView().findViewById(R.id.metro_zhiliao_ll_midh);
		mSquareView_Midh = (RelativeLayout)getView().findViewById(R.id.metro_square_ll);
		mZhiliaoView_Midh = (RelativeLayout)getView().findViewById(R.id.metro_zhiliao_ll_midh);
		mSetting_Midh = (RelativeLayout)getView().findViewById(R.id.midh_setting_rl);
		mTeiView_Midh = (RelativeLayout)getView().findViewById(R.id.midh_tei_rl);
		// The square tile is made visible only for the MIDH package; other packages keep the
		// layout's own visibility.
		if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE))
		{
			mSquareView_Midh.setVisibility(View.VISIBLE);
		}

		// Every tile routes to onClick, which tells the tiles apart by comparing object identity.
		mTaskView.setOnClickListener(this);
		mHistoryView.setOnClickListener(this);
		mOfflineView.setOnClickListener(this);
		mNoteView.setOnClickListener(this);
		mChatView.setOnClickListener(this);
		mCourseView.setOnClickListener(this);
		mHeaderView.setOnClickListener(this);

		mSetting_Midh.setOnClickListener(this); //设置
		mTeiView_Midh.setOnClickListener(this);
		mMetroLogo.setOnClickListener(this);
		mMicrosell_Midh.setOnClickListener(this);
		mZhiliaoView_Midh.setOnClickListener(this);
		mSquareView_Midh.setOnClickListener(this);
		mZhiliaoView_Midh.setOnClickListener(this);
	}

	private void registerUpdateSliderReceiver(){
		sliderReceiver = new UpdateSliderReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_slider");
		getActivity().registerReceiver(sliderReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		if(getActivity() != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = null;
			String tag = null;

			// Task-type tiles always remove any fragment already under their tag and create a new
			// TaskFragment after setting the static currentType it reads; the course tile, for
			// example, uses COURSE_TAG with "course".
			if(v == mTaskView){
				tag = TASK_TAG;
				fragment = fm.findFragmentByTag(tag);
				removeFragment(fragment);
				fragment = new TaskFragment();
				TaskFragment.currentType = "all";
			}else if(v == mHistoryView){
				tag = RECORD_TAG;
				// Record, ZhiLiao and news tiles reuse the fragment already under their tag and
				// create one only when none exists.
				fragment = fm.findFragmentByTag(tag);
				if(fragment == null)
					fragment = new LearnRecordFragment();
			}else if(v == mSquareView_Midh) {
				// Branches that start an activity leave tag and fragment null, so the sliding menu
				// stays locked and no fragment is switched.
				Intent intent = new Intent(getActivity(), MyMessageCenterActivity.class);
				startActivity(intent);
			}else if(v == mZhiliaoView_Midh) {
				tag = ZHILIAO_TAG;
				fragment = fm.findFragmentByTag(tag);
				if(fragment == null)
					fragment = new ZhiLiaoFragment();
			}else if(v == mTeiView_Midh){
				tag = MIDH_TEI_TAG;
				fragment = fm.findFragmentByTag(tag);
				if(fragment == null)
					fragment = new MIDH_TEIFragment();
				else
				{
					// When the TEI fragment already exists it is reused, and its data is reloaded
					// through the static ths reference instead of by creating a new instance.
					MIDH_TEIFragment.ths.getNetData(false);
				}
			}else if(v == mOfflineView){
				tag = SIGN_TAG;
				fragment = fm.findFragmentByTag(tag);
				removeFragment(fragment);
				fragment = new TaskFragment();
				TaskFragment.currentType = "applysystem";
			}else if(v == mNoteView){
				tag = EXAM_TAG;
				fragment = fm.findFragmentByTag(tag);
				removeFragment(fragment);
				fragment = new TaskFragment();
				TaskFragment.currentType = "exam";
			}else if(v == mChatView){
				tag = NOTICE_TAG;
				fragment = fm.findFragmentByTag(tag);
				removeFragment(fragment);
				fragment = new TaskFragment();
				TaskFragment.currentType = "notice";
			}else if(v == mCourseView){
				tag = COURSE_TAG;
				fragment = fm.findFragmentByTag(tag);
				removeFragment(fragment);
				fragment = new TaskFragment();
				TaskFragment.currentType = "course";
			}else if(v == mHeaderView || v == mMetroLogo) {
				tag = NEWS_TAG;
				fragment = fm.findFragmentByTag(tag);
				if(fragment == null)
					fragment = new MPSNewsFragment();
			}
			else if(v == mSetting_Midh){ //setting
				Intent intent = new Intent();
				intent.setClass(getActivity(), EditUserInfoActivity.class);
				getActivity().startActivity(intent);
			}
			else if(v == mMicrosell_Midh) //微营销
			{
				// getLaunchIntentForPackage returns null when that package is not installed;
				// starting the activity then fails and the catch shows a toast instead.
				Intent  intent = getActivity().getPackageManager().getLaunchIntentForPackage("cn.infocell.android.cms.lenovommp");
				try {
					startActivity(intent);
				}catch(Exception e) {
					Toast.makeText(getActivity(), "你还没有安装微营销",Toast.LENGTH_SHORT).show();
				}
			}
			// Like onActivityCreated, this cast assumes the host activity is an MPSMainPager.
			MPSMainPager mps = (MPSMainPager)getActivity();
			// The sliding menu is enabled only for task-type tags and only when plan permission is
			// granted; every other click locks it.
			if(COURSE_TAG.equals(tag) || NOTICE_TAG.equals(tag) || EXAM_TAG.equals(tag) || TASK_TAG.equals(tag) || COMMENT_TAG.equals(tag) || SIGN_TAG.equals(tag)) {
				//开启侧滑
				if(AppConfig.hasPlanPermission()) {
					mps.getSlidingMenu().setSlidingEnabled(true);
				} else {
					mps.getSlidingMenu().setSlidingEnabled(false);
				}
			} else {
				//关闭侧滑
				mps.getSlidingMenu().setSlidingEnabled(false);
			}

			if(fragment != null)
				switchFragment(fragment, tag);
		}
	}

	/**
	 * Does nothing when no fragment was found under the tag; commit schedules the removal rather
	 * than running it at once.
	 */
	private void removeFragment(Fragment frg){
		if(frg != null){
			FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
			tr.remove(frg);
			tr.commit();
		}
	}

	/**
	 * The host's switchContent shows the fragment; nothing happens if the fragment is no longer
	 * attached to an MPSMainPager.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if(getActivity()!=null && getActivity() instanceof MPSMainPager){
			MPSMainPager mps = (MPSMainPager)getActivity();
			mps.switchContent(fragment, tag);
		}
	}

	@Override
	public void onLogout() {
		if(getActivity()!=null && getActivity() instanceof MPSMainPager) {
			MPSMainPager mps = (MPSMainPager)getActivity();
			mps.finish();
		}
	}

	@Override
	public void onTaskCountChanged(int count) {
		getAllTaskCount();
	}

	private void getAllTaskCount() {
		String url = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/?count=1";
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.get(getActivity(), url, AppConfig.getToken(), false, false, new IQueryCallback() {
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				// The callback treats the result as a JSONObject and changes nothing when it is
				// null; a missing "count" field reads as 0.
				JSONObject jsonObj = (JSONObject) object;
				if (jsonObj != null) {
					int count = jsonObj.optInt("count");
					mTaskCount.setVisibility(View.VISIBLE);
					// Counts above 99 are capped, so 120 shows "99+" while 7 shows "7"; the badge
					// becomes visible on every non-null response, including a count of 0.
					if(count > 99) {
						mTaskCount.setText("99+");
					} else {
						mTaskCount.setText("" + count);
					}
				}
			}
		});
	}

	// 广播
	private class UpdateSliderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("update_slider")) {
			}
		}
	}
}
