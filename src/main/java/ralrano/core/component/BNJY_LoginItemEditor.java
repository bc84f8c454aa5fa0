/*
 * A login form row that inflates a layout holding a left icon, a left label, a text field, a right
 * icon and a divider line, then styles them from XML attributes or from defaults. Both
 * constructors set the type, hint and divider flag before calling initViews, which reads those
 * fields, so they must be assigned first. The right icon is shown and clears the field when
 * tapped. Public setters restyle the children after construction, and getContent and setContent
 * read and write the text.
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

public class BNJY_LoginItemEditor extends RelativeLayout {
	private ImageView mLeftIcon;
	private ImageView mRightIcon;
	private EditText mEditor;
	private TextView mLeftText;
	private View mGapLine;
	private View mEditorParent;

	// 0 = username, 1 = password, 2 = plain input
	private int mEditorType = 0;
	/**
	 * Defaults to empty, but the attribute read can replace it with null when editor_hint is
	 * unset; initViews treats null and empty alike.
	 */
	private String mEditorHint = "";
	private boolean mShowGap;

	/**
	 * Without attributes, the type stays 0 (username), the hint stays empty and mShowGap stays
	 * false.
	 */
	public BNJY_LoginItemEditor(Context context) {
		super(context);

		initViews(context);
	}

	public BNJY_LoginItemEditor(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read before initViews because it branches on mEditorType and mEditorHint;
		// recycle releases the TypedArray once the values are copied out.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.LoginItemEditor);
		mEditorHint = ta.getString(R.styleable.LoginItemEditor_editor_hint);
		mEditorType = ta.getInt(R.styleable.LoginItemEditor_editor_type,
				0);
		mShowGap = ta.getBoolean(R.styleable.LoginItemEditor_editor_showgap,
				true);
		ta.recycle();

		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the attached root makes the layout's views children of this row,
		// so the findViewById calls below find them.
		inflater.inflate(R.layout.login_item_editor, this, true);
		mLeftIcon = (ImageView) findViewById(R.id.login_left_icon);
		mRightIcon = (ImageView) findViewById(R.id.login_right_icon);
		
		mRightIcon.setVisibility(View.VISIBLE);
		
		mLeftText = (TextView) findViewById(R.id.login_left_text);
		mEditor = (EditText) findViewById(R.id.login_input);
		
		mGapLine = findViewById(R.id.login_editor_gapline);
		mEditorParent = findViewById(R.id.login_ll);


		// Type 1 masks the text as a password and then sets the default typeface; type 2 hides the
		// left icon and indents the text by 8 pixels instead. Any value outside 0 to 2 keeps the
		// layout's own settings.
		if (mEditorType == 0) {
			mLeftIcon.setImageResource(R.drawable.login_username_icon);
			mRightIcon.setImageResource(R.drawable.bnjy_login_username_icon);
		} else if (mEditorType == 1) {
			mLeftIcon.setImageResource(R.drawable.login_password_icon);
			mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
			mEditor.setTypeface(Typeface.DEFAULT);
			mRightIcon.setImageResource(R.drawable.bnjy_login_password_icon);
		} else if(mEditorType==2){
			mLeftIcon.setVisibility(View.GONE);
			mEditor.setPadding(8, 0, 0, 0);
		}

		if (mShowGap) {
			mGapLine.setVisibility(View.GONE);
		} else {
			mGapLine.setVisibility(View.GONE);
		}
	
		
		// A null or empty hint both end up as an empty hint.
		if (!TextUtils.isEmpty(mEditorHint)) {
			mEditor.setHint(mEditorHint);
		} else {
			mEditor.setHint("");
		}

		mEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					if (s.length() > 0) {
						mRightIcon.setVisibility(View.VISIBLE);
					} else {
						mRightIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// Tapping the right icon empties the field, which also fires the text watcher above.
		mRightIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditor.setText("");
			}
		});
	}

	/**
	 * Takes a string resource id and also drops all text padding.
	 */
	public void setLeftTextHint(int rid) {
		mEditor.setHint(rid);
		mEditor.setPadding(0, 0, 0, 0);
	}
	
	public void setTextVisibility(boolean visible) {
		if(visible) {
			mLeftText.setVisibility(VISIBLE);
		}else {
			mLeftText.setVisibility(GONE);
		}
	}

	/**
	 * As an ARGB int, -1 is opaque white, so text and hint turn white while the divider turns
	 * half-transparent white.
	 */
	public void setCFETCGapLineOrHint(String promptStr) {
		mGapLine.setBackgroundColor(Color.parseColor("#80ffffff"));  
		mEditor.setTextColor(-1);
		mEditor.setHint(promptStr);
		mEditor.setHintTextColor(-1);
	}
	
	/**
	 * The argument is passed as a color value, not a resource id, to both the hint and the text.
	 */
	public void setEditorHintAndInputColor(int colorRes) {
		mEditor.setHintTextColor(colorRes);
		mEditor.setTextColor(colorRes);
	}
	
	public void setVWGapLineOrHint() {
		mGapLine.setBackgroundColor(Color.parseColor("#ffffff"));
		mEditor.setTextColor(-1);
		mEditor.setHintTextColor(Color.parseColor("#80ffffff"));
	}
	
	/**
	 * Hiding the icon adds the same 8-pixel left padding as type 2, and showing it again does not
	 * remove that padding.
	 */
	public void setIconVisibility(boolean visible) {
		if(visible) {
			mLeftIcon.setVisibility(View.VISIBLE);
		}else { 
			mLeftIcon.setVisibility(View.GONE);
			mEditor.setPadding(8, 0, 0, 0);
		}
	}
	
	public void setEditBackground() {
		mEditor.setBackgroundResource(R.drawable.bnjy_login_input);
	}
	
	/**
	 * Sets the background on the field's parent container, while setEditBackground sets it on the
	 * field itself.
	 */
	public void setEditBackgroudRes(int resId) {
		mEditorParent.setBackgroundResource(resId);
	}

	public void setEditGpLineColor(int resId) {
		mGapLine.setBackgroundResource(resId);
	}	
	
	public void setIconRes(int resId){
		mLeftIcon.setImageResource(resId);
	}

	public void setLeftText(int textResId) {
		mLeftText.setText(textResId);
	}

	public void setGapLineVisibility(boolean visible) {
		if(visible) {
			mGapLine.setVisibility(VISIBLE);
		}else {
			mGapLine.setVisibility(GONE);
		}
	}
	
	/**
	 * 获取当前输入框的内容
	 * 
	 * @return string or null
	 */
	public String getContent() {
		// Leading and trailing spaces are trimmed, so "  abc " yields "abc" and input of only
		// spaces yields an empty string.
		return (mEditor == null ? null : mEditor.getText().toString().trim());
	}

	/**
	 * 设置输入框的显示内容
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		// A null argument is stored as an empty string, so setContent(null) clears the field.
		content = content == null ? "" : content;
		mEditor.setText(content);
	}

}
