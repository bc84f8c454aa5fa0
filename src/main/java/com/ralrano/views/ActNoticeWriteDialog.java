/*
 * Shows a themed dialog with a title, one input and close and done buttons, and hands the typed
 * text to the caller. The title and hint are string resources that are fixed when the dialog is
 * built and applied in onCreate. A text watcher keeps the done button in step with the input, so
 * done only works once something other than whitespace has been typed. Each button calls its
 * listener when one is set and otherwise dismisses the dialog.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

/**
 * Dialog for writing a comment or a feedback: a title, one text input with a hint, a close button
 * and a done button. Done is enabled only while the input holds more than whitespace and hands
 * the typed text to the OnDoneListener; close calls the OnCloseListener. Neither dismisses the
 * dialog itself; the listeners do.
 */
public class ActNoticeWriteDialog extends Dialog {

    public interface OnCloseListener {
        void close(Dialog dialog);
    }

    public interface OnDoneListener {
        /**
         * inputText has already been trimmed and is never empty.
         */
        void done(Dialog dialog, String inputText);
    }

    private final OnCloseListener mCloseListener;
    private final OnDoneListener mDoneListener;
    /**
     * String resource ids, read only once onCreate has inflated the layout.
     */
    private final int mTitleId;
    private final int mHintId;

    private EditText mInput;
    private Button mDoneBtn;

    /**
     * Uses the plain comment title and hint.
     */
    public ActNoticeWriteDialog(Context context, OnCloseListener closeListener, OnDoneListener doneListener) {
        this(context, closeListener, doneListener, R.string.act_notice_write_comment,
                R.string.act_notice_write_comment_hint);
    }

    public ActNoticeWriteDialog(Context context, OnCloseListener closeListener, OnDoneListener doneListener,
            int titleId, int hintId) {
        // Every dialog uses this theme; the two-argument constructor only changes the title and
        // the hint.
        super(context, R.style.MPS_AlertDialogTheme);
        mCloseListener = closeListener;
        mDoneListener = doneListener;
        mTitleId = titleId;
        mHintId = hintId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_write_dialog);
        if (getWindow() != null) {
            // Stretches the dialog to the full screen width, with a height that wraps the content.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Opens with the keyboard up, ready for typing.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        TextView title = (TextView) findViewById(R.id.write_dialog_title);
        mInput = (EditText) findViewById(R.id.write_dialog_input);
        View closeBtn = findViewById(R.id.write_dialog_close);
        mDoneBtn = (Button) findViewById(R.id.write_dialog_done);

        title.setText(mTitleId);
        mInput.setHint(mHintId);
        // The input starts out empty, so done starts disabled until the watcher sees real text.
        mDoneBtn.setEnabled(false);

        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit; for example "   " leaves done disabled, while " a "
                // enables it.
                mDoneBtn.setEnabled(s.toString().trim().length() > 0);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no close listener, the dialog closes itself.
                if (mCloseListener != null) {
                    mCloseListener.close(ActNoticeWriteDialog.this);
                } else {
                    dismiss();
                }
            }
        });

        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming again keeps the listener from ever getting surrounding spaces, and the
                // length check keeps it from getting an empty string even if the button is clicked
                // while the input holds only whitespace.
                String text = mInput.getText().toString().trim();
                if (text.length() == 0) {
                    return;
                }
                // With no done listener, the text is dropped and the dialog just closes.
                if (mDoneListener != null) {
                    mDoneListener.done(ActNoticeWriteDialog.this, text);
                } else {
                    dismiss();
                }
            }
        });
    }
}
