/*
 * Shows home search results. Each row has a type label and a title, and a course the user is
 * enrolled in also gets an outline icon, with a row click that opens the outline through
 * OutlineInfoListener. The adapter builds one MPSWaitDialog that all rows share and passes it,
 * with the caller's request helper, to each listener. Cancelling the dialog cancels the helper's
 * request. Rows of any other kind clear their listener so the list view's own item click handles
 * them.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds the results of the home search. Each result has a "type" ("course", "plane" or
 * "notice"), an "id" and a "title" (or "name"). A course the user is enrolled in (it carries a
 * "usertask_id") opens its outline when tapped, loaded with the request helper; every other row
 * is left to the list's item click.
 */
public class HomeSearchListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    /**
     * The caller supplies this helper, and it is shared by every OutlineInfoListener this adapter
     * creates and by the dialog's cancel hook.
     */
    private final VolleyRequestHelper mRequestHelper;
    private final MPSWaitDialog mDialog;

    public HomeSearchListAdapter(Context context, List<JSONObject> objects, VolleyRequestHelper requestHelper) {
        super(context, 0, objects);
        this.mContext = context;
        this.mRequestHelper = requestHelper;
        // The dialog is built once per adapter, not once per row, so every enrolled-course row
        // opens and dismisses the same wait dialog.
        this.mDialog = new MPSWaitDialog(context, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_home_search_list_item, null);
            holder.type = (TextView) convertView.findViewById(R.id.search_item_type);
            holder.title = (TextView) convertView.findViewById(R.id.search_item_title);
            holder.outline = (ImageView) convertView.findViewById(R.id.search_item_outline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObj = getItem(position);
        // A null item returns the row unchanged, so a recycled row keeps its earlier texts and
        // listener.
        if (jsonObj == null) {
            return convertView;
        }

        String type = jsonObj.optString("type");
        if ("course".equals(type)) {
            holder.type.setText(R.string.home_search_type_course);
        } else if ("plane".equals(type)) {
            holder.type.setText(R.string.home_search_type_plane);
        } else if ("notice".equals(type)) {
            holder.type.setText(R.string.home_search_type_notice);
        } else {
            // A missing or unknown type gets an empty label, so a recycled row does not keep the
            // type of the result it showed before.
            holder.type.setText("");
        }

        // The title falls back to "name" when "title" is empty or the text "null". If both are,
        // the no-title string is shown. For example, {"title":null,"name":"Java"} shows Java.
        String title = jsonObj.optString("title");
        if (GeneralTools.isEmpty(title) || "null".equals(title)) {
            title = jsonObj.optString("name");
        }
        if (GeneralTools.isEmpty(title) || "null".equals(title)) {
            holder.title.setText(ralrano.core.R.string.zhiliao_no_title);
        } else {
            holder.title.setText(title);
        }

        String userTaskId = jsonObj.optString("usertask_id");
        // A course counts as enrolled only when it has a real usertask_id. A course without one,
        // or a notice or plane that has one, gets no outline action.
        boolean enrolledCourse = "course".equals(type)
                && !GeneralTools.isEmpty(userTaskId) && !"null".equals(userTaskId);
        if (enrolledCourse) {
            holder.outline.setVisibility(View.VISIBLE);
            // A new listener is set on every bind so that a recycled row opens the outline of the
            // course it now shows. The listener is given the item's "big_cover" and "id".
            convertView.setOnClickListener(new OutlineInfoListener(mContext, mDialog, mRequestHelper,
                    jsonObj.optString("big_cover"), jsonObj.optString("id")));
        } else {
            holder.outline.setVisibility(View.GONE);
            // A row with its own click listener would swallow the list's item click.
            convertView.setOnClickListener(null);
            // setOnClickListener makes the view clickable even when the listener is null, so
            // clickable has to be turned off again afterwards.
            convertView.setClickable(false);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView type;
        TextView title;
        ImageView outline;
    }
}
