/*
 * Feeds an endlessly scrolling banner of focus images. The adapter reports an effectively
 * unlimited count, and getView maps each position back into the real list modulo the list size.
 * Each image is sized to the screen width, with a height of 618/1000 of that width. Its picture is
 * fetched with AQuery unless the address is empty or the literal text null.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.gikoomlp.phone.entity.FocusModule;
import com.android.gikoomlp.phone.util.Tools;
import com.androidquery.AQuery;
import com.gikoomlp.phone.midh.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter implements View.OnTouchListener {
	private Context _mContext;
	private ArrayList<FocusModule> _mImageIds;
	/**
	 * Size of the real list, refreshed only in getCount. getView relies on getCount having been
	 * called first, and the value stays 0 until then.
	 */
	private int count;
	private int _width;
	private LayoutInflater _inflater;


	public ImageAdapter(Context c, ArrayList<FocusModule> imageid) {
		_mContext = c;
		_mImageIds = imageid;
		_inflater = LayoutInflater.from(_mContext);
	}
	
	@Override
	public int getCount() {
		count = _mImageIds.size();
		// endless carousel; positions are wrapped with count in getView
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return _mImageIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView ==null){
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.header_layout,null);
			holder.imag = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		_width = Tools.getWidth(_mContext);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.imag.getLayoutParams();
		params.width = _width;
		// This uses integer arithmetic, so a width of 1080 gives 1080*618/1000 = 667 pixels.
		params.height = _width*618/1000;
		holder.imag.setLayoutParams(params);
		// With count 3, position 7 shows item 7 % 3 = 1. When count is 0, loading is skipped,
		// which also avoids a modulo by zero.
		if(count>0&&!"".equals(_mImageIds.get(position%count).android_pic)&&!"null".equals(_mImageIds.get(position%count).android_pic)){
		AQuery aQuery = new AQuery(holder.imag);
		aQuery.image(_mImageIds.get(position%count).android_pic, false, true);
		}

		return convertView;
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event to other handlers.
		return false;
	}

	static class ViewHolder {
		ImageView imag;
	}
}
