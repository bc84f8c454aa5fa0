/*
 * A two-button dialog around the caller's view. The Builder takes the title and the button labels
 * as string resources only. create() binds the title, the custom view and both buttons into a new
 * dialog with the message area hidden, and setCustomViewHeight lets callers outside the package
 * size the custom area.
 */
package ralrano.core.component;

import android.content.Context;
import android.view.View;

/**
 * Dialog showing the caller's view under a title, with two buttons (negative on the left,
 * positive on the right).
 */
public class MPSCustom2BDialog extends MPSAlertBaseDialog {

    private MPSCustom2BDialog(Context context) {
        super(context);
    }

    /** Height of the custom view area in pixels; callers set it after show(). */
    public void setCustomViewHeight(int height) {
        setCustomAreaHeight(height);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private View mCustomView;
        private CharSequence mPositiveText;
        private MPSAlertInterface.PositiveClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private MPSAlertInterface.NegativeClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Only a resource title is offered; without one the title row is hidden.
         */
        public Builder setTitle(int titleResId) {
            mTitle = mContext.getText(titleResId);
            return this;
        }

        public Builder setCustomView(View view) {
            mCustomView = view;
            return this;
        }

        /**
         * The listener gets the dialog and must dismiss it; null makes the button only dismiss.
         */
        public Builder setOnPositiveClickListener(int textResId, MPSAlertInterface.PositiveClickListener listener) {
            mPositiveText = mContext.getText(textResId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setOnNegativeClickListener(int textResId, MPSAlertInterface.NegativeClickListener listener) {
            mNegativeText = mContext.getText(textResId);
            mNegativeListener = listener;
            return this;
        }

        public MPSCustom2BDialog create() {
            MPSCustom2BDialog dialog = new MPSCustom2BDialog(mContext);
            dialog.bindTitle(mTitle);
            // The message area is hidden so the custom view stands in its place.
            dialog.bindMessage(null, 0);
            dialog.bindCustomView(mCustomView);
            dialog.bindPositive(mPositiveText, mPositiveListener);
            // Shows the negative button and its divider next to the positive one.
            dialog.bindNegative(mNegativeText, mNegativeListener);
            return dialog;
        }
    }
}
