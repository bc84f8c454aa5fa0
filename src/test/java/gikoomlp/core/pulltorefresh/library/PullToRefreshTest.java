/*
 * Checks PullToRefreshListView and PullToRefreshScrollView by sending synthetic touch drags inside
 * a bare Robolectric activity, then watching refresh callbacks, the refreshing state and the
 * scroll offset. listIn builds a three-row list and makes it the activity's content, and drag
 * replays a ten-step finger move followed by a release. settle advances the main looper half a
 * second before any offset is read. Expected offsets follow INDICATOR: the view rests at minus one
 * indicator height while a pull-down refresh runs, and at plus one during a pull-up refresh.
 */
package gikoomlp.core.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ralrano.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshTest {

    private static final int INDICATOR = 60; // 60dp at the default density of 1

    /** Records the listener calls. */
    static class Calls implements PullToRefreshBase.OnRefreshListener2<ListView> {
        /**
         * Entries are kept in call order, so toString gives for example "[up, down]".
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            calls.add("down");
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            calls.add("up");
        }
    }

    private static PullToRefreshListView listIn(Activity activity, AttributeSet attrs) {
        // A null attribute set gives the default mode; a non-null one carries ptrMode.
        PullToRefreshListView ptr = new PullToRefreshListView(activity, attrs);
        ptr.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        activity.setContentView(ptr, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Settled after setContentView so the view is laid out before any drag reaches it.
        settle();
        return ptr;
    }

    private static void settle() {
        // Half a second of looper time; getScrollY is only read after this, once scroll work
        // queued on the looper has had time to run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** A finger drag from y0 to y1 over the view, in steps, then a release. */
    private static void drag(ViewGroup view, float y0, float y1) {
        // All events share one down time; move i is stamped i times 10 ms later, and the release
        // comes at 120 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i covers i tenths of the distance, so a drag from 100 to 300 moves through 120,
            // 140 and so on up to 300.
            float y = y0 + (y1 - y0) * i / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    @Test
    public void pullDownPastTheIndicatorRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView ptr = listIn(activity, null);
        Calls calls = new Calls();
        ptr.setOnRefreshListener(calls);
        ptr.getLoadingLayoutProxy().setLastUpdatedLabel("just now");

        // Finger travel of 100 (2 × 60 − 20) moves the indicator 50, short of 60, so release
        // starts no refresh and the view returns to zero.
        drag(ptr, 100, 100 + 2 * INDICATOR - 20); // indicator moves half the finger travel
        assertTrue(calls.calls.isEmpty());
        assertFalse(ptr.isRefreshing());
        settle();
        assertEquals(0, ptr.getScrollY());

        // Travel of 200 moves the indicator 100, past 60, so release refreshes once and the view
        // rests at −60 with the header shown.
        drag(ptr, 100, 100 + 2 * INDICATOR + 80);
        assertEquals("[down]", calls.calls.toString());
        assertTrue(ptr.isRefreshing());
        settle();
        assertEquals(-INDICATOR, ptr.getScrollY());

        // a second pull while refreshing starts nothing
        drag(ptr, 100, 400);
        assertEquals(1, calls.calls.size());

        // Completing ends the refresh, and the settled view is back at offset zero.
        ptr.onRefreshComplete();
        assertFalse(ptr.isRefreshing());
        settle();
        assertEquals(0, ptr.getScrollY());
    }

    @Test
    public void modeDecidesWhichPullsCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ptrMode "both" lets pulls from the start and from the end both count.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ptrMode, "both").build();
        PullToRefreshListView ptr = listIn(activity, attrs);
        Calls calls = new Calls();
        ptr.setOnRefreshListener(calls);

        // three short rows: the list is at its top and at its bottom at once
        drag(ptr, 300, 100);
        // Dragging up by 200 on a list that is also at its bottom is a pull from the end: it
        // records up and rests at +60.
        assertEquals("[up]", calls.calls.toString());
        settle();
        assertEquals(INDICATOR, ptr.getScrollY());
        ptr.onRefreshComplete();
        settle();

        // With pulls disabled, neither direction records a call.
        ptr.setPullToRefreshEnabled(false);
        drag(ptr, 100, 400);
        drag(ptr, 300, 50);
        assertEquals(1, calls.calls.size());

        ptr.setPullToRefreshEnabled(true); // back to the layout's both
        drag(ptr, 100, 400);
        assertEquals("[up, down]", calls.calls.toString());
        ptr.onRefreshComplete();

        // With PULL_FROM_START only, an upward drag is ignored and the count stays at two.
        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        drag(ptr, 300, 50);
        assertEquals(2, calls.calls.size());
    }

    @Test
    public void singleListenerAndManualRefresh() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView ptr = listIn(activity, null);
        final List<Object> seen = new ArrayList<Object>();
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                seen.add(refreshView);
            }
        });
        // setRefreshing calls the single listener at once and passes the view itself.
        ptr.setRefreshing();
        assertTrue(ptr.isRefreshing());
        assertEquals(1, seen.size());
        assertSame(ptr, seen.get(0));
        ptr.onRefreshComplete();
        // After completion, a real pull-down calls the same listener again.
        drag(ptr, 100, 400);
        assertEquals(2, seen.size());
    }

    @Test
    public void lastItemVisibleFiresWhenTheListComesToRest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView ptr = listIn(activity, null);
        final int[] fired = {0};
        ptr.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                fired[0]++;
            }
        });
        ListView list = ptr.getRefreshableView();
        // Three rows visible out of three means the last item is showing, so reporting idle fires
        // once. Rows 0 to 9 of 40 do not include the last one, so the second idle adds nothing.
        ptr.onScroll(list, 0, 3, 3);
        ptr.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, fired[0]);
        ptr.onScroll(list, 0, 10, 40);
        ptr.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, fired[0]);
    }

    @Test
    public void childrenOfAScrollViewGoIntoTheScrollView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshScrollView ptr = new PullToRefreshScrollView(activity, null);
        TextView content = new TextView(activity);
        content.setText("content");
        // addView on the wrapper places the child inside the inner ScrollView instead of beside
        // it.
        ptr.addView(content);
        ScrollView scroll = ptr.getRefreshableView();
        assertSame(scroll, content.getParent());
        final int[] refreshed = {0};
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshed[0]++;
            }
        });
        activity.setContentView(ptr);
        settle();
        // A 350-pixel pull-down over short content refreshes once in the default mode.
        drag(ptr, 50, 400);
        assertEquals(1, refreshed[0]);
    }
}
