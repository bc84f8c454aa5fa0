/*
 * A composite input row for the login screens. The constructor reads the styled attributes, then
 * initViews inflates login_item_editor into this layout and sets the icon, input type, gap line
 * and hint from them. A text watcher keeps the right-hand clear button in step with the input. The
 * setters let each screen recolour the row, swap the icon or label, and read or set the trimmed
 * text.
 */
package ralrano.core.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralrano.core.R;

/**
 * One input row of the login screens: a left icon (or a left label), the input and a clear button
 * on the right that shows while there is text, with a gap line under it. The attributes of
 * R.styleable.LoginItemEditor choose the kind of input (editor_type: 0 user name, 1 password,
 * 2 plain input without icon), the hint (editor_hint) and the gap line (editor_showgap).
 */
public class LoginItemEditor extends RelativeLayout {
    private ImageView mLeftIcon;
    private ImageView mRightIcon;
    private EditText mEditor;
    private TextView mLeftText;
    private View mGapLine;
    private View mEditorParent;

    // 0 = username, 1 = password, 2 = plain input
    private int mEditorType = 0;
    private String mEditorHint = "";
    private boolean mShowGap = true;

    public LoginItemEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes must be read before initViews, which uses them; the array is recycled
        // once the values are copied.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoginItemEditor);
        // This is null when the hint attribute is absent; initViews treats that like an empty
        // hint.
        mEditorHint = ta.getString(R.styleable.LoginItemEditor_editor_hint);
        mEditorType = ta.getInt(R.styleable.LoginItemEditor_editor_type, 0);
        mShowGap = ta.getBoolean(R.styleable.LoginItemEditor_editor_showgap, true);
        ta.recycle();

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.login_item_editor, this, true);
        mLeftIcon = (ImageView) findViewById(R.id.login_left_icon);
        mRightIcon = (ImageView) findViewById(R.id.login_right_icon);
        mLeftText = (TextView) findViewById(R.id.login_left_text);
        mEditor = (EditText) findViewById(R.id.login_input);
        mGapLine = findViewById(R.id.login_editor_gapline);
        mEditorParent = findViewById(R.id.login_ll);

        // Type values other than 0, 1 and 2 keep whatever icon and input type the layout gives.
        if (mEditorType == 0) {
            mLeftIcon.setImageResource(R.drawable.login_username_icon);
        } else if (mEditorType == 1) {
            mLeftIcon.setImageResource(R.drawable.login_password_icon);
            mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // A password input type switches to a monospace font; keep the default one.
            mEditor.setTypeface(Typeface.DEFAULT);
        } else if (mEditorType == 2) {
            mLeftIcon.setVisibility(View.GONE);
            // With no icon the input gets a left padding of 8 raw pixels, not dip, and the other
            // sides become 0.
            mEditor.setPadding(8, 0, 0, 0);
        }

        mGapLine.setVisibility(mShowGap ? View.VISIBLE : View.GONE);

        // An absent hint clears any hint the layout set.
        if (!TextUtils.isEmpty(mEditorHint)) {
            mEditor.setHint(mEditorHint);
        } else {
            mEditor.setHint("");
        }

        // The clear button shows only while the input holds text.
        mRightIcon.setVisibility(View.GONE);
        // The watcher runs for typing, setContent and the clear button alike, since each one
        // changes the Editable.
        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    mRightIcon.setVisibility(View.VISIBLE);
                } else {
                    mRightIcon.setVisibility(View.GONE);
                }
            }
        });

        mRightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides this button again.
                mEditor.setText("");
            }
        });
    }

    /**
     * The left label is separate from the icon; this call does not touch the icon.
     */
    public void setTextVisibility(boolean visible) {
        mLeftText.setVisibility(visible ? VISIBLE : GONE);
    }

    /** White input text and hint, with a half-white gap line. */
    public void setCFETCGapLineOrHint(String promptStr) {
        mGapLine.setBackgroundColor(Color.parseColor("#80ffffff"));
        mEditor.setTextColor(Color.WHITE);
        mEditor.setHint(promptStr);
        mEditor.setHintTextColor(Color.WHITE);
    }

    /** The argument is a colour value (e.g. Color.WHITE), used for both the hint and the text. */
    public void setEditorHintAndInputColor(int color) {
        mEditor.setHintTextColor(color);
        mEditor.setTextColor(color);
    }

    /** White gap line and text, half-white hint. */
    public void setVWGapLineOrHint() {
        mGapLine.setBackgroundColor(Color.parseColor("#ffffff"));
        mEditor.setTextColor(Color.WHITE);
        mEditor.setHintTextColor(Color.parseColor("#80ffffff"));
    }

    public void setIconVisibility(boolean visible) {
        if (visible) {
            mLeftIcon.setVisibility(View.VISIBLE);
        } else {
            mLeftIcon.setVisibility(View.GONE);
            // Same 8-pixel left padding that editor_type 2 gives when the icon is gone.
            mEditor.setPadding(8, 0, 0, 0);
        }
    }

    /** Background of the whole input row. */
    public void setEditBackgroudRes(int resId) {
        mEditorParent.setBackgroundResource(resId);
    }

    /** Background (colour or drawable resource) of the gap line. */
    public void setEditGpLineColor(int resId) {
        mGapLine.setBackgroundResource(resId);
    }

    public void setIconRes(int resId) {
        mLeftIcon.setImageResource(resId);
    }

    public void setLeftText(int textResId) {
        mLeftText.setText(textResId);
    }

    public void setGapLineVisibility(boolean visible) {
        mGapLine.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 获取当前输入框的内容
     *
     * @return the trimmed input
     */
    public String getContent() {
        // Surrounding spaces are dropped, so input of only spaces reads as an empty string.
        return (mEditor == null ? null : mEditor.getText().toString().trim());
    }

    /**
     * 设置输入框的显示内容
     *
     * @param content null clears the input
     */
    public void setContent(String content) {
        // Setting text also runs the watcher, which shows the clear button for non-empty content.
        mEditor.setText(content == null ? "" : content);
    }
}
