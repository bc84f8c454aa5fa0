/*
 * Binds collected-course entries to rows showing a title, a cover, a progress line and a check
 * mark. The progress line is picked from the section's all_ratio and last_ratio percentages and
 * its last chapter order. The check mark reflects the entry's checked state and is visible only
 * while edit mode is on. Any exception while binding is printed, and the row is returned as bound
 * so far.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * 收藏列表 适配器
 */
public class SBCollectListAdapter extends ArrayAdapter<SBCollectEntity.CollectResults> {
	private Context mContext;
	private boolean isEdit = false;

	public SBCollectListAdapter(Context context, List<SBCollectEntity.CollectResults> resultList) {
		super(context, 0, resultList);
		this.mContext = context;
	}

	/**
	 * Sets edit mode and then refreshes, so every rebound row shows or hides its check mark to
	 * match.
	 */
	public void notifyDataSetChanged(boolean isEdit) {
		this.isEdit = isEdit;
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SBCollectEntity.CollectResults object = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.sb_collect_list_item,
					null);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.course = (TextView) convertView
					.findViewById(R.id.tv_course);
			viewHolder.headPhoto = (ImageView) convertView
					.findViewById(R.id.img_icon);
			viewHolder.img_check = (ImageView) convertView
					.findViewById(R.id.img_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			viewHolder.title.setText(object.getName());
			String headUrl = object.getBigCover();
			if (!GeneralTools.isEmpty(headUrl) && !"null".endsWith(headUrl)) {
				MPSImageLoader.showHttpImage(headUrl, viewHolder.headPhoto,
						true);
			}
			SBCollectEntity.SectionInfo section = object.getSectionInfo();
			int all_ratio = section.getAll_ratio();
			int last_ratio = section.getLast_ratio();
			int order = section.getLast_order();
			// Both ratios at 0 pick the ongoing text, and both at 95 or above pick the finished
			// text. Otherwise last_ratio alone chooses between chapter finished and chapter
			// ongoing, with the chapter shown as last_order plus 1, so all 40, last 97 and order 2
			// give the finished-chapter text with 3.
			if (all_ratio == 0 && last_ratio == 0) { // 未开始
				viewHolder.course.setText(ralrano.core.R.string.sb_task_ongoing);
			} else if (all_ratio >= 95 && last_ratio >= 95) { // 完成所有任务
				viewHolder.course.setText(ralrano.core.R.string.sb_task_finish);
			} else {
			    if (last_ratio >= 95) { // 当前章节完成
			        viewHolder.course.setText(mContext.getString(ralrano.core.R.string.sb_task_finish_chapter, order+1));
			    }else {
			        viewHolder.course.setText(mContext.getString(ralrano.core.R.string.sb_task_ongoing_chapter, order+1));
			    }
			}
			
			// The check image is set even outside edit mode, so switching edit mode on shows each
			// entry's current state without a further bind step.
			if (object.getIsCheck()) {
				viewHolder.img_check
						.setImageResource(R.drawable.v4_sb_check_true);
			} else {
				viewHolder.img_check
						.setImageResource(R.drawable.v4_sb_check_false);
			}
			if (isEdit) {
				viewHolder.img_check.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_check.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView headPhoto;
		TextView title;
		TextView course;
		ImageView img_check;
	}
}
