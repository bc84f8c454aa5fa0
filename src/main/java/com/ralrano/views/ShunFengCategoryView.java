/*
 * Shows categories as an expandable list inside a focusable, full-width popup. The popup keeps its
 * own copy of the category JSON objects, and CategoryAdapter reads groups and children straight
 * from that copy. The group click handler decides whether a tap selects the group, toggles it, or
 * expands it while collapsing the group that was open before, which mLastExpandedGroup tracks.
 * notifyDataSetChanged collapses everything before swapping in new data, so expanded state never
 * carries over to different categories at the same positions.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drop-down category picker of the notice screen. It lists the categories the caller hands in
 * (each with "id", "name" and an optional "children" array) as groups with their children. A
 * group with children opens and closes on tap, keeping one group open at a time; tapping a group
 * without children or any child reports its id and name to the OnItemSelectedListener.
 * The categories are loaded by the caller and handed in through notifyDataSetChanged, so the
 * request helper the caller passes is not used here.
 */
public class ShunFengCategoryView extends PopupWindow {

    public interface OnItemSelectedListener {
        void onItemSelected(String categoryId, String categoryName);
    }

    private final Context mContext;
    /**
     * A private copy, so later changes to the caller's list don't affect what is shown until
     * notifyDataSetChanged.
     */
    private final List<JSONObject> mDatas = new ArrayList<JSONObject>();
    private final OnItemSelectedListener mListener;
    private final ExpandableListView mListView;
    private final CategoryAdapter mAdapter;
    /**
     * Position of the group the click handler last expanded, or -1 when none is expanded.
     */
    private int mLastExpandedGroup = -1;

    public ShunFengCategoryView(Context context, List<JSONObject> datas,
            VolleyRequestHelper requestHelper, OnItemSelectedListener listener) {
        // Inflated without a parent because the popup window itself becomes the parent. The final
        // true makes the popup focusable.
        super(LayoutInflater.from(context).inflate(R.layout.shunfeng_category_view, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mContext = context;
        mListener = listener;
        if (datas != null) {
            mDatas.addAll(datas);
        }

        // A fully transparent background, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        setAnimationStyle(R.style.CategoryPopupTheme);

        mListView = (ExpandableListView) getContentView().findViewById(R.id.shunfeng_category_list);
        // Hides the built-in arrow, because getGroupView draws its own indicator.
        mListView.setGroupIndicator(null);
        mAdapter = new CategoryAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                JSONObject group = mDatas.get(groupPosition);
                JSONArray children = group.optJSONArray("children");
                // A missing or empty "children" array makes the group itself a leaf that can be
                // picked.
                if (children == null || children.length() == 0) {
                    select(group);
                } else if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroup(groupPosition);
                } else {
                    // The size check keeps a stale position from pointing past the list. For
                    // example, with group 2 open, tapping group 5 collapses 2, expands 5 and
                    // records 5.
                    if (mLastExpandedGroup >= 0 && mLastExpandedGroup != groupPosition
                            && mLastExpandedGroup < mDatas.size()) {
                        mListView.collapseGroup(mLastExpandedGroup);
                    }
                    mListView.expandGroup(groupPosition);
                    mLastExpandedGroup = groupPosition;
                }
                // Consuming the click stops ExpandableListView from toggling the group a second
                // time on top of the handling above.
                return true;
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // getChild gives null when the entry at that position isn't a JSON object; such a
                // tap selects nothing.
                JSONObject child = (JSONObject) mAdapter.getChild(groupPosition, childPosition);
                if (child != null) {
                    select(child);
                }
                return true;
            }
        });
    }

    private void select(JSONObject category) {
        if (mListener != null) {
            // optString gives "" when the key is missing, so the listener never gets null.
            mListener.onItemSelected(category.optString("id"), category.optString("name"));
        }
    }

    /**
     * Shows datas in place of the current categories.
     */
    public void notifyDataSetChanged(List<JSONObject> datas) {
        // Collapses by old positions before the data is replaced, so a new group at the same index
        // doesn't start out expanded.
        for (int i = 0; i < mDatas.size(); i++) {
            mListView.collapseGroup(i);
        }
        mLastExpandedGroup = -1;
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends BaseExpandableListAdapter {

        /**
         * Null when the group has no "children" array.
         */
        private JSONArray children(int groupPosition) {
            return mDatas.get(groupPosition).optJSONArray("children");
        }

        @Override
        public int getGroupCount() {
            return mDatas.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            JSONArray children = children(groupPosition);
            return children != null ? children.length() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mDatas.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            JSONArray children = children(groupPosition);
            return children != null ? children.optJSONObject(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so the list doesn't tie expanded
            // state to ids across data changes.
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

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder = holder(convertView, R.layout.v4_task_category_parent_item);
            JSONObject group = mDatas.get(groupPosition);
            // The first group always gets the "all" icon; every other group gets the custom icon.
            holder.leftIcon.setImageResource(groupPosition == 0
                    ? R.drawable.ic_v4_category_all : R.drawable.task_category_custom_white);
            holder.itemText.setText(group.optString("name"));
            // Only groups with children show an arrow, pointing down while the group is expanded
            // and right while it is collapsed.
            if (getChildrenCount(groupPosition) > 0) {
                holder.rightIndicator.setVisibility(View.VISIBLE);
                holder.rightIndicator.setImageResource(isExpanded
                        ? R.drawable.ic_v4_arrow_down_white : R.drawable.ic_v4_arrow_right_white);
            } else {
                holder.rightIndicator.setVisibility(View.GONE);
            }
            return holder.root;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ViewHolder holder = holder(convertView, R.layout.v4_task_category_child_item);
            JSONObject child = (JSONObject) getChild(groupPosition, childPosition);
            holder.leftIcon.setImageResource(R.drawable.task_category_custom_white);
            // An entry that isn't an object still gets a row, with empty text.
            holder.itemText.setText(child != null ? child.optString("name") : "");
            holder.rightIndicator.setVisibility(View.GONE);
            return holder.root;
        }

        /**
         * Groups and children use different layouts, so a recycled view is reused only when its
         * holder was built for the same layout id; otherwise a new view is inflated.
         */
        private ViewHolder holder(View convertView, int layoutId) {
            if (convertView != null && convertView.getTag() instanceof ViewHolder
                    && ((ViewHolder) convertView.getTag()).layoutId == layoutId) {
                return (ViewHolder) convertView.getTag();
            }
            ViewHolder holder = new ViewHolder();
            holder.layoutId = layoutId;
            holder.root = LayoutInflater.from(mContext).inflate(layoutId, null);
            holder.leftIcon = (ImageView) holder.root.findViewById(R.id.leftIcon);
            holder.itemText = (TextView) holder.root.findViewById(R.id.itemText);
            holder.rightIndicator = (ImageView) holder.root.findViewById(R.id.rightIndicator);
            holder.root.setTag(holder);
            return holder;
        }
    }

    private static class ViewHolder {
        int layoutId;
        View root;
        ImageView leftIcon;
        TextView itemText;
        ImageView rightIndicator;
    }
}
