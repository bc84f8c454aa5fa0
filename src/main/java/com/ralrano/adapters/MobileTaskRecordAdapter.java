/*
 * Binds JSON task records to rows that show a name, a formatted start time, a finish percentage
 * and the creator, reusing each row's cached views through a holder kept in the view tag.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONObject;

public class MobileTaskRecordAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	public MobileTaskRecordAdapter(Context context, List<JSONObject> jsonObjs) {
		super(context, 0, jsonObjs);
		this.mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj =  getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Rows are inflated without a parent, and the holder saved as the tag lets recycled
			// rows skip the view lookups.
			convertView = View.inflate(mContext,R.layout.v4_mobile_task_list_item, null);
			viewHolder.mobileTaskTitle = (TextView)convertView.findViewById(R.id.mobiletask_title);
			viewHolder.mobileTaskTime = (TextView)convertView.findViewById(R.id.mobiletask_time);
			viewHolder.mobileTaskRate = (TextView)convertView.findViewById(R.id.mobiletask_rate);
			viewHolder.mobileTaskCreater = (TextView)convertView.findViewById(R.id.mobiletask_creater);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		if(jsonObj != null) {
			String title = jsonObj.optString("name");
			String time = jsonObj.optString("start_time");
			viewHolder.mobileTaskTitle.setText(title);
			viewHolder.mobileTaskTime.setText(GKUtils.getFormatDate(mContext, time));
			String rate = jsonObj.optString("finish_rate");
			// finish_rate should be a numeric string. Anything else, including a missing field read
			// as "", is shown as 0.
			float rate2 = 0;
			try {
				rate2 = Float.parseFloat(rate);
			} catch (NumberFormatException e) {
				rate2 = 0;
			}
			// The rate is a fraction scaled to a whole percent by truncation, so 0.876 shows as 87
			// followed by the localized percent suffix.
			viewHolder.mobileTaskRate.setText(((int)(rate2*100))+mContext.getString(ralrano.core.R.string.finished_percent));
			String creater = jsonObj.optString("creater");
			// The creator name is appended directly after a localized label, and a missing field
			// is read as an empty string.
			viewHolder.mobileTaskCreater.setText(mContext.getString(ralrano.core.R.string.memebers_creator)+creater);
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		private TextView mobileTaskTitle;
		private TextView mobileTaskTime;
		private TextView mobileTaskRate;
		private TextView mobileTaskCreater;
	}

}
