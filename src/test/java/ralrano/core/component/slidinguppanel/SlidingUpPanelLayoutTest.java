/*
 * Checks the sliding panel's layout, drag handling and programmatic collapse on a layout measured
 * at 320 by 400. The first child is the main content and the second is the panel; the panel's
 * collapsed height comes from a dimension resource and sets both the panel's top and the main
 * view's height. drag replays one vertical gesture, and the looper is idled afterwards so settle
 * animations finish before positions are checked.
 */
package ralrano.core.component.slidinguppanel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingUpPanelLayoutTest {

    /**
     * Sends down, ten moves 100 ms apart on a straight vertical line, then up, and runs 500 ms of
     * looper time so any settle animation completes.
     */
    private static void drag(View target, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void panelExpandsByDragOnlyWhenEnabledAndCollapsesFromCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingUpPanelLayout layout = new SlidingUpPanelLayout(activity);
        FrameLayout main = new FrameLayout(activity);
        FrameLayout panel = new FrameLayout(activity);
        layout.addView(main);
        // Child order matters: the first added child is the main content, the second the panel.
        layout.addView(panel);
        final List<String> events = new ArrayList<String>();
        layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View p, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View p) {
                events.add("collapsed");
            }

            @Override
            public void onPanelExpanded(View p) {
                events.add("expanded");
            }

            @Override
            public void onPanelAnchored(View p) {
            }

            @Override
            public void onPanelHidden(View p) {
            }
        });
        // Measured and laid out directly rather than through the activity, so the sizes are exact.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 400);
        // With a 68 px resource, the collapsed panel's top and the main view's height would both
        // be 332.
        int panelHeight = activity.getResources().getDimensionPixelSize(ralrano.core.R.dimen.sliding_up_panel_height);
        assertEquals(400 - panelHeight, panel.getTop());
        assertEquals(400 - panelHeight, main.getMeasuredHeight());

        layout.setSlidingEnabled(false);
        // Starts in the middle of the panel's visible strip and drags up to y = 50.
        drag(layout, 100, 400 - panelHeight / 2f, 50);
        // With sliding disabled the same drag leaves the panel where it was.
        assertEquals(400 - panelHeight, panel.getTop());

        layout.setSlidingEnabled(true);
        drag(layout, 100, 400 - panelHeight / 2f, 50);
        // The drag ended at 50 yet the top is 0, so the panel settles fully open rather than where
        // the finger stopped.
        assertEquals(0, panel.getTop());
        assertEquals("[expanded]", events.toString());

        // collapsePanel moves the panel over time, so the looper must run before the check.
        layout.collapsePanel();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(400 - panelHeight, panel.getTop());
        assertEquals("[expanded, collapsed]", events.toString());
    }
}
