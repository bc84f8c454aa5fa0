/*
 * Shows a news screen: a pull-to-refresh list of news items, with a header carousel of up to five
 * headline items and a footer shown while the next page loads. The list and the headlines are
 * fetched separately from the host's news/mobile endpoint. Either one can be filtered by category,
 * through update() or a refresh with a category already chosen. Both responses are parsed into
 * NewsEntity lists that the adapters hold. hasCheck and currentCategory record whether the last
 * successful fetch was filtered, and onResume and onNewsRefresh read them to repeat that same
 * query. mNextPageUrl and mIsLoading control paging.
 */
package com.ralrano.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrano.model.news.NewsListAdapter;
import com.ralrano.modules.NewsEntity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.NewsHeaderAdapter;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.oem.ui.PYCF_MainPager;
import com.ralrano.model.main.MPSMainPager;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.utils.Trace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a refresh listener registered on the static proxy and as an Observer whose update()
 * switches the screen to one category; the two kinds of fetch share every view field below.
 */
public class MPSNewsFragment extends Fragment implements OnNewsRefreshListener, Observer
{

	public static final String TAG = "MPSNewsFragment";
	/**
	 * Static, so it is shared by every instance; initViews registers this fragment for some
	 * packages, and onDestroy calls removeAllListeners on it.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnNewsRefreshListener.class);
	private LayoutInflater mInflater;
	
	/**
	 * The adapter is built on this same list, so refreshListView clears and refills it in place
	 * and then notifies the adapter instead of replacing it.
	 */
	private List<NewsEntity> mListDatas = null;
	private NewsListAdapter mListAdapter = null;

	/**
	 * Holds at most five headline entities, because refreshHeaderListView stops adding at size 5.
	 */
	private List<NewsEntity> mHeaderDatas = null;
	private NewsHeaderAdapter mHeaderAdapter = null;
	private VolleyRequestHelper mRequestHelper;
	private PullToRefreshListView mPullRefreshView;
	private ListView mListView;
	private AutoScrollViewPager mAutoScrollPager;
	private CirclePageIndicator mPagerIndicator;
	private TextView mHeadCommentCountTv;
	private TextView headNewsTypeTv;	//头条新闻类型
	
	private ImageView mMenuLeft;
	private RelativeLayout mHeaderView;
	
	/**
	 * Taken from the response's "next" field; an empty value or the text "null" means there is no
	 * further page, and the footer is then hidden.
	 */
	private String mNextPageUrl;
	/**
	 * True while a load-more request is in flight; it blocks a second load-more and makes
	 * pull-to-refresh end at once.
	 */
	private boolean mIsLoading;
	private LinearLayout mFooterView;

	private TextView mNewTitle;
	
	/**
	 * The category of the last filtered query, reset to "" by the unfiltered callbacks; it is
	 * reused only while hasCheck is true.
	 */
	private String currentCategory;
	
