/*
 * Adapter for the ongoing-task list. It fills each group's icon and percentage from the task's
 * expiry and ratio, except one marked group, which is drawn as finished. Clicks on non-course
 * items go to a TaskItemClickListener. Its static getItemTitle and getTypeIcon are also called by
 * the base adapter for every child row, so titles and icons follow the same rules wherever that
 * adapter is used. The owner edits the shared list and then calls one of the invalidateList
 * methods to redraw.
 */
package com.ralrano.model.task;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Ongoing tasks as an expandable list: each group is one converted task (see
 * JSONDataConverter.convertTaskAndHistoryJson) and its children are the items of the task's
 * "content" array. The list is the fragment's own list, so the fragment changes it and then calls
 * invalidateList.
 */
public class MPSTaskExpandableListAdapter extends ContentExpandableListAdapter {

    /**
     * Group drawn as finished (the fire effect) until the fragment removes it; -1 for none.
     */
    private int mFinishedPosition = -1;

    public MPSTaskExpandableListAdapter(Context context, List<JSONObject> taskDatas,
                                        VolleyRequestHelper requestHelper) {
        super(context, taskDatas, requestHelper);
    }

    /**
     * Redraws every row after the list changed.
     */
    public void invalidateList() {
        // Clears the finished marker, so that once the group is removed and positions shift, no
        // other group takes its look.
        mFinishedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows with the group at position shown as finished, before the fragment removes
     * it.
     */
    public void invalidateList(int position) {
        // The position is a group index in the current list; the marker stays until the other
        // invalidateList clears it.
        mFinishedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    protected void bindGroupState(int groupPosition, JSONObject group, ImageView icon,
                                  TextView text) {
        // A finished group shows 100% whatever its stored ratio is.
        if (groupPosition == mFinishedPosition) {
            icon.setImageResource(R.drawable.learn_parent_finish);
            text.setText("100%");
        } else {
            // The days left are worked out from "expired_time" by GeneralTools and mapped to a
            // digit icon.
            setLeftDaysIcon(GeneralTools.getExpiredLeftDays(group.optString("expired_time")),
                    icon);
            text.setText(group.optInt("ratio", 0) + "%");
        }
    }

    /**
     * A task's exam shows its score once it is finished (status 3).
     */
    @Override
    protected boolean showsExamScore(JSONObject item) {
        // Any other status, or a missing one (read as 0), shows the ratio instead.
        return item.optInt("status") == 3;
    }

    @Override
    protected View.OnClickListener createItemClickListener(JSONObject group, int childPosition) {
        // The flag is true only when "plan_type" is 10; it is passed along with the task id, the
        // group and the child position.
        boolean isFireTask = group.optInt("plan_type") == 10;
        return new TaskItemClickListener(mContext, group.optString("id"), isFireTask, group,
                childPosition, mRequestHelper);
    }

    /**
     * Course titles sit one level deeper (content.content.title); other types use content.name.
     */
    public static String getItemTitle(String type, JSONObject content) {
        // A null content object gives an empty title.
        if (content == null) {
            return "";
        }
        if ("course".equals(type)) {
            JSONObject course = content.optJSONObject("content");
            if (course != null) {
                return course.optString("title", "");
            }
            // A course without nested content falls back to its own title.
            return content.optString("title", "");
        }
        return content.optString("name", "");
    }

    /**
     * Unknown, empty or "course" types all get the course icon.
     */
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
        // For example, 3 days shows the digit-3 icon, while 9 or -1 shows the 7+ icon.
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
}
