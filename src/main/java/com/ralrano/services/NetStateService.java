/*
 * Tracks connectivity and, each time a connectivity broadcast reports an available network,
 * replays work saved while offline. Two kinds are replayed: exam and survey answers kept in an
 * ACache entry, and pending ratio values kept in a private SharedPreferences file that other code
 * fills through the static put and remove methods. The receiver is registered in onCreate and
 * unregistered in onDestroy, and the preference file is opened in onCreate, so the static helpers
 * depend on the service having been created. Ratios are sent one at a time, each request started
 * from the previous one's success callback.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.exam.ExamOrSurveyCacheEntity;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetStateService extends Service{
	public static final String TAG = NetStateService.class.getSimpleName();
	private BroadcastReceiver mNetReceiver;  
	private VolleyRequestHelper mRequestHelper;
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	/**
	 * Static so the static helpers can reach it; it stays null until onCreate, so a put or remove
	 * before then throws inside the try and is only printed.
	 */
	private static SharedPreferences ratioPref = null;
	/**
	 * Starts true and only the receiver changes it, so getState reports connected until a
	 * broadcast says otherwise.
	 */
	private static boolean isConnected = true;
	private ACache mCache = null;
	
	public static boolean getState(){
		return isConnected;
	}
	public static void putPendingRatio(String id,int ratio){
		  try {
			  ratioPref.edit().putInt(id, ratio).commit();
		  } catch (Exception e) {
				e.printStackTrace();
			}
	}
	public static void removePendingRatio(String id){
		 try {
			  ratioPref.edit().remove(id).commit();
		  } catch (Exception e) {
				e.printStackTrace();
			}
	   }
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override 
	public void onCreate() {  
	   super.onCreate();  
	   ratioPref = this.getSharedPreferences("ratio_cache",Context.MODE_PRIVATE);
	   mNetReceiver = new NetStatusReceiver();
	   mRequestHelper = AppConfig.getRequestHelper(TAG);
	   IntentFilter mFilter = new IntentFilter();  
	   mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
	   registerReceiver(mNetReceiver, mFilter);
	   mCache = ACache.get(this);
	}  
	  
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		return super.onStartCommand(intent, flags, startId);  
	}  
	  
	@Override 
	public void onDestroy() {  
	   super.onDestroy();  
	   unregisterReceiver(mNetReceiver);  
	}
	
	private class NetStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Exams and surveys are retried before ratios; an exception thrown inside this try
			// skips the remaining ratio work for this broadcast.
			if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
				connectivityManager = (ConnectivityManager) NetStateService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                	isConnected = true;
                	try {
						checkUnsubmitExam();
						Map<String, ?> map = ratioPref.getAll();
						if(map != null && map.size() >0 ){
							List<PendingRatioBean> list = new ArrayList<PendingRatioBean>();
						   for( Map.Entry<String, ?> entry:map.entrySet()){
							  String id = entry.getKey();
							  // Every stored value must be an Integer, as putPendingRatio writes;
							  // any other type throws here and no ratio is sent this time.
							  int ratio = (Integer) entry.getValue();
							  PendingRatioBean bean = new PendingRatioBean(id, ratio);
							  list.add(bean);
							  }
						    // The map's iteration order sets the send order of the chain.
						    submitCacheRatio(0, list);
						   }		
					} catch (Exception e) {
						e.printStackTrace();
					}
                } else {
                	isConnected = false;
                }
			}
		}
	}
	
	   /**
	    * Sends the entry at index as a PUT of its ratio, as a string, to the user-task path for
	    * its id. With three entries, a non-null response for index 0 removes that id from the
	    * preferences and sends index 1, while the response for index 2 instead notifies the task
	    * and home search refresh listeners. An error or null response ends the chain, so
	    * unconfirmed ids stay stored for a later connectivity change. The caller only calls this
	    * with a non-empty list.
	    */
	   private void submitCacheRatio(final int index,final List<PendingRatioBean> list){
			String id = list.get(index).getId();
			final int ratio = list.get(index).getRatio();
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ratio", String.valueOf(ratio)); 
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					if(response != null){					
						removePendingRatio(id);
						
						if(index < list.size()-1){
							int nextIdx = index + 1;
							submitCacheRatio(nextIdx,list);
						}else{
							OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSTaskFragment.listeners.getListener();
							if(listener != null)
							   listener.onTaskRefresh();
						    OnTaskRefreshListener listener2 = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
							if(listener2 != null)
							   listener2.onTaskRefresh();
						}
					}
				}
			};
	
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					
				}
			};
			mRequestHelper.getJSONObject4Put(AppConfig.getHost()+"notification/user-task/" + id + "/", 
					params, AppConfig.HTTP_TIMEOUT, true, success, error);
		}
	
	private void checkUnsubmitExam(){
		try {
			ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) mCache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
			if(entity == null)return;
			final List<String> cacheObjects = entity.getCacheObjects();
			if(cacheObjects == null)return;
			// Three days is 259,200,000 ms, which fits in an int before being widened to long.
			long threeDaysMillis = 3*24*60*60*1000;
			for (String jsonStr : cacheObjects) {
				if(jsonStr == null)continue;
				JSONObject jsonObj = new JSONObject(jsonStr);
				// A missing save_time reads as 0, so such an entry counts as older than three days
				// and is deleted unsent.
				long savedTime = jsonObj.optLong("save_time");
				String resultId = jsonObj.optString("result_id");
				if(System.currentTimeMillis()-savedTime > threeDaysMillis){
					entity.deleteObjectFromResultId(resultId);
					mCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
				}else{
					submitCacheExam(entity,jsonObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Type 0 posts the answers as an exam result and type 1 as a survey result, keyed by
	 * result_id, with json_data as the answers array.
	 */
	private void submitCacheExam(ExamOrSurveyCacheEntity entity, JSONObject jsonObj){
		try {
			int type = jsonObj.optInt("type");
			String resultId = jsonObj.optString("result_id");
			JSONArray jsonArr = jsonObj.optJSONArray("json_data");
			
			String httpUrl = null;		
			final Map<String, Object> params = new HashMap<String, Object>();
			if(type == 0){
				httpUrl = AppConfig.getHost()+ "quiz/v2/learner/exam/answer/";
				params.put("exam_result", resultId); 
				params.put("answers", jsonArr);
			}else if(type ==1){
				httpUrl = AppConfig.getHost()+ "survey/learner/survey/answers/";
				params.put("survey_result", resultId);
				params.put("answers", jsonArr);
			}
			
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					if(response != null){
						// An exam entry is dropped when code is 0, which optInt also returns when
						// code is absent, and a survey entry when detail is exactly "Success"; any
						// non-null response rewrites the cache even if nothing was removed.
						if(type == 0){
							int code= response.optInt("code");
							if(code == 0){
								entity.deleteObjectFromResultId(resultId);
							}
						}else if(type==1){
							String detail = response.optString("detail");
							if("Success".equals(detail)){
								entity.deleteObjectFromResultId(resultId);
							}
						}
						
						mCache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
					}
				}
			};
	
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Only 401 and 403 trigger the expired-token alert; other errors leave the
					// entry cached for the next connectivity change.
					if(error!= null && error.networkResponse != null){
						int statusCode = error.networkResponse.statusCode;
						if(statusCode == 401 || statusCode==403){
							LogicUtils.getInstance().showAlertAfterTokenExpired(NetStateService.this);
						 }  
					}							
				}
			};
			mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params,
					AppConfig.HTTP_TIMEOUT, true, success, error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * One pending ratio read from the preference file: the key as id and the stored int as ratio.
	 */
	class PendingRatioBean{
		private String id;
		private int ratio;
		public PendingRatioBean(String id ,int ratio){
			this.id = id;
			this.ratio = ratio;
		}
		public String getId() {
			return id;
		}
		public int getRatio() {
			return ratio;
		}		
	}
}
