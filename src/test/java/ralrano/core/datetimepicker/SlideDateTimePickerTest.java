/*
 * Opens the slide date-time picker through its Builder on a FragmentActivity, clicks its OK
 * button, and checks what date reaches the listener. The dialog fragment is looked up by tag and
 * its window's decor view is searched for buttons by their visible text. The expected date is the
 * initial date truncated to the minute, and the fragment must be gone afterwards.
 */
package ralrano.core.datetimepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
public class SlideDateTimePickerTest {

    /**
     * Depth-first search that returns the first Button whose text matches exactly, or null.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void okHandsTheInitialDateWithoutSecondsToTheListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Calendar start = Calendar.getInstance();
        // Seconds are set to 17 so the check can show they are dropped; getInstance's current
        // milliseconds remain, so they are cleared later as well.
        start.set(2030, Calendar.MARCH, 4, 15, 42, 17);
        final Date[] result = new Date[1];
        new SlideDateTimePicker.Builder(activity.getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        result[0] = date;
                    }
                })
                .setInitialDate(start.getTime())
                .setIs24HourTime(true)
                .build()
                .show();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SlideDateTimePicker");
        assertNotNull(fragment);
        Dialog dialog = fragment.getDialog();
        View root = dialog.getWindow().getDecorView();
        // In 24-hour mode the time button reads 15:42 with no AM or PM marker.
        assertNotNull(findButton(root, "15:42"));

        // The OK label comes from the platform string, so the lookup matches the running locale.
        findButton(root, activity.getString(android.R.string.ok)).performClick();
        ShadowLooper.idleMainLooper();
        // Truncates the expected value to the minute, matching what the listener should receive.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTime(), result[0]);
        // After OK the fragment is removed from the manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker"));
    }
}
