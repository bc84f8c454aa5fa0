/*
 * Shows a list of courses built from JSON objects. Each row has a cover image loaded
 * asynchronously, the course name, and a mark shown only for purchased courses. The constructor
 * prepares the shared ImageLoader and display options that fall back to one default drawable while
 * loading, for an empty address and on failure. getView binds every field on each call, so
 * recycled rows never keep another course's state.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.json.JSONObject;

public class Huawei_CourseLibAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Must be non-null, because getCount calls size without a check.
	 */
	private List<JSONObject> mListData;
	
	public Huawei_CourseLibAdapter(Context _context, List<JSONObject> data) {
		mContext = _context;
		mListData = data;
		mInflater = LayoutInflater.from(mContext);
		
		imageLoader = ImageLoader.getInstance();
		
		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.course_detail_defaut)
		.showImageForEmptyUri(R.drawable.course_detail_defaut)
		.showImageOnFail(R.drawable.course_detail_defaut)
		.cacheInMemory(true).cacheOnDisc(true)
		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
		.build();  
		
		// Initializes the singleton with a default configuration. This must happen before
		// displayImage is called in getView.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		
	}
	
	/**
	 * Replaces the list and calls notifyDataSetChanged so the view redraws with the new rows.
	 */
	public void setData(List<JSONObject> mListData) {
		this.mListData = mListData;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return mListData.size();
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
	public View getView(int position, View converView, ViewGroup parent) {
		JSONObject object = mListData.get(position);
		
		ViewHolder viewHolder = null;
				
		if(converView == null){
			converView = mInflater.inflate(R.layout.course_lib_adapter, null);
			viewHolder = new ViewHolder(converView);
			converView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolder)converView.getTag();
		}
		
		/*
		 * 课程是否已经购买
		 */
		int buyStatus = object.optInt("buy_status");
		
		// A missing buy_status reads as 0 through optInt, so the mark is hidden.
		if(buyStatus == 1){
			viewHolder.checkView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.checkView.setVisibility(View.GONE);
		}
		
		/*
		 * 课程封面和标题
		 */
		
		String imageUrl = object.optString("big_cover");
		
		// optString returns an empty string when big_cover is missing, and the empty-address
		// option then shows the default drawable.
		DisplayImage(imageUrl, viewHolder.courseImg);
		
		String courseTitle = object.optString("name");
		viewHolder.courseTitle.setText(courseTitle);
		
		
		return converView;
	}
	
	class ViewHolder{
		View checkView;
		ImageView courseImg;
		TextView courseTitle;
		
		public ViewHolder(View v){
			checkView = v.findViewById(R.id.check_rl);
			courseTitle = (TextView)v.findViewById(R.id.course_title);
			courseImg = (ImageView)v.findViewById(R.id.course_img);
		}
	}
	

	private void DisplayImage(String imageUrl, ImageView view) {
		imageLoader.displayImage(imageUrl, view, options);
	}


}
