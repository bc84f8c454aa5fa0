/*
 * Loads the task categories once on creation and flattens each category and its direct children
 * into one list, which TypeAdapter shows. The tapped entry is returned to the caller. The request
 * runs behind a cancellable wait dialog. The success listener rebuilds mTypeDatas, and the error
 * listener either raises the expired-login alert or shows a failure message in the empty view.
 * mSelectedId is shared by the click handler and the adapter, which compares it with each row's id
 * to place the check mark.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the category (type) of a task being created. It lists the plan categories
 * (course/category/?content_type=plan), a category's children right after it, and marks the one
 * whose id came as the "selected_id" extra. Tapping a category returns RESULT_OK with the
 * category's JSON (at least "id" and "name") as the "json_obj" extra.
 */
public class SuperCreateAddTypePager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SuperCreateAddTypePager.class.getSimpleName();

	private ImageView mTitleLeftBtn;
	private ListView mTypeList;
	private TextView mEmptyView;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	private final List<JSONObject> mTypeDatas = new ArrayList<JSONObject>();
	private TypeAdapter mAdapter;
	private String mSelectedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_type_pager);

		// May be null when the caller preselects nothing; the adapter then checks no row.
		mSelectedId = getIntent().getStringExtra("selected_id");

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog also cancels the pending category request through the request
		// helper.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleLeftBtn.setOnClickListener(this);
		mEmptyView = (TextView) findViewById(R.id.empty_tv);
		// Hidden until the request answers, so no empty or failure message shows while loading.
		mEmptyView.setVisibility(View.GONE);
		mTypeList = (ListView) findViewById(R.id.type_list);
		mAdapter = new TypeAdapter(mTypeDatas);
		mTypeList.setAdapter(mAdapter);
		mTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject typeObj = (JSONObject) parent.getItemAtPosition(position);
				// A position without an item returns nothing to the caller and keeps the page
				// open.
				if (typeObj == null) {
					return;
				}
				// The check mark moves to the tapped row just before the page closes.
				mSelectedId = typeObj.optString("id");
				mAdapter.notifyDataSetChanged();

				Intent intent = new Intent();
				// Sent as text; the receiving activity parses it back into a JSONObject.
				intent.putExtra("json_obj", typeObj.toString());
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});

		getTypeDatas();
	}

	private void getTypeDatas() {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Cleared first so that a repeated load replaces the rows instead of appending to
				// them.
				mTypeDatas.clear();
				JSONArray results = response == null ? null : response.optJSONArray("results");
				// Flattens one level only: results [A with children [A1, A2], B] become rows A,
				// A1, A2, B. Null entries are skipped, and children of children are not read.
				for (int i = 0; results != null && i < results.length(); i++) {
					JSONObject typeObj = results.optJSONObject(i);
					if (typeObj == null) {
						continue;
					}
					mTypeDatas.add(typeObj);
					JSONArray children = typeObj.optJSONArray("children");
					for (int j = 0; children != null && j < children.length(); j++) {
						JSONObject child = children.optJSONObject(j);
						if (child != null) {
							mTypeDatas.add(child);
						}
					}
				}
				mEmptyView.setText(R.string.admin_type_empty);
				// The empty message shows only when no row was added, which includes a response
				// with no "results" array.
				mEmptyView.setVisibility(mTypeDatas.size() == 0 ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 means the login is no longer valid, so the expired-token alert
					// replaces the failure message.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddTypePager.this);
						return;
					}
				}
				// Any other failure, including one without a network response, shows the failure
				// text; rows from an earlier load are left in place.
				mEmptyView.setText(ralrano.core.R.string.common_get_data_failed);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + AppHttpUrls.URL_TASK_CATEGORY,
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	@Override
	public void onClick(View v) {
		// A second tap that follows too soon is ignored.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending request is cancelled whenever the page leaves the foreground.
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	/**
	 * One row per category: its name, indented when it has a parent, and a check mark on the
	 * selected one.
	 */
	private class TypeAdapter extends ArrayAdapter<JSONObject> {

		TypeAdapter(List<JSONObject> list) {
			super(SuperCreateAddTypePager.this, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.v4_super_create_type_list_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.type_name);
			ImageView check = (ImageView) convertView.findViewById(R.id.type_check);
			JSONObject typeObj = getItem(position);
			if (typeObj != null) {
				name.setText(typeObj.optString("name"));
				// A row counts as a child when "parent" is positive. A missing or zero parent
				// reads as 0, so a top category gets 16 dp of indent and a child gets 32 dp.
				boolean isChild = typeObj.optInt("parent", 0) > 0;
				int padding = GeneralTools.dip2px(getContext(), isChild ? 32 : 16);
				name.setPadding(padding, 0, 0, 0);
				// Ids are compared as strings: a numeric id 12 reads as "12" through optString and
				// matches a selected_id of "12".
				boolean selected = !GeneralTools.isEmpty(mSelectedId)
						&& mSelectedId.equals(typeObj.optString("id"));
				// INVISIBLE rather than GONE keeps the mark's space in the row.
				check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			}
			return convertView;
		}
	}
}
