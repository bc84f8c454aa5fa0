/*
 * A one-button dialog whose body is the caller's view. Its Builder collects the title, the view
 * and the positive button. create() hides the message, puts the view in the custom area and hides
 * the negative button, and setCustomViewHeight exposes the base's custom area height to callers
 * outside the package.
 */
package ralrano.core.component;

import android.content.Context;
import android.view.View;

/**
 * Dialog showing the caller's view, with an optional title and one (positive) button.
 */
public class MPSCustom1BDialog extends MPSAlertBaseDialog {

    private MPSCustom1BDialog(Context context) {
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

        /**
         * The view is detached from any parent it has when create() binds it.
         */
        public Builder setCustomView(View view) {
            mCustomView = view;
            return this;
        }

        /**
         * The listener gets the dialog and must dismiss it itself; null makes the button only
         * dismiss.
         */
        public Builder setOnPositiveClickListener(int textResId, MPSAlertInterface.PositiveClickListener listener) {
            mPositiveText = mContext.getText(textResId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setOnPositiveClickListener(CharSequence text, MPSAlertInterface.PositiveClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public MPSCustom1BDialog create() {
            MPSCustom1BDialog dialog = new MPSCustom1BDialog(mContext);
            dialog.bindTitle(mTitle);
            // A null message hides the message area before the custom view is bound.
            dialog.bindMessage(null, 0);
            // A null custom view hides the custom area, leaving only the title and the button.
            dialog.bindCustomView(mCustomView);
            dialog.bindPositive(mPositiveText, mPositiveListener);
            dialog.hideNegative();
            return dialog;
        }
    }
}
