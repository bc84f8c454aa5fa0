/*
 * Shows a list of strings in a focusable popup sized from dimension resources, with one row
 * highlighted as selected. The constructor must run initWindow before initViews, because the list
 * is looked up inside the content view that initWindow inflates. A tap records the row as selected
 * and passes its index to the OnPopItemClickListener. Callers can also move the highlight with
 * setSelectedPosition, which redraws the rows.
 */
package com.android.gikoomlp.phone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ExamSelectWindow extends PopupWindow {
	private Context mContext;
	private int mWidth;
	private int mHeight;
	private List<String> mListData;

	// list
	private ListView mPopList;
	private PopListAdapter mListAdapter;
	/**
	 * Index of the highlighted row; it starts at 0, so the first row is highlighted until this
	 * changes.
	 */
	private int mSelectPosition;
	private OnPopItemClickListener listener;
	public interface OnPopItemClickListener{
		public void onPopItemClick(int postion);
	}
	
	/**
	 * Redraws the list so that getView compares each row against the new index; the adapter exists
	 * once the constructor has finished.
	 */
	public void setSelectedPosition(int selectPos){
		mSelectPosition = selectPos;
		mListAdapter.notifyDataSetChanged();
	}
	
	public ExamSelectWindow(Context context, List<String> listData, OnPopItemClickListener listener) {
		super(context);

		mContext = context;
		mListData = listData;
		this.listener = listener;

		initWindow();
		initViews();
	}

	private void initWindow() {
		mWidth = mContext.getResources().getDimensionPixelSize(R.dimen.exam_pop_window_width);
		mHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.exam_pop_window_height);
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.exam_pop_window, null);
		setContentView(contentView);

		setWidth(mWidth);
		setHeight(mHeight);
		setFocusable(true);
		
		ColorDrawable color = new ColorDrawable(Color.argb(230, 152, 177, 187));
		setBackgroundDrawable(color);
	}

	private void initViews() {
		mPopList = (ListView) getContentView().findViewById(R.id.exam_pop_list);

		mListAdapter = new PopListAdapter(mContext, mListData);
		mPopList.setAdapter(mListAdapter);
		mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The window is not dismissed and the list is not redrawn here; the listener gets
				// the raw position, which is also the index into listData.
				mSelectPosition = position;
				
				if(listener != null){
					listener.onPopItemClick(position);
				}
			}

		});
	}
	class PopListAdapter extends ArrayAdapter<String> {

		public PopListAdapter(Context context, List<String> objects) {
			// Resource 0 is passed because getView inflates its own row layout and never uses the
			// default one.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String rslt = getItem(position);

			ViewHolder holder;

			// Rows are recycled: a new view caches its TextView in a ViewHolder tag, and a reused
			// view reads it back instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.exam_pop_window_item,
						null);
				holder.examText = (TextView) convertView
						.findViewById(R.id.exam_pop_list_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.examText.setText(rslt);
			
			// Both branches set the text color and the background, because a recycled view would
			// otherwise keep the highlight of the row it last showed.
			if(position == mSelectPosition){
				holder.examText.setTextColor(Color.parseColor("#98b1bb"));
				holder.examText.setBackgroundResource(android.R.color.white);
			}else{
				holder.examText.setTextColor(Color.parseColor("#000000"));
				holder.examText.setBackgroundResource(android.R.color.transparent);
			}

			return convertView;
		}
	}

	class ViewHolder {
		TextView examText;
	}
}
