/*
 * Binds public question rows from JSON items into a cached holder. Each row gets the title, with a
 * no-title fallback, the discussion count, the formatted time, and the asker's name and avatar.
 * The asker uses the same rules as the comment adapters: real name first, then account name, and a
 * text avatar when there is no icon.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds the public question list. Each item is a question object: "title", "discuss_count",
 * "create_time" and the asker under "owner_info".
 */
public class ZhiliaoFindListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public ZhiliaoFindListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;

		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_zhiliao_find_list_item, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.find_title);
			viewHolder.header = (RoundedImageView) convertView.findViewById(R.id.find_headphoto);
			viewHolder.defaultHeader = (TextView) convertView.findViewById(R.id.find_headphoto_default);
			viewHolder.ownerName = (TextView) convertView.findViewById(R.id.find_owner_name);
			viewHolder.createTime = (TextView) convertView.findViewById(R.id.find_create_time);
			viewHolder.replyNum = (TextView) convertView.findViewById(R.id.find_reply_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			// optString returns a string even for a missing key, so trim always has a value. After
			// trimming, a title of only spaces counts as empty, and a JSON null becomes the text
			// "null"; both show the no-title string.
			String title = jsonObj.optString("title").trim();
			if (TextUtils.isEmpty(title) || "null".equals(title)) {
				viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
			} else {
				viewHolder.title.setText(title);
			}

			// Joining with an empty string turns the count into text, and a missing count shows 0.
			// Passing the int straight to setText would make it be read as a resource id.
			viewHolder.replyNum.setText("" + jsonObj.optInt("discuss_count"));

			String createTime = jsonObj.optString("create_time");
			if (GeneralTools.isEmpty(createTime) || "null".equals(createTime)) {
				viewHolder.createTime.setText("");
			} else {
				viewHolder.createTime.setText(GKUtils.getFormatDate(mContext, createTime));
			}

			// Every view is written on each bind, so a recycled row never keeps the last asker.
			String showName = "";
			String icon = "";
			JSONObject ownerObj = jsonObj.optJSONObject("owner_info");
			if (ownerObj != null) {
				// The real name is used first. The account name replaces it only when the real
				// name is empty or the text "null", so a null real_name with account_name a01
				// shows a01.
				showName = ownerObj.optString("real_name");
				if (GeneralTools.isEmpty(showName) || "null".equals(showName)) {
					showName = ownerObj.optString("account_name");
				}
				if ("null".equals(showName)) {
					showName = "";
				}
				icon = ownerObj.optString("icon");
			}
			viewHolder.ownerName.setText(showName);
			// With no icon, the rounded image is hidden and a text avatar is drawn from the name,
			// even when the name is empty.
			if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
				viewHolder.header.setVisibility(View.GONE);
				viewHolder.defaultHeader.setVisibility(View.VISIBLE);
				GeneralTools.showDefaultHeader(viewHolder.defaultHeader, showName, true);
			} else {
				viewHolder.header.setVisibility(View.VISIBLE);
				viewHolder.defaultHeader.setVisibility(View.GONE);
				MPSImageLoader.showHttpImageNotAnim(icon, viewHolder.header, R.drawable.user_default_icon);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView replyNum;
		TextView ownerName;
		TextView createTime;
		TextView defaultHeader;
		RoundedImageView header;
	}
}
