/*
 * Shows one tab of paged history records for the model/feature pair passed in the fragment
 * arguments. onCreate resolves the first-page URL through HistoryUtils, and onViewCreated wires
 * the views before requesting page one. Pull-to-refresh reloads page one and replaces the list,
 * while reaching the last item follows the server's "next" URL and appends to it. Every page
 * response goes through handleNetworkResponse, which fills mListDatas, the list the adapter reads
 * directly. Tapping a record either opens a detail screen for a result, after which just that
 * record is re-fetched and replaced in place, or, when the host reports expiry, downloads a conf
 * file and opens a preview.
 */
package com.ralrano.model.admin.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperHistoryTabFragment extends Fragment {
	public static final String TAG = SuperHistoryTabFragment.class.getSimpleName();
	/**
	 * Model and feature stay at -1 when the fragment has no arguments.
	 */
	private int mModel = -1;
	private int mFeature = -1;
	private String mHttpUrl;
	/**
	 * Holds the "next" value from the latest page response; an empty value or the text "null"
	 * means no further page is requested.
	 */
	private String mNextPageUrl;
	
	private MPSWaitDialog mDialog;
	
	private TextView mEmptyView;
	
	private LinearLayout mLoadingDialog;
	private PullToRefreshListView mPullToRefreshList;
	private LinearLayout mFooterView;
	private SuperHistoryTabAdapter mAdapter;
	private VolleyRequestHelper mRequestHelper;
	
	private boolean mIsLoading;
	/**
	 * The adapter is given this same list instance, so it is changed in place and then followed by
	 * notifyDataSetChanged rather than being replaced.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	
	/**
	 * Index into mListDatas of the record opened for a result; -1 means no re-fetch is pending.
	 */
	private int mClickPosition = -1;
	
	/**
	 * Set only when the host activity implements HistoryStatusIf; otherwise it stays null.
	 */
	private HistoryStatusIf mStatusIf;
	
	@Override
	public void onAttach(Activity activity) {
		try {
			if (activity != null && activity instanceof HistoryStatusIf) {
				mStatusIf = (HistoryStatusIf) activity;
			}
		} catch (Exception e) {
			mStatusIf = null;
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after onAttach, so mStatusIf is already set when HistoryUtils builds the URL.
		// Without arguments, mHttpUrl stays null.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mModel = bundle.getInt("model", -1);
			mFeature = bundle.getInt("feature", -1);
			mHttpUrl = HistoryUtils.getInstance().getHttpUrl(mModel, mFeature, mStatusIf);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v4_super_history_tab_fragment, null);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// initViews has to run first because it creates mRequestHelper and mLoadingDialog, which
		// getNetworkData uses.
		initViews();
		getNetworkData(true);
	}
	
	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mLoadingDialog = (LinearLayout) getView().findViewById(R.id.super_history_tab_loading_dialog);
		// Cancelling the wait dialog cancels the pending request on the shared request helper.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mPullToRefreshList = (PullToRefreshListView) getView().findViewById(R.id.super_history_tab_refreshlist);
		mEmptyView = (TextView) getView().findViewById(R.id.super_history_tab_empty);
		HistoryUtils.getInstance().setEmptyViewText(mEmptyView, mModel, mFeature);
		mFooterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
		mPullToRefreshList.setEmptyView(mEmptyView);
		mPullToRefreshList.getRefreshableView().addFooterView(mFooterView);
		
		mEmptyView.setVisibility(View.GONE);
		// The footer stays hidden until a next-page load actually starts.
		mFooterView.setVisibility(View.GONE);
		
		mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull is ignored while a next-page load is running. Otherwise the last-updated
				// label is stamped with the current date and time, and page one is reloaded
				// without the in-layout loading panel.
				if (!mIsLoading) {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
			                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					getNetworkData(false);
				}
			}
		});
		
		mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// mIsLoading is set before the request is sent, so repeated last-item callbacks
				// during the load start no second request.
				if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
					mFooterView.setVisibility(View.GONE);
				} else {
					
					if (!mIsLoading) {
						mIsLoading = true;
						mFooterView.setVisibility(View.VISIBLE);
						loadMoreData();
					}
				}
			}
		});
		
		mPullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if (jsonObj != null) {
					// Unlike the adapter, this checks only MIDH_PACKAGE; that build always opens
					// the editable detail screen, whatever the expiry state.
					if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
						// 以超管身份打开记录详情
						mClickPosition = position - 1;
						
						Intent intent = new Intent(getActivity(), SuperRecordMobileTaskDetailPager.class);
						intent.putExtra("edit_json_detail", jsonObj.toString());
						// 用于告诉新版移动任务界面，当前任务是可编辑的
						intent.putExtra("plantask_editable", true);
						// Request code 0 is what onActivityResult matches to trigger the
						// single-record refresh.
						startActivityForResult(intent, 0);
					} else {
				
						// An expired task opens a read-only preview built from the record's conf
						// file instead of the detail screen.
						if (mStatusIf.isExpired()) {
							// 已过期时，显示公共配置页
							JSONObject extraObj = jsonObj
									.optJSONObject("extra");
							String confUrl = extraObj.optString("conf_url");
							if (!GeneralTools.isEmpty(confUrl)
									&& !"null".equals(confUrl)) {
	
								// The wait dialog covers the conf download; cancelling it cancels
								// the request through the listener set above.
								mDialog.show();
								Response.Listener<String> respListener = new Response.Listener<String>() {
	
									@Override
									public void onResponse(String response) {
										mDialog.dismiss();
										if (response != null) {
											// 获取conf文件内容成功，跳转到预览界面
											Intent intent = new Intent(getActivity(),
													MPSMobileTaskPreviewPager.class);
											intent.putExtra("title_res_id",
													ralrano.core.R.string.plantask_see_title);
											// The raw conf text is passed to the preview screen as
											// it was received.
											intent.putExtra("net_conf", response);
											startActivity(intent);
										} else {
											// 取到的conf内容为空，提示值非法
											GeneralTools
													.showToast(getActivity(),
															ralrano.core.R.string.plantask_comment_conf_invalid);
										}
									}
								};
								Response.ErrorListener errorListener = new Response.ErrorListener() {
	
									@Override
									public void onErrorResponse(VolleyError error) {
										mDialog.dismiss();
										if (error != null
												&& error.networkResponse != null) {
											int statusCode = error.networkResponse.statusCode;
											// A 401 or 403 shows the token-expired alert and stops
											// there; any other failure ends in the invalid-conf
											// toast.
											if (statusCode == 401
													|| statusCode == 403) {
												LogicUtils
														.getInstance()
														.showAlertAfterTokenExpired(
																getActivity());
												return;
											}
										}
										// 获取conf文件内容失败，提示值非法
										GeneralTools
												.showToast(getActivity(),
														ralrano.core.R.string.plantask_comment_conf_invalid);
									}
								};
								mRequestHelper.getStringObject4Get(confUrl,
										AppConfig.HTTP_TIMEOUT, false,
										respListener, errorListener);
							} else {
								GeneralTools
										.showToast(
												getActivity(),
												ralrano.core.R.string.plantask_comment_conf_invalid);
							}
						} else {
							// 跳转到记录的详情界面
							mClickPosition = position - 1;
							
							Intent intent = new Intent(getActivity(), SuperRecordMobileTaskDetailPager.class);
							intent.putExtra("edit_json_detail", jsonObj.toString());
							// 用于告诉新版移动任务界面，当前任务是可编辑的
							intent.putExtra("plantask_editable", true);
							startActivityForResult(intent, 0);
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Clears the loading state on pause so that a later last-item event can start a new page
		// load; a response that arrives afterwards is still handled.
		if(mIsLoading){
			mIsLoading = false;
			mPullToRefreshList.onRefreshComplete();
			mFooterView.setVisibility(View.GONE);
		}
		super.onPause();
	}
	
	/**
	 * isShow is true only for the first load; a refresh passes false because the pull header
	 * already shows progress.
	 */
	private void getNetworkData(boolean isShow) {
		if (isShow) {
			mLoadingDialog.setVisibility(View.VISIBLE);
		}
		/**
		 * 获取首页或下拉刷新时的记录列表
		 */
		Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				mLoadingDialog.setVisibility(View.GONE);
				mPullToRefreshList.onRefreshComplete();
				if (response != null) {
					// The first page resets the next-page URL. The total count is handed to
					// HistoryUtils along with the model, feature and host.
					mNextPageUrl = response.optString("next");
					int count = response.optInt("count");
					
					HistoryUtils.getInstance().setModelCountCallback(count, mModel, mFeature, mStatusIf);
				}
				
				// Runs even when the response is null, which clears the list and leaves it empty.
				handleNetworkResponse(response, false);
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the current list is left as it was; only the progress indicators are
				// cleared.
				mLoadingDialog.setVisibility(View.GONE);
				mPullToRefreshList.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};
		
		mRequestHelper.getJSONObject4Get(mHttpUrl, AppConfig.HTTP_TIMEOUT, true, respListener, errorListener);
	}
	
	/**
	 * 加载更多
	 */
	private void loadMoreData() {
		Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Clearing mIsLoading lets the next last-item event load again. A null response
				// leaves mNextPageUrl unchanged, so the same page is requested again on the next
				// scroll.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				mPullToRefreshList.onRefreshComplete();
				if (response != null) {
					mNextPageUrl = response.optString("next");
				}

				handleNetworkResponse(response, true);
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				mPullToRefreshList.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};
		
		mRequestHelper.getJSONObject4Get(mNextPageUrl, AppConfig.HTTP_TIMEOUT, true, respListener, errorListener);
	}
	
	/**
	 * A first page or refresh clears the list before adding; a next page only appends. For
	 * example, 10 items followed by a next page of 10 gives 20. The adapter is created on the
	 * first call and only notified after that.
	 */
	private void handleNetworkResponse(JSONObject response, boolean loadMore) {
		if (!loadMore) {
			mListDatas.clear();
		}
		
		if (response != null) {
			JSONArray jsonArr = response.optJSONArray("results");
			if (jsonArr != null && jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.optJSONObject(i);
					// optJSONObject yields null for non-object entries, and those nulls are added
					// as rows anyway.
					mListDatas.add(jsonObj);
				}
			}
		}
		
		if (mAdapter == null) {
			mAdapter = new SuperHistoryTabAdapter(getActivity(), mListDatas, mModel, mFeature);
			mPullToRefreshList.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 triggers the refresh whatever the result code, including when the user
		// simply backs out.
		switch (requestCode) {
		case 0: // 超管对移动任务中的记录进行了操作
			singleTaskRefresh();
			break;
			
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 请求单条记录接口，更新记录
	 */
	private void singleTaskRefresh() {
		// Runs only if a record was opened from this list.
		if (mClickPosition >= 0) {
			mDialog.show();
			Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					if (response != null) {
						GeneralTools.dazhi("随手拍单任务--->" + response.toString());
						// Any exception while reading the response is caught and printed, and the
						// list is left unchanged.
						try {
							JSONArray array = response.optJSONArray("results");
							if (array.length() > 0) {
								JSONObject jsonObj = array.getJSONObject(0);
								// Removing and then inserting at the same index replaces the
								// record in place, keeping its position: the entry at index 2
								// stays at index 2.
								mListDatas.remove(mClickPosition);
								mListDatas.add(mClickPosition, jsonObj);
								mAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						GeneralTools.dazhi("随手拍单任务--->kong");
					}
					
					mClickPosition = -1;
				}
			};
			
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mClickPosition = -1;
					mDialog.dismiss();
					GeneralTools.dazhi("随手拍单任务--->fail");
					
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
							return;
						}
					}
				}
			};
			
			JSONObject jsonObj = mListDatas.get(mClickPosition);
			JSONObject extraObj = jsonObj.optJSONObject("extra");
			String mobileID = extraObj.optString("id");
			// The request pairs the host's detail id, or an empty string when there is no host,
			// with the record's extra id to fetch just that one record.
			String detailID = mStatusIf == null ? "" : mStatusIf.getDetailId();
			String http = AppConfig.getHostV3() + "notification/task/process/detail/new/mobiletask/?task_id=" 
					+ detailID + "&mobile_taskwork_id=" + mobileID;
			
			mRequestHelper.getJSONObject4Get(http, AppConfig.HTTP_TIMEOUT, true, responseListener, errorListener);
		}
	}
}
