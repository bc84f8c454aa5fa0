/*
 * Callback that receives the share dialog whose close button was pressed.
 */
package ralrano.core.share;

import android.app.Dialog;

/**
 * Told when the user closes a share dialog with its close button. The listener decides how the
 * dialog goes away; without one the dialog dismisses itself.
 */
public interface OnDialogCloseListener {

    void onClose(Dialog dialog);
}
