/*
 * Shows one message bar at a time over an activity's content. show() appends to a static queue,
 * and showNext() adds the head's view with addContentView and posts its removal on a main-thread
 * handler after its duration. The message on screen stays at the head of the queue until that
 * removal, which then drops it and calls showNext() for the next one. Queued messages whose
 * activity is finishing are dropped unshown.
 */
package ralrano.core.appmsg;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;

import ralrano.core.R;

/**
 * A short message bar laid over the top (or another edge) of an activity's content for a while,
 * like a toast that belongs to the screen. Messages shown while another is up wait their turn.
 * Made through MsgHelper.
 */
public class AppMsg {

    /**
     * Display times in milliseconds, as handed to postDelayed.
     */
    static final int LENGTH_SHORT = 3000;
    static final int LENGTH_LONG = 5000;

    /** Red bar, shown longer: input errors and a missing network. */
    public static final Style STYLE_ALERT = new Style(LENGTH_LONG, R.color.appmsg_alert_color);
    /** Blue bar: information and failures reported by the server. */
    public static final Style STYLE_INFO = new Style(LENGTH_SHORT, R.color.appmsg_info_color);

    /** How long a message stays and the colour of its bar. */
    public static class Style {
        final int duration;
        final int backgroundColorRes;

        Style(int duration, int backgroundColorRes) {
            this.duration = duration;
            this.backgroundColorRes = backgroundColorRes;
        }
    }

    /**
     * The head is the message on screen, or about to be shown. The queue is touched only from
     * show() and the handler's runnables, so show() has to be called on the main thread like any
     * view change.
     */
    private static final LinkedList<AppMsg> sQueue = new LinkedList<AppMsg>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Activity mActivity;
    private final View mView;
    private final int mDuration;
    private final int mGravity;

    AppMsg(Activity activity, CharSequence text, Style style, int duration, int gravity) {
        mActivity = activity;
        mDuration = duration;
        mGravity = gravity;
        // Inflated without a parent; its layout parameters come from addContentView in showNext().
        mView = LayoutInflater.from(activity).inflate(R.layout.appmsg_layout, null);
        TextView textView = (TextView) mView.findViewById(R.id.appmsg_text);
        textView.setText(text);
        mView.setBackgroundResource(style.backgroundColorRes);
    }

    /** Shows the message now, or after the messages already waiting. */
    public void show() {
        // The same instance already waiting or showing is not queued twice.
        if (sQueue.contains(this)) {
            return;
        }
        sQueue.add(this);
        // A queue of one means nothing was on screen, because the shown message stays queued until
        // its time runs out. Otherwise the running removal chain reaches this message in turn.
        if (sQueue.size() == 1) {
            showNext();
        }
    }

    private static void showNext() {
        while (!sQueue.isEmpty()) {
            final AppMsg msg = sQueue.peek();
            // A message whose activity is closing is discarded so it does not hold up the ones
            // behind it.
            if (msg.mActivity.isFinishing()) {
                sQueue.poll();
                continue;
            }
            msg.mActivity.addContentView(msg.mView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, msg.mGravity));
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may already have lost its parent, so it is removed only when it
                    // still has one.
                    if (msg.mView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) msg.mView.getParent()).removeView(msg.mView);
                    }
                    sQueue.remove(msg);
                    showNext();
                }
            }, msg.mDuration);
            // Only the head is shown here; the posted runnable carries the queue on.
            return;
        }
    }
}
