/*
 * Grid adapter for the files of one folder in SDCardFileChoosePager, showing image or video
 * thumbnails with a checkbox and overlay per cell. Tapping a cell toggles its selection, limited
 * by a maximum count that the hosting pager reports. Selections restored from the pager go into
 * mHasSelectedPos and drive which cells are drawn checked. Toggles made here also go into
 * mSelectMap, which alone feeds the lists sent to the change listener.
 */
package com.ralrano.model.mobiletask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.OnSDCardSelectChanged;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.ThumbnailTools;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDCardChildAdapter extends ArrayAdapter<SDCardChildBean> {
	private LayoutInflater mInflater;
	/**
	 * Upper bound on the pager's total selected count; it is compared with getHasSelectCount, not
	 * with this adapter's own selections.
	 */
	private int mMax;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
	private OnSDCardSelectChanged mChangeListener;
	private Context mContext;
	/**
	 * Positions drawn as checked, seeded from the pager's earlier selection for this folder.
	 */
	private List<Integer> mHasSelectedPos;
	private List<SDCardChildBean> list;

	public SDCardChildAdapter(Context context, int max, String folderPath, List<SDCardChildBean> lst, OnSDCardSelectChanged onSDCardSelectChanged) {
		super(context, 0, lst);
		this.mContext = context;
		this.mMax = max;
		this.list = lst;
		mChangeListener = onSDCardSelectChanged;
		mInflater = LayoutInflater.from(context);

		// The context must be an SDCardFileChoosePager; any other context fails this cast.
		mHasSelectedPos = ((SDCardFileChoosePager) this.mContext).getHasSelectItemsPos(folderPath);
		if (mHasSelectedPos == null) {
			mHasSelectedPos = new ArrayList<Integer>();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SDCardChildBean bean = this.getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.sdcard_child_item, null);
			holder.childImage = (ImageView) convertView.findViewById(R.id.sdcard_child_image);
			holder.overLay = convertView.findViewById(R.id.sdcard_child_overlay);
			holder.childCB = (CheckBox) convertView.findViewById(R.id.sdcard_child_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int type = bean.getType();
		Bitmap bitmap = null;
		final String realPath = bean.getRealPath();
		// Tagging the recycled image view with its path lets a late thumbnail callback check that
		// the cell still shows the same file.
		holder.childImage.setTag(realPath);
		if (type == 0) {
			bitmap = ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Image, realPath, 120, 120, new ThumbnailTools.LoadThumbnailCallBack() {

				@Override
				public void onLoad(Bitmap bitmap, String url) {
					// If the view was recycled to another path, the late bitmap is discarded
					// instead of overwriting the newer one.
					if (bitmap != null && realPath != null && realPath.equals(holder.childImage.getTag())) {
						holder.childImage.setImageBitmap(bitmap);
					}
				}
			});
		} else if (type == 1) {
			bitmap = ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Video, realPath, 120, 120, new ThumbnailTools.LoadThumbnailCallBack() {

				@Override
				public void onLoad(Bitmap bitmap, String url) {
					if (bitmap != null && realPath != null && realPath.equals(holder.childImage.getTag())) {
						holder.childImage.setImageBitmap(bitmap);
					}
				}
			});
		}

		// A bitmap returned right away is shown at once. Otherwise the error image stays until a
		// callback arrives; types other than 0 and 1 always keep it.
		if (bitmap != null) {
			holder.childImage.setImageBitmap(bitmap);
		} else {
			holder.childImage.setImageResource(R.drawable.display_image_onerror);
		}

		if (mHasSelectedPos != null && mHasSelectedPos.contains(position)) {
			holder.childCB.setChecked(true);
			holder.overLay.setVisibility(View.VISIBLE);
		} else {
			holder.childCB.setChecked(false);
			holder.overLay.setVisibility(View.GONE);
		}

		holder.childImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (holder.childCB.isChecked()) {
					notifySelectChange(holder.childCB, bean.getFolder(), position, false);
					holder.overLay.setVisibility(View.GONE);
				} else {
					// Only selecting is limited; deselecting always succeeds. For example, with
					// mMax 9 and 9 already selected, a tenth tap shows the toast and changes
					// nothing.
					int selectCount = ((SDCardFileChoosePager) mContext).getHasSelectCount();
					if (selectCount >= mMax) {
						String str = String.format(mContext.getString(ralrano.core.R.string.plantask_select_pic_max), mMax);
						Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
						return;
					} else {
						notifySelectChange(holder.childCB, bean.getFolder(), position, true);
						holder.overLay.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		return convertView;
	}

	private void notifySelectChange(CheckBox childCB, String folder, int position, boolean checked) {
		if (checked) {
			addAnimation(childCB);
			mHasSelectedPos.add(position);
		} else {
			// The Integer cast calls remove(Object), removing the position value; a plain int
			// would remove by index.
			mHasSelectedPos.remove((Integer) position);
		}
		childCB.setChecked(checked);
		// Recorded even when false, so the getters below skip deselected positions by reading the
		// flag.
		mSelectMap.put(position, checked);
		if (mChangeListener != null) {
			mChangeListener.onSelectChanged(folder, getSelectItemsPos(), getSelectItems());
		}
	}

	private void addAnimation(View view) {
		// Scale runs from 0.5 up to 1.3, then settles back to 1.0, all within 150 ms, giving a pop
		// on check.
		float[] vaules = new float[] { 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F, 1.1F, 1.2F, 1.3F, 1.25F, 1.2F, 1.15F, 1.1F, 1.0F };
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules), ObjectAnimator.ofFloat(view, "scaleY", vaules));
		animSet.setDuration(150);
		animSet.start();
	}

	public List<SDCardChildBean> getSelectItems() {
		List<SDCardChildBean> template = new ArrayList<SDCardChildBean>();

		for (Map.Entry<Integer, Boolean> item : mSelectMap.entrySet()) {
			if (item.getValue()) {
				// Map keys are list indices, so items come out in HashMap order, not necessarily
				// sorted by position.
				SDCardChildBean ds = list.get(item.getKey());
				template.add(ds);
			}
		}

		return template;
	}

	public List<Integer> getSelectItemsPos() {
		List<Integer> temp = new ArrayList<Integer>();

		for (Map.Entry<Integer, Boolean> item : mSelectMap.entrySet()) {
			if (item.getValue()) {
				temp.add(item.getKey());
			}
		}
		return temp;
	}

	static class ViewHolder {
		public ImageView childImage;
		public CheckBox childCB;
		public View overLay;
	}

}
