/*
 * Extends EditText with a clear icon drawn to the left of the text whenever the field is not
 * empty. Each change of text shows or hides the icon and tells the OnRemoveListener whether the
 * field is now empty. A touch released near the left edge while text is present clears the field.
 * All three constructors install this behaviour through setEventListener.
 */
package com.android.gikoomlp.phone.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gikoomlp.phone.midh.R;

public class MetroEdit extends EditText {
	private Drawable searchClearIcon;
	private OnRemoveListener listener;
	
	public interface OnRemoveListener{
		public void onRemove(boolean removed);
	}
	
	public void setOnRemoveListener(OnRemoveListener listener){
		this.listener = listener;
	}

	public MetroEdit(Context context) {
		super(context);
		this.setEventListener();
	}


	public MetroEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setEventListener();
	}

	public MetroEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setEventListener();
	}


	private void setEventListener() {
		this.searchClearIcon = this.getResources().getDrawable(R.drawable.metro_edit_remove);
		// The gap between the icon and the text, in pixels, with the dimension rounded down.
		int paddingTextAndIcon = (int)this.getResources().getDimension(R.dimen.metro_edit_padding_text_and_icon);
		this.setCompoundDrawablePadding(paddingTextAndIcon);
		
		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
	            // This runs after every edit, so onRemove(false) is reported on each change that
	            // leaves text, not only when the icon first appears; emptying the field reports
	            // true.
	            if (!TextUtils.isEmpty(s)) {
	                MetroEdit.this.setCompoundDrawablesWithIntrinsicBounds(
	                		searchClearIcon, null, null, null);
	                if(MetroEdit.this.listener != null){
	                	MetroEdit.this.listener.onRemove(false);
	                }
	            } else {
	                MetroEdit.this.setCompoundDrawablesWithIntrinsicBounds(
	                		null, null, null, null);
	                if(MetroEdit.this.listener != null){
	                	MetroEdit.this.listener.onRemove(true);
	                }
	            }				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				
			}
			
		});
		
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	                case MotionEvent.ACTION_UP:
	                	//点击到叉叉
	                	int curX = (int)event.getX();
	                	Log.v("tbp", "curX:" + curX + ",width:" + v.getWidth());
	                	// X is relative to this view, so the test passes for a release within the
	                	// first 26 pixels, where the left icon sits. With empty text the release
	                	// falls through to normal handling.
	                	if (curX < 26 && !TextUtils.isEmpty(MetroEdit.this.getText())) {
	                		// Emptying the text triggers afterTextChanged, which removes the icon
	                		// and reports true to the listener.
	                		MetroEdit.this.setText("");
	                		int cacheInputType = MetroEdit.this.getInputType();
	                		// The release still reaches EditText's own touch handling, but while
	                		// the input type is TYPE_NULL, which tells input methods the field has
	                		// no editable content; the saved type is restored right after.
	                		MetroEdit.this.setInputType(InputType.TYPE_NULL);
	                		MetroEdit.this.onTouchEvent(event);
	                		MetroEdit.this.setInputType(cacheInputType);
	                		// Consuming the event stops the default handling from running a second
	                		// time.
	                		return true;
	                	}
	                	break;
				}
                return false;
			}
		});
	}

}
