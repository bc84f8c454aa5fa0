/*
 * Searches saved web-page materials by keyword and lets the user pick one for a light app. Typing
 * enables the title's search button. Pressing it hides the keyboard, shows a cancellable wait
 * dialog and sends a GET request; the response's "results" array then replaces the list contents.
 * Tapping a row that ends up selected wraps it in a SuperMatrialEntity and passes it to the
 * listener taken from SuperCreateAddHtmlMatrialPager.mContext. The activity then finishes with
 * RESULT_OK. Pending requests are cancelled when the wait dialog is cancelled or the activity
 * pauses.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.SuperCreateMatrialListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轻应用：搜索页面：从记录中搜索页面
 */

public class SuperCreateHtmlSearchPager extends BaseActivity 
	implements View.OnClickListener,TextWatcher {

	private static final String TAG = SuperCreateHtmlSearchPager.class.getSimpleName();


	/**
	 * Created with this class's TAG; cancelRequest, called from the dialog and from onPause, acts
	 * on requests made through this helper.
	 */
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	
	// views
	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private EditText mInputEdit;

	private ListView mMatrialList;
	private TextView mEmptyView;
	
	
	// data
	private List<JSONObject> mListDatas;
	private SuperCreateMatrialListAdapter mAdapter;
	/**
	 * Stays null when SuperCreateAddHtmlMatrialPager.mContext is null, and row taps then do
	 * nothing.
	 */
	private SuperCreateMatrialFragment1.OnSelectedMatrialListener mListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_html_search_pager);
		
		initViews();		
	}

	/**
	 * @describe initialize all views, set listener
	 */
	protected void initViews() {
		
		if(SuperCreateAddHtmlMatrialPager.mContext != null) {
			// The cast requires mContext to implement OnSelectedMatrialListener; otherwise it
			// throws a ClassCastException.
			mListener = (SuperCreateMatrialFragment1.OnSelectedMatrialListener) SuperCreateAddHtmlMatrialPager.mContext;
		}
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The dialog is cancellable, and cancelling it aborts the search in progress.
		mDialog = new MPSWaitDialog(this,
				ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
					
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		
		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mInputEdit = (EditText) findViewById(R.id.titlebar_input_edit);
		mInputEdit.addTextChangedListener(this);
		
		mEmptyView = (TextView) findViewById(R.id.empty_tv);
		mEmptyView.setVisibility(View.GONE);
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		
		mMatrialList = (ListView) findViewById(R.id.matrial_list);
		mListDatas = new ArrayList<JSONObject>();
		// The adapter reads mListDatas directly; 4 and true are passed as they stand.
		mAdapter = new SuperCreateMatrialListAdapter(this, 
				mListDatas, 4, 
				mRequestHelper, true);
		mMatrialList.setAdapter(mAdapter);
		
		mMatrialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				
				if(mListener != null) {
					JSONObject jsonObj = (JSONObject) adapter.getItemAtPosition(position);
					if(jsonObj != null) {
						try {
							final String matrialId = jsonObj.optString("id");
							// clickPosition updates the adapter's selection for this id before
							// isSelectedAtPosition reads it. Only a selected result builds the
							// entity (type 3, the row's id and its full JSON) and closes the
							// screen.
							mAdapter.clickPosition(matrialId);
							
							boolean isSelected = mAdapter.isSelectedAtPosition(matrialId);
							if(isSelected) {
								SuperMatrialEntity matrialEntity = new SuperMatrialEntity();
								matrialEntity.setMatrialType(3);
								matrialEntity.setMatrialId(matrialId);
								matrialEntity.setMatrialJson(jsonObj.toString());
								mListener.addMatrial(matrialEntity);											
								
								Intent intent = new Intent();
								// The result intent is empty; the chosen material reaches the
								// caller only through mListener.addMatrial.
								setResult(RESULT_OK, intent);
					            finish();
					            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
							}
				            
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		
		if(GKUtils.isFastDoubleClick() ) {
			return;
		}
		
		if(v == mTitleLeftBtn) {
			finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			
		} else if(v == mTitleRightBtn) {
			
			// Sends the trimmed text; "  " enables the button but searches with an empty q.
			searchMatrials(mInputEdit.getText().toString().trim());
		}
	}
	
	private void searchMatrials(String keyWords) {
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		inputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
		
		mDialog.show();
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				mDialog.dismiss();
				
				// A null response shows the error text and keeps the current list.
				if(response != null) {
					final JSONArray jsonArr = response.optJSONArray("results");
					// If the response has no "results" array, the list and empty view are left as
					// they were; the dialog is already dismissed.
					if(jsonArr != null) {
						mListDatas.clear();
						for(int i=0; i<jsonArr.length(); i++) {
							// optJSONObject returns null for a non-object entry, so such an entry
							// is added to the list as null.
							mListDatas.add(jsonArr.optJSONObject(i));
						}
						if(mListDatas.size() == 0) {
							mEmptyView.setVisibility(View.VISIBLE);
							mEmptyView.setText(ralrano.core.R.string.lightapp_material_search);
						} else {
							mEmptyView.setVisibility(View.GONE);
						}
						mAdapter.notifyDataSetChanged();
					} 
				} else {
					mEmptyView.setVisibility(View.VISIBLE);
					mEmptyView.setText(ralrano.core.R.string.lightapp_material_search_error);
				}
			}
		};
		
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setText(ralrano.core.R.string.lightapp_material_search_error);

				mDialog.dismiss();
				
				/**
				 * http response 401/403 token expired
				 */
				if(error != null && error.networkResponse != null) {
					final int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateHtmlSearchPager.this);
					}
				}
			}
		};
		
		try {
			// URL-encodes the keywords, so "a b" becomes "a+b"; if encoding fails, the raw text is
			// used.
			keyWords = URLEncoder.encode(keyWords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		keyWords = keyWords.length() == 0 ? "" : keyWords;
		// The encoded keywords go last as the q parameter, after the fixed query parameters.
		final String url = AppConfig.getHost() + "material/?count=99999&page=1&order=-create_time&product_line=0&category=5&q=" + keyWords;
		
		mRequestHelper.getJSONObject4Get(url, 
				AppConfig.HTTP_TIMEOUT, true, 
				successListener, 
				errorListener);
	}

	@Override
	protected void onPause() {
		// Drops any search still in flight when the activity leaves the foreground, before the
		// superclass pauses.
		mRequestHelper.cancelRequest();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void afterTextChanged(Editable s) {
		// The button is enabled whenever the untrimmed text is non-empty, and its color switches
		// between the active and inactive values.
		if(s.length() > 0) {
			mTitleRightBtn.setEnabled(true);
			mTitleRightBtn.setTextColor(Color.parseColor("#e70834"));
		} else {
			mTitleRightBtn.setEnabled(false);
			mTitleRightBtn.setTextColor(Color.parseColor("#808080"));
		}
	}
	
}
