/*
 * Loads one kind of library material into a ListView, one page at a time. onViewCreated wires the
 * list, a footer spinner and the adapter over mListDatas, then asks getMatrialDatas for the first
 * page chosen by getFirstPageUrl. After that, the scroll listener asks for the stored "next"
 * address whenever the last row comes into view. mIsLoading, mNextPageUrl and the footer's
 * visibility are shared by the request callbacks, the scroll listener and onPause, which cancels
 * the request and resets them. A click asks the adapter for the row's selection state and hands a
 * SuperMatrialEntity to the host only when the row ends up selected.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.SuperCreateMatrialListAdapter;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One kind of material from the material library, newest first, paged through the "next" of each
 * response. The kind is the "matrial_type" argument, numbered as course chapters are:
 * {@link #TYPE_VIDEO} 0, {@link #TYPE_PDF} 1, {@link #TYPE_MOBILETASK} 2, {@link #TYPE_HTML} 3
 * (the default). Picking a material hands it to the hosting activity, which must implement
 * {@link OnSelectedMatrialListener}.
 */
public class SuperCreateMatrialFragment1 extends Fragment {

	public static final String TAG = SuperCreateMatrialFragment1.class.getSimpleName();

	/**
	 * Each kind chooses both the first-page address in getFirstPageUrl and the type written into
	 * the entity handed to the host.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_PDF = 1;
	public static final int TYPE_MOBILETASK = 2;
	public static final int TYPE_HTML = 3;

	/**
	 * Receives the material picked in the list (or in the search of the library).
	 */
	public interface OnSelectedMatrialListener {
		void addMatrial(SuperMatrialEntity entity);
	}

	/**
	 * Stays null when the host does not implement the interface, and item clicks are then ignored.
	 */
	private OnSelectedMatrialListener mListener;
	private VolleyRequestHelper mRequestHelper;

	private ListView mMatrialList;
	private TextView mEmptyView;
	private View mFooterView;
	private SuperCreateMatrialListAdapter mAdapter;
	/**
	 * The adapter holds this same list, so it is cleared and appended in place and never replaced.
	 * notifyDataSetChanged then redraws it.
	 */
	private final List<JSONObject> mListDatas = new ArrayList<JSONObject>();

	private int mMatrialType = TYPE_HTML;
	/**
	 * The "next" of the last response. Empty, or the text "null" that optString gives for a JSON
	 * null, means there is no further page.
	 */
	private String mNextPageUrl;
	/**
	 * Set while a request is running, so the scroll callbacks fired during it do not send the same
	 * page again.
	 */
	private boolean mIsLoading;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnSelectedMatrialListener) {
			mListener = (OnSelectedMatrialListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without the key, or without arguments at all, the kind stays TYPE_HTML.
			mMatrialType = getArguments().getInt("matrial_type", TYPE_HTML);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_matrial_frg1, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		mMatrialList = (ListView) view.findViewById(R.id.matrial_list);
		mEmptyView = (TextView) view.findViewById(R.id.empty_tv);
		mEmptyView.setVisibility(View.GONE);
		mFooterView = inflaterFooter();
		// The footer is added before setAdapter, which older ListView versions require. With
		// isSelectable false, taps on it do not reach the item listener.
		mMatrialList.addFooterView(mFooterView, null, false);
		mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas, mMatrialType, mRequestHelper, true);
		mMatrialList.setAdapter(mAdapter);

		mMatrialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if (jsonObj == null || mListener == null) {
					return;
				}
				String matrialId = jsonObj.optString("id");
				mAdapter.clickPosition(matrialId);
				// The listener gets the entity only if the adapter reports the id as selected
				// after the click, so a click that leaves the row unselected hands nothing on.
				if (mAdapter.isSelectedAtPosition(matrialId)) {
					SuperMatrialEntity entity = new SuperMatrialEntity();
					entity.setMatrialType(mMatrialType);
					entity.setMatrialId(matrialId);
					entity.setMatrialJson(jsonObj.toString());
					mListener.addMatrial(entity);
				}
			}
		});
		mMatrialList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer counts as an item. With 20 rows and the footer, totalItemCount is 21,
				// so first visible 14 plus 7 visible reaches 21 and the next page is requested.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !mIsLoading && !GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)) {
					getMatrialDatas(mNextPageUrl, true);
				}
			}
		});

		getMatrialDatas(getFirstPageUrl(), false);
	}

	private View inflaterFooter() {
		View footer = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
		footer.setVisibility(View.GONE);
		return footer;
	}

	private String getFirstPageUrl() {
		String path;
		switch (mMatrialType) {
		case TYPE_VIDEO:
			path = AppHttpUrls.URL_MATRIAL_VIDEO;
			break;
		case TYPE_PDF:
			path = AppHttpUrls.URL_MATRIAL_PDF;
			break;
		case TYPE_MOBILETASK:
			path = AppHttpUrls.URL_MATRIAL_MOBILETASK;
			break;
		case TYPE_HTML:
		default:
			path = AppHttpUrls.URL_MATRIAL_HTML;
			break;
		}
		// The host is prefixed to the path, and an unknown kind falls through to the HTML path.
		return AppConfig.getHost() + path;
	}

	private void getMatrialDatas(String url, final boolean loadMore) {
		// The flag is set before sending, so scroll events that arrive while waiting see it.
		mIsLoading = true;
		mFooterView.setVisibility(View.VISIBLE);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				// A first-page load replaces the rows, and a load-more appends to them.
				if (!loadMore) {
					mListDatas.clear();
				}
				if (response != null) {
					// A missing "next" gives an empty string, which ends paging.
					mNextPageUrl = response.optString("next");
					JSONArray results = response.optJSONArray("results");
					for (int i = 0; results != null && i < results.length(); i++) {
						JSONObject jsonObj = results.optJSONObject(i);
						if (jsonObj != null) {
							mListDatas.add(jsonObj);
						}
					}
				}
				// The text is set again on every success because a failed request may have
				// replaced it with the failure message.
				mEmptyView.setText(R.string.admin_matrial_empty);
				mEmptyView.setVisibility(mListDatas.size() == 0 ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// An authorization failure (401 or 403) shows the expired-login alert instead
					// of any list message.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
				// The failure message shows only over an empty list. Rows already loaded stay
				// without notice.
				if (mListDatas.size() == 0) {
					mEmptyView.setText(ralrano.core.R.string.common_get_data_failed);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		};
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resetting here keeps a cancelled request that never answers from leaving mIsLoading set
		// and blocking later pages. The pager's step switching does not apply to this fragment, so
		// this runs on real pauses.
		mRequestHelper.cancelRequest();
		mIsLoading = false;
		mFooterView.setVisibility(View.GONE);
	}
}
