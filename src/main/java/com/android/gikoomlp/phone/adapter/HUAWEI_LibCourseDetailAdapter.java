/*
 * Lists the items of a course detail, turning each JSON object into a row whose header is either a
 * work label or a numbered chapter. The icon and download button are chosen by the row's
 * media_type. Chapter labels are computed up front into a map from row position to label, in the
 * constructor and again in setData. getView only reads that map, so the map must be rebuilt
 * whenever the array changes. showWornDialog asks for confirmation and, on the positive button,
 * passes the given id to ServiceOffline.
 */
package com.android.gikoomlp.phone.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gikoomlp.phone.service.ServiceOffline;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class HUAWEI_LibCourseDetailAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private JSONArray array;
	private Context context;
	/**
	 * Running chapter number. It counts only rows whose media_type is not 5, so it ends equal to
	 * the number of chapter rows.
	 */
	private int index = 0;
	/**
	 * Maps row position to chapter label. Positions with media_type 5 get no entry.
	 */
	private Map<Integer, String> map = new HashMap<Integer, String>();
	protected Animation animation;

	class MyViewHolder {
		TextView itemTitle, headIndex, downloadTxt;
		ImageView ifPlay;
		ImageView courseIcon;
		ImageView downloadBtn;
	}

	public HUAWEI_LibCourseDetailAdapter(Context context, JSONArray array) {
		this.inflater = LayoutInflater.from(context);
		this.array = array;
		this.context = context;
		// Example: media types [1, 5, 7] give position 0 the label for chapter 1 and position 2
		// the label for chapter 2. Position 1 gets no label and is shown as work.
		for (int i = 0; i < array.length(); i++) {
			if (array.optJSONObject(i).optInt("media_type") != 5) {
				index++;
				String chapter = String.format(context.getResources()
						.getString(R.string.course_detail_chapter), index);
				map.put(Integer.parseInt(i + ""), chapter);

			}
		}

	}

	/**
	 * A null array is ignored, and the old data and labels are kept. The counter is reset before
	 * renumbering so labels start again from 1. Observers are not notified here, so the caller has
	 * to trigger the list refresh.
	 */
	public void setData(JSONArray array) {
		if (array != null) {
			this.array = array;
			map.clear();
			index = 0;
			for (int i = 0; i < this.array.length(); i++) {
				if (this.array.optJSONObject(i).optInt("media_type") != 5) {
					index++;
					String chapter = String.format(context.getResources()
							.getString(R.string.course_detail_chapter), index);
					map.put(Integer.parseInt(i + ""), chapter);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return (array != null) ? array.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject detailObject = array.optJSONObject(position);
		// Each call inflates a fresh row and ignores convertView, so no state from another
		// position can carry over.
		MyViewHolder holder = new MyViewHolder();
		View view = inflater.inflate(
				com.gikoomlp.phone.midh.R.layout.course_detail_frame_list_item, null);
		holder.headIndex = (TextView) view.findViewById(com.gikoomlp.phone.midh.R.id.course_head);
		holder.itemTitle = (TextView) view
				.findViewById(com.gikoomlp.phone.midh.R.id.course_detail_title);
		holder.courseIcon = (ImageView) view
				.findViewById(com.gikoomlp.phone.midh.R.id.course_detail_icon);
		holder.ifPlay = (ImageView) view.findViewById(com.gikoomlp.phone.midh.R.id.if_played);
		holder.downloadBtn = (ImageView) view.findViewById(com.gikoomlp.phone.midh.R.id.download_btn);
		holder.downloadTxt = (TextView) view.findViewById(com.gikoomlp.phone.midh.R.id.download_text);
		view.setTag(holder);

		// Every row starts with the unplayed marker, and nothing in this adapter changes it.
		holder.ifPlay
				.setBackgroundResource(com.gikoomlp.phone.midh.R.drawable.course_detail_unplay);

		// Rows with media_type 5 take their work labels from the core string resources. They hide
		// the download button with INVISIBLE, which keeps its space in the layout.
		if (detailObject.optInt("media_type") == 5) {
			holder.headIndex.setText(R.string.course_detail_work);
			holder.itemTitle.setText(R.string.course_detail_class_work);
			holder.downloadBtn.setVisibility(View.INVISIBLE);
			holder.courseIcon.setBackgroundResource(com.gikoomlp.phone.midh.R.drawable.course_detail_homework);
		} else {
			int resourceType = detailObject.optInt("media_type");
			holder.headIndex.setText(map.get(Integer.parseInt(position + "")));
			holder.itemTitle.setText(detailObject.optString("title"));
			// Types 1 and 7 remove the download button entirely with GONE and each get their own
			// icon. Any other type shows the button with the video icon.
			if (resourceType == 1) {
				holder.downloadBtn.setVisibility(View.GONE);
				holder.courseIcon.setBackgroundResource(com.gikoomlp.phone.midh.R.drawable.course_detail_phf);
			} else if (resourceType == 7) {
				holder.downloadBtn.setVisibility(View.GONE);
				holder.courseIcon.setBackgroundResource(com.gikoomlp.phone.midh.R.drawable.course_detail_interactive);
			} else {
				holder.downloadBtn.setVisibility(View.VISIBLE);
				holder.courseIcon.setBackgroundResource(com.gikoomlp.phone.midh.R.drawable.course_detail_video);
			}

			holder.downloadBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

		}

		return view;
	}

	/**
	 * The positive button dismisses the dialog and starts ServiceOffline with service_type 2 and
	 * the given id as service_item. The negative button only dismisses.
	 */
	protected void showWornDialog(final String fvid) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
				context);
		builder.setTitle(R.string.alert_title);
		builder.setMessage(context.getResources().getString(
				R.string.delete_worn));
		builder.setOnPositiveClickListener(R.string.video_delete,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(context, ServiceOffline.class);
						Bundle bundle = new Bundle();
						bundle.putInt("service_type", 2);
						bundle.putString("service_item", fvid);
						intent.putExtras(bundle);
						context.startService(intent);
					}
				});
		builder.setOnNegativeClickListener(R.string.video_continu,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
