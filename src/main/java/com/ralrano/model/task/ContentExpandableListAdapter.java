/*
 * Base adapter that turns a list of task JSON objects into expandable rows: each group is one
 * object, and its children are the entries of its "content" array. getGroupView and getChildView
 * reuse inflated rows through holder objects and fill in the title, type icon and status.
 * Decisions that differ between lists go to the three abstract hooks. Course children open their
 * outline through OutlineInfoListener, sharing one wait dialog and the request helper. The list is
 * held by reference, so changes made by its owner appear after notifyDataSetChanged.
 */
package com.ralrano.model.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared part of the task and learning-record lists: a group per task (a JSONObject of the
 * fragment's own list) and a child per item of its "content" array. Subclasses fill in the group's
 * icon and text, say when an exam item shows its score, and give the click listener of items other
 * than courses.
 */
public abstract class ContentExpandableListAdapter extends BaseExpandableListAdapter {

    protected final Context mContext;
    protected final VolleyRequestHelper mRequestHelper;
    /**
     * Held as passed in; a null list is treated as having no groups by the count methods.
     */
    private final List<JSONObject> mDatas;
    private final LayoutInflater mInflater;
    private final MPSWaitDialog mDialog;

    protected ContentExpandableListAdapter(Context context, List<JSONObject> datas,
                                           VolleyRequestHelper requestHelper) {
        mContext = context;
        mDatas = datas;
        mRequestHelper = requestHelper;
        mInflater = LayoutInflater.from(context);
        // One dialog serves every outline listener this adapter creates, and cancelling it cancels
        // the helper's request.
        mDialog = new MPSWaitDialog(context, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    /**
     * Sets the group's icon (task_group_days) and text (task_group_ratio).
     */
    protected abstract void bindGroupState(int groupPosition, JSONObject group, ImageView icon,
                                           TextView text);

    /**
     * Whether an exam item (with content) shows its score rather than its ratio.
     */
    protected abstract boolean showsExamScore(JSONObject item);

    /**
     * The click listener of a child that is not a course.
     */
    protected abstract View.OnClickListener createItemClickListener(JSONObject group,
                                                                    int childPosition);

    @Override
    public int getGroupCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group without a "content" array has no children.
        JSONArray contents = getContents(groupPosition);
        return contents == null ? 0 : contents.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONArray contents = getContents(groupPosition);
        // A non-object entry gives a null child, and getChildView then skips binding that row.
        return contents == null ? null : contents.optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids, which is why hasStableIds reports false.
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
        // Out-of-range positions give null, so they count as having no children.
        if (mDatas == null || groupPosition < 0 || groupPosition >= mDatas.size()) {
            return null;
        }
        JSONObject group = mDatas.get(groupPosition);
        return group == null ? null : group.optJSONArray("content");
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder;
        // Rows are inflated once and their views are cached in a holder kept as the row's tag;
        // recycled rows only rebind data.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_task_group_item, null);
            holder = new GroupHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.task_group_days);
            holder.title = (TextView) convertView.findViewById(R.id.task_group_title);
            holder.text = (TextView) convertView.findViewById(R.id.task_group_ratio);
            holder.indicator = (ImageView) convertView.findViewById(R.id.task_group_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        JSONObject group = mDatas.get(groupPosition);
        holder.title.setText(group.optString("title", ""));
        // The subclass supplies the icon and the progress text, for example a days-left icon and
        // "40%".
        bindGroupState(groupPosition, group, holder.icon, holder.text);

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

        JSONObject group = mDatas.get(groupPosition);
        JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
        if (item == null) {
            // The row is returned without binding, so no listener or text is set for this child.
            return convertView;
        }
        String type = item.optString("type");
        JSONObject content = item.optJSONObject("content");

        holder.typeIcon.setImageResource(MPSTaskExpandableListAdapter.getTypeIcon(type));
        holder.title.setText(MPSTaskExpandableListAdapter.getItemTitle(type, content));

        // An exam shows its score only when it has content and the subclass agrees. Everything
        // else shows its ratio, defaulting to 0; for example, ratio 45 gives "45%".
        if ("exam".equals(type) && content != null && showsExamScore(item)) {
            holder.status.setText(mContext.getString(ralrano.core.R.string.learn_record_score)
                    + content.optInt("score"));
        } else {
            holder.status.setText(item.optInt("ratio", 0) + "%");
        }

        if ("course".equals(type)) {
            // A course item shows its outline: the course sits one level deeper
            // (content.content), like the title read by TaskItemClickListener.
            JSONObject course = content == null ? null : content.optJSONObject("content");
            // Missing nesting gives an empty course id and an empty thumbnail.
            String courseId = course == null ? "" : course.optString("id");
            // "big_cover" is preferred; without it "thumb" is used, and "" when neither exists.
            String thumb = course == null ? "" : course.optString("big_cover",
                    course.optString("thumb"));
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setImageResource(R.drawable.ic_v4_arrow_right_white);
            // A new listener is set on every bind, because recycled rows may previously have shown
            // a different item.
            convertView.setOnClickListener(new OutlineInfoListener(mContext, mDialog,
                    mRequestHelper, thumb, courseId));
        } else {
            holder.info.setVisibility(View.GONE);
            // Non-course items get their click behaviour from the subclass, which receives the
            // whole group and the child's position.
            convertView.setOnClickListener(createItemClickListener(group, childPosition));
        }
        return convertView;
    }

    /**
     * Only the first child decides the group's arrow. An empty array or a non-object first entry
     * gives "", which falls through to the expand or collapse arrow.
     */
    private static String firstContentType(JSONObject group) {
        JSONArray contents = group.optJSONArray("content");
        if (contents == null || contents.length() == 0 || contents.optJSONObject(0) == null) {
            return "";
        }
        return contents.optJSONObject(0).optString("type");
    }

    /**
     * Caches the group row's views so they are looked up only when the row is inflated.
     */
    private static class GroupHolder {
        ImageView icon;
        TextView title;
        TextView text;
        ImageView indicator;
    }

    /**
     * Caches the child row's views, including the info arrow that only course items show.
     */
    private static class ChildHolder {
        ImageView typeIcon;
        TextView title;
        TextView status;
        ImageView info;
    }
}
