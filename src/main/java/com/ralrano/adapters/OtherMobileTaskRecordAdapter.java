/*
 * Lists other users tied to a task as read-only rows. Each row shows a display name and either a
 * 45 by 45 avatar loaded from its URL or a one-letter text badge. The display name is the real
 * name unless that is empty or the text "null", in which case the account name is used. Views are
 * cached per row in a holder kept in the view tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONParser;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;
import java.util.Locale;

public class OtherMobileTaskRecordAdapter extends  ArrayAdapter<JSONParser.OtherTask>{
	private LayoutInflater mInflater;
	
	public OtherMobileTaskRecordAdapter(Context context, List<JSONParser.OtherTask> tasks) {
		super(context,R.layout.v4_item_course_unstarted , tasks);
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONParser.OtherTask track = getItem(position);

		final ViewHolder viewHolder;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.v4_item_course_unstarted, null);

			viewHolder.userIcon = (RoundedImageView) convertView.findViewById(R.id.richtask_usericon);
			viewHolder.userIcon2 = (TextView) convertView.findViewById(R.id.richtask_usericon_default);
			viewHolder.username = (TextView) convertView.findViewById(R.id.richtask_username);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Populate the data from the data object via the viewHolder object
		// into the template view.
		if (track != null) {
			String accountName = track.account_name;
			String realname = track.real_name;
			String showname = GeneralTools.isEmpty(realname) || "null".equals(realname) ? accountName :realname;
			String userIcon = track.icon;

			viewHolder.username.setText(showname);
			// A usable icon URL shows the image view and hides the badge; the two views are always
			// toggled together, so a recycled row shows only one of them.
			if (!GeneralTools.isEmpty(userIcon) && !"null".equals(userIcon)) {
				viewHolder.userIcon2.setVisibility(View.GONE);
				viewHolder.userIcon.setVisibility(View.VISIBLE);
				MPSImageLoader.showHttpImage(userIcon, viewHolder.userIcon,45,45);
			} else {
				viewHolder.userIcon2.setVisibility(View.VISIBLE);
				viewHolder.userIcon.setVisibility(View.GONE);
				// The badge holds the first character of the display name, upper-cased with the
				// default locale, so a name "lin" shows "L".
				String showname2 = "" + showname.charAt(0);
				
				viewHolder.userIcon2.setText(showname2.toUpperCase(Locale.getDefault()));
			}
		}

		return convertView;
	}
	
	private class ViewHolder {
		private RoundedImageView userIcon;
		private TextView userIcon2;
		private TextView username;
		
	}
}
