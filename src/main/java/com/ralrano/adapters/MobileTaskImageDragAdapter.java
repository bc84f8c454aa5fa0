/*
 * Feeds a draggable grid of picked media for a task. Each list entry is a map whose IMAGE_KEY
 * value is either a MobileTaskEditEntity or, for the trailing slots the grid disables, an Integer
 * drawable resource. The grid calls reorderItems while an item is dragged, setHideItem to leave
 * the dragged slot blank, and removeItem to delete an entry, and the last two each trigger a
 * refresh. Rows show an image or video thumbnail, an optional delete icon, and a highlighted
 * background for the selected position.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.modules.MobileTaskEditEntity;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.GKThumbUtils;

import ralrano.core.component.draggridview.DragGridBaseAdapter;
import ralrano.core.component.draggridview.DragGridView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MobileTaskImageDragAdapter extends BaseAdapter implements DragGridBaseAdapter{
	private List<HashMap<String, Object>> mList;
	private LayoutInflater mInflater;
	/**
	 * -1 means no row is hidden; any valid position makes that row invisible on its next bind.
	 */
	private int mHidePosition = -1;
	private DragGridView mDragGridView;
	
	public static final String IMAGE_KEY = "item_image";
	/**
	 * An int field starts at 0, so the first item is drawn as selected until a position is set.
	 */
	private int mCurrentSelectedPosition;
	
	private boolean mShowDeleteIcon;
	
	public void setShowDeleteIcon(boolean show) {
		this.mShowDeleteIcon = show;
	}
	
	public boolean getShowDelelteIcon() {
		return mShowDeleteIcon;
	}
	
	public void setCurrentSelectedPosition(int position) {
		this.mCurrentSelectedPosition = position;
	}
	
	public MobileTaskImageDragAdapter(Context context, List<HashMap<String, Object>> list, DragGridView dragGridView) {
		this.mList = list;
		this.mDragGridView = dragGridView;
		mInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView, so no visibility or image state
		// from another row carries over.
		convertView = mInflater.inflate(R.layout.mobiletask_image_edit_item, null);
		final ImageView dragImage = (ImageView) convertView.findViewById(R.id.plan_edit_item_image);
		ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.plan_edit_item_delete);
		ImageView videoIcon = (ImageView) convertView.findViewById(R.id.video_img);
		/* 禁止拖动的末尾项显示本地资源图 */
		boolean showLocal = false;
		// Which trailing positions count as local slots follows the grid's disabled-items mode:
		// with Last only the final position, with LastTwo the final two, so a list of 5 under
		// LastTwo treats positions 3 and 4 as local.
		if (mDragGridView.getDisableItems() == DragGridView.DisableItems.Last) {
			showLocal = position == (mList.size() - 1) ? true : false;
		} else if (mDragGridView.getDisableItems() == DragGridView.DisableItems.LastTwo) {
			showLocal = position == (mList.size() - 1) || position == (mList.size() - 2) ? true : false;
		}
		
		if(showLocal){
			// Local slots must hold an Integer resource id under IMAGE_KEY; they get no delete or
			// video icon and a white background.
			dragImage.setImageResource((Integer) mList.get(position).get(IMAGE_KEY));
			deleteIcon.setVisibility(View.GONE);
			videoIcon.setVisibility(View.GONE);
			dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}else {
			/*显示删除按钮*/
			if(mShowDeleteIcon) {
				deleteIcon.setVisibility(View.VISIBLE);
			} else {
				deleteIcon.setVisibility(View.GONE);
			}
			
			// Non-local entries must hold a MobileTaskEditEntity; type 0 is treated as an image,
			// and any other type shows the video marker.
			MobileTaskEditEntity entity = (MobileTaskEditEntity) mList.get(position).get(IMAGE_KEY);
			SDCardChildBean bean = entity.getSdcardChildBean();
			/* 设置缩略图 */
            if(bean.getType() == 0) {
            	videoIcon.setVisibility(View.GONE);
            } else {
            	videoIcon.setVisibility(View.VISIBLE);
            }
            
    		if(bean.getType() == 0) {
				// For type 0 a 150 by 150 thumbnail is requested for the real path; a non-null
				// return is shown at once, and the listener sets the bitmap again when a later
				// load finishes.
				GKThumbUtils.ThumbEntity thumbEntity = GKThumbUtils.getInstance().getThumbnail(GKThumbUtils.ThumbType.Image, bean.getRealPath(), 150, 150, new GKThumbUtils.OnThumbLoadListener() {
					
					@Override
					public void onThumbLoad(GKThumbUtils.ThumbEntity entity, String path) {
						if(entity != null) {
							dragImage.setImageBitmap(entity.getBitmap());
						}
					}
				});
				if(thumbEntity != null) {
					dragImage.setImageBitmap(thumbEntity.getBitmap());
				}
			} else if(bean.getType() == 1) {
				// For type 1 the stored thumbnail file is decoded on the calling thread and shown
				// as it is.
				Bitmap bitmap = BitmapFactory.decodeFile(bean.getThumbPath());
				dragImage.setImageBitmap(bitmap);
			}
	     
			if(position == mCurrentSelectedPosition) {
				dragImage.setBackgroundResource(R.drawable.v4_mobiletask_picture_select_bg);
			} else {
				dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		}
		
		/**
		 * 隐藏ImageView，为了拖拽后新位置的留空效果
		 */
		if (position == mHidePosition) {
			convertView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		// Moves the item at oldPosition to newPosition by swapping it one step at a time, which
		// shifts the items in between by one place: [A,B,C,D] moved from 0 to 2 becomes [B,A,C,D]
		// and then [B,C,A,D]. Equal positions leave the order unchanged.
		HashMap<String, Object> temp = mList.get(oldPosition);
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(mList, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(mList, i, i - 1);
			}

		}
		mList.set(newPosition, temp);
	}

	@Override
	public void setHideItem(int hidePosition) {
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}
	
	/* 删除 */
	@Override
	public void removeItem(int removePosition) {
		// The position must lie within the list; the refresh makes the grid drop the removed row.
		mList.remove(removePosition);
		notifyDataSetChanged();
	}

	@Override
	public int getItemsCount() {
		return mList.size();
	}

}
