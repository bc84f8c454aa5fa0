/*
 * Presents task categories as a pull-to-refresh expandable list and reports the picked category id
 * and name to a listener. The category list is passed in by the caller and rewritten in place
 * whenever a refresh response arrives. The adapter reads that list on every call, so
 * notifyDataSetChanged must follow each rewrite. Picking a childless group or any child fires the
 * listener, then toggles the list panel through getViewShowOrMiss, which hides it because it is
 * showing.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务分类
 */
public class TaskCategoryView extends LinearLayout{
	
	/**
	 * Kept as an Activity because the token-expired alert in the error handler is given this
	 * object.
	 */
	private Activity mContext;
	private LinearLayout mListLayout;
	private View mContentView;
	private PullToRefreshExpandableListView mRefreshExpandListView;
	private ExpandableListView mCategoryList;
	
	/**
	 * Set while a single response is being filtered down to the user's own org. It is reset after
	 * each response so the next refresh starts unfiltered.
	 */
	private boolean isFilter = false;
	/**
	 * Last group clicked, or -1 before any click. It is used to collapse the previously opened
	 * group so that at most one group stays expanded through clicks.
	 */
	private int mLastClickGroupPos = -1;
	
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Same list object the caller passed in; refresh clears and refills it rather than replacing
	 * it, so the caller's reference sees the new contents.
	 */
	private List<JSONObject> mListDatas;
	private TaskCategoryListAdapter mListAdapter;
	
	/**
	 * Fetched on every pull-to-refresh; the initial contents come from the constructor, not from a
	 * request here.
	 */
	private String mRefreshUrl = null;
	
	private OnItemSelectedListener mSelectListener;
	public interface OnItemSelectedListener{
		public void onItemSelected(String id, String name);
	}

	public TaskCategoryView(Activity context, String refreshUrl , List<JSONObject> listItems, 
			VolleyRequestHelper requestHelper, OnItemSelectedListener listener) {
		super(context);
		mContext = context;
		mRefreshUrl = refreshUrl;
		mListDatas = listItems;
		mRequestHelper = requestHelper;
		mSelectListener = listener;
		initViews();
	}
	
	@SuppressLint("NewApi")
	private void initViews(){
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.v4_task_category_view, null);
		mListLayout = (LinearLayout) mContentView.findViewById(R.id.list_layout);
		mRefreshExpandListView = (PullToRefreshExpandableListView) mContentView.findViewById(R.id.refreshCategoryList);
		mCategoryList = mRefreshExpandListView.getRefreshableView();
		mListAdapter = new TaskCategoryListAdapter();
		mCategoryList.setAdapter(mListAdapter);
		
