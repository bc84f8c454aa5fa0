/*
 * Factory methods that build AppMsg instances, resolving text resources through the activity. None
 * of them shows the message; callers call show() on the result.
 */
package ralrano.core.appmsg;

import android.app.Activity;
import android.view.Gravity;

/**
 * Makes AppMsg message bars: a simple one at the top for its style's time, or one with its own
 * time and place.
 */
public class MsgHelper {

    public static AppMsg createSimpleMsg(Activity activity, int textResId, AppMsg.Style style) {
        return createSimpleMsg(activity, activity.getText(textResId), style);
    }

    public static AppMsg createSimpleMsg(Activity activity, CharSequence text, AppMsg.Style style) {
        // Simple messages take their display time from the style.
        return new AppMsg(activity, text, style, style.duration, Gravity.TOP);
    }

    /** @param duration milliseconds the message stays; @param gravity e.g. Gravity.TOP */
    public static AppMsg createComplexMsg(Activity activity, int textResId, AppMsg.Style style,
            int duration, int gravity) {
        // The given duration overrides the style's, so the style only supplies the bar colour.
        return new AppMsg(activity, activity.getText(textResId), style, duration, gravity);
    }
}
