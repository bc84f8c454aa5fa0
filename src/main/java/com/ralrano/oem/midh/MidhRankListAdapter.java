/*
 * Fills a ranking list from a JSON array of entries. Row 0 is a fixed header whose four column
 * titles come from string resources, and each later row shows one entry: its account name, real
 * name and total credit, numbered by its position. getCount adds one row for the header, so
 * getView reads entry position-1 for data rows. Rows are reused by keeping a ViewHolder in each
 * view's tag.
 */
package com.ralrano.oem.midh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidhRankListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private JSONArray mData;
	
	public MidhRankListAdapter(Context context,JSONArray data) {
		mData = data;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Swaps in a new array reference and asks the attached list to redraw, which calls getCount
	 * and getView again against the new data.
	 */
	public void setDataSetChanged(JSONArray data) {
		mData = data;
        notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The extra row is the header. An empty array still gives a count of 1, so only the header
		// is drawn.
		return mData.length()+1;
	}

	@Override
	public Object getItem(int position) {
		return mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated only when the list has no recycled view to offer. A recycled view
		// already carries its holder in its tag.
		if (converView == null) {
			converView = mInflater.inflate(R.layout.midh_rank_list_item, null);
			viewHolder = new ViewHolder(converView);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)converView.getTag();
		}
		
		// Every text view is set on both branches, so a recycled row never keeps text from its
		// previous position.
		if (position == 0) {
			viewHolder.orderTxt.setText(ralrano.core.R.string.midh_rank_index);
			viewHolder.jobTxt.setText(ralrano.core.R.string.midh_rank_account);
			viewHolder.nameTxt.setText(ralrano.core.R.string.midh_rank_realname);
			viewHolder.creditTxt.setText(ralrano.core.R.string.midh_rank_credit_value);
		}
		else
		{
			JSONObject jsonObj = mData.optJSONObject(position-1);	//此处取值要减掉之前累加的1
			// The header takes position 0, so the first entry (index 0) is shown as rank 1.
			viewHolder.orderTxt.setText("" + position);
			viewHolder.jobTxt.setText(jsonObj.optString("account_name"));
			viewHolder.nameTxt.setText(jsonObj.optString("real_name"));
			// optInt yields 0 when the key is missing or not numeric, so such an entry shows a
			// credit of 0.
			viewHolder.creditTxt.setText("" + jsonObj.optInt("total_credit"));
		}
		
		return converView;
	}
	
	/**
	 * Looks up the four text views once per inflated row, so later binds skip findViewById.
	 */
	class ViewHolder {
		TextView orderTxt;
		TextView jobTxt;
		TextView nameTxt;
		TextView creditTxt;
		
		private ViewHolder(View v) {
			orderTxt = (TextView) v.findViewById(R.id.txt_order);
			jobTxt = (TextView) v.findViewById(R.id.txt_job);
			nameTxt = (TextView) v.findViewById(R.id.txt_name);
			creditTxt = (TextView) v.findViewById(R.id.txt_credit);
		}
	}

}
