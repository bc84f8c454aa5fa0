/*
 * Drives SlidingMenu through a SlidingFragmentActivity under Robolectric: opening and closing the
 * left menu, the secondary menu that opens only in LEFT_RIGHT mode, and touch dragging under the
 * margin and fullscreen touch modes and with sliding turned off. Each test builds MenuActivity and
 * then calls settle() to run the main looper long enough for layout and slide animations to end
 * before any position is read. Positions are read from the translationX of the content's parent
 * frame, which an open menu moves by the menu's width minus the 60-pixel behind offset set in
 * onCreate.
 */
package ralrano.core.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ralrano.core.slidingmenu.app.SlidingFragmentActivity;
import ralrano.core.slidingmenu.lib.SlidingMenu;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingMenuTest {

    /** A screen with a text as content and the main pager's menu frame behind it. */
    public static class MenuActivity extends SlidingFragmentActivity {
        TextView content;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new TextView(this);
            content.setText("content");
            setContentView(content);
            // The behind view is inflated from the app's main pager layout, so every test depends
            // on that layout holding R.id.menu_frame.
            setBehindContentView(R.layout.mainpager_slidemenu_frame);
            // Keeps 60 pixels of content visible beside an open menu, which is why every expected
            // translation below is the width minus 60.
            getSlidingMenu().setBehindOffset(60);
        }
    }

    /**
     * Half a second of main-looper time is taken as enough for the slide animations the tests wait
     * on.
     */
    private static void settle() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static View contentFrame(MenuActivity activity) {
        // setContentView wraps the TextView in the menu's content frame, so its parent is the view
        // that actually slides.
        return (View) activity.content.getParent();
    }

    @Test
    public void showMenuSlidesContentByMenuWidthAndBackClosesIt() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        SlidingMenu menu = activity.getSlidingMenu();
        settle();
        assertNotNull(activity.findViewById(R.id.menu_frame));
        // This is the width of the whole SlidingMenu, and it must exceed the 60-pixel offset or an
        // open menu would not move the content at all.
        int width = menu.getWidth();
        assertTrue(width > 60);
        assertEquals(0f, contentFrame(activity).getTranslationX(), 0.01f);

        // A one-element array, so the anonymous listener can change a count that the test then
        // reads.
        final int[] closed = {0};
        menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                closed[0]++;
            }
        });
        // isMenuShowing turns true at once, but the content only reaches its open position after
        // settle.
        activity.showMenu();
        assertTrue(menu.isMenuShowing());
        settle();
        // For example, a 480-pixel-wide menu leaves the content moved right by 420.
        assertEquals(width - 60, contentFrame(activity).getTranslationX(), 0.01f);
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.menu_frame).getParent()).getVisibility());

        // On an open menu, toggle closes it, and the close listener has already fired before the
        // animation is allowed to run.
        menu.toggle();
        assertFalse(menu.isMenuShowing());
        assertEquals(1, closed[0]);
        settle();
        assertEquals(0f, contentFrame(activity).getTranslationX(), 0.01f);
    }

    @Test
    public void secondaryMenuOpensOnlyInModesWithARightMenu() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        SlidingMenu menu = activity.getSlidingMenu();
        settle();
        final int[] opened = {0};
        menu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                opened[0]++;
            }
        });
        // The default mode has only a left menu, so this call leaves the secondary menu closed and
        // the open listener is not called.
        activity.showSecondaryMenu();
        assertFalse(menu.isSecondaryMenuShowing());

        // LEFT_RIGHT adds a right menu, so the same call now opens it and fires the secondary open
        // listener once.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        activity.showSecondaryMenu();
        assertTrue(menu.isSecondaryMenuShowing());
        assertEquals(1, opened[0]);
        settle();
        // The secondary menu opens from the right, so the content moves left by the same width
        // minus 60.
        assertEquals(-(menu.getWidth() - 60), contentFrame(activity).getTranslationX(), 0.01f);

        // Leaving a mode with a right menu closes it.
        menu.setMode(SlidingMenu.LEFT);
        // Both the showing flag and the translation are reset at once, with no settle in between.
        assertFalse(menu.isSecondaryMenuShowing());
        assertEquals(0f, contentFrame(activity).getTranslationX(), 0.01f);
    }

    /**
     * Sends a down at fromX, then ten evenly spaced moves 100 ms apart, then an up at toX, all at
     * height y and all with the same down time t. For example, going from 240 to 475 moves 23.5
     * pixels per step.
     */
    private static void drag(View target, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            float x = fromX + (toX - fromX) * i / steps;
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + (steps + 1) * 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void draggingFollowsTouchModeAndSlidingEnabled() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        SlidingMenu menu = activity.getSlidingMenu();
        settle();
        int width = menu.getWidth();

        // Margin mode (the default): a drag from the middle does nothing.
        drag(menu, width / 2f, width - 5, 100);
        assertFalse(menu.isMenuShowing());

        // Fullscreen touch mode accepts a drag from anywhere. Starting 100 pixels left of the
        // middle and ending 5 pixels from the right edge carries the menu far enough to open.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        drag(menu, width / 2f - 100, width - 5, 100);
        assertTrue(menu.isMenuShowing());
        settle();

        // A tap on the visible strip of content closes the menu.
        long t = SystemClock.uptimeMillis();
        // width - 20 lies inside the rightmost 60 pixels, which is the strip of content the behind
        // offset leaves visible while the menu is open.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 20, 100, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width - 20, 100, 0));
        assertFalse(menu.isMenuShowing());
        settle();

        // With sliding off, the same drag is ignored, but showMenu still opens the menu from code.
        menu.setSlidingEnabled(false);
        drag(menu, width / 2f - 100, width - 5, 100);
        assertFalse(menu.isMenuShowing());
        activity.showMenu();
        assertTrue(menu.isMenuShowing());
    }
}
