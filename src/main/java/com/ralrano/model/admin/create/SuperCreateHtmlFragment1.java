/*
 * First step of the HTML creation flow: the user types or pastes a web address, can preview it,
 * and then either moves on or returns the address to the calling screen. When the host activity is
 * SuperCreateHtmlPager, the fragment acts as that pager's step 0. In that case Next calls
 * switchToFragment(1), Back asks the pager to confirm giving up, and picking a recorded material
 * is offered. In any other host, both title buttons finish the activity with a result. initViews
 * must run before onResume or onPause, because both use mUrlEdit and mInputManager.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlertInterface;

import org.json.JSONObject;

public class SuperCreateHtmlFragment1 extends Fragment 
		implements View.OnClickListener{
	
	public static final String TAG = SuperCreateHtmlFragment1.class.getSimpleName();

	// views
	private TextView mTitleLeftBtn;
	private TextView mTitleCenterTitle;
	private TextView mTitleRightBtn;

	private TextView mSelectMatrialBtn;
	private EditText mUrlEdit;
	private ImageView mUrlResetBtn;
	private Button mPreviewBtn;

	/**
	 * Used once in initViews to offer the clipboard's first item as the address.
	 */
	private ClipboardManager mClipManager;

	// input Method 
	private InputMethodManager mInputManager;

	/**
	 * Chosen material; when its JSON "url" equals the current address, Next returns this entity
	 * instead of the plain address string.
	 */
	private SuperMatrialEntity mMatrialEntity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with a null parent, so the view is not attached here; the fragment manager adds
		// it to the container itself.
		return inflater.inflate(R.layout.v4_super_create_html_frg1, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Also runs when SuperCreateHtmlPager calls onPause directly while switching steps, so the
		// keyboard is hidden as this step is left.
		mInputManager.hideSoftInputFromWindow(mUrlEdit.getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// SHOW_FORCED raises the keyboard on the URL field; the pager also calls onResume directly
		// when returning to an already added step.
		mUrlEdit.requestFocus();
		mInputManager.showSoftInput(mUrlEdit,
				InputMethodManager.SHOW_FORCED);
	}

	protected void initViews() {
		mClipManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		mTitleLeftBtn = ((TextView)getView().findViewById(R.id.titlebar_left_btn));
		mTitleCenterTitle = ((TextView)getView().findViewById(R.id.titlebar_center_title));
		mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);

		mSelectMatrialBtn = (TextView) getView().findViewById(R.id.select_from_matrial_btn);

		mUrlEdit = (EditText) getView().findViewById(R.id.html_url_edit);
		mUrlResetBtn = (ImageView) getView().findViewById(R.id.html_url_reset);
		mPreviewBtn = (Button) getView().findViewById(R.id.html_preview_btn);

		// set underline text
		String htmlTxt = "<u>" + getString(ralrano.core.R.string.super_create_matrial_from_record) + "</u>";
		
		mSelectMatrialBtn.setText(Html.fromHtml(htmlTxt));
		
		if(isCreateLightApp()) {
			mTitleCenterTitle.setText(ralrano.core.R.string.super_create_lightapp);
			mUrlEdit.setHint(ralrano.core.R.string.super_create_lightapp_hint);
			// Only light-app mode sets the right button's text and shows the material picker; the
			// other mode keeps the layout's text for the right button.
			mTitleRightBtn.setText(ralrano.core.R.string.super_create_next);
			
			mSelectMatrialBtn.setVisibility(View.VISIBLE);
		} else {
			mTitleCenterTitle.setText(ralrano.core.R.string.super_create_course);
			mUrlEdit.setHint(ralrano.core.R.string.super_create_html_hint);
			
			mSelectMatrialBtn.setVisibility(View.GONE);
		}
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mSelectMatrialBtn.setOnClickListener(this);
		mPreviewBtn.setOnClickListener(this);
		mUrlResetBtn.setOnClickListener(this);
		
		mUrlEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The reset icon is shown only while there is text to clear.
				if(s.length() > 0){
					mUrlResetBtn.setVisibility(View.VISIBLE);
				} else {
					mUrlResetBtn.setVisibility(View.GONE);
				}
				// Preview and the title's right button share one enabled state, taken directly
				// from GKUtils.isInvalidURL on the current text, so both switch together on every
				// edit.
				boolean enabled = GKUtils.isInvalidURL(s.toString());
				mPreviewBtn.setEnabled(enabled);
				mTitleRightBtn.setEnabled(enabled);
			}
		});
		
		// Offers the clipboard's first item in a two-button alert. If that item has no text,
		// getText() is null, and the catch below logs the error and skips the offer.
		if(mClipManager.hasPrimaryClip()) {
			try {
				ClipData clipData = mClipManager.getPrimaryClip();
				if(clipData != null && clipData.getItemCount() > 0) {
					String content = clipData.getItemAt(0).getText().toString();
					if(!GeneralTools.isEmpty(content) && 
							GKUtils.isInvalidURL(content)) {
						AlertHelper.show2BAlert(getActivity(), 
								content, 
								new MPSAlertInterface.PositiveClickListener() {

									@Override
									public void onPositiveClick(Dialog dialog) {
										dialog.dismiss();
										// setText fires the TextWatcher above, so the reset icon
										// and button states update; the cursor is then moved to
										// the end.
										mUrlEdit.setText(content);
										mUrlEdit.setSelection(content.length());
									}
								}, 
								null, 
								null, 
								null, 
								Integer.valueOf(ralrano.core.R.string.clipboard_title));
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean isCreateLightApp() {
		// Light-app mode depends only on the host activity's type; a detached fragment (null
		// activity) counts as the other mode.
		return getActivity() != null && (getActivity() instanceof SuperCreateHtmlPager);
	}
	
	public String getUrlAddress() {
		String rslt = mUrlEdit.getText().toString();
		if(rslt != null) {
			rslt = rslt.trim();
			if(!rslt.startsWith("http") && !rslt.startsWith("https")) {
				rslt = "http://" + rslt;
			}
		}
		return rslt;
	}

	/**
	 * Compares against the normalized address. A missing entity or unparsable JSON yields false,
	 * and a missing "url" gives "", which never matches because getUrlAddress never returns an
	 * empty string.
	 */
	private boolean isHTMLMatrialSource() {
		boolean rslt = false;
		
		if(mMatrialEntity != null) {
			try {
				String htmlUrl = new JSONObject(mMatrialEntity.getMatrialJson()).optString("url");					
				if(htmlUrl.equals(getUrlAddress())) {
					rslt = true;
				}
			} catch(Exception e) {
				e.printStackTrace();				
			}
		}
		
		return rslt;
	}
	
	/**
	 * Goes through setText, so the TextWatcher refreshes the reset icon and button states as if
	 * the user had typed.
	 */
	public void setMatrialHtmlUrl(String url) {
		mUrlEdit.setText(url);
	}
	
	@Override
	public void onClick(View v) {
		
		// Ignores taps that GKUtils reports as too close to the previous one, so one double tap
		// cannot finish or start activities twice.
		if(GKUtils.isFastDoubleClick() ) {
			return;
		}
		
		if(v == mTitleLeftBtn) {
			if(isCreateLightApp()) {
				((SuperCreateHtmlPager)getActivity()).showGiveupCreateDialog();
			} else {
				// Outside the pager, Back still reports RESULT_OK, but with an empty intent, so
				// the caller gets no address.
				Intent intent = new Intent();
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();					
			}
		} 
		
		else if(v == mTitleRightBtn) {
			if(isCreateLightApp()) {
				((SuperCreateHtmlPager)getActivity()).switchToFragment(1);				
			} else {
				Intent intent = new Intent();
				
				// The result carries either "html_matrial" (the parcelable entity) or
				// "html_address" (the normalized string), never both.
				if(isHTMLMatrialSource()) {							
					intent.putExtra("html_matrial", mMatrialEntity);					
				} else {
					intent.putExtra("html_address", getUrlAddress() );
				}
				
				getActivity().setResult(Activity.RESULT_OK, intent);
	            getActivity().finish();	            
			}
		} 
		
		// url edit reset 
		else if(v == mUrlResetBtn) {			
			// Clearing fires the TextWatcher, which hides the reset icon and recomputes the
			// enabled state for empty text.
			mUrlEdit.setText(null);
		}
		
		// select from matrial
		else if(v == mSelectMatrialBtn) {
			
			Intent intent = new Intent(getActivity(), SuperCreateAddHtmlMatrialPager.class);
			// Started from the activity, not the fragment, so the result reaches
			// SuperCreateHtmlPager.onActivityResult under HTML_MATRIAL_CODE, which calls
			// setMatrialHtmlUrl.
			getActivity().startActivityForResult(intent, SuperCreateHtmlPager.HTML_MATRIAL_CODE);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		}
		
		// preview html
		else if(v == mPreviewBtn) {
			
			Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
			// Previews the normalized address with sharing turned off in the preview screen.
			intent.putExtra("html_url", getUrlAddress());
			intent.putExtra("html_shareable", false);
			
			startActivity(intent);
			
		}
	}
	
	

}
