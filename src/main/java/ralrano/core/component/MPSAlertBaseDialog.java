/*
 * Holds the views of mps_alert_dialog and the package-private bind methods that the subclass
 * builders call in create(). These bind a title, either a message or a custom view, the positive
 * button, and the negative button or hideNegative. The constructor inflates the layout, looks up
 * every view and fixes the window width, so the bind methods work right after construction and
 * before show(). Buttons hand the dialog to their listeners, or dismiss it when there is none.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ralrano.core.R;

/**
 * Shared body of the MPS alert and custom dialogs (layout mps_alert_dialog): a title, a message or
 * a custom view, and one or two buttons. The width is the screen width less
 * mps_alert_dialog_width_offset.
 */
abstract class MPSAlertBaseDialog extends Dialog {

    private TextView mTitleView;
    private View mMessageLayout;
    private TextView mMessageView;
    private FrameLayout mCustomLayout;
    private Button mPositiveBtn;
    private Button mNegativeBtn;
    private View mBtnDivider;

    MPSAlertBaseDialog(Context context) {
        super(context, R.style.MPS_AlertDialogTheme);
        setContentView(R.layout.mps_alert_dialog);
        // Touches outside do not close the dialog, while the back key still cancels it, as Dialog
        // allows by default.
        setCanceledOnTouchOutside(false);

        mTitleView = (TextView) findViewById(R.id.mps_dialog_title);
        mMessageLayout = findViewById(R.id.mps_dialog_message_layout);
        mMessageView = (TextView) findViewById(R.id.mps_dialog_message);
        mCustomLayout = (FrameLayout) findViewById(R.id.mps_dialog_custom_layout);
        mPositiveBtn = (Button) findViewById(R.id.mps_dialog_positive_btn);
        mNegativeBtn = (Button) findViewById(R.id.mps_dialog_negative_btn);
        mBtnDivider = findViewById(R.id.mps_dialog_btn_divider);

        Window window = getWindow();
        if (window != null) {
            // For example, a 1080 px screen with a 120 px offset gives a 960 px dialog. The width
            // is taken once, at construction.
            int offset = context.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
            int width = context.getResources().getDisplayMetrics().widthPixels - offset;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Shows the title, or hides the title row when there is none. */
    void bindTitle(CharSequence title) {
        // Both null and empty titles hide the row.
        if (TextUtils.isEmpty(title)) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(title);
            mTitleView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the message; a gravity of 0 keeps the layout's centred text. */
    void bindMessage(CharSequence message, int gravity) {
        // Only null hides the message; an empty string shows an empty message area.
        if (message == null) {
            mMessageLayout.setVisibility(View.GONE);
            return;
        }
        mMessageView.setText(message);
        if (gravity != 0) {
            mMessageView.setGravity(gravity);
        }
        mMessageLayout.setVisibility(View.VISIBLE);
    }

    /** Puts the caller's view in place of the message. */
    void bindCustomView(View customView) {
        // Any earlier custom view is cleared first, so binding again replaces it.
        mCustomLayout.removeAllViews();
        if (customView == null) {
            mCustomLayout.setVisibility(View.GONE);
            return;
        }
        // A view can have only one parent, so it is detached from any earlier one before being
        // added here.
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        // The custom view takes the message's place.
        mMessageLayout.setVisibility(View.GONE);
        mCustomLayout.addView(customView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCustomLayout.setVisibility(View.VISIBLE);
    }

    /** Sets the height of the custom view area, in pixels. */
    void setCustomAreaHeight(int height) {
        // This relies on the custom area having layout parameters, which inflating it into the
        // layout gives.
        ViewGroup.LayoutParams lp = mCustomLayout.getLayoutParams();
        lp.height = height;
        mCustomLayout.setLayoutParams(lp);
    }

    /**
     * The positive button calls the listener with this dialog; without a listener the button just
     * dismisses the dialog.
     */
    void bindPositive(CharSequence text, final MPSAlertInterface.PositiveClickListener listener) {
        // Without text the button shows the default dialog_btn_confirm string.
        mPositiveBtn.setText(text != null ? text : getContext().getText(R.string.dialog_btn_confirm));
        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open until the listener dismisses it.
                if (listener != null) {
                    listener.onPositiveClick(MPSAlertBaseDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * The negative button calls the listener with this dialog; without a listener the button just
     * dismisses the dialog.
     */
    void bindNegative(CharSequence text, final MPSAlertInterface.NegativeClickListener listener) {
        // Visibility is set here because one-button dialogs hide the same views with hideNegative.
        mNegativeBtn.setText(text != null ? text : getContext().getText(R.string.dialog_btn_cancel));
        mNegativeBtn.setVisibility(View.VISIBLE);
        mBtnDivider.setVisibility(View.VISIBLE);
        mNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegativeClick(MPSAlertBaseDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    /** One-button dialogs hide the negative button and its divider. */
    void hideNegative() {
        mNegativeBtn.setVisibility(View.GONE);
        mBtnDivider.setVisibility(View.GONE);
    }
}
