/*
 * Checks the calendar picker's date range and selection by inflating it from the app layout,
 * selecting dates through init and withSelectedDate, and then by tapping a rendered day cell.
 * midnight drops the time fields because selected dates are expected at the start of the day.
 * findDay searches the view tree for a clickable day cell once the list has been measured and laid
 * out by hand.
 */
package ralrano.core.component.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarPickerViewTest {

    /**
     * Clears the time-of-day fields in place and returns the same Calendar, so it can be compared
     * with selected dates expected at midnight.
     */
    private static Calendar midnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The enabled day cell showing the given day of month, searched depth first. */
    private static TextView findDay(View v, String day) {
        // The clickable check skips cells showing the same number that cannot be tapped.
        if (v instanceof TextView && v.isClickable() && day.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findDay(g.getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void selectsInitialDayAndTappedDayWithinRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarPickerView view = (CalendarPickerView) activity.getLayoutInflater()
                .inflate(R.layout.calendar_picker_dialog, null, false);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        view.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());
        assertEquals(midnight(Calendar.getInstance()).getTime(), view.getSelectedDate());
        // A range from today to the same day next year covers this month through the same month
        // next year inclusive, which is 13 month rows.
        assertEquals(13, view.getAdapter().getCount());

        try {
            // The end date is exclusive, so selecting exactly it must throw
            // IllegalArgumentException.
            view.init(new Date(), nextYear.getTime()).withSelectedDate(nextYear.getTime());
            fail("the last day is excluded");
        } catch (IllegalArgumentException expected) {
            // expected
        }
        // The re-init cleared the earlier selection and the rejected date was not stored.
        assertNull(view.getSelectedDate());

        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        // Tap the first day of next month, which is always in range.
        Calendar target = midnight(Calendar.getInstance());
        target.add(Calendar.MONTH, 1);
        target.set(Calendar.DAY_OF_MONTH, 1);
        // Adapter position 1 is next month; scrolling there makes its row one of the list's
        // children.
        view.setSelection(1);
        ShadowLooper.idleMainLooper();
        // An explicit 320 by 2000 measure and layout forces the list to create child views for the
        // visible months.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 2000);
        View month = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            // getChildAt counts only visible children, so adding the first visible position maps a
            // child index back to adapter position 1.
            if (view.getFirstVisiblePosition() + i == 1) {
                month = view.getChildAt(i);
            }
        }
        TextView first = findDay(month, "1");
        first.performClick();
        // The tapped cell yields that day at midnight.
        assertEquals(target.getTime(), view.getSelectedDate());
    }
}
