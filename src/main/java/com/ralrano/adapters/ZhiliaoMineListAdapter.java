/*
 * Turns JSON list items into rows. Each item's plane_info supplies the title, reply count and
 * owner, and its top-level new_messages_num drives a new-reply marker. getView inflates a row only
 * when none is recycled and caches its child views in a ViewHolder kept as the view's tag. It then
 * binds the item, logging parse failures rather than throwing them.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

public class ZhiliaoMineListAdapter extends ArrayAdapter<JSONObject> {
	
	private Context mContext;
	
	public ZhiliaoMineListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;
		
		// Rows are inflated and tagged only here; recycled rows rely on that tag holding their
		// ViewHolder.
		if(null == convertView) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.zhiliao_mine_list_item, null);
			
			viewHolder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);
			viewHolder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
			viewHolder.title = (TextView) convertView.findViewById(R.id.itemCenterText);
			viewHolder.headDefault = (TextView) convertView.findViewById(R.id.headphoto_default);
			viewHolder.headPhoto = (RoundedImageView) convertView.findViewById(R.id.headphoto);
			viewHolder.newReplyIndicator = convertView.findViewById(R.id.new_reply_indicator);
				
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
			
		if(jsonObj != null) {
			try {
				// A missing plane_info makes this null, so the next line throws and the outer
				// catch stops binding this row.
				JSONObject planeInfo = jsonObj.optJSONObject("plane_info");
				String title = planeInfo.optString("title").trim();
				// The trimmed text decides the case: empty or the literal "null" shows the
				// no-title string, otherwise the untrimmed title is shown.
				if(TextUtils.isEmpty(title) || "null".equals(title)) {
					viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
				} else {
					viewHolder.title.setText(planeInfo.optString("title"));
				}
				
				viewHolder.replyNum.setText("" + planeInfo.optInt("discuss_count"));
				
				String showName = "";
				String headUrl = "";
				// A missing owner_info is caught here and leaves the name and URL empty, so the
				// default header below gets an empty name.
				try {
					String realName = planeInfo.optJSONObject("owner_info").optString("real_name");
					String accountName = planeInfo.optJSONObject("owner_info").optString("account_name");
					headUrl = planeInfo.optJSONObject("owner_info").optString("icon");
					// Example: real_name "null" with account_name "u01" shows "u01".
					if(GeneralTools.isEmpty(realName) || "null".equals(realName)) {
						showName = accountName;
					} else {
						showName = realName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				viewHolder.ownerName.setText(showName);
				
				// Each branch sets both visibilities because a recycled row may hold the opposite
				// state.
				if (GeneralTools.isEmpty(headUrl) || "null".equals(headUrl)) {
					viewHolder.headPhoto.setVisibility(View.GONE);
					viewHolder.headDefault.setVisibility(View.VISIBLE);
					GeneralTools.showDefaultHeader(viewHolder.headDefault, showName,
							true);
				} else {
					viewHolder.headPhoto.setVisibility(View.VISIBLE);
					viewHolder.headDefault.setVisibility(View.GONE);						
					MPSImageLoader.showHttpImageNotAnim(headUrl, viewHolder.headPhoto, R.drawable.user_default_icon);
				}
				
				// This count is taken from the outer item, not plane_info; any count above zero
				// shows the marker.
				int newMessageNum = jsonObj.optInt("new_messages_num");
				if(newMessageNum > 0) {
					viewHolder.newReplyIndicator.setVisibility(View.VISIBLE);
				} else {
					viewHolder.newReplyIndicator.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView ownerName;
		TextView replyNum;
		TextView headDefault;
		RoundedImageView headPhoto;
		View newReplyIndicator;
	}
	
}
