/*
 * A one-button alert built only through its Builder. The setters collect the title, the message
 * and the positive button's text and listener. create() binds them into a fresh dialog and hides
 * the negative button.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * Alert with a title, a message and one (positive) button.
 */
public class MPSAlert1BDialog extends MPSAlertBaseDialog {

    /**
     * Private, so dialogs come only from Builder.create().
     */
    private MPSAlert1BDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private MPSAlertInterface.PositiveClickListener mPositiveListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleResId) {
            mTitle = mContext.getText(titleResId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageResId) {
            mMessage = mContext.getText(messageResId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        /**
         * The listener receives the dialog and then has to dismiss it itself; a null listener
         * makes the button dismiss.
         */
        public Builder setOnPositiveClickListener(int textResId, MPSAlertInterface.PositiveClickListener listener) {
            mPositiveText = mContext.getText(textResId);
            mPositiveListener = listener;
            return this;
        }

        public MPSAlert1BDialog create() {
            // Each call makes a new dialog, so one builder can produce several.
            MPSAlert1BDialog dialog = new MPSAlert1BDialog(mContext);
            dialog.bindTitle(mTitle);
            // Gravity 0 keeps the layout's centred message; a null message hides the message area.
            dialog.bindMessage(mMessage, 0);
            dialog.bindPositive(mPositiveText, mPositiveListener);
            dialog.hideNegative();
            return dialog;
        }
    }
}
