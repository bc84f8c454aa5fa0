/*
 * Shows a parent category name and its child categories in a full-width popup whose height the
 * caller gives, with a back button that just closes it. Picking a row closes the popup and passes
 * the matching Children entry to the OnCheckedListener, if one is set. The inner adapter draws
 * each child's name and a check mark. It keeps each row's check state as an Integer tag on its
 * check image, and getView reads that tag when deciding whether to toggle the clicked row.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.gikoomlp.phone.entity.CategoryEntity;
import com.gikoomlp.phone.midh.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class TaskCategoryWindow extends PopupWindow implements View.OnClickListener{
	private Context mContext;
	private ImageView mBack;
	private TextView mParentNameTv;
	private int mPopHeight;
	private String mParentName;
	private List<CategoryEntity.Children> mChildrens;
	/**
	 * The row chosen for toggling and the row currently checked; -1 means none.
	 */
	private int mClickPosition =-1;
	private int mCheckedPosition =-1;

	// list
	private ListView mPopList;
	private PopListAdapter mListAdapter;
	private OnCheckedListener onCheckedListener;
	public interface OnCheckedListener{
		public void onChecked(CategoryEntity.Children breadcrumbchilds);
	}
	/**
	 * Tag values that setChecked stores on a row's check image.
	 */
	private static final int CHECKED = 0;
	private static final int NON_CHECKED = 1;
	
	public void setOnCheckedListener(OnCheckedListener listner){
		this.onCheckedListener=listner;
	}
	
	public TaskCategoryWindow(Context context,int popHeight,String parentName,List<CategoryEntity.Children> childrens) {
		super(context);

		this.mPopHeight=popHeight;
		mContext = context;
		this.mParentName = parentName;
		this.mChildrens=childrens;

		initWindow();
		initViews();
	}

	private void initWindow() {
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.task_category_pop_window, null);
		setContentView(contentView);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(mPopHeight);
		setFocusable(true);
		setAnimationStyle(R.style.CategoryPopupTheme);
		
		// A fully transparent drawable is set rather than none, so the popup has a background
		// without a visible color.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	private void initViews() {
		mBack = (ImageView)getContentView().findViewById(R.id.category_back);
		mParentNameTv = (TextView) getContentView().findViewById(R.id.category_parent_name);
		mPopList = (ListView) getContentView().findViewById(R.id.category_pop_list);
		
		//注册事件
		mBack.setOnClickListener(this);
		
		mParentNameTv.setText(mParentName);
		mListAdapter = new PopListAdapter(mContext, mChildrens);
		mPopList.setAdapter(mListAdapter);
		mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The popup is dismissed before the callback. The entry comes from the same list
				// the adapter shows, so the positions match.
				dismiss();
				if(onCheckedListener!=null){
					onCheckedListener.onChecked(mChildrens.get(position));
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener; any other id is ignored.
		switch (v.getId()){
		case R.id.category_back:
			dismiss();
			break;
		}
	}
	class PopListAdapter extends ArrayAdapter<CategoryEntity.Children> {

		public PopListAdapter(Context context, List<CategoryEntity.Children> listData) {
			super(context, 0, listData);
		}
		
		/**
		 * Unchecking hides the check image and leaves its drawable as it was. The tag is written
		 * in both cases so that a later getView on this view can read it.
		 */
		private void setChecked(ViewHolder holdler,boolean isCheck){
			if(isCheck){
				holdler.categoryText.setTextColor(Color.parseColor("#98b1bb"));
				holdler.categoryCheck.setVisibility(View.VISIBLE);
				holdler.categoryCheck.setBackgroundResource(ralrano.core.R.drawable.mps_checkbox_select);
				holdler.categoryCheck.setTag(CHECKED);
			}else{
				holdler.categoryText.setTextColor(Color.parseColor("#000000"));
				holdler.categoryCheck.setVisibility(View.GONE);
				holdler.categoryCheck.setTag(NON_CHECKED);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryEntity.Children rslt = getItem(position);

			ViewHolder holdler;

			if (convertView == null) {
				holdler = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.category_pop_window_item,null);
				holdler.categoryText = (TextView) convertView.findViewById(R.id.category_pop_list_text);
				holdler.categoryCheck = (ImageView)convertView.findViewById(R.id.category_pop_check_iv);

				convertView.setTag(holdler);
			} else {
				holdler = (ViewHolder) convertView.getTag();
			}

			// Any name that contains this label is shown as the bare label, and the rest of its
			// text is dropped.
			if(rslt.getName().contains("全部")){
				holdler.categoryText.setText("全部");
			}else{
				holdler.categoryText.setText(rslt.getName());	
			}
			
			// For example, with mClickPosition at 2, row 2 flips. If it is tagged CHECKED it turns
			// off and mCheckedPosition becomes -1; otherwise it turns on and mCheckedPosition
			// becomes 2. Every other row is drawn unchecked. With -1, all rows are cleared.
			if(mClickPosition == -1){//说明没有被选中
				mCheckedPosition= -1;
				setChecked(holdler, false);
			}else if(position == mClickPosition){
				// The tag is whatever setChecked last stored on this view, which after recycling
				// may have been written for another row.
				if(((Integer)holdler.categoryCheck.getTag())==CHECKED){//说明要去掉勾
					mCheckedPosition= -1;
					setChecked(holdler, false);
				}else{
					mCheckedPosition = position;
					setChecked(holdler, true);
				}
			}else{
				setChecked(holdler, false);
			}

			return convertView;
		}
		
		class ViewHolder {
			TextView categoryText;
			ImageView categoryCheck;
		}
	}

}