	    TextView tv = new TextView(mContext);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.MATCH_PARENT);
	    tv.setGravity(Gravity.CENTER);
		tv.setText(GeneralTools.isZh(mContext) ? "暂无分类": "No category datas.");
	    tv.setLayoutParams(params); 
		// Shown by the list in place of rows whenever the adapter reports zero groups.
		mCategoryList.setEmptyView(tv);
		
		// 刷新监听
		mRefreshExpandListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Stamps the pull header with the current date and time before the request is
				// sent.
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				// Update the LastUpdatedLabel
				mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getCategoryDatas();
			}
			
		});
		
		// 分组点击监听
		mCategoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Exceptions from a bad position or malformed data are only logged, and the click
				// is still consumed.
				try{
					boolean selfGroupExpanded = mCategoryList.isGroupExpanded(groupPosition);
					// A second click on an open group closes it; a click on a closed group opens
					// it after closing the previously clicked group.
					if(selfGroupExpanded){
						mCategoryList.collapseGroup(groupPosition);
					}else{
						if(mLastClickGroupPos != groupPosition){
							// 判断上一次点击的分组是否为展开状态,如果展开则关闭
							boolean otherGroupExpanded = mCategoryList.isGroupExpanded(mLastClickGroupPos);
							if(otherGroupExpanded){
								mCategoryList.collapseGroup(mLastClickGroupPos);
							}
						}
						
						// SDK 15 and above use the animated expand overload; older versions expand
						// instantly and scroll the group into view.
						if (Build.VERSION.SDK_INT  > 14) {
							mCategoryList.expandGroup(groupPosition, true);
						} else {
							// 低版本没有提供平滑展开Group的方法
							mCategoryList.expandGroup(groupPosition);  
							mCategoryList.setSelection(groupPosition); 
						}
					}
					mLastClickGroupPos = groupPosition;
					
					// 判断是否还有子分组
					JSONArray childArr = mListDatas.get(groupPosition).optJSONArray("children");
					if(childArr==null || childArr.length()==0){
						// 无子分组时直接选中该分组
						if(mSelectListener != null){
							String categoryId = mListDatas.get(groupPosition).optString("id");
							String categoryName = mListDatas.get(groupPosition).optString("name");
							mSelectListener.onItemSelected(categoryId, categoryName);
							getViewShowOrMiss();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Returning true stops the list's own toggle, which would otherwise undo the
				// expand or collapse done above.
				return true;
			}
			
		});
		
		// 子分组点击监听
		mCategoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				try{
					if(mSelectListener != null){
						// The first child of any group that had children in the response is the
						// synthetic all entry added during refresh. Picking it reports the parent
						// group's id with the all label.
						JSONObject jsonObj = mListDatas.get(groupPosition).optJSONArray("children").optJSONObject(childPosition);
						String categoryId = jsonObj.optString("id");
						String categoryName = jsonObj.optString("name");
						mSelectListener.onItemSelected(categoryId, categoryName);
						getViewShowOrMiss();
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				
				return false; 
			}
			
		});
		
		addView(mContentView);
	}
	
	// 获取分类数据
	private void getCategoryDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				// Called first in both the success and the error path, so the pull indicator
				// always stops whatever the outcome.
				mRefreshExpandListView.onRefreshComplete();
				Log.v("tbp","category refresh:"+response);
				if(response != null){
					try {
						// The synthetic top entry has an empty id, so selecting it reports an
						// empty id with the localized all label. It is skipped in the
						// YIXIN_PACKAGE build.
						JSONObject allObj = new JSONObject();
						allObj.put("id", "");
						allObj.put("name", mContext.getString(ralrano.core.R.string.task_all));
						mListDatas.clear();
						if(!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)){
							mListDatas.add(allObj);
						}
						JSONArray jsonArr = response.optJSONArray("results");
						if (jsonArr != null) {
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject jsonObj = jsonArr.optJSONObject(i);
								if(jsonObj != null){
									JSONArray childrenArray = jsonObj.optJSONArray("children");
									// Prepends a copy of the group's id, type, parent and
									// content_type under the all label to its children. For
									// example, group {id:5, children:[A,B]} becomes children
									// [{id:5, name:all}, A, B], so getChildrenCount returns 3.
									// Groups whose children key is missing keep no children array
									// and act as leaves.
									if(childrenArray != null){
										JSONObject allJsonObject = new JSONObject();
										try {
											allJsonObject.put("id", jsonObj.optInt("id"));
											allJsonObject.put("type", jsonObj.optInt("type"));
											allJsonObject.put("parent", jsonObj.optInt("parent"));
											allJsonObject.put("content_type", jsonObj.optInt("content_type"));
											allJsonObject.put("name", mContext.getString(ralrano.core.R.string.task_all));
											JSONArray newChildrenArray = new JSONArray();
											newChildrenArray.put(allJsonObject);
											for(int j = 0; j < childrenArray.length(); j++){
												newChildrenArray.put(childrenArray.get(j));
											}
											jsonObj.put("children",newChildrenArray);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								
								// In the YIXIN_PACKAGE build, groups whose name equals either of
								// two fixed names are dropped, and every other group is kept.
								if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
									if("全部".equals(jsonObj.optString("name"))||"其他".equals(jsonObj.optString("name"))){
										
									}else{
										mListDatas.add(jsonObj);
									}
								} else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
									// For users whose stored role_name differs from the fixed
									// role, only the group named like the stored org_name
									// survives. Trace: results [P, X{children C1,C2}, Q] with
									// org_name X. P is added, then X clears the list, including P
									// and the all entry, and adds X's rewritten children
									// [all-of-X, C1, C2]. Q is then skipped because isFilter is
									// true.
									if(!"领导".equals(Preferences.getString("role_name", ""))){
										String myOrgName = Preferences.getString("org_name", "");
										if(myOrgName.equals(jsonObj.optString("name"))){
											if (!isFilter) {
												mListDatas.clear();
											}
											
											isFilter = true;
											JSONArray childrens = jsonObj.optJSONArray("children");
											// After the prepend above, any existing children array
											// has at least one entry, so the org group itself is
											// added only when it had no children key.
											if(childrens == null || childrens.length() <= 0){
												mListDatas.add(jsonObj);
											}else{
												for(int j = 0; j < childrens.length(); j++){
													mListDatas.add(childrens.optJSONObject(j));
												}
											}
										}else{
											if (!isFilter) {
												mListDatas.add(jsonObj);
											}
										}
									}else{
										mListDatas.add(jsonObj);
									}
								} else {
									mListDatas.add(jsonObj);
								}
							}
							
							// Reset only when results was an array. Otherwise the list holds at
							// most the all entry and isFilter keeps its value.
							isFilter = false;
						}
						// The list was changed in place, so the adapter must be told before the
						// next layout reads it.
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		};
		
		Response.ErrorListener error = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				mRefreshExpandListView.onRefreshComplete();
				// HTTP 401 or 403 triggers the token-expired alert; every other failure, or a
				// failure with no network response, only ends the refresh indicator.
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
			
		};
		
		mRequestHelper.getJSONObject4Get(mRefreshUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	// 显示或者隐藏
	public void getViewShowOrMiss(){
		if(mListLayout.getVisibility()==View.GONE){
			
			Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.get_top_in); 
			 translateAnimation.setFillAfter(true);
	         mListLayout.setAnimation(translateAnimation);
			mListLayout.setVisibility(View.VISIBLE);	
		}else{
			
			Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.get_top_out); 
			 mListLayout.setAnimation(translateAnimation);
			 translateAnimation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {
					mListLayout.setVisibility(View.GONE);
				}
				 
			 });
	         translateAnimation.setFillAfter(true);
	         mListLayout.startAnimation(translateAnimation);
		}
	}
	  /**
     * 设置listView不可见
     */
    public void setListviewGone(){
    	// Hides at once with no animation, unlike the toggle above.
    	mListLayout.setVisibility(View.GONE);    
    }
	  /**
     * 设置listView可见
     */
    public void setListViewShow(){
    	
    	// Does nothing if the panel is already visible, so repeated calls do not restart the enter
    	// animation.
    	if(mListLayout.getVisibility()!=View.VISIBLE){
    		Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.get_top_in); 
			translateAnimation.setFillAfter(true);
	        mListLayout.setAnimation(translateAnimation);
    		mListLayout.setVisibility(View.VISIBLE);	        
    	}
    	
    }
    
    public void notifyDataSetChanged()
    {
    	mListAdapter.notifyDataSetChanged();
    }
    
	/**
	 * Maps mListDatas entries to groups and each entry's children array to child rows. Ids are
	 * plain positions and declared unstable because refresh can reorder or replace every entry.
	 */
	class TaskCategoryListAdapter extends BaseExpandableListAdapter{
		
		/**
		 * Returns null for a null entry or a missing children key, and also when the lookup
		 * throws, for example on an out-of-range position. Callers treat null as no children.
		 */
		private JSONArray getChildArray(int groupPosition){
			JSONArray childrenArray = null;
        	try{
        		JSONObject jsonObj = mListDatas.get(groupPosition);
                if(jsonObj != null){
                	childrenArray = jsonObj.optJSONArray("children");
                }
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return childrenArray;
		}

		@Override
		public int getGroupCount() {
			return mListDatas != null ? mListDatas.size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			JSONArray childArray = getChildArray(groupPosition);
        	return childArray != null ? childArray.length() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mListDatas.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONArray childArray = getChildArray(groupPosition);
        	return childArray != null ? childArray.optJSONObject(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			JSONObject groupObj = mListDatas.get(groupPosition);
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_task_category_parent_item, null);
				holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.rightIndicator = (ImageView) convertView.findViewById(R.id.rightIndicator);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The icon depends only on position. Row 0 gets the all-categories icon, which matches
			// the synthetic all entry except in the YIXIN_PACKAGE build or after org filtering,
			// when row 0 is a real category.
			if(groupPosition == 0){
				holder.leftIcon.setImageResource(R.drawable.ic_v4_category_all);
			}else{
				holder.leftIcon.setImageResource(R.drawable.task_category_custom_white);
			}
			holder.itemText.setText(groupObj.optString("name"));
			
			JSONArray childArr = groupObj.optJSONArray("children");
			// The arrow is hidden for leaf groups. Its image is still switched by expanded state
			// so that recycled rows show the right arrow when it is visible.
			if(childArr != null && childArr.length() > 0){
				holder.rightIndicator.setVisibility(View.VISIBLE);
			}else{
				holder.rightIndicator.setVisibility(View.GONE);
			}
			if(isExpanded){
				holder.rightIndicator.setImageResource(R.drawable.ic_v4_arrow_down_white);
			}else{
				holder.rightIndicator.setImageResource(R.drawable.ic_v4_arrow_right_white);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			JSONObject jsonObj = null;
			JSONArray childArray = getChildArray(groupPosition);
			if(childArray != null){
				jsonObj = childArray.optJSONObject(childPosition);
			}
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_task_category_child_item, null);
				holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.rightIndicator = (ImageView) convertView.findViewById(R.id.rightIndicator);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// When the child object is missing, the recycled row keeps whatever icon and text it
			// showed before.
			if(jsonObj != null){
				holder.leftIcon.setImageResource(R.drawable.task_category_custom_white);
				holder.itemText.setText(jsonObj.optString("name"));
			}
			return convertView;
		}
		
		class ViewHolder{
			ImageView leftIcon;
			TextView itemText;
			ImageView rightIndicator;
		}
		
	}
	
}
