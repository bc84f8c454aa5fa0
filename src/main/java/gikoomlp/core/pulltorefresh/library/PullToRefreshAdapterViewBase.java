/*
 * Adds list-specific edge checks and a load-more signal to the pull logic of PullToRefreshBase.
 * The constructor registers this object as the list's scroll listener. onScroll records whether
 * the end of the list is in view, and onScrollStateChanged fires the last-item callback when
 * scrolling stops with that flag set. isReadyForPullStart and isReadyForPullEnd tell the base
 * class whether the first or last row lies fully inside the list's padding. The setters forward to
 * the wrapped list.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Pull to refresh around a list-like view. Besides the pulls it reports when the list comes to
 * rest with its last item on screen, which screens use to load the next page.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener {

    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    /**
     * Updated on every scroll callback and read only when the list stops.
     */
    private boolean mLastItemVisible;

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list holds a single scroll listener, so setting another one on it directly stops the
        // last-item callback.
        getRefreshableView().setOnScrollListener(this);
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    /** The view shown instead of the list while its adapter is empty. */
    public final void setEmptyView(View emptyView) {
        getRefreshableView().setEmptyView(emptyView);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * Example: with 20 items, 15 as the first and 4 visible, 19 >= 19, so the end counts as shown;
     * an empty list never counts.
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // the last item counts as shown when at most one more row is left below the screen
        mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires each time scrolling stops at the end, so stopping there again fires again.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible
                && mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        T view = getRefreshableView();
        Adapter adapter = view.getAdapter();
        // With no adapter or no items both edges count as free, so an empty list can be pulled
        // either way.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (view.getFirstVisiblePosition() == 0) {
            View first = view.getChildAt(0);
            // Before layout there is no child, so no pull starts yet; a first row partly scrolled
            // above the top padding also blocks the pull.
            return first != null && first.getTop() >= view.getPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T view = getRefreshableView();
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastPosition = view.getCount() - 1;
        int lastVisible = view.getLastVisiblePosition();
        if (lastVisible >= lastPosition) {
            // Child indices count from the first visible row: with 30 items shown from 25 to 29,
            // the last row is child 4.
            View last = view.getChildAt(lastVisible - view.getFirstVisiblePosition());
            // Ready only when that row's bottom is not below the bottom padding.
            return last != null && last.getBottom() <= view.getHeight() - view.getPaddingBottom();
        }
        return false;
    }
}
