/*
 * Keeps "Next" disabled until the trimmed text is non-empty, then hides the keyboard and asks
 * SuperCreateNoticePager to show its second step. The pager reads the text back through
 * getContent.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

/**
 * First step of creating a notice: its text. "Next" is enabled once there is text and goes to the
 * second step; the left button offers to give up. Must be hosted by SuperCreateNoticePager.
 */
public class SuperCreateNoticeFragment1 extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperCreateNoticeFragment1.class.getSimpleName();

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private EditText mContentEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_notice_frg1, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTitleLeftBtn = (TextView) view.findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) view.findViewById(R.id.titlebar_right_btn);
		mContentEdit = (EditText) view.findViewById(R.id.create_content_edit);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		// The button starts disabled because the watcher only reacts to edits.
		mTitleRightBtn.setEnabled(false);
		mContentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text of only spaces counts as empty and keeps the button off.
				mTitleRightBtn.setEnabled(!GeneralTools.isEmpty(s.toString().trim()));
			}
		});
	}

	/**
	 * The notice text, trimmed; null before the view exists.
	 */
	public String getContent() {
		if (mContentEdit == null) {
			return null;
		}
		return mContentEdit.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		// A quick second tap is dropped, so "Next" cannot switch twice.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// The host must be SuperCreateNoticePager. When detached, getActivity is null and the
		// click is ignored.
		SuperCreateNoticePager pager = (SuperCreateNoticePager) getActivity();
		if (pager == null) {
			return;
		}
		if (v == mTitleLeftBtn) {
			pager.showGiveupCreateDialog();
		} else if (v == mTitleRightBtn) {
			InputMethodManager imm = (InputMethodManager) pager.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden so that it does not stay open over the second step.
			imm.hideSoftInputFromWindow(mContentEdit.getWindowToken(), 0);
			pager.switchToFragment(1);
		}
	}
}
