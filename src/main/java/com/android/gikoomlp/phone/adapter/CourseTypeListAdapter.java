/*
 * Backs a list of categories. Each row shows a category name and a second-level indicator, which
 * is visible only when that category has at least one child. Rows are recycled through a holder
 * stored in the view tag. getView therefore looks up the title and indicator views once per
 * inflated row and afterwards only rebinds them.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gikoomlp.phone.entity.CategoryEntity;
import com.gikoomlp.phone.midh.R;

import java.util.List;

public class CourseTypeListAdapter extends BaseAdapter {

	
	private List<CategoryEntity.Result> mListData;
	private LayoutInflater mInflater;
	
	public CourseTypeListAdapter(Context _context, List<CategoryEntity.Result> listData) {
		mListData = listData;
		mInflater = LayoutInflater.from(_context);
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows. getItem and getView still index the list directly, so
		// they are only reached when it is non-null.
		return (mListData != null) ? mListData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("sample", "*****************,POS:" + position);
		MyViewHolder viewHolder;
		CategoryEntity.Result rslt = mListData.get(position);
		// A new row is inflated only when no recycled view is offered. The holder is tagged on it
		// so later calls for that view skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new MyViewHolder();
			convertView = mInflater.inflate(R.layout.category_list_item, null);
			viewHolder.category = (TextView) convertView.findViewById(R.id.title);
			viewHolder.indicator = (ImageView) convertView.findViewById(R.id.second_level_indicator);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (MyViewHolder) convertView.getTag();
		}
		if (rslt != null) {
			viewHolder.category.setText(rslt.getName());
			List<CategoryEntity.Children> childrens = rslt.getChildren();
			// A null children list and an empty one both hide the indicator with GONE, so it takes
			// no space in the row.
			if(childrens != null){
				if(childrens.size() > 0){
					Log.v("sample", "size="+childrens.size() + " ,should visible");
					viewHolder.indicator.setVisibility(View.VISIBLE);
				}else {
					Log.v("sample", "size = 0, should gone");
					viewHolder.indicator.setVisibility(View.GONE);
				}
			}else{
				viewHolder.indicator.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	class MyViewHolder {
		TextView category;
		ImageView indicator;
	}
	

}
