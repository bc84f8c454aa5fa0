/*
 * Fills course rows from JSON items through a cached view holder, setting the name, a cover loaded
 * from its URL, and a formatted open count. Each non-null item rewrites every field, so a recycled
 * row keeps nothing from the course it showed before.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds the class list of the course library: cover ("big_cover"), name ("name") and how often
 * the class was opened ("click_num").
 */
public class SBCourseListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public SBCourseListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_sb_course_list_item, null);
			holder.cover = (ImageView) convertView.findViewById(R.id.sb_course_cover);
			holder.name = (TextView) convertView.findViewById(R.id.sb_course_name);
			holder.clickNum = (TextView) convertView.findViewById(R.id.sb_course_click_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject jsonObj = getItem(position);
		if (jsonObj != null) {
			String name = jsonObj.optString("name");
			// A JSON null name comes back from optString as the word null, and is shown as an
			// empty name.
			holder.name.setText("null".equals(name) ? "" : name);

			String cover = jsonObj.optString("big_cover");
			// A missing cover, or the text "null", shows the small loading placeholder instead of
			// starting an image load.
			if (GeneralTools.isEmpty(cover) || "null".equals(cover)) {
				holder.cover.setImageResource(R.drawable.display_image_onloading_small);
			} else {
				MPSImageLoader.showHttpImage(cover, holder.cover, true);
			}

			// optInt gives 0 when click_num is missing or not a number. The number is passed as
			// the format argument of sb_course_click_num.
			holder.clickNum.setText(mContext.getString(R.string.sb_course_click_num, jsonObj.optInt("click_num")));
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView cover;
		TextView name;
		TextView clickNum;
	}
}
