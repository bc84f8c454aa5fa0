/*
 * Supplies a GridView, built from this view's layout attributes, as the scrolling child wrapped by
 * the pull-to-refresh adapter-view base.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/** Pull to refresh around a GridView; grid attributes of the layout go to the GridView. */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // attrs carry this view's android:id, so the grid would otherwise share it; NO_ID keeps
        // lookups by that id on the wrapper.
        gridView.setId(View.NO_ID);
        return gridView;
    }
}
