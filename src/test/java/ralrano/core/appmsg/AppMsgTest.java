/*
 * Shows two AppMsg messages in one activity and advances the main looper to check them. The
 * messages must queue, appear one at a time in the appmsg_text view and disappear once both
 * durations pass. The info message is expected to stay three seconds, and the alert uses its
 * explicit 2000 ms.
 */
package ralrano.core.appmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ralrano.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppMsgTest {

    @Test
    public void messagesShowInTurnAndGoAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MsgHelper.createSimpleMsg(activity, R.string.aq_wait_msg, AppMsg.STYLE_INFO).show();
        MsgHelper.createComplexMsg(activity, R.string.dialog_general_title, AppMsg.STYLE_ALERT, 2000, Gravity.TOP).show();
        // A single idle runs the queued work so far, and only the first message is expected on
        // screen.
        ShadowLooper.idleMainLooper();

        TextView shown = (TextView) activity.findViewById(R.id.appmsg_text);
        assertNotNull(shown);
        assertEquals(activity.getString(R.string.aq_wait_msg), shown.getText().toString());

        // The info message stays three seconds, then the second one takes its place.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        shown = (TextView) activity.findViewById(R.id.appmsg_text);
        assertNotNull(shown);
        assertEquals(activity.getString(R.string.dialog_general_title), shown.getText().toString());

        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // After the second message's 2000 ms the text view is gone from the hierarchy, so
        // findViewById returns null.
        assertNull(activity.findViewById(R.id.appmsg_text));
    }
}
