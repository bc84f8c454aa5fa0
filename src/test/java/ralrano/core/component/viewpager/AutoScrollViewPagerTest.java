/*
 * Checks that the auto-scrolling pager turns pages on a timer, wraps from the last page back to
 * the first and stops when told, with a circle indicator tracking it, and that the line indicator
 * sizes itself from its segments. Time is driven only through the main looper clock, so each idle
 * call moves the pager's scheduled work forward by exactly the given milliseconds. The page-change
 * listener is set on the indicator, and page selections are expected to reach it there.
 */
package ralrano.core.component.viewpager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoScrollViewPagerTest {

    /**
     * Minimal adapter whose page objects are the TextViews themselves, which is why
     * isViewFromObject compares identity.
     */
    private static class TextPagerAdapter extends PagerAdapter {
        final List<String> pages = new ArrayList<String>();

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView tv = new TextView(container.getContext());
            tv.setText(pages.get(position));
            // PagerAdapter's contract leaves adding the page view to the container up to the
            // adapter.
            container.addView(tv);
            return tv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Advances the looper clock by ms and runs every message that falls due in that window.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void turnsPagesByIntervalWrapsAndStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        AutoScrollViewPager pager = new AutoScrollViewPager(activity);
        CirclePageIndicator indicator = new CirclePageIndicator(activity);
        root.addView(pager, new LinearLayout.LayoutParams(300, 200));
        root.addView(indicator, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);

        TextPagerAdapter adapter = new TextPagerAdapter();
        adapter.pages.add("a");
        adapter.pages.add("b");
        adapter.pages.add("c");
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        final List<Integer> selected = new ArrayList<Integer>();
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Lets attachment work settle before the page count is read.
        idle(10);
        assertEquals(3, indicator.getPageCount());

        pager.setInterval(1000);
        pager.startAutoScroll();
        // With a 1000 ms interval, nothing has turned by 500 ms.
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        // By 1100 ms the first tick has fired and page 1 is shown, and the indicator follows it.
        idle(600);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.getCurrentPage());
        idle(1000);
        assertEquals(2, pager.getCurrentItem());
        idle(1000);
        // From the last page, index 2, the next tick wraps to 0, giving the recorded selections 1,
        // 2, 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, indicator.getCurrentPage());
        assertEquals("[1, 2, 0]", selected.toString());

        pager.stopAutoScroll();
        // 3000 ms is three intervals; after the stop none of them turns a page.
        idle(3000);
        assertEquals(0, pager.getCurrentItem());

        // The indicator follows the adapter's page count.
        adapter.pages.add("d");
        adapter.notifyDataSetChanged();
        // The indicator re-reads the count once the adapter reports a change.
        assertEquals(4, indicator.getPageCount());
    }

    @Test
    public void lineIndicatorMeasuresItsSegmentsAndStartsAtTheGivenPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        TextPagerAdapter adapter = new TextPagerAdapter();
        adapter.pages.add("a");
        adapter.pages.add("b");
        pager.setAdapter(adapter);
        NewsLinePageIndicator line = new NewsLinePageIndicator(activity);
        // Passing a start page also moves the pager to that page.
        line.setViewPager(pager, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, line.getCurrentPage());
        line.setLineWidth(50f);
        line.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Two pages at 50 each gives 100, so nothing is added between or around the segments in
        // this setup.
        assertEquals(100, line.getMeasuredWidth());
    }
}
