/*
 * Shows the chosen send-to groups as rows, each with the group's item name and a delete icon. The
 * icon's visibility comes from one flag shared by all rows.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import ralrano.core.component.pulldialog.PullDialogGroupBean;

import java.util.List;

public class PlanTaskSendToAdapter extends ArrayAdapter<PullDialogGroupBean> {
	private LayoutInflater mInflater;
	private boolean mVisible;

	public  PlanTaskSendToAdapter(Context context, List<PullDialogGroupBean> beans) {
		super(context,0,beans);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only stores the flag; rows pick it up when they are next bound, for example after the caller
	 * refreshes the adapter.
	 */
	public void setDeleteIconVisibility(boolean visible) {
		this.mVisible = visible;
	}
	
	public boolean getDeleteIconVisibility() {
		return mVisible;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PullDialogGroupBean sendToBean = getItem(position);
		ViewHolder viewHolder;
		// Views are looked up once per inflated row and cached in the tag, so a recycled row only
		// has its name and icon visibility set again.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = (View)mInflater.inflate(R.layout.plantask_sendto_items,null);
			viewHolder.sendName = (TextView)convertView.findViewById(R.id.plan_sendname);
			viewHolder.deleteIcon = (ImageView)convertView.findViewById(R.id.plan_delete_icon);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.sendName.setText(sendToBean.getItemName());
		if(mVisible) {
			viewHolder.deleteIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.deleteIcon.setVisibility(View.GONE);
		}

		return convertView;
	}	
	
	private class ViewHolder {
		private TextView sendName;
		private ImageView deleteIcon;
	}
}
