/*
 * Keeps the picked receivers in mSelected, keyed "type:id", and rebuilds the bottom strip and the
 * check marks from it after every change. One ListView and adapter serve both tabs: showTabDatas
 * copies either the paged member rows or the group rows, which load once, into mShowDatas, and
 * getRowType tells the rows apart by the current tab. Select-all is a separate flag, not entries
 * in mSelected: it marks every member row as checked and records the server's count and the search
 * in force. All requests share one VolleyRequestHelper, which is cancelled on pause or when the
 * wait dialog is cancelled.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.PlanTaskSendToAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.pulldialog.PullDialogGroupBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks who a task is sent to: members (user/account/search/, paged, searchable) and groups
 * (user/groupex/), or every member at once. Extras in: "is_select_all_mode", "selected_members"
 * (SuperMemberEntity list, type 0 a member whose JSON has "user", type 1 a group whose JSON has
 * "id") and "is_student" (a learner creating a task, who cannot send to everybody). The finish
 * button returns RESULT_OK with "is_select_all_mode", "select_all_mode_count" (members counted by
 * the server for the select-all), "select_all_mode_filter" (the search the select-all was made
 * under, as the JSON the publish call sends as user_search, or null for no search) and
 * "selected_members".
 */
public class SuperCreateAddMemberPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SuperCreateAddMemberPager.class.getSimpleName();

	/**
	 * Same numbers as the row types getRowType returns: members 0, groups 1.
	 */
	private static final int TAB_MEMBERS = 0;
	private static final int TAB_GROUPS = 1;

	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView mTabMembers;
	private TextView mTabGroups;
	private LinearLayout mSearchLayout;
	private EditText mSearchEdit;
	private TextView mSearchBtn;
	private RelativeLayout mSelectAllLayout;
	private ImageView mSelectAllCheck;
	private ListView mMemberList;
	private TextView mEmptyView;
	private View mFooterView;
	private GridView mSelectedGrid;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	private int mCurrentTab = TAB_MEMBERS;
	/**
	 * Raw rows for each tab. mShowDatas is the adapter's backing list and is refilled from one of
	 * these on every tab switch or matching load.
	 */
	private final List<JSONObject> mMemberDatas = new ArrayList<JSONObject>();
	private final List<JSONObject> mGroupDatas = new ArrayList<JSONObject>();
	private final List<JSONObject> mShowDatas = new ArrayList<JSONObject>();
	private MemberAdapter mAdapter;

	/**
	 * Parallel lists rebuilt from mSelected: the names for the strip adapter and their keys, so a
	 * tap at position i removes mSelectedKeys[i].
	 */
	private final List<PullDialogGroupBean> mSelectedBeans = new ArrayList<PullDialogGroupBean>();
	private final List<String> mSelectedKeys = new ArrayList<String>();
	private PlanTaskSendToAdapter mSelectedAdapter;

	/** Picked receivers by "type:id", in the order they were picked. */
	private final Map<String, SuperMemberEntity> mSelected = new LinkedHashMap<String, SuperMemberEntity>();

	private boolean mIsStudent;
	/**
	 * While true, every member row counts as picked whatever mSelected holds; it is never true for
	 * a learner.
	 */
	private boolean mSelectAllMode;
	/**
	 * The server's member count under the search in force when select-all was turned on; each
	 * reload of the first page refreshes it.
	 */
	private int mSelectAllCount;
	private String mSelectAllFilter;

	/** The search the member list shows, "" for none. */
	private String mKeyword = "";
	/**
	 * Total from the last member response's "count" field.
	 */
	private int mMemberCount;
	/**
	 * Next-page link from the last response; empty or "null" means there are no more pages.
	 */
	private String mNextMemberUrl;
	/**
	 * Keeps the scroll listener from starting a second page load before the first one returns.
	 */
	private boolean mIsLoading;
	/**
	 * Set only by a successful group response; switchTab requests groups while it is false.
	 */
	private boolean mGroupsLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_member_pager);

		mIsStudent = getIntent().getBooleanExtra("is_student", false);
		// A learner never starts in select-all, even when the extra asks for it.
		mSelectAllMode = !mIsStudent && getIntent().getBooleanExtra("is_select_all_mode", false);
		List<SuperMemberEntity> members = getIntent().getParcelableArrayListExtra("selected_members");
		if (members != null) {
			for (SuperMemberEntity member : members) {
				// Keys are rebuilt from the entities so pre-picked rows show as checked. A
				// duplicate key keeps its first position but holds the later entity.
				mSelected.put(getKey(member.getMemberType(), member.getMemberId()), member);
			}
		}

		// Must run first, because refreshSelectedViews and switchTab use the views and adapters it
		// creates.
		initViews();
		refreshSelectedViews();
		switchTab(TAB_MEMBERS);
		// First page of members, with no search.
		getMemberDatas(false);
	}

	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog also cancels the pending request.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mTabMembers = (TextView) findViewById(R.id.member_tab_users);
		mTabGroups = (TextView) findViewById(R.id.member_tab_groups);
		mSearchLayout = (LinearLayout) findViewById(R.id.member_search_layout);
		mSearchEdit = (EditText) findViewById(R.id.member_search_edit);
		mSearchBtn = (TextView) findViewById(R.id.member_search_btn);
		mSelectAllLayout = (RelativeLayout) findViewById(R.id.member_select_all_layout);
		mSelectAllCheck = (ImageView) findViewById(R.id.member_select_all_check);
		mMemberList = (ListView) findViewById(R.id.member_list);
		mEmptyView = (TextView) findViewById(R.id.empty_tv);
		mSelectedGrid = (GridView) findViewById(R.id.member_selected_grid);

		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mTabMembers.setOnClickListener(this);
		mTabGroups.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mSelectAllLayout.setOnClickListener(this);

		mFooterView = View.inflate(this, ralrano.core.R.layout.mps_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		// Added before setAdapter, and marked not selectable, so tapping the loading footer fires
		// no item click.
		mMemberList.addFooterView(mFooterView, null, false);
		mAdapter = new MemberAdapter(mShowDatas);
		mMemberList.setAdapter(mAdapter);
		mMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition counts the footer, whose data is null, so a null row is
				// skipped.
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if (jsonObj != null) {
					toggle(jsonObj);
				}
			}
		});
		mMemberList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row in sight loads the next page of members.
				if (mCurrentTab == TAB_MEMBERS && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount
						&& !mIsLoading && hasNextMemberPage()) {
					// For example, with 20 rows plus the footer totalItemCount is 21, and a load
					// starts once the first visible 12 plus 9 visible reaches 21.
					getMemberDatas(true);
				}
			}
		});

		mSelectedAdapter = new PlanTaskSendToAdapter(this, mSelectedBeans);
		mSelectedAdapter.setDeleteIconVisibility(true);
		mSelectedGrid.setAdapter(mSelectedAdapter);
		mSelectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on a picked receiver removes it.
				if (position >= 0 && position < mSelectedKeys.size()) {
					// position indexes mSelectedKeys, which refreshSelectedViews keeps in step
					// with the strip's items.
					mSelected.remove(mSelectedKeys.get(position));
					refreshSelectedViews();
				}
			}
		});

		// switchTab sets this again; it covers the state before the first tab switch.
		mSelectAllLayout.setVisibility(mIsStudent ? View.GONE : View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private static String getKey(int type, String id) {
		// For example, member "42" gives "0:42" and group "42" gives "1:42", so equal ids of
		// different types never collide.
		return type + ":" + id;
	}

	/** Rows of the groups tab are groups (type 1), rows of the members tab members (type 0). */
	private int getRowType() {
		return mCurrentTab == TAB_GROUPS ? 1 : 0;
	}

	private static String getMemberId(int type, JSONObject jsonObj) {
		// Groups are keyed by "id" and members by "user"; a missing field gives an empty string
		// from optString.
		return type == 1 ? jsonObj.optString("id") : jsonObj.optString("user");
	}

	private static String getShowName(int type, JSONObject jsonObj) {
		if (type == 1) {
			return jsonObj.optString("name");
		}
		String realName = jsonObj.optString("real_name");
		// optString turns a JSON null into the text "null", hence the second check; otherwise the
		// name falls back to account_name.
		if (!GeneralTools.isEmpty(realName) && !"null".equals(realName)) {
			return realName;
		}
		return jsonObj.optString("account_name");
	}

	private boolean isSelected(int type, JSONObject jsonObj) {
		// In select-all every member row reads as checked, while group rows still follow
		// mSelected.
		if (type == 0 && mSelectAllMode) {
			return true;
		}
		return mSelected.containsKey(getKey(type, getMemberId(type, jsonObj)));
	}

	/**
	 * Picks or drops one row. A member tapped during select-all ends the select-all.
	 */
	private void toggle(JSONObject jsonObj) {
		int type = getRowType();
		// Tapping any member row during select-all only turns select-all off; the row itself is
		// not added.
		if (type == 0 && mSelectAllMode) {
			setSelectAllMode(false);
			return;
		}
		String id = getMemberId(type, jsonObj);
		String key = getKey(type, id);
		if (mSelected.containsKey(key)) {
			mSelected.remove(key);
		} else {
			SuperMemberEntity entity = new SuperMemberEntity();
			entity.setMemberType(type);
			entity.setMemberId(id);
			entity.setMemberJson(jsonObj.toString());
			// The whole row JSON is stored so the strip and the returned entity can show the name
			// without the loaded list.
			mSelected.put(key, entity);
		}
		refreshSelectedViews();
	}

	private void setSelectAllMode(boolean selectAll) {
		mSelectAllMode = selectAll;
		if (selectAll) {
			// Uses the count from the last loaded first page. For example, a search "li" that
			// matched 37 members stores 37 with the filter {"s":"li"}.
			mSelectAllCount = mMemberCount;
			// Reset first, so a failed JSON build leaves no filter rather than an old one.
			mSelectAllFilter = null;
			if (!GeneralTools.isEmpty(mKeyword)) {
				try {
					JSONObject filter = new JSONObject();
					filter.put("s", mKeyword);
					mSelectAllFilter = filter.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			mSelectAllCount = 0;
			mSelectAllFilter = null;
		}
		refreshSelectedViews();
	}

	/**
	 * Redraws the check marks and the strip of picked receivers.
	 */
	private void refreshSelectedViews() {
		// Rebuilt from scratch in mSelected's insertion order, so the strip shows receivers in the
		// order they were picked.
		mSelectedBeans.clear();
		mSelectedKeys.clear();
		for (Map.Entry<String, SuperMemberEntity> entry : mSelected.entrySet()) {
			String name = "";
			try {
				SuperMemberEntity member = entry.getValue();
				// Stored JSON that fails to parse leaves an empty name but still adds the chip and
				// the key, so positions stay aligned.
				name = getShowName(member.getMemberType(), new JSONObject(member.getMemberJson()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSelectedBeans.add(new PullDialogGroupBean(name));
			mSelectedKeys.add(entry.getKey());
		}
		mSelectedAdapter.notifyDataSetChanged();
		mSelectedGrid.setVisibility(mSelectedBeans.size() > 0 ? View.VISIBLE : View.GONE);
		mSelectAllCheck.setImageResource(mSelectAllMode ? R.drawable.v4_sb_check_true : R.drawable.v4_sb_check_false);
		// The list is refreshed too, because its check marks read mSelected and the select-all
		// flag.
		mAdapter.notifyDataSetChanged();
	}

	private void switchTab(int tab) {
		mCurrentTab = tab;
		mTabMembers.setTextColor(tab == TAB_MEMBERS ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		mTabGroups.setTextColor(tab == TAB_GROUPS ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		mSearchLayout.setVisibility(tab == TAB_MEMBERS ? View.VISIBLE : View.GONE);
		mSelectAllLayout.setVisibility(tab == TAB_MEMBERS && !mIsStudent ? View.VISIBLE : View.GONE);
		showTabDatas();
		// Only the first visit requests groups; a failed load leaves mGroupsLoaded false, so the
		// next visit retries.
		if (tab == TAB_GROUPS && !mGroupsLoaded) {
			getGroupDatas();
		}
	}

	private void showTabDatas() {
		mShowDatas.clear();
		mShowDatas.addAll(mCurrentTab == TAB_MEMBERS ? mMemberDatas : mGroupDatas);
		mAdapter.notifyDataSetChanged();
		// The groups tab shows no empty text until a group response has arrived.
		boolean loaded = mCurrentTab == TAB_MEMBERS || mGroupsLoaded;
		mEmptyView.setText(mCurrentTab == TAB_MEMBERS ? R.string.admin_member_empty : R.string.admin_group_empty);
		mEmptyView.setVisibility(loaded && mShowDatas.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private boolean hasNextMemberPage() {
		// optString returns "null" for a JSON-null next link, which marks the last page.
		return !GeneralTools.isEmpty(mNextMemberUrl) && !"null".equals(mNextMemberUrl);
	}

	/**
	 * Loads the first page of members for mKeyword, or with loadMore the next page.
	 */
	private void getMemberDatas(final boolean loadMore) {
		// Set before sending; both listeners and onPause clear it.
		mIsLoading = true;
		if (loadMore) {
			mFooterView.setVisibility(View.VISIBLE);
		} else {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mIsLoading = false;
				mDialog.dismiss();
				mFooterView.setVisibility(View.GONE);
				// A first-page load replaces the member rows, while a next-page load appends to
				// them.
				if (!loadMore) {
					mMemberDatas.clear();
				}
				if (response != null) {
					mNextMemberUrl = response.optString("next");
					mMemberCount = response.optInt("count");
					// Only a fresh first page refreshes the select-all count, so a new first page
					// replaces the stored value.
					if (!loadMore && mSelectAllMode) {
						mSelectAllCount = mMemberCount;
					}
					JSONArray results = response.optJSONArray("results");
					for (int i = 0; results != null && i < results.length(); i++) {
						JSONObject jsonObj = results.optJSONObject(i);
						if (jsonObj != null) {
							mMemberDatas.add(jsonObj);
						}
					}
				}
				// The rows are shown only while the members tab is up; otherwise the next switch
				// to that tab shows them.
				if (mCurrentTab == TAB_MEMBERS) {
					showTabDatas();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mDialog.dismiss();
				mFooterView.setVisibility(View.GONE);
				handleError(error);
			}
		};
		String url;
		if (loadMore) {
			url = mNextMemberUrl;
		} else {
			// The search is appended with '&', so URL_NEW_GET_MEMBERS must already hold a '?'. For
			// example, "li na" becomes "&s=li+na".
			url = AppConfig.getHost() + AppHttpUrls.URL_NEW_GET_MEMBERS;
			if (!GeneralTools.isEmpty(mKeyword)) {
				try {
					url += "&s=" + URLEncoder.encode(mKeyword, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void getGroupDatas() {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mGroupsLoaded = true;
				mGroupDatas.clear();
				// Groups arrive in one response with no paging.
				JSONArray results = response == null ? null : response.optJSONArray("results");
				for (int i = 0; results != null && i < results.length(); i++) {
					JSONObject jsonObj = results.optJSONObject(i);
					if (jsonObj != null) {
						mGroupDatas.add(jsonObj);
					}
				}
				if (mCurrentTab == TAB_GROUPS) {
					showTabDatas();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				handleError(error);
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + AppHttpUrls.URL_PLAN_GROUPS,
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void handleError(VolleyError error) {
		if (error != null && error.networkResponse != null) {
			int statusCode = error.networkResponse.statusCode;
			// 401 and 403 show the expired-login alert instead of the generic toast; a failure
			// with no network response always gets the toast.
			if (statusCode == 401 || statusCode == 403) {
				LogicUtils.getInstance().showAlertAfterTokenExpired(this);
				return;
			}
		}
		GeneralTools.showToast(this, ralrano.core.R.string.common_get_data_failed);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			onBackPressed();
		} else if (v == mTitleRightBtn) {
			Intent intent = new Intent();
			intent.putExtra("is_select_all_mode", mSelectAllMode);
			// mSelected is sent even in select-all, so groups and members picked earlier go back
			// along with the select-all.
			intent.putExtra("select_all_mode_count", mSelectAllMode ? mSelectAllCount : 0);
			intent.putExtra("select_all_mode_filter", mSelectAllMode ? mSelectAllFilter : null);
			// Copied into a new ArrayList in pick order, because the extra needs an ArrayList.
			intent.putParcelableArrayListExtra("selected_members", new ArrayList<SuperMemberEntity>(mSelected.values()));
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mTabMembers) {
			switchTab(TAB_MEMBERS);
		} else if (v == mTabGroups) {
			switchTab(TAB_GROUPS);
		} else if (v == mSearchBtn) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
			// An empty trimmed search reloads the unfiltered list.
			mKeyword = mSearchEdit.getText().toString().trim();
			// A select-all belongs to the search it was made under.
			if (mSelectAllMode) {
				setSelectAllMode(false);
			}
			getMemberDatas(false);
		} else if (v == mSelectAllLayout) {
			// Turning it on takes the count and search of the list shown now.
			setSelectAllMode(!mSelectAllMode);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending loads are dropped on pause, and mIsLoading is reset so that scrolling can
		// request again.
		mRequestHelper.cancelRequest();
		mIsLoading = false;
	}

	@Override
	public void onBackPressed() {
		// Leaving this way sets no result, so the caller receives RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	/**
	 * A member row shows the name and organisation, a group row the group name and size.
	 */
	private class MemberAdapter extends ArrayAdapter<JSONObject> {

		MemberAdapter(List<JSONObject> list) {
			// Resource 0 is never used, because getView inflates its own layout.
			super(SuperCreateAddMemberPager.this, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; the name, description and check mark are all set below for each
			// non-null row.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.v4_super_create_member_list_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.member_name);
			TextView desc = (TextView) convertView.findViewById(R.id.member_desc);
			ImageView check = (ImageView) convertView.findViewById(R.id.member_check);
			JSONObject jsonObj = getItem(position);
			if (jsonObj != null) {
				// The row type comes from the current tab, so mShowDatas must be refilled through
				// showTabDatas whenever the tab changes.
				int type = getRowType();
				name.setText(getShowName(type, jsonObj));
				String descText;
				if (type == 1) {
					// For example, a user_count of 12 fills the admin_group_member_count string,
					// and a group without the field shows no text.
					descText = jsonObj.has("user_count")
							? getString(R.string.admin_group_member_count, jsonObj.optInt("user_count")) : "";
				} else {
					descText = jsonObj.optString("org_name");
				}
				// Blanks the "null" text that optString gives for a JSON-null org_name.
				desc.setText("null".equals(descText) ? "" : descText);
				check.setImageResource(isSelected(type, jsonObj) ? R.drawable.v4_sb_check_true : R.drawable.v4_sb_check_false);
			}
			return convertView;
		}
	}
}
