/*
 * Lists library materials with a title, a formatted time and a check image. The selection is kept
 * in a set of material ids separate from the row list. Callers toggle a material with
 * clickPosition and query it with isSelectedAtPosition, both keyed by id, and getView reads the
 * same set to draw each check mark. clickPosition refreshes the list itself, so callers do not
 * need to call notifyDataSetChanged after it.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Material library list for the admin create screens. Each row shows a material's "title" and
 * "create_time" with a check mark when it is selected. Selection is kept by material id, so it
 * survives a new search that refills the list. In single-choice mode picking a material drops
 * the previous pick; otherwise each pick toggles on its own.
 */
public class SuperCreateMatrialListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    private final boolean mSingleChoice;
    /**
     * Holds ids as the strings read from each item's "id", each at most once. In single-choice
     * mode the set never holds more than one id.
     */
    private final Set<String> mSelectedIds = new HashSet<String>();

    /**
     * matrialType is the library category the list was loaded from; the rows look the same for
     * every category, and the list is loaded by the caller, so the request helper is not needed
     * here.
     */
    public SuperCreateMatrialListAdapter(Context context, List<JSONObject> objects, int matrialType,
            VolleyRequestHelper requestHelper, boolean singleChoice) {
        super(context, 0, objects);
        this.mContext = context;
        this.mSingleChoice = singleChoice;
    }

    /**
     * Toggles the material with this id: a selected one is unselected, an unselected one is
     * selected (in single-choice mode in place of any other).
     */
    public void clickPosition(String matrialId) {
        // A null id is ignored and leaves the selection unchanged.
        if (matrialId == null) {
            return;
        }
        if (mSelectedIds.contains(matrialId)) {
            mSelectedIds.remove(matrialId);
        } else {
            if (mSingleChoice) {
                // Clearing before adding keeps at most one id. For example, with a01 selected,
                // clicking b02 leaves only b02, and clicking b02 again leaves none.
                mSelectedIds.clear();
            }
            mSelectedIds.add(matrialId);
        }
        // All rows are redrawn so that both the old and the new check marks update.
        notifyDataSetChanged();
    }

    public boolean isSelectedAtPosition(String matrialId) {
        // Null is never selected. An id no longer in the current list can still be in the set and
        // is checked again when it reappears.
        return matrialId != null && mSelectedIds.contains(matrialId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_super_create_matrial_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.matrial_title);
            holder.time = (TextView) convertView.findViewById(R.id.matrial_time);
            holder.check = (ImageView) convertView.findViewById(R.id.matrial_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObj = getItem(position);
        if (jsonObj != null) {
            String title = jsonObj.optString("title");
            holder.title.setText("null".equals(title) ? "" : title);

            String createTime = jsonObj.optString("create_time");
            if (GeneralTools.isEmpty(createTime) || "null".equals(createTime)) {
                holder.time.setText("");
            } else {
                holder.time.setText(GKUtils.getFormatDate(mContext, createTime));
            }

            // optString turns a numeric id into its text form. The ids passed to clickPosition
            // must use that same form to match.
            holder.check.setImageResource(isSelectedAtPosition(jsonObj.optString("id"))
                    ? R.drawable.v4_sb_check_true : R.drawable.v4_sb_check_false);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView time;
        ImageView check;
    }
}
