/*
 * Supplies an ExpandableListView as the scrolling child that the pull-to-refresh adapter-view base
 * wraps. The list is built from this view's own layout attributes and gets the platform list id.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Pull to refresh around an ExpandableListView; list attributes of the layout go to the
 * ExpandableListView.
 */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        ExpandableListView listView = new ExpandableListView(context, attrs);
        // The list was built from attrs, so it carries this view's android:id; this replaces it,
        // which keeps that id on the wrapper alone. android.R.id.list is the id that list screens
        // such as ExpandableListActivity look up.
        listView.setId(android.R.id.list);
        return listView;
    }
}
