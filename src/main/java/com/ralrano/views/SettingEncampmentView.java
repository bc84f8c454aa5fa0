/*
 * Shows a list of encampments fetched from the server, lets the user tick one, and sends the
 * choice to the server to switch the user's current organization. Tapping a row only records its
 * id, name and skin id and moves the check mark. The title's right button posts the recorded id.
 * On a success code it saves the encampment, stores and applies the skin theme, and notifies this
 * view's listener and the encampment listeners of several screens. The adapter wraps mListDatas
 * directly, so refilling that list and notifying the adapter redraws the rows.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.main.MPSSlideMenuFragment;
import com.ralrano.model.news.MPSNewsCommentPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingEncampmentView extends RelativeLayout implements View.OnClickListener{
	private static final String TAG = SettingEncampmentView.class.getSimpleName();
	
	private Context mContext;
	private ListView mEncampmentList;
	private EncampmentListAdapter mListAdapter;
	
	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	
	/**
	 * Shared by reference with mListAdapter: the fetch callback clears and refills this same list,
	 * then calls notifyDataSetChanged.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	
	//被check的orgId和orgName
	private String mCheckedOrgId;
	private String mCheckedOrgName;
	/**
	 * Skin id of the last tapped row, or -1 when that row has no skin_id; it is only read after a
	 * successful update.
	 */
	private int mCheckedSkinId;
	
	/**
	 * Optional; while null, back taps and successful updates skip their callbacks to the host.
	 */
	private OnEncampmentComponentClickListener mListener;
	public interface OnEncampmentComponentClickListener{
		public void onBackClick();
		public void onEncampmentChecked(String orgId, String orgName);
	}
	public void setOnEncampmentComponentClickListener(OnEncampmentComponentClickListener listener){
		mListener = listener;
	}
	
	
	public SettingEncampmentView(Context context){
		this(context, null);
	}
	
	public SettingEncampmentView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public SettingEncampmentView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context){
		mContext = context;
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The wait dialog can be cancelled by the user, and cancelling it calls cancelRequest on
		// the same helper that issues the update POST.
		mDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener(){
			@Override
			public void onCancel(){
				mRequestHelper.cancelRequest();
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(com.gikoomlp.phone.midh.R.layout.v4_setting_encampment, this, true);
		
		mTitleLeftBtn = (ImageView)findViewById(com.gikoomlp.phone.midh.R.id.setting_encampment_title_leftbtn);
		mTitleRightBtn = (TextView)findViewById(com.gikoomlp.phone.midh.R.id.setting_encampment_title_rightbtn);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		
		mEncampmentList = (ListView)findViewById(com.gikoomlp.phone.midh.R.id.setting_encampment_list);
		String currentOrgId = AppConfig.getMyEncampmentCheckedOrgId();
		// The adapter starts out marking the saved encampment, so the check mark shows the current
		// one before any tap.
		mListAdapter = new EncampmentListAdapter(mListDatas, currentOrgId);
		mEncampmentList.setAdapter(mListAdapter);
		mEncampmentList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
	                long arg3) {
				// Nothing is sent here: the choice is held in the three fields and the adapter
				// marks the tapped id until the right title button confirms it.
				JSONObject json = (JSONObject)arg0.getItemAtPosition(arg2);
				mCheckedOrgId = json.optString("id");
				mCheckedOrgName = json.optString("name");
				mCheckedSkinId = json.optInt("skin_id", -1);
				mListAdapter.notifyDataSetChanged(mCheckedOrgId);
	        }
		});
		
		// The list is fetched at construction only for this one package; otherwise the first fetch
		// happens when refreshEncampmentInfo finds the list empty.
		if(AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
			getEncampmentListDatas();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mTitleLeftBtn){
			if(mListener != null){
				mListener.onBackClick();
			}
		}else if(v == mTitleRightBtn){
			// Without a row tapped since construction or the last refresh, the confirm button does
			// nothing.
			if(GeneralTools.isEmpty(mCheckedOrgId)){
				return;
			}
			
			updateEncampmentAndSkin();
		}
	}
	
	public void refreshEncampmentInfo(){
		// Drops any unconfirmed choice, so confirming needs a new tap; mCheckedSkinId is left as
		// it was but is overwritten by that next tap.
		mCheckedOrgId = null;
		mCheckedOrgName = null;
		
		// When data is already loaded, only the check mark is reset to the saved encampment; an
		// empty list triggers a fetch instead.
		if(mListDatas != null && mListDatas.size() > 0){
			String currentOrgId = AppConfig.getMyEncampmentCheckedOrgId();
			mListAdapter.notifyDataSetChanged(currentOrgId);
		}else{
			getEncampmentListDatas();
		}
	}
	
	private void getEncampmentListDatas(){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response){
				if(response != null){
					GeneralTools.dazhi(response.toString());
					
					// Old rows are cleared first, so a response without a results array, or with
					// an empty one, leaves the list empty. optJSONObject yields null for items
					// that are not objects; those nulls are still added, and getView leaves such
					// rows unfilled.
					mListDatas.clear();
					JSONArray jsonArr = response.optJSONArray("results");
					if(jsonArr != null && jsonArr.length() > 0){
						for(int i = 0; i < jsonArr.length(); i++){
							mListDatas.add(jsonArr.optJSONObject(i));
						}
					}
					mListAdapter.notifyDataSetChanged();
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error){
				// Only HTTP 401 or 403 replies raise the expired-token alert; timeouts and other
				// failures end silently.
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		
		// Asks for a count of 1000 in a single request; no further pages are fetched.
		String httpUrl = AppConfig.getCustomHost()+"company/camps/?count="+1000;
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	private void updateEncampmentAndSkin(){
		// The dialog is shown before the request and dismissed first in both callbacks, so it
		// closes on success, on error codes and on network failure.
		mDialog.show();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("current_org", mCheckedOrgId);	
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response){
				mDialog.dismiss();
				
				// optInt returns 0 when code is absent, so a reply without a code also counts as
				// success; any other code only closes the dialog.
				if(response != null && response.optInt("code")==0){
					
					AppConfig.saveMyEncampment(mCheckedOrgId, mCheckedOrgName);
					
					//切换营地 应该更新slideMenuFragment中用户个人信息的营地名
					OnEncampmentChangedListener slideMenuListener = MPSSlideMenuFragment.listeners.getListener();
					if(slideMenuListener != null){
						slideMenuListener.onEncampmentChanged();
					}
					
					if(mListener != null){
						mListener.onEncampmentChecked(mCheckedOrgId, mCheckedOrgName);
					}
					
					//保存新的skinId  更新主题色
					Preferences.putInt("skin_id", mCheckedSkinId);
					GKUtils.updateAppTheme(mCheckedSkinId);
					
					//News\Zhiliao\Detail都得update 选中营地
					OnEncampmentChangedListener zhiliaoListener = MPSZhiliaoFragment.listeners.getListener();
					if(zhiliaoListener != null){
						zhiliaoListener.onEncampmentChanged();
					}
					
					OnEncampmentChangedListener zhiliaoDetailListener= MPSZhiLiaoDetailPager.listeners.getListener();
					if(zhiliaoDetailListener != null){
						zhiliaoDetailListener.onEncampmentChanged();
					}
					
					OnEncampmentChangedListener newsDetailListener= MPSNewsDetailPager.listeners.getListener();
					if(newsDetailListener != null){
						newsDetailListener.onEncampmentChanged();
					}
					
					OnEncampmentChangedListener newsCommentListener= MPSNewsCommentPager.listeners.getListener();
					if(newsCommentListener!= null){
						newsCommentListener.onEncampmentChanged();
					}
					
					OnEncampmentChangedListener taskListener = MPSTaskFragment.listeners.getListener();
					if(taskListener!=null){
						taskListener.onEncampmentChanged();
					}
					
					OnEncampmentChangedListener historyListener = MPSHistoryFragment.listeners.getListener();
					if(historyListener!=null){
						historyListener.onEncampmentChanged();
					}
					
					OnEncampmentChangedListener newsListener = MPSNewsFragment.listeners.getListener();
					if(newsListener!=null){
						newsListener.onEncampmentChanged();
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error){
				mDialog.dismiss();
				
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		
		String httpUrl = AppConfig.getCustomHost()+"company/camps/";
		mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	class EncampmentListAdapter extends ArrayAdapter<JSONObject>{
		
		private String mCurrentOrgId;
		
		public EncampmentListAdapter(List<JSONObject> list, String orgId){
			// Resource id 0 is passed because getView always inflates its own row layout and never
			// uses the default view creation of ArrayAdapter.
			super(mContext, 0, list);
			mCurrentOrgId = orgId;
		}
		
		/**
		 * Changes which id is marked and redraws every row; the inherited notifyDataSetChanged
		 * keeps the previously marked id.
		 */
		public void notifyDataSetChanged(String currentOrgId){
			mCurrentOrgId = currentOrgId;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject jsonObj = (JSONObject)getItem(position);
			
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
			// tag only when no convertView is given.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(mContext, com.gikoomlp.phone.midh.R.layout.v4_setting_encampment_list_item, null);
				holder.name = (TextView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.encampment_name);
				holder.checkedIcon = (ImageView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.encampment_check_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(jsonObj != null){
				String orgId = jsonObj.optString("id");
				String orgName = jsonObj.optString("name");
				
				holder.name.setText(orgName);
				// optString never returns null, so the comparison works even when mCurrentOrgId is
				// null. The check icon is set in both branches because a recycled row may still
				// show the previous row's state.
				if(orgId.equals(mCurrentOrgId)){
					holder.checkedIcon.setVisibility(View.VISIBLE);
				}else{
					holder.checkedIcon.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView name;
			ImageView checkedIcon;
		}
	}
}
