package com.ralrano.model.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ongoing tasks as an expandable list: each group is one converted task (see
 * JSONDataConverter.convertTaskAndHistoryJson) and its children are the items of the task's
 * "content" array. The list is the fragment's own list, so the fragment changes it and then calls
 * invalidateList.
 */
public class MPSTaskExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<JSONObject> mTaskDatas;
    private VolleyRequestHelper mRequestHelper;
    private LayoutInflater mInflater;
    private MPSWaitDialog mDialog;

    /**
     * Group drawn as finished (the fire effect) until the fragment removes it; -1 for none.
     */
    private int mFinishedPosition = -1;

    public MPSTaskExpandableListAdapter(Context context, List<JSONObject> taskDatas,
                                        VolleyRequestHelper requestHelper) {
        mContext = context;
        mTaskDatas = taskDatas;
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

    /**
     * Redraws every row after the list changed.
     */
    public void invalidateList() {
        mFinishedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows with the group at position shown as finished, before the fragment removes
     * it.
     */
    public void invalidateList(int position) {
        mFinishedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mTaskDatas == null ? 0 : mTaskDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray contents = getContents(groupPosition);
        return contents == null ? 0 : contents.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTaskDatas.get(groupPosition);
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
        if (mTaskDatas == null || groupPosition < 0 || groupPosition >= mTaskDatas.size()) {
            return null;
        }
        JSONObject group = mTaskDatas.get(groupPosition);
        return group == null ? null : group.optJSONArray("content");
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_task_group_item, null);
            holder = new GroupHolder();
            holder.days = (ImageView) convertView.findViewById(R.id.task_group_days);
            holder.title = (TextView) convertView.findViewById(R.id.task_group_title);
            holder.ratio = (TextView) convertView.findViewById(R.id.task_group_ratio);
            holder.indicator = (ImageView) convertView.findViewById(R.id.task_group_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        JSONObject group = mTaskDatas.get(groupPosition);
        holder.title.setText(group.optString("title", ""));

        if (groupPosition == mFinishedPosition) {
            holder.days.setImageResource(R.drawable.learn_parent_finish);
            holder.ratio.setText("100%");
        } else {
            setLeftDaysIcon(GeneralTools.getExpiredLeftDays(group.optString("expired_time")),
                    holder.days);
            holder.ratio.setText(group.optInt("ratio", 0) + "%");
        }

        // Mobile tasks and light apps open their own screen and never expand.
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

        JSONObject group = mTaskDatas.get(groupPosition);
        JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
        if (item == null) {
            return convertView;
        }
        String type = item.optString("type");
        JSONObject content = item.optJSONObject("content");

        holder.typeIcon.setImageResource(getTypeIcon(type));
        holder.title.setText(getItemTitle(type, content));

        if ("exam".equals(type) && content != null && item.optInt("status") == 3) {
            holder.status.setText(mContext.getString(ralrano.core.R.string.learn_record_score)
                    + content.optInt("score"));
        } else {
            holder.status.setText(item.optInt("ratio", 0) + "%");
        }

        if ("course".equals(type)) {
            // A course item shows its outline: the course sits one level deeper
            // (content.content), like the title read by TaskItemClickListener.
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
            boolean isFireTask = group.optInt("plan_type") == 10;
            convertView.setOnClickListener(new TaskItemClickListener(mContext,
                    group.optString("id"), isFireTask, group, childPosition, mRequestHelper));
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

    /**
     * Course titles sit one level deeper (content.content.title); other types use content.name.
     */
    public static String getItemTitle(String type, JSONObject content) {
        if (content == null) {
            return "";
        }
        if ("course".equals(type)) {
            JSONObject course = content.optJSONObject("content");
            if (course != null) {
                return course.optString("title", "");
            }
            return content.optString("title", "");
        }
        return content.optString("name", "");
    }

    public static int getTypeIcon(String type) {
        if ("exam".equals(type)) {
            return R.drawable.learn_child_exam;
        } else if ("notice".equals(type)) {
            return R.drawable.learn_child_notice;
        } else if ("survey".equals(type)) {
            return R.drawable.learn_child_survey;
        } else if ("applysystem".equals(type)) {
            return R.drawable.task_apply_icon;
        } else if ("livecourse".equals(type)) {
            return R.drawable.task_video_course;
        }
        return R.drawable.learn_child_course;
    }

    /**
     * Same icons as the urgent task on the home page: 0 and 1 day share one icon, more than seven
     * (or a negative count) shows 7+.
     */
    private static void setLeftDaysIcon(int days, ImageView view) {
        switch (days) {
            case 0:
            case 1:
                view.setImageResource(R.drawable.ic_v4_digit_1);
                break;
            case 2:
                view.setImageResource(R.drawable.ic_v4_digit_2);
                break;
            case 3:
                view.setImageResource(R.drawable.ic_v4_digit_3);
                break;
            case 4:
                view.setImageResource(R.drawable.ic_v4_digit_4);
                break;
            case 5:
                view.setImageResource(R.drawable.ic_v4_digit_5);
                break;
            case 6:
                view.setImageResource(R.drawable.ic_v4_digit_6);
                break;
            case 7:
                view.setImageResource(R.drawable.ic_v4_digit_7);
                break;
            default:
                view.setImageResource(R.drawable.ic_v4_digit_7_plus);
                break;
        }
    }

    static class GroupHolder {
        ImageView days;
        TextView title;
        TextView ratio;
        ImageView indicator;
    }

    static class ChildHolder {
        ImageView typeIcon;
        TextView title;
        TextView status;
        ImageView info;
    }
}