	private MPSWaitDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The inflater is needed here because initHeaderAndFooterView builds the header and footer
		// now, before initViews attaches them to the list.
		mInflater = getActivity().getLayoutInflater();
		initHeaderAndFooterView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.mps_news_frame, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// initViews must come first, because it creates mDialog and mRequestHelper, which both
		// fetches use; only the first list fetch shows the wait dialog.
		initViews();
		getAllDatas(true);
		getAllHeaderDatas();
	}
	
	private void initViews() 
	{
		// Java evaluates this as (not HOMEINNS, MIDH or ZHANGGUANG) or SHUNFENG, so SHUNFENG
		// always registers and the other three never do; those three refresh themselves in
		// onResume instead.
		if(!AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
				|| AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){//需要响应新闻刷新通知的包注册监听
			listeners.addListener(this);
		}
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// If the user cancels the wait dialog, every pending request on this helper is cancelled
		// too.
		mDialog = new MPSWaitDialog(getActivity(), R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		
		
		View self = getView();
		mMenuLeft = (ImageView) self.findViewById(R.id.menu_left);
		mPullRefreshView = (PullToRefreshListView) self.findViewById(R.id.pull_refresh_listview);
		mListView = mPullRefreshView.getRefreshableView();
		// The header and footer are added before setAdapter, which older Android versions require
		// for list header and footer views.
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFooterView);
		
		mListDatas = new ArrayList<NewsEntity>();
		mListAdapter = new NewsListAdapter(getActivity(), mListDatas);
		mListView.setAdapter(mListAdapter);

		mNewTitle = (TextView) self.findViewById(R.id.news_title);
		
		// Only these four packages override the title; every other package keeps the text from the
		// layout.
		if(AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)){
			mNewTitle.setText(ralrano.core.R.string.gtalk_silder_news);
		}else if(AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)){
			mNewTitle.setText("品牌动态");
		}else if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){
			mNewTitle.setText(ralrano.core.R.string.midh_easyring);
		}else if(AppConfig.getPackage().equals(AppConfig.SEAGATE_PACKAGE)){
			mNewTitle.setText(ralrano.core.R.string.seagate_silder_news);
		}
		
		if(Preferences.getBoolean("is_metro_style", false)){
			mMenuLeft.setImageResource(R.drawable.metro_home);
		}else{
			mMenuLeft.setImageResource(R.drawable.titlebar_menu_left);
		}
		
		/*RYBBABY、PYCF 固定使用 metro 首页图标*/
		if(AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage()))
			mMenuLeft.setImageResource(R.drawable.metro_home);
		
		mMenuLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// PYCF goes back to its own main frame. Otherwise an MPSMainPager host shows the
				// main frame in metro style or opens the menu; any other host ignores the click.
				if(getActivity()!=null){
					if (AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage())) {
						
						if (getActivity() instanceof PYCF_MainPager) {
							PYCF_MainPager mmp=(PYCF_MainPager)getActivity();
							mmp.showMainFrame();
						}
						
					}else{
						if (getActivity() instanceof MPSMainPager) {
							MPSMainPager mps=(MPSMainPager)getActivity();
							if(Preferences.getBoolean("is_metro_style", false)){
								mps.showMainFrame();
							}else{
								mps.showMenu();// 打开侧滑菜单
							}
						}
					}
				}
			}
		});
		
		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Ended at once while a load-more page is in flight.
				if(!mIsLoading){
					// The label shows the abbreviated date and time of this refresh in the
					// pull-to-refresh header.
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// A refresh shows the carousel again; refreshHeaderListView then decides
					// whether the header stays, depending on how many headlines come back.
					mAutoScrollPager.setVisibility(View.VISIBLE);                         //刷新的时候使头条重新显示
					mPagerIndicator.setVisibility(View.VISIBLE); 
					mHeadIndicatorContain.setVisibility(View.VISIBLE);
					// A pull always reloads the unfiltered list and headlines. A category chosen
					// earlier is dropped, because these callbacks clear hasCheck.
					getAllDatas(false);
					getAllHeaderDatas();
				}else{
					mPullRefreshView.onRefreshComplete();
				}
				
			}
		});
		
		mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// The check for the text "null" is needed because org.json's optString returns
				// "null" when the field holds JSON null, and "" when the field is absent.
				if(GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)){
					mFooterView.setVisibility(View.GONE);
				}else{
					if(!mIsLoading){
						// The flag is set before the request starts, so repeated last-item events
						// during the load do nothing.
						mIsLoading = true;
						mFooterView.setVisibility(View.VISIBLE);
						loadMoreDatas();
					}
				}
			}
		});
		
	}

	/**
	 * Set to true only by the category callbacks and cleared by the unfiltered ones, so it tells
	 * onResume and onNewsRefresh which query to repeat.
	 */
	private boolean hasCheck = false;
	private LinearLayout mHeadIndicatorContain;
	private TextView mHeaderTitle;
	private void initHeaderAndFooterView() 
	{
		// These views are inflated with no parent because ListView adds them itself as a header
		// and a footer.
		mFooterView = (LinearLayout) mInflater.inflate(ralrano.core.R.layout.mps_list_footer, null);
		mHeaderView = (RelativeLayout) mInflater.inflate(R.layout.mps_news_frame_header, null);
		
		mHeadCommentCountTv = (TextView)mHeaderView.findViewById(R.id.head_comment_count);
		headNewsTypeTv = (TextView)mHeaderView.findViewById(R.id.type);
		mHeaderTitle = (TextView)mHeaderView.findViewById(R.id.header_title);
		mHeadIndicatorContain = (LinearLayout)mHeaderView.findViewById(R.id.head_indicator_contain);
		mAutoScrollPager = (AutoScrollViewPager)mHeaderView.findViewById(R.id.header_view_pager);
		mPagerIndicator = (CirclePageIndicator)mHeaderView.findViewById(R.id.header_indicator);
		mHeaderDatas = new ArrayList<NewsEntity>();
		// The adapter is built on mHeaderDatas, but refreshHeaderListView later replaces it with a
		// new adapter on the same list.
		mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas,false);
		
		mAutoScrollPager.setAdapter(mHeaderAdapter);
		mPagerIndicator.setViewPager(mAutoScrollPager);
		//手动设置轮播  
		mAutoScrollPager.setInterval(5000);	
		mAutoScrollPager.setSlideBorderMode(2);		// 滑到边界时交给父控件处理
		// The listener is set on the indicator, not on the pager, because the indicator is bound
		// to the pager with setViewPager.
		mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if(getActivity()!=null){
					// 第一页允许全屏拖出侧滑菜单，其余页只在边缘拖出，避免与轮播手势冲突
					switch (position) {
					// Page 0 sets touch mode 1 on the host's sliding menu and every other page
					// sets 0; this assumes the host is an MPSMainPager.
					case 0:
						((MPSMainPager)getActivity()).getSlidingMenu().setTouchModeAbove(1);
						break;
					default:
						((MPSMainPager)getActivity()).getSlidingMenu().setTouchModeAbove(0);
						break;
					}
					// position indexes mHeaderDatas directly, so the list must not change without
					// the pager's adapter being reset to match.
					mHeaderTitle.setText(mHeaderDatas.get(position).getName());
					if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){		//早报显示评论数，新闻类型
						if (mHeaderDatas.get(position).isComment()) {
							mHeadCommentCountTv.setVisibility(View.VISIBLE);
							mHeadCommentCountTv.setText(mHeaderDatas.get(position).getCommentCount()+"");
						}else {
							mHeadCommentCountTv.setVisibility(View.GONE);
						}
						String newsType = mHeaderDatas.get(position).getCategoryName();
						if(newsType==null || newsType.equals("")){
							headNewsTypeTv.setVisibility(View.GONE);
						}else{
							headNewsTypeTv.setVisibility(View.VISIBLE);
							headNewsTypeTv.setText(newsType);
						}
					}else{
						mHeadCommentCountTv.setVisibility(View.GONE);
						headNewsTypeTv.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// Both stay hidden until data arrives: the header is shown by refreshHeaderListView and
		// the footer by onLastItemVisible.
		mHeaderView.setVisibility(View.GONE);
		mFooterView.setVisibility(View.GONE);
		// Auto-scroll is also never restarted for this package, in refreshHeaderListView or in
		// onHiddenChanged.
		if(AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)){
			mAutoScrollPager.stopAutoScroll();
		}
	}
	
	private void getAllDatas(boolean showDialog) 
	{
		// The dialog is dismissed first, so a repeated call never stacks a second dialog; a silent
		// refresh just closes any open one.
		if(mDialog.isShowing()) mDialog.dismiss();
		if(showDialog){
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {// 获取列表成功回调
			@Override
			public void onResponse(JSONObject response) {
				Log.v("sample", "news:" + response);
				// A successful unfiltered load clears the category state, so the next resume or
				// refresh notice repeats this unfiltered query.
				hasCheck = false;
				currentCategory = "";
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				if (response != null) {
					refreshListView(response, false);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {// 获取列表失败回调
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				hasCheck = false;
				currentCategory = "";
				mPullRefreshView.onRefreshComplete();
				// On HTTP 401 the user is sent to log in again and no failure toast is shown; any
				// other error, including one with no network response, shows the toast.
				if(error!=null && error.networkResponse !=null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(getActivity());
					return;
				}
				GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_getdata_failed);
			}
		};
		// First page, 40 items, newest first; paging from here on follows the "next" URL that the
		// server returns.
		mRequestHelper.getJSONObject4Get((AppConfig.getHost() + "news/mobile/?page=1&count=40&order=-create_time"), 5000, true, success, error);
	}
	
	private void getAllHeaderDatas() 
	{
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {// 获取头条成功回调
			@Override
			public void onResponse(JSONObject response) {
				Trace.i("mzw", "get all header news:" + response);
				hasCheck = false;
				currentCategory = "";
				mPullRefreshView.onRefreshComplete();
				if (response != null) {
					refreshHeaderListView(response);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {// 获取头条失败回调
			public void onErrorResponse(VolleyError error) {
				hasCheck = false;
				currentCategory = "";
				mPullRefreshView.onRefreshComplete();
				if(error!=null && error.networkResponse !=null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(getActivity());
					return;
				}
				GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_getdata_failed);
			}
		};
		//只取头条新闻
		mRequestHelper.getJSONObject4Get((AppConfig.getHost() + "news/mobile/?page=1&count=40&order=-create_time") + "&is_headliner=True", 5000, true, success, error);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)
				|| AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
				|| AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
				|| AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {//这些包需要按当前栏目刷新
			// Only these four packages reload on every resume, repeating the category query when
			// the last successful load was filtered.
			if(hasCheck){
				getCategoryData(currentCategory);
				getCategoryHeaderData(currentCategory);
			}else{
				getAllDatas(false);
				getAllHeaderDatas();
			}
		}
	}

	private void loadMoreDatas(){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {// 加载更多成功回调
			@Override
			public void onResponse(JSONObject response) {
				// The flag is cleared before parsing, so the next last-item event can request the
				// following page.
				mIsLoading = false;
				if (response != null) {
					refreshListView(response, true);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {// 加载更多失败回调
			public void onErrorResponse(VolleyError error) {
				// On a non-401 failure only the flag is cleared and no toast is shown, so
				// scrolling to the end again retries the same mNextPageUrl.
				mIsLoading = false;
				if(error!=null && error.networkResponse !=null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(getActivity());
					return;
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextPageUrl, 5000, true, success, error);
	}
	
	private void refreshHeaderListView(JSONObject jsonObj) 
	{
		if (jsonObj != null) {
			try {
				// The list is cleared before the results are checked, so a response with no
				// "results" array still empties the carousel data.
				mHeaderDatas.clear();
				JSONArray jsonArr = jsonObj.optJSONArray("results");
				if(jsonArr != null){
					for (int i = 0; i < jsonArr.length(); i++){
						JSONObject obj = jsonArr.optJSONObject(i);
						
						NewsEntity entity = new NewsEntity();
							entity.setId(obj.optInt("id"));
							entity.setCategory(obj.optInt("category"));
							entity.setCategoryName(obj.optString("category_name"));
							entity.setNewsAbstract(obj.optString("abstract"));
							entity.setName(obj.optString("name"));
							entity.setBigCover(obj.optString("big_cover"));
							entity.setCreateTime(obj.optString("create_time"));
							entity.setLastUpdateTime(obj.optString("last_update_time"));
							if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) 
									|| AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
									|| AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
									|| AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
								// A share_able value of 1 means true and any other number means
								// false; a missing field reads as 0 and so false.
								int shareStr = obj.optInt("share_able");
								entity.setShareAble(shareStr==1 ? true : false);
								entity.setShareCount(obj.optInt("share_num"));
								entity.setCommentCount(obj.optInt("comment_num"));
								//是否可以分享和评论属性
								
							}
							boolean commentAble = obj.optBoolean("is_comment", false);
							if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) 
									|| AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
									|| AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
									|| AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
								entity.setComment(commentAble);
							}else{
								entity.setComment(false);
							}
							// This sets the comment count for every package and overwrites any
							// value set above; for example, a missing comment_num gives 0.
							entity.setCommentCount(obj.optInt("comment_num", 0));
							entity.setBrowseCount(obj.optInt("click_times", 0));
							entity.setPraiseCount(obj.optInt("praise_num", 0));
							boolean isHeadliner = obj.optBoolean("is_headliner");
							entity.setHeadliner(isHeadliner);
							
							// 头条最多显示5条
							if(mHeaderDatas.size()<5){
								mHeaderDatas.add(entity);
							}
					}
					if(mHeaderDatas.size() == 0){
						mAutoScrollPager.stopAutoScroll();
						// The header view is removed only when the list reports a header count
						// other than 1, and it is added back below only when that count is exactly
						// 1.
						if(mListView.getHeaderViewsCount() !=1){
							mListView.removeHeaderView(mHeaderView);
						}
					} else {
						mHeaderView.setVisibility(View.VISIBLE);
						if(mListView.getHeaderViewsCount() ==1){
							mListView.addHeaderView(mHeaderView);
						}
						
						// The first page's text is set here because onPageSelected does not run
						// for the page the pager starts on.
						mHeaderTitle.setText(mHeaderDatas.get(0).getName());
						if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){		//早报显示评论数，新闻类型
							if(mHeaderDatas.get(0).isComment()){
								mHeadCommentCountTv.setVisibility(View.VISIBLE);
								mHeadCommentCountTv.setText(mHeaderDatas.get(0).getCommentCount()+"");
							}else{
								mHeadCommentCountTv.setVisibility(View.GONE);
							}
							String newsType = mHeaderDatas.get(0).getCategoryName();//获得新闻类型
							if(newsType==null || newsType.equals("")){
								headNewsTypeTv.setVisibility(View.GONE);
							}else{
								headNewsTypeTv.setVisibility(View.VISIBLE);
								headNewsTypeTv.setText(newsType);
							}
						}else{
							mHeadCommentCountTv.setVisibility(View.GONE);
							headNewsTypeTv.setVisibility(View.GONE);
						}
						
						if(!AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)){
							mAutoScrollPager.startAutoScroll();
						}
					}
					// A new adapter is set, which makes the pager rebuild its pages from the
					// refilled list even when the number of items has not changed.
					mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas,false);
					mAutoScrollPager.setAdapter(mHeaderAdapter);
					mHeaderAdapter.notifyDataSetChanged();
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void refreshListView(JSONObject jsonObj, boolean isMore) 
	{
		if (jsonObj != null) {
			try {
				// This is read before "results", so even a response without results updates the
				// paging state.
				mNextPageUrl = jsonObj.optString("next");
				JSONArray jsonArr = jsonObj.optJSONArray("results");
				if(jsonArr != null){
					// A first-page load replaces the list, while a load-more appends to it; an
					// empty results array on a first-page load leaves the list empty.
					if(!isMore){
						mListDatas.clear();
					}
					
					for (int i = 0; i < jsonArr.length(); i++){
						JSONObject obj = jsonArr.optJSONObject(i);
						
						NewsEntity entity = new NewsEntity();
							entity.setId(obj.optInt("id"));
							entity.setCategory(obj.optInt("category"));
							entity.setCategoryName(obj.optString("category_name"));
							entity.setNewsAbstract(obj.optString("abstract"));
							entity.setName(obj.optString("name"));
							entity.setBigCover(obj.optString("big_cover"));
							entity.setCreateTime(obj.optString("create_time"));
							entity.setLastUpdateTime(obj.optString("last_update_time"));
							if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) 
									|| AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
									|| AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
									|| AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
								int shareStr = obj.optInt("share_able");
								entity.setShareAble(shareStr==1 ? true : false);
								entity.setShareCount(obj.optInt("share_num"));
								entity.setCommentCount(obj.optInt("comment_num"));
								//是否可以分享评论属性
								
							}
							boolean commentAble = obj.optBoolean("is_comment", false);
							if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) 
									|| AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())
									|| AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)
									|| AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)){
								entity.setComment(commentAble);
							}else{
								entity.setComment(false);
							}
							entity.setCommentCount(obj.optInt("comment_num", 0));
							entity.setBrowseCount(obj.optInt("click_times", 0));
							entity.setPraiseCount(obj.optInt("praise_num", 0));
							boolean isHeadliner = obj.optBoolean("is_headliner");
							entity.setHeadliner(isHeadliner);
							
							mListDatas.add(entity);
					}
					mListAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Auto-scroll stops while the fragment is hidden and restarts when it is shown, except for
		// PORTQHD, which never auto-scrolls.
		if(!AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)){
			if(hidden){
				mAutoScrollPager.stopAutoScroll();
			}else{
				mAutoScrollPager.startAutoScroll();
			}
		}
	}

	@Override
	public void onNewsRefresh() {
		// This is called through the static listener proxy; it repeats the filtered query while a
		// category is active, and the unfiltered one otherwise.
		if(hasCheck){
			getCategoryData(currentCategory);
			getCategoryHeaderData(currentCategory);
		}else{
			getAllDatas(false);
			getAllHeaderDatas();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Requests are cancelled when the fragment pauses. mIsLoading is cleared here because a
		// cancelled load-more may never reach its callbacks.
		mRequestHelper.cancelRequest();
		mIsLoading = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// This acts on the static proxy, so it affects every listener registered there, not only
		// this fragment.
		listeners.removeAllListeners();
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		// Only a NewsEntity argument has an effect; its category name filters both the list and
		// the headlines.
		if(data instanceof NewsEntity){
			NewsEntity entity = (NewsEntity)data;
			String cateGoryName = entity.getCategoryName();
			getCategoryData(cateGoryName);
			getCategoryHeaderData(cateGoryName);
		}
	}
	
	private void getCategoryData(String cateGoryName) {
		// The category is recorded before the request starts, but hasCheck turns true only when
		// the request succeeds.
		currentCategory = cateGoryName;
		// mDialog is null until initViews has run, so a category update that arrives before then
		// does nothing here.
		if(mDialog !=null){
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {// 获取列表成功回调
				@Override
				public void onResponse(JSONObject object) {
					Trace.i("mzw", "get news category == " + object);
					mDialog.dismiss();
					// On failure hasCheck keeps its old value, so a failed category load does not
					// switch later refreshes to the new category unless the headline request
					// succeeds.
					hasCheck = true;
					mPullRefreshView.onRefreshComplete();
					if (object != null) {
						refreshListView(object, false);
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {// 获取列表失败回调
				public void onErrorResponse(VolleyError error) {
					Trace.e("mzw", "get news error == ");
					mDialog.dismiss();
					mPullRefreshView.onRefreshComplete();
					if(error!=null && error.networkResponse !=null && error.networkResponse.statusCode == 401){
						GeneralTools.loginWhenTokenExpired(getActivity());
						return;
					}
					GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_getdata_failed);
				}
			};

			try {
				// The name is form-encoded so that characters such as spaces or ampersands cannot
				// break the query; for example, "a&b c" becomes "a%26b+c".
				String category = URLEncoder.encode(cateGoryName, "UTF-8");
				Trace.i("mzw","get category name news == " + (AppConfig.getHost() + "news/mobile/?page=1&count=40&order=-create_time&category_name=") + category);
				mRequestHelper.getJSONObject4Get((AppConfig.getHost() + "news/mobile/?page=1&count=40&order=-create_time&category_name=") + category, 10000, true, success, error);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void getCategoryHeaderData(String cateGoryName) {
		// This also sets currentCategory, so a headline fetch alone is enough to change which
		// category later refreshes repeat.
		currentCategory = cateGoryName;
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {// 获取头条成功回调
			@Override
			public void onResponse(JSONObject object) {
				Trace.i("mzw", "get getCategoryHeaderData category == " + object);
				// A successful headline load also marks the screen as filtered, even when the
				// matching list request failed.
				hasCheck = true;
				mPullRefreshView.onRefreshComplete();
				if (object != null) {
					refreshHeaderListView(object);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {// 获取头条失败回调
			public void onErrorResponse(VolleyError error) {
				Trace.e("mzw", "get getCategoryHeaderData error == ");
				mPullRefreshView.onRefreshComplete();
				if(error!=null && error.networkResponse !=null && error.networkResponse.statusCode == 401){
					GeneralTools.loginWhenTokenExpired(getActivity());
					return;
				}else{
					GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_getdata_failed);
				}
			}
		};

		try {
			String category = URLEncoder.encode(cateGoryName, "UTF-8");
			// This is the category list query narrowed to headlines, and it uses the same 10000
			// value as the list request.
			mRequestHelper.getJSONObject4Get((AppConfig.getHost() + "news/mobile/?page=1&count=40&order=-create_time&category_name=") + category + "&is_headliner=True", 10000, true, success, error);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
