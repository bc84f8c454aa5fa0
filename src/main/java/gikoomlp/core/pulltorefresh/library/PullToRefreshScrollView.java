/*
 * Wraps a ScrollView in pull-to-refresh and tells the base when a pull may start. A pull from the
 * start may begin at the top of the scroll range, and a pull from the end at the bottom of the
 * single child.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull to refresh around a ScrollView. The one child declared inside this view in a layout
 * becomes the ScrollView's content.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context, attrs);
        // attrs carry this view's android:id; clearing it on the inner view keeps that id on this
        // wrapper alone.
        scrollView.setId(View.NO_ID);
        return scrollView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView view = getRefreshableView();
        View content = view.getChildAt(0);
        // With no content there is nothing to scroll, so the end counts as reached.
        if (content == null) {
            return true;
        }
        // The end is reached when the scroll offset covers the overflow: content 1500 px tall in a
        // 600 px view is at the end from scrollY 900. Content shorter than the view gives a
        // negative bound and is always ready.
        return view.getScrollY() >= content.getHeight() - view.getHeight();
    }
}
