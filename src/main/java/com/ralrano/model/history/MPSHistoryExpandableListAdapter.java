package com.ralrano.model.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.task.MPSTaskExpandableListAdapter;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Learning records (finished or expired tasks) as an expandable list: a group per record and a
 * child per item of its "content" array. It shows the fragment's own list, so the fragment changes
 * the list and calls notifyDataSetChanged.
 */
public class MPSHistoryExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<JSONObject> mHistoryDatas;
    private VolleyRequestHelper mRequestHelper;
    private LayoutInflater mInflater;
    private MPSWaitDialog mDialog;

    public MPSHistoryExpandableListAdapter(Context context, List<JSONObject> historyDatas,
                                           VolleyRequestHelper requestHelper) {
        mContext = context;
        mHistoryDatas = historyDatas;
        mRequestHelper = requestHelper;
        mInflater = LayoutInflater.from(context);
        mDialog = new MPSWaitDialog(context, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    @Override
    public int getGroupCount() {
        return mHistoryDatas == null ? 0 : mHistoryDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray contents = getContents(groupPosition);
        return contents == null ? 0 : contents.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mHistoryDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONArray contents = getContents(groupPosition);
        return contents == null ? null : contents.optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private JSONArray getContents(int groupPosition) {
        if (mHistoryDatas == null || groupPosition < 0 || groupPosition >= mHistoryDatas.size()) {
            return null;
        }
        JSONObject group = mHistoryDatas.get(groupPosition);
        return group == null ? null : group.optJSONArray("content");
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_task_group_item, null);
            holder = new GroupHolder();
            holder.status = (ImageView) convertView.findViewById(R.id.task_group_days);
            holder.title = (TextView) convertView.findViewById(R.id.task_group_title);
            holder.date = (TextView) convertView.findViewById(R.id.task_group_ratio);
            holder.indicator = (ImageView) convertView.findViewById(R.id.task_group_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        JSONObject group = mHistoryDatas.get(groupPosition);
        holder.title.setText(group.optString("title", ""));

        // Status 4 is an expired record, anything else a finished one. The date is the date part
        // of the last update ("yyyy-MM-dd...").
        String updateTime = group.optString("last_update_time", "");
        if (updateTime.length() >= 10) {
            updateTime = updateTime.substring(0, 10);
        }
        if (group.optInt("status") == 4) {
            holder.status.setImageResource(R.drawable.learn_parent_alert);
            holder.date.setText(GeneralTools.isEmpty(updateTime) ? mContext.getString(
                    ralrano.core.R.string.learn_record_overdue_task) : updateTime + " "
                    + mContext.getString(ralrano.core.R.string.learn_record_overdue_task));
        } else {
            holder.status.setImageResource(R.drawable.learn_parent_finish);
            holder.date.setText(GeneralTools.isEmpty(updateTime) ? mContext.getString(
                    ralrano.core.R.string.learn_record_complete_task) : updateTime + " "
                    + mContext.getString(ralrano.core.R.string.learn_record_complete_task));
        }

        String type = firstContentType(group);
        if ("mobiletask".equals(type) || "lightapp".equals(type)) {
            holder.indicator.setImageResource(R.drawable.ic_v4_arrow_right_white);
        } else if (isExpanded) {
            holder.indicator.setImageResource(R.drawable.ic_v4_arrow_up_white);
        } else {
            holder.indicator.setImageResource(R.drawable.ic_v4_arrow_down_white);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_task_child_item, null);
            holder = new ChildHolder();
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.task_child_type_icon);
            holder.title = (TextView) convertView.findViewById(R.id.task_child_title);
            holder.status = (TextView) convertView.findViewById(R.id.task_child_status);
            holder.info = (ImageView) convertView.findViewById(R.id.task_child_info);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        JSONObject group = mHistoryDatas.get(groupPosition);
        JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
        if (item == null) {
            return convertView;
        }
        String type = item.optString("type");
        JSONObject content = item.optJSONObject("content");

        holder.typeIcon.setImageResource(MPSTaskExpandableListAdapter.getTypeIcon(type));
        holder.title.setText(MPSTaskExpandableListAdapter.getItemTitle(type, content));
        if ("exam".equals(type) && content != null) {
            holder.status.setText(mContext.getString(ralrano.core.R.string.learn_record_score)
                    + content.optInt("score"));
        } else {
            holder.status.setText(item.optInt("ratio", 0) + "%");
        }

        if ("course".equals(type)) {
            JSONObject course = content == null ? null : content.optJSONObject("content");
            String courseId = course == null ? "" : course.optString("id");
            String thumb = course == null ? "" : course.optString("big_cover",
                    course.optString("thumb"));
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setImageResource(R.drawable.ic_v4_arrow_right_white);
            convertView.setOnClickListener(new OutlineInfoListener(mContext, mDialog,
                    mRequestHelper, thumb, courseId));
        } else {
            holder.info.setVisibility(View.GONE);
            convertView.setOnClickListener(new HistoryItemClickListener(mContext, group,
                    childPosition, mRequestHelper));
        }
        return convertView;
    }

    private static String firstContentType(JSONObject group) {
        JSONArray contents = group.optJSONArray("content");
        if (contents == null || contents.length() == 0 || contents.optJSONObject(0) == null) {
            return "";
        }
        return contents.optJSONObject(0).optString("type");
    }

    static class GroupHolder {
        ImageView status;
        TextView title;
        TextView date;
        ImageView indicator;
    }

    static class ChildHolder {
        ImageView typeIcon;
        TextView title;
        TextView status;
        ImageView info;
    }
}
