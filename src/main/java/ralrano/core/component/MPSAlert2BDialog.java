/*
 * A two-button alert made through its Builder, which adds message gravity and both text and
 * resource overloads for each button. create() binds everything into a new dialog and shows the
 * negative button with its divider.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * Alert with a title, a message and two buttons (negative on the left, positive on the right).
 */
public class MPSAlert2BDialog extends MPSAlertBaseDialog {

    private MPSAlert2BDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        /**
         * Stays zero until setGravity is called, and bindMessage takes zero as keeping the
         * layout's centring.
         */
        private int mGravity;
        private CharSequence mPositiveText;
        private MPSAlertInterface.PositiveClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private MPSAlertInterface.NegativeClickListener mNegativeListener;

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

        /** Gravity of the message text, e.g. Gravity.CENTER_VERTICAL for left-aligned lines. */
        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * Resource text is resolved at once through the builder's context.
         */
        public Builder setOnPositiveClickListener(int textResId, MPSAlertInterface.PositiveClickListener listener) {
            mPositiveText = mContext.getText(textResId);
            mPositiveListener = listener;
            return this;
        }

        /**
         * A null text falls back to the default confirm label when create() binds it.
         */
        public Builder setOnPositiveClickListener(CharSequence text, MPSAlertInterface.PositiveClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setOnNegativeClickListener(int textResId, MPSAlertInterface.NegativeClickListener listener) {
            mNegativeText = mContext.getText(textResId);
            mNegativeListener = listener;
            return this;
        }

        /**
         * A null listener makes the button only dismiss the dialog; a given listener has to
         * dismiss it itself.
         */
        public Builder setOnNegativeClickListener(CharSequence text, MPSAlertInterface.NegativeClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        /**
         * Builder values are read only here, so setters called afterwards affect only later
         * dialogs.
         */
        public MPSAlert2BDialog create() {
            MPSAlert2BDialog dialog = new MPSAlert2BDialog(mContext);
            dialog.bindTitle(mTitle);
            dialog.bindMessage(mMessage, mGravity);
            dialog.bindPositive(mPositiveText, mPositiveListener);
            // bindNegative makes the negative button and divider visible, whatever the layout's
            // default.
            dialog.bindNegative(mNegativeText, mNegativeListener);
            return dialog;
        }
    }
}
