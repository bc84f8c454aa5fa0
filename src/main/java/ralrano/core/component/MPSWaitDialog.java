/*
 * Sets everything up in the constructor: it inflates the layout, shows the message resource and
 * passes the platform cancel on to the caller's listener. Nothing is set on it afterwards.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import ralrano.core.R;

/**
 * Modal "please wait" dialog: a spinner and a message. A cancelable one may be closed with the
 * back key, and then reports the cancel to its listener (callers cancel their requests there).
 */
public class MPSWaitDialog extends Dialog {

    /** Told when the user cancels the wait dialog. */
    public interface OnDialogCancelListener {
        void onCancel();
    }

    public MPSWaitDialog(Context context, int messageResId, boolean cancelable,
            final OnDialogCancelListener listener) {
        super(context, R.style.MPS_AlertDialogTheme);
        setContentView(R.layout.mps_wait_dialog);
        ((TextView) findViewById(R.id.mps_wait_message)).setText(messageResId);

        setCancelable(cancelable);
        // Outside touches never close it, so a cancel can only come from the back key on a
        // cancelable dialog.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A null listener is allowed and turns the cancel into a plain close.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }
}
