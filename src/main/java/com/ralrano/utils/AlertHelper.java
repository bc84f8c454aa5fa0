/*
 * Each method fills an MPS builder from its arguments, then creates, shows and returns the dialog,
 * so a caller can keep it and dismiss it later. The Object parameters are sorted by runtime type:
 * an Integer goes to the resource-id setter, a CharSequence to the text setter, and anything else
 * is left out.
 */
package com.ralrano.utils;

import android.content.Context;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

/**
 * Shows the one- and two-button alerts in one call. The message and the title may be a string
 * resource id (int or Integer) or the text itself; an empty or null title leaves the title out.
 * A button label is a string resource id, null for the usual confirm / cancel label. A null
 * listener makes its button just close the dialog.
 */
public class AlertHelper {

    private AlertHelper() {
    }

    public static MPSAlert1BDialog show1BAlert(Context context, Object message,
            MPSAlertInterface.PositiveClickListener positiveListener, Integer positiveTextResId,
            Object title) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        // An int argument arrives boxed as an Integer through the Object parameter, so it takes
        // this branch. A String takes the text branch, and "" or null sets no title.
        if (title instanceof Integer) {
            builder.setTitle((Integer) title);
        } else if (hasText(title)) {
            builder.setTitle((CharSequence) title);
        }
        if (message instanceof Integer) {
            builder.setMessage((Integer) message);
        } else if (message instanceof CharSequence) {
            builder.setMessage((CharSequence) message);
        }
        // A null label id falls back to the shared confirm label; the listener is passed as given,
        // null included.
        builder.setOnPositiveClickListener(positiveTextResId != null ? positiveTextResId
                : ralrano.core.R.string.dialog_btn_confirm, positiveListener);
        MPSAlert1BDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static MPSAlert2BDialog show2BAlert(Context context, Object message,
            MPSAlertInterface.PositiveClickListener positiveListener, Integer positiveTextResId,
            MPSAlertInterface.NegativeClickListener negativeListener, Integer negativeTextResId,
            Object title) {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
        if (title instanceof Integer) {
            builder.setTitle((Integer) title);
        } else if (hasText(title)) {
            builder.setTitle((CharSequence) title);
        }
        if (message instanceof Integer) {
            builder.setMessage((Integer) message);
        } else if (message instanceof CharSequence) {
            builder.setMessage((CharSequence) message);
        }
        builder.setOnPositiveClickListener(positiveTextResId != null ? positiveTextResId
                : ralrano.core.R.string.dialog_btn_confirm, positiveListener);
        // The negative button is always set, so the two-button dialog always has both buttons.
        builder.setOnNegativeClickListener(negativeTextResId != null ? negativeTextResId
                : ralrano.core.R.string.dialog_btn_cancel, negativeListener);
        MPSAlert2BDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static boolean hasText(Object text) {
        // Only a CharSequence with length above zero counts, so a String of blanks still counts as
        // text.
        return text instanceof CharSequence && ((CharSequence) text).length() > 0;
    }
}
