/*
 * Binds a list of MyMessageEntity.Results to message rows using the same item layout and view ids
 * as the attention list. Each row shows the plane_info content and the first 10 characters of its
 * creation time. It also shows a dot when getNew_message_num() is above zero, plus a formatted
 * reply count. A view holder kept in each row's tag avoids repeated view lookups.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gikoomlp.phone.entity.MyMessageEntity;
import com.gikoomlp.phone.midh.R;

import ralrano.core.utils.Trace;

import java.util.List;

public class MessageQuesitonAdapter extends BaseAdapter{

	class MyViewHolder{
		TextView description;
		TextView time;
		TextView new_reply;
		ImageView new_dot;
	}
	/**
	 * Read directly by getCount, getItem and getView, so it must be non-null.
	 */
	private List<MyMessageEntity.Results> listData;
	private LayoutInflater inflater;
	private Context context;
	
	public MessageQuesitonAdapter(Context context, List<MyMessageEntity.Results> listData) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The plane_info is dereferenced later without a check, so every entry needs one.
		MyMessageEntity.PlaneInfos info = listData.get(position).getPlane_info();
		MyMessageEntity.Results entity = listData.get(position);
		MyViewHolder holder=null;
		if(convertView == null){
			holder = new MyViewHolder();
			convertView = inflater.inflate(R.layout.my_message_item, null);
			holder.description = (TextView) convertView.findViewById(R.id.box_description);
			holder.time = (TextView) convertView.findViewById(R.id.box_time);
			holder.new_reply = (TextView) convertView.findViewById(R.id.new_reply);
			holder.new_dot = (ImageView) convertView.findViewById(R.id.new_dot);
			convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}
		
		String description = info.getContent();
		String time = info.getCreate_time();
		int new_reply = entity.getNew_message_num();
		Trace.e(new_reply+"");
		// Empty descriptions and times are skipped rather than cleared. A non-empty time must have
		// at least 10 characters for the substring.
		if(!TextUtils.isEmpty(description))
			holder.description.setText(description);
		if(!TextUtils.isEmpty(time))
			holder.time.setText(time.substring(0, 10));
		// The dot appears for counts of 1 or more and is hidden but still takes up space at 0.
		if(new_reply>0)
			holder.new_dot.setVisibility(View.VISIBLE);
		else
			holder.new_dot.setVisibility(View.INVISIBLE);
		// The count, including 0, is substituted into the reply-count format string.
		holder.new_reply.setText(context.getString(ralrano.core.R.string.zhiliao_reply_count, new_reply));
		return convertView;
	}

}
