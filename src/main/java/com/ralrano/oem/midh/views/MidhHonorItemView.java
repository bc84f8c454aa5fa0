/*
 * Compound LinearLayout that inflates the honor item layout into itself and shows the icon and
 * name taken from XML attributes. setItemFlowerCount shows a count either as up to five flower
 * slots or as one flower plus a number. The slots' original layout images are saved at inflation,
 * so a smaller count can restore the empty slots.
 */
package com.ralrano.oem.midh.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

/**
 * 名人堂内容item控件
 * 
 */
public class MidhHonorItemView extends LinearLayout {

	private ImageView mItemIcon;
	private TextView mItemName;
	private TextView mItemCount;
	private ImageView mOneImage;
	private ImageView mTwoImage;
	private ImageView mThreeImage;
	private ImageView mFourImage;
	private ImageView mFiveImage;
	/**
	 * Captured in initViews before any count is set, so these are the layout's own slot images.
	 */
	private Drawable[] mSlotDrawables;
	
	private int mIconResId;
	private String mNameText;
	
	public MidhHonorItemView(Context context) {
		this(context, null);
	}

	public MidhHonorItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MidhHonorItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Built from code with no attributes, the icon id stays 0 and the name stays null, and
		// both are still applied in initViews.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.MidhHonorItem, defStyle, 0);
			// Values are read by position in the MidhHonorItem styleable: index 1 is the icon
			// resource (default 0) and index 0 is the name.
			mIconResId = a.getResourceId(1, 0);
			mNameText = a.getString(0);
			a.recycle();
		}
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children its own, so the findViewById calls
		// below work on this.
		inflater.inflate(R.layout.midh_my_honor_item, this, true);
		
		mItemIcon = (ImageView) findViewById(R.id.mh_item_icon);
		mItemName = (TextView) findViewById(R.id.mh_item_name);
		mItemCount = (TextView) findViewById(R.id.mh_item_count);
		mOneImage = (ImageView) findViewById(R.id.mh_one_img);
		mTwoImage = (ImageView) findViewById(R.id.mh_two_img);
		mThreeImage = (ImageView) findViewById(R.id.mh_three_img);
		mFourImage = (ImageView) findViewById(R.id.mh_four_img);
		mFiveImage = (ImageView) findViewById(R.id.mh_five_img);
		mSlotDrawables = new Drawable[]{mOneImage.getDrawable(), mTwoImage.getDrawable(),
				mThreeImage.getDrawable(), mFourImage.getDrawable(), mFiveImage.getDrawable()};
		
		mItemIcon.setImageResource(mIconResId);
		mItemName.setText(mNameText);
	}
	
	/**
	 * 设置当前item的花朵数量
	 * @param count
	 */
	public void setItemFlowerCount(int count){
		//当花朵数量大于5，不再以花朵图形显示，直接是 红花+数量的形式显示
		if(count > 5){
			mTwoImage.setVisibility(View.INVISIBLE);
			mThreeImage.setVisibility(View.INVISIBLE);
			mFourImage.setVisibility(View.INVISIBLE);
			mFiveImage.setVisibility(View.INVISIBLE);
			mOneImage.setImageResource(R.drawable.midh_honor_flower);
			mItemCount.setVisibility(View.VISIBLE);
			mItemCount.setText(count+"");
		}else{
			// Counts of 5 or less show all five slots and hide the count. Every slot is first reset
			// to its layout image, so a count of 0 or less shows no flowers.
			mTwoImage.setVisibility(View.VISIBLE);
			mThreeImage.setVisibility(View.VISIBLE);
			mFourImage.setVisibility(View.VISIBLE);
			mFiveImage.setVisibility(View.VISIBLE);
			mItemCount.setVisibility(View.GONE);
			mOneImage.setImageDrawable(mSlotDrawables[0]);
			mTwoImage.setImageDrawable(mSlotDrawables[1]);
			mThreeImage.setImageDrawable(mSlotDrawables[2]);
			mFourImage.setImageDrawable(mSlotDrawables[3]);
			mFiveImage.setImageDrawable(mSlotDrawables[4]);
			// E.g. 3 puts flowers in slots one to three, and slots four and five keep the restored
			// layout image.
			if(count == 1){
				mOneImage.setImageResource(R.drawable.midh_honor_flower);
			}else if(count == 2){
				mOneImage.setImageResource(R.drawable.midh_honor_flower);
				mTwoImage.setImageResource(R.drawable.midh_honor_flower);
			}else if(count == 3){
				mOneImage.setImageResource(R.drawable.midh_honor_flower);
				mTwoImage.setImageResource(R.drawable.midh_honor_flower);
				mThreeImage.setImageResource(R.drawable.midh_honor_flower);
			}else if(count == 4){
				mOneImage.setImageResource(R.drawable.midh_honor_flower);
				mTwoImage.setImageResource(R.drawable.midh_honor_flower);
				mThreeImage.setImageResource(R.drawable.midh_honor_flower);
				mFourImage.setImageResource(R.drawable.midh_honor_flower);
			}else if(count == 5){
				mOneImage.setImageResource(R.drawable.midh_honor_flower);
				mTwoImage.setImageResource(R.drawable.midh_honor_flower);
				mThreeImage.setImageResource(R.drawable.midh_honor_flower);
				mFourImage.setImageResource(R.drawable.midh_honor_flower);
				mFiveImage.setImageResource(R.drawable.midh_honor_flower);
			}
		}
		
	}

}
