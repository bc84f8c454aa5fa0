/*
 * Drives the dialog builders, the wait and progress dialogs, the badge and the switch widget
 * inside a Robolectric activity, and checks both the views they inflate and the callbacks they
 * fire. Each dialog case runs in the same order: configure a Builder, create(), show(), idle the
 * main looper, then find views by the shared mps_dialog ids and click them. Listener results go
 * into one-element arrays because anonymous classes can only write through final references. setUp
 * builds a fresh activity per test, so no dialog outlives the test that made it.
 */
package ralrano.core.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ralrano.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MPSDialogsTest {

    /**
     * Window owner for every dialog in a test; replaced before each test by setUp.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs shown on it have
        // a live window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs everything queued on the main looper; any show, dismiss or click effect that is posted
     * rather than immediate is only visible to the assertions after this call.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alert1BShowsTextAndCallsPositiveListener() {
        // Captures the exact Dialog handed to the listener so the test can check its identity
        // later.
        final Dialog[] clicked = new Dialog[1];
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(activity);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage("Saved");
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                clicked[0] = dialog;
                // The listener dismisses by itself; together with the case below that keeps
                // showing after a non-dismissing listener, this shows that dismissal is left to
                // the listener.
                dialog.dismiss();
            }
        });
        MPSAlert1BDialog dialog = builder.create();
        dialog.show();
        idle();
        assertTrue(dialog.isShowing());

        assertEquals(activity.getString(R.string.dialog_general_title),
                ((TextView) dialog.findViewById(R.id.mps_dialog_title)).getText().toString());
        assertEquals("Saved", ((TextView) dialog.findViewById(R.id.mps_dialog_message)).getText().toString());
        // A one-button dialog hides the negative button as GONE, so it takes no space in the row.
        assertEquals(View.GONE, dialog.findViewById(R.id.mps_dialog_negative_btn).getVisibility());
        Button positive = (Button) dialog.findViewById(R.id.mps_dialog_positive_btn);
        assertEquals(activity.getString(R.string.dialog_btn_confirm), positive.getText().toString());

        positive.performClick();
        idle();
        // assertSame proves the listener gets the very dialog instance that was shown.
        assertSame(dialog, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonWithoutListenerDismisses() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(activity);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.dialog_general_title2);
        // With a null listener the button is still expected to close the dialog, as asserted after
        // the click.
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        MPSAlert1BDialog dialog = builder.create();
        dialog.show();
        idle();
        dialog.findViewById(R.id.mps_dialog_positive_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alert2BCallsEachListenerAndLeavesDismissToIt() {
        // Index 0 counts positive clicks and index 1 negative clicks.
        final int[] calls = new int[2];
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(activity);
        // The cast selects the CharSequence overload over the resource-id one; a null title is
        // expected to hide the title view entirely.
        builder.setTitle((CharSequence) null);
        builder.setMessage(R.string.dialog_general_title2);
        // A literal label here, where the other cases pass a string resource id.
        builder.setOnPositiveClickListener("Back", new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                calls[0]++;
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                calls[1]++;
                dialog.dismiss();
            }
        });
        MPSAlert2BDialog dialog = builder.create();
        dialog.show();
        idle();
        assertEquals(View.GONE, dialog.findViewById(R.id.mps_dialog_title).getVisibility());
        assertEquals("Back", ((Button) dialog.findViewById(R.id.mps_dialog_positive_btn)).getText().toString());

        dialog.findViewById(R.id.mps_dialog_positive_btn).performClick();
        idle();
        assertEquals(1, calls[0]);
        // The listener did not dismiss, so the dialog stays (e.g. a form that failed validation).
        assertTrue(dialog.isShowing());

        // The negative listener dismisses, so after exactly one call the dialog closes.
        dialog.findViewById(R.id.mps_dialog_negative_btn).performClick();
        idle();
        assertEquals(1, calls[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customDialogsHoldTheCallersViewAndHeight() {
        // A caller-made view that the dialog must reparent into its custom frame, not copy.
        TextView custom = new TextView(activity);
        custom.setText("custom body");
        MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(activity);
        builder.setTitle(R.string.dialog_general_title);
        builder.setCustomView(custom);
        builder.setOnPositiveClickListener(R.string.dialog_btn_finish, null);
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        MPSCustom2BDialog dialog = builder.create();
        dialog.show();
        // Called after show(), once the dialog views exist; the frame's layout params must then
        // carry exactly 300 px.
        dialog.setCustomViewHeight(300);
        idle();
        FrameLayout area = (FrameLayout) dialog.findViewById(R.id.mps_dialog_custom_layout);
        assertSame(area, custom.getParent());
        assertEquals(300, area.getLayoutParams().height);
        // With a custom view the message area is removed from layout.
        assertEquals(View.GONE, dialog.findViewById(R.id.mps_dialog_message_layout).getVisibility());
        dialog.findViewById(R.id.mps_dialog_negative_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());

        MPSCustom1BDialog.Builder oneButton = new MPSCustom1BDialog.Builder(activity);
        // The same TextView is reused; Android throws when adding a view that still has a parent,
        // so this only passes if it was released from the first dialog's frame before being
        // attached here.
        oneButton.setCustomView(custom);
        oneButton.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        MPSCustom1BDialog dialog1 = oneButton.create();
        dialog1.show();
        idle();
        assertSame(dialog1.findViewById(R.id.mps_dialog_custom_layout), custom.getParent());
        // No title was set on this builder, so the title view is GONE.
        assertEquals(View.GONE, dialog1.findViewById(R.id.mps_dialog_title).getVisibility());
        dialog1.dismiss();
    }

    @Test
    public void waitDialogShowsMessageAndReportsCancel() {
        final int[] cancels = new int[1];
        // The listener must count only cancels, which the next steps separate from plain
        // dismissals.
        MPSWaitDialog dialog = new MPSWaitDialog(activity, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        cancels[0]++;
                    }
                });
        dialog.show();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.aq_wait_msg),
                ((TextView) dialog.findViewById(R.id.mps_wait_message)).getText().toString());
        dialog.dismiss();
        idle();
        assertFalse(dialog.isShowing());
        // A plain dismiss() is not a cancel, so the counter stays at 0.
        assertEquals(0, cancels[0]);

        // The same instance is shown again; cancel() closes it and the listener fires exactly
        // once.
        dialog.show();
        dialog.cancel();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, cancels[0]);

        // With a null listener, cancel must still close the dialog without failing.
        MPSWaitDialog plain = new MPSWaitDialog(activity, R.string.aq_wait_msg, false, null);
        plain.show();
        plain.cancel();
        idle();
        assertFalse(plain.isShowing());
    }

    @Test
    public void progressDialogTracksProgress() {
        MPSProgressDialog dialog = new MPSProgressDialog(activity, false, null);
        dialog.show();
        // A ProgressBar clamps progress to its max, so setting the max first keeps progress values
        // above the old maximum from being cut; 50 of 200 fits either way.
        dialog.setMax(200);
        dialog.setProgress(50);
        // The tip is plain caller text; 50 of 200 is 25%, matching the label passed in.
        dialog.setProgressTip("25%");
        idle();
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.mps_progress_bar);
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        assertEquals("25%", ((TextView) dialog.findViewById(R.id.mps_progress_tip)).getText().toString());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badgeWrapsTargetAndHidesAtZero() {
        // Builds root, row, target so the badge has to slip a wrapper in between row and target.
        FrameLayout root = new FrameLayout(activity);
        android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
        root.addView(row);
        TextView target = new TextView(activity);
        row.addView(target);

        BadgeView badge = new BadgeView(activity);
        badge.setBadgeCount(3);
        badge.setTargetView(target);
        // After attaching, target and badge share a new FrameLayout, and that wrapper takes the
        // target's old place inside row.
        assertTrue(target.getParent() instanceof FrameLayout);
        assertSame(target.getParent(), badge.getParent());
        assertSame(row, ((View) target.getParent()).getParent());
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Attaching again reuses the wrapper instead of nesting another.
        badge.setBadgeCount(0);
        badge.setTargetView(target);
        assertSame(row, ((View) target.getParent()).getParent());
        // The wrapper still holds exactly two children, target and badge, so nothing was nested or
        // duplicated.
        assertEquals(2, ((FrameLayout) target.getParent()).getChildCount());
        // A count of 0 hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void switchButtonToggles() {
        // Null attributes: built from code with no XML styling.
        UISwitchButton button = new UISwitchButton(activity, null);
        final boolean[] last = new boolean[] { false };
        button.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                last[0] = isChecked;
            }
        });
        // A click toggles from unchecked to checked and reports true to the listener.
        button.performClick();
        assertTrue(button.isChecked());
        assertTrue(last[0]);
        // A direct setChecked also notifies the listener, which now sees false.
        button.setChecked(false);
        assertFalse(last[0]);
        assertNotNull(button);
    }
}
