/*
 * Fills in the group rows of the shared expandable list for learning records. Each record's status
 * and last update time choose its state icon and text, every exam shows its score, and tapping a
 * child opens a HistoryItemClickListener. The context, list and request helper go to
 * ContentExpandableListAdapter, and the overrides below use its mContext and mRequestHelper.
 */
package com.ralrano.model.history;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.task.ContentExpandableListAdapter;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Learning records (finished or expired tasks) as an expandable list: a group per record and a
 * child per item of its "content" array. It shows the fragment's own list, so the fragment changes
 * the list and calls notifyDataSetChanged.
 */
public class MPSHistoryExpandableListAdapter extends ContentExpandableListAdapter {

    public MPSHistoryExpandableListAdapter(Context context, List<JSONObject> historyDatas,
                                           VolleyRequestHelper requestHelper) {
        super(context, historyDatas, requestHelper);
    }

    @Override
    protected void bindGroupState(int groupPosition, JSONObject group, ImageView icon,
                                  TextView text) {
        // Status 4 is an expired record, anything else a finished one. The date is the date part
        // of the last update ("yyyy-MM-dd...").
        String updateTime = group.optString("last_update_time", "");
        // Only a text of at least ten characters is cut to its first ten, so a full timestamp
        // becomes its yyyy-MM-dd part. A shorter text is shown whole, and a missing time gives
        // just the label.
        if (updateTime.length() >= 10) {
            updateTime = updateTime.substring(0, 10);
        }
        // optInt gives 0 when status is missing, so such a record shows as finished.
        if (group.optInt("status") == 4) {
            icon.setImageResource(R.drawable.learn_parent_alert);
            text.setText(GeneralTools.isEmpty(updateTime) ? mContext.getString(
                    ralrano.core.R.string.learn_record_overdue_task) : updateTime + " "
                    + mContext.getString(ralrano.core.R.string.learn_record_overdue_task));
        } else {
            icon.setImageResource(R.drawable.learn_parent_finish);
            text.setText(GeneralTools.isEmpty(updateTime) ? mContext.getString(
                    ralrano.core.R.string.learn_record_complete_task) : updateTime + " "
                    + mContext.getString(ralrano.core.R.string.learn_record_complete_task));
        }
    }

    /**
     * Every exam of a record shows its score.
     */
    @Override
    protected boolean showsExamScore(JSONObject item) {
        return true;
    }

    @Override
    protected View.OnClickListener createItemClickListener(JSONObject group, int childPosition) {
        // Each child gets its own listener holding its record and position, plus the shared
        // request helper.
        return new HistoryItemClickListener(mContext, group, childPosition, mRequestHelper);
    }
}
