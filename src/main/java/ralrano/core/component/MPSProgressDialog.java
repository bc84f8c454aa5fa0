/*
 * Builds a themed progress dialog from a layout. The constructor finds the bar and tip views,
 * sizes the window and passes the platform cancel event on to the caller's listener. While the
 * dialog is shown, callers push values with setMax, setProgress and setProgressTip, in any order.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

/**
 * Modal dialog with a horizontal progress bar and a tip line under it (e.g. "45%"), used while
 * uploading. A cancelable one may be closed with the back key and reports the cancel.
 */
public class MPSProgressDialog extends Dialog {

    /** Told when the user cancels the progress dialog. */
    public interface OnDialogCancelListener {
        void onCancel();
    }

    private ProgressBar mProgressBar;
    private TextView mProgressTip;

    public MPSProgressDialog(Context context, boolean cancelable, final OnDialogCancelListener listener) {
        super(context, R.style.MPS_AlertDialogTheme);
        setContentView(R.layout.mps_progress_dialog);
        mProgressBar = (ProgressBar) findViewById(R.id.mps_progress_bar);
        mProgressTip = (TextView) findViewById(R.id.mps_progress_tip);

        Window window = getWindow();
        if (window != null) {
            // The width follows the screen: it is the screen width minus a fixed offset, so a 1080
            // px screen with a 96 px offset gives 984 px. The height wraps the content.
            int offset = context.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
            int width = context.getResources().getDisplayMetrics().widthPixels - offset;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setCancelable(cancelable);
        // Outside touches never close it; only the back key can, and only when cancelable is true.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A null listener is allowed, and the cancel then just closes the dialog.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setMax(int max) {
        mProgressBar.setMax(max);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setProgressTip(String tip) {
        mProgressTip.setText(tip);
    }
}
