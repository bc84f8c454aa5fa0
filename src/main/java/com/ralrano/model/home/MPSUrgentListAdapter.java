/*
 * Draws each item of one task as a home page row with a type icon, a title and a completion
 * percent, using the same icon and title rules as MPSTaskExpandableListAdapter. Rows are recycled,
 * and each row keeps its widgets in a ViewHolder stored as the row's tag. A course item's row
 * opens its outline through OutlineInfoListener, which gets the wait dialog shared by all rows and
 * the shared request helper. Every other item gets a click handler only once invilidateList has
 * supplied the task the items belong to.
 */
package com.ralrano.model.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.task.MPSTaskExpandableListAdapter;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.model.task.TaskItemClickListener;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * The items of the most urgent task on the home page. The list holds the task's "content" items;
 * the task itself, which the item click handlers need, comes with invilidateList.
 */
public class MPSUrgentListAdapter extends BaseAdapter {

    private Context mContext;
    private List<JSONObject> mItems;
    private VolleyRequestHelper mRequestHelper;
    private LayoutInflater mInflater;
    private MPSWaitDialog mDialog;
    private JSONObject mTask;

    public MPSUrgentListAdapter(Context context, List<JSONObject> items,
                                VolleyRequestHelper requestHelper) {
        mContext = context;
        mItems = items;
        mRequestHelper = requestHelper;
        mInflater = LayoutInflater.from(context);
        // One wait dialog serves every course row's listener. Cancelling it calls cancelRequest on
        // the same helper those listeners use.
        mDialog = new MPSWaitDialog(context, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    /**
     * Takes the task whose items the list now holds, and redraws the rows.
     */
    public void invilidateList(JSONObject task) {
        mTask = task;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows rather than failing.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_task_child_item, null);
            holder = new ViewHolder();
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.task_child_type_icon);
            holder.title = (TextView) convertView.findViewById(R.id.task_child_title);
            holder.status = (TextView) convertView.findViewById(R.id.task_child_status);
            holder.info = (ImageView) convertView.findViewById(R.id.task_child_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject item = mItems.get(position);
        // A null entry returns the row without filling it, so a recycled row keeps what the
        // previous item put in it.
        if (item == null) {
            return convertView;
        }
        String type = item.optString("type");
        JSONObject content = item.optJSONObject("content");
        holder.typeIcon.setImageResource(MPSTaskExpandableListAdapter.getTypeIcon(type));
        holder.title.setText(MPSTaskExpandableListAdapter.getItemTitle(type, content));
        // The item's "ratio" is shown as a percent: a ratio of 45 shows "45%", and a missing ratio
        // shows "0%".
        holder.status.setText(item.optInt("ratio", 0) + "%");

        if ("course".equals(type)) {
            // A course's data sits two levels deep, in item.content.content. If either level is
            // missing, the id and the thumb are both empty.
            JSONObject course = content == null ? null : content.optJSONObject("content");
            String courseId = course == null ? "" : course.optString("id");
            // "big_cover" wins. When it is absent, optString falls back to "thumb", and when both
            // are absent the value is an empty string.
            String thumb = course == null ? "" : course.optString("big_cover",
                    course.optString("thumb"));
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setImageResource(R.drawable.ic_v4_arrow_right_white);
            // The listener is set on every bind, because a recycled row may still hold a listener
            // made for another item.
            convertView.setOnClickListener(new OutlineInfoListener(mContext, mDialog,
                    mRequestHelper, thumb, courseId));
        } else {
            holder.info.setVisibility(View.GONE);
            // Before invilidateList there is no task, so a non-course row gets no handler.
            // Clearing it stops a recycled row from keeping one built for a different item.
            if (mTask != null) {
                // The task's plan_type being 10 is what is passed on as isFireTask.
                boolean isFireTask = mTask.optInt("plan_type") == 10;
                // The position handed over is the item's index within the task's items.
                convertView.setOnClickListener(new TaskItemClickListener(mContext,
                        mTask.optString("id"), isFireTask, mTask, position, mRequestHelper));
            } else {
                convertView.setOnClickListener(null);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView typeIcon;
        TextView title;
        TextView status;
        ImageView info;
    }
}
