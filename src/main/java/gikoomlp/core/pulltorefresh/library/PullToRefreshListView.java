/*
 * Supplies a ListView, built from this view's layout attributes, as the scrolling child of the
 * pull-to-refresh adapter-view base, and gives it a blank first header row.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/** Pull to refresh around a ListView; list attributes of the layout go to the ListView. */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // This replaces the android:id the list took from attrs, so that id stays on this wrapper
        // and the list answers to the platform list id.
        listView.setId(android.R.id.list);
        // The list's first row is the pull header, as the screens count it: their item positions
        // start at 1 and getHeaderViewsCount() is 1 before they add headers of their own.
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }
}
