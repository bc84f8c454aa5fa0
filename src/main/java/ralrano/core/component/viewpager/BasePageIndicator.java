/*
 * Keeps an indicator view in step with a ViewPager through three hooks: the indicator is the
 * pager's page change listener, an adapter change listener moves the data observer to the pager's
 * new adapter, and that DataSetObserver reports page count changes. Every count change ends in
 * onPagesChanged, which clamps mCurrentPage into the new count and asks for layout and drawing.
 * Subclasses read getPageCount and getCurrentPage in onMeasure and onDraw and use resolve to fit
 * their size to the measure spec. Page events go on unchanged to the one listener set on the
 * indicator.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Common part of the page indicators: follows a ViewPager (its page, its scrolling and the page
 * count of its adapter) and passes the pager's page events on to the listener set on the
 * indicator.
 */
abstract class BasePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    /**
     * The adapter that mDataObserver is registered with, kept separately so the right one is
     * unregistered when the pager or its adapter changes.
     */
    private PagerAdapter mObservedAdapter;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onPagesChanged();
        }

        @Override
        public void onInvalidated() {
            onPagesChanged();
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener =
            new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(ViewPager viewPager,
                                             PagerAdapter oldAdapter,
                                             PagerAdapter newAdapter) {
                    // The observer moves to the new adapter before the page is read again.
                    observeAdapter(newAdapter);
                    mCurrentPage = viewPager.getCurrentItem();
                    onPagesChanged();
                }
            };

    BasePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the indicator to the pager (which should already have its adapter). */
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager returns early, so the listeners are never added twice.
        if (mViewPager == view) {
            return;
        }
        // The old pager is unhooked first so it stops driving this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            mViewPager.removeOnAdapterChangeListener(mAdapterChangeListener);
        }
        mViewPager = view;
        if (view != null) {
            view.addOnPageChangeListener(this);
            view.addOnAdapterChangeListener(mAdapterChangeListener);
            observeAdapter(view.getAdapter());
            mCurrentPage = view.getCurrentItem();
        } else {
            observeAdapter(null);
            mCurrentPage = 0;
        }
        onPagesChanged();
    }

    /** Binds the indicator to the pager and turns both to the given page. */
    public void setViewPager(ViewPager view, int initialPosition) {
        // view must be non-null here, as the next line calls it.
        setViewPager(view);
        view.setCurrentItem(initialPosition);
        // Set directly, without relying on the call above to report the page through
        // onPageSelected.
        mCurrentPage = initialPosition;
        invalidate();
    }

    /** Receives the page events of the bound pager. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private void observeAdapter(PagerAdapter adapter) {
        // The same adapter again, including null twice, is a no-op, so the observer is never
        // registered twice.
        if (mObservedAdapter == adapter) {
            return;
        }
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
    }

    private void onPagesChanged() {
        int count = getPageCount();
        // Clamps after the count shrinks: page 4 shown and count dropping to 3 gives 2; count 0
        // gives 0.
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(0, count - 1);
        }
        // Layout as well as drawing, since the desired width of subclasses depends on the count.
        requestLayout();
        invalidate();
    }

    int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The indicator takes the new page before the listener hears of it.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * EXACTLY returns the spec size, AT_MOST the smaller of the two and UNSPECIFIED the desired
     * size; e.g. desired 120 under AT_MOST 100 gives 100.
     */
    static int resolve(int desired, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(desired, size);
        }
        return desired;
    }
}
