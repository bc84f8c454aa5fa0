/*
 * Binds JSON search results to list rows, reading title, discuss_count and owner_info straight
 * from each item. Rows are inflated only when none is recycled, and their child views are cached
 * in a ViewHolder set as the view's tag. Owner name and avatar are filled only when owner_info is
 * present.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

public class ZhiliaoSearchListAdapter extends ArrayAdapter<JSONObject>{

	private Context mContext;
	
	public ZhiliaoSearchListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;
		
		// Only freshly inflated rows get a holder; recycled rows read it back from the tag set
		// below.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, com.gikoomlp.phone.midh.R.layout.v4_zhiliao_search_list_item, null);
			
			viewHolder.title = (TextView) convertView.findViewById(com.gikoomlp.phone.midh.R.id.title);
			viewHolder.header = (RoundedImageView) convertView.findViewById(com.gikoomlp.phone.midh.R.id.headphoto);
			viewHolder.defaultHeader = (TextView) convertView.findViewById(com.gikoomlp.phone.midh.R.id.headphoto_default);
			viewHolder.ownerName = (TextView) convertView.findViewById(com.gikoomlp.phone.midh.R.id.owner_name);
			viewHolder.replyNum = (TextView) convertView.findViewById(com.gikoomlp.phone.midh.R.id.reply_num);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (jsonObj != null) {
			String tempTitle = jsonObj.optString("title").trim();
			// The trimmed text is tested, so empty or the literal "null" counts as no title; a
			// real title is shown as stored.
			if (TextUtils.isEmpty(tempTitle) || "null".equals(tempTitle)) {
				viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
			} else {
				viewHolder.title.setText(jsonObj.optString("title"));
			}
			
			// optInt gives 0 when discuss_count is missing, so such rows read "0".
			viewHolder.replyNum.setText("" + jsonObj.optInt("discuss_count"));
				
			JSONObject ownerObj = jsonObj.optJSONObject("owner_info");
			// Without owner_info, the owner and avatar views are left as this view last showed
			// them.
			if (ownerObj != null) {
				String showname = ownerObj.optString("real_name");
				// The account name stands in when the real name is empty or "null".
				if(GeneralTools.isEmpty(showname) || "null".equals(showname)) {
					showname = ownerObj.optString("account_name");
				} 
				
				viewHolder.ownerName.setText(showname);
				String icon = ownerObj.optString("icon");
				
				// An empty or "null" icon switches to the text placeholder built from the shown
				// name; both visibilities are set because the row may be recycled.
				if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
					viewHolder.header.setVisibility(View.GONE);
					viewHolder.defaultHeader.setVisibility(View.VISIBLE);
					GeneralTools.showDefaultHeader(viewHolder.defaultHeader, showname, true);
				} else {
					viewHolder.header.setVisibility(View.VISIBLE);
					viewHolder.defaultHeader.setVisibility(View.GONE);
					MPSImageLoader.showHttpImageNotAnim(icon, viewHolder.header);
				}
			}
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView title;
		TextView replyNum;
		TextView ownerName;
		TextView defaultHeader;
		RoundedImageView header;
	}
}
