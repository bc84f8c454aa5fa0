/*
 * Two single-method listener types, one per button. The alert and custom dialog builders share
 * them, and the base dialog keeps them until a click.
 */
package ralrano.core.component;

import android.app.Dialog;

/**
 * Button callbacks of the MPS alert and custom dialogs. Each callback gets the dialog whose button
 * was pressed; the listener decides whether to dismiss it (a dialog whose button has no listener
 * dismisses itself).
 */
public interface MPSAlertInterface {

    /** Called when the positive button of a dialog is pressed. */
    public interface PositiveClickListener {
        /**
         * The argument is the dialog itself, so one listener can serve several dialogs.
         */
        void onPositiveClick(Dialog dialog);
    }

    /** Called when the negative button of a two-button dialog is pressed. */
    public interface NegativeClickListener {
        void onNegativeClick(Dialog dialog);
    }
}
