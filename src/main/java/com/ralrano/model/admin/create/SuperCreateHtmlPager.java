/*
 * Hosts the two-step HTML creation flow. mFragments holds SuperCreateHtmlFragment1 at index 0 and
 * SuperCreateHtmlFragment2 at index 1, tagged STEP_TAG plus that index. A resend intent opens step
 * 1 directly, and mCurrentStepIndex records the visible step across recreation. Switching steps
 * shows one fragment and hides the other, animated by direction, and calls the fragments'
 * onPause/onResume by hand. Results from screens started with ADD_MEMBER_CODE, ADD_TYPE_CODE and
 * HTML_MATRIAL_CODE are routed to the matching step, and the back key always goes through a
 * give-up confirmation.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.modules.SuperMemberEntity;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateHtmlPager extends BaseActivity {
	
	public static final String TAG = SuperCreateHtmlPager.class.getSimpleName();
	// const :
	public static final int ADD_MEMBER_CODE = 0;
	public static final int ADD_TYPE_CODE = 1;
	public static final int HTML_MATRIAL_CODE = 2;
	/**
	 * Tags become "create_html_step_0" and "create_html_step_1", which onCreate uses to find
	 * fragments the manager restored.
	 */
	private static final String STEP_TAG = "create_html_step_";
	private static final String STATE_CURRENT_STEP = "current_step_index";
	
	
	// fragment
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Index into mFragments of the visible step; getFragmentTransaction also compares against it
	 * to pick the animation direction.
	 */
	private int mCurrentStepIndex;
	
	private boolean mIsResend;
	
	private String mResendMaterial;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.v4_super_create_content_pager);
				
		mIsResend = getIntent().getBooleanExtra("html_resend", false);
		mResendMaterial = getIntent().getStringExtra("html_material");
		
		// Reuses fragments the fragment manager restored by tag, so after recreation mFragments
		// holds the live instances; a step never added is still null and is created fresh.
		Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(STEP_TAG + 0);
		Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(STEP_TAG + 1);
		if(fragment1 == null) {
			fragment1 = new SuperCreateHtmlFragment1();
		}
		if(fragment2 == null) {
			fragment2 = new SuperCreateHtmlFragment2();
			Bundle bundle = new Bundle();
			bundle.putBoolean("html_resend", mIsResend);
			bundle.putString("html_material", mResendMaterial);
			// Arguments are set only on a fresh instance; a restored step 1 keeps the arguments it
			// was first given.
			fragment2.setArguments(bundle);
		}
		mFragments.add(fragment1);
		mFragments.add(fragment2);
		
		Fragment fragment = null;
		
		if(mIsResend) {
			fragment = mFragments.get(1);
			mCurrentStepIndex = 1;
		} else {
			fragment = mFragments.get(0);
			mCurrentStepIndex = 0;			
		}
		
		// On recreation the fragment manager has already re-added the visible step, so only the
		// index is restored (falling back to the value computed above) and nothing is added twice.
		if(savedInstanceState != null) {
			mCurrentStepIndex = savedInstanceState.getInt(STATE_CURRENT_STEP, mCurrentStepIndex);
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.create_content_frame, fragment, STEP_TAG + mCurrentStepIndex);
			transaction.commit();
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_STEP, mCurrentStepIndex);
	}

	@Override
	public void onBackPressed() {
		showGiveupCreateDialog();
	}
	
	public void showGiveupCreateDialog() {
		
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title2);
		builder.setMessage(ralrano.core.R.string.super_create_cancel_alert_context);
		// Confirming finishes with the exit animation; the negative button has no listener and
		// only closes the dialog.
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			
			@Override
			public void onPositiveClick(Dialog dialog) {
				SuperCreateHtmlPager.this.finish();
				SuperCreateHtmlPager.this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		
		builder.create().show();
		
	}
	
	/**
	 * The transaction is built before showFragment updates mCurrentStepIndex, so its animation
	 * follows the direction from the old step: going from 0 to 1 uses the forward pair. The
	 * current step's onPause runs before the target is resumed or added.
	 */
	public void switchToFragment(int index) {
		
		Fragment fragment = mFragments.get(index);
		FragmentTransaction transaction = getFragmentTransaction(index);
		
		mFragments.get(mCurrentStepIndex).onPause();
		
		// An added target is resumed by hand; otherwise it is added under its tag, and onResume
		// then comes from the fragment lifecycle.
		if(fragment.isAdded()) {			
			fragment.onResume();			
		} else  {
			transaction.add(R.id.create_content_frame, fragment, STEP_TAG + index);
		} 
 
		showFragment(index);
		transaction.commit();
	}
	
	/**
	 * Commits one transaction per fragment. mCurrentStepIndex changes only after the loop, so
	 * every transaction here gets the same animation direction.
	 */
	private void showFragment(int index) {

		for(int i=0; i<mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			FragmentTransaction transaction = getFragmentTransaction(index);
			if(index == i) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
			transaction.commit();
		}
		
		mCurrentStepIndex = index;			
		
	}
	
	private FragmentTransaction getFragmentTransaction(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// Example: index 1 with current 0 gives right-in/left-out; index 0 with current 1, or an
		// equal index, gives left-in/right-out.
		if(index > mCurrentStepIndex) {
			transaction.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
		} else {
			transaction.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
		}
		
		return transaction;
	}
	
	/**
	 * Returns step 0's normalized address, via SuperCreateHtmlFragment1.getUrlAddress.
	 */
	public String getHtmlAddress() {
		SuperCreateHtmlFragment1 fragment1 = (SuperCreateHtmlFragment1) mFragments.get(0);
		if(fragment1 != null) {
			final String address = fragment1.getUrlAddress();
			return address;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ADD_MEMBER_CODE:
			if(resultCode == Activity.RESULT_OK) {
				try {					
					// Selection mode, count, filter and chosen members are passed unchanged to
					// step 1; a null data intent throws here, and the catch logs it.
					boolean selectAllMode = data.getBooleanExtra("is_select_all_mode", false);					
					int selectAllCount = data.getIntExtra("select_all_mode_count", 0);					
					String selectAllFilterParams = data.getStringExtra("select_all_mode_filter");					
					List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
										
					SuperCreateHtmlFragment2 fragment = (SuperCreateHtmlFragment2) mFragments.get(1);
					if(fragment != null) {
						fragment.setSendToMembers(selectAllMode, selectAllCount, selectAllFilterParams, members);
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case ADD_TYPE_CODE:
			if(resultCode == Activity.RESULT_OK) {
				try {
					// The picked type comes back as a JSON string; a parse failure is logged and
					// step 1 is left unchanged.
					String typeJsonStr = data.getStringExtra("json_obj");					
					try {
						JSONObject typeJson = new JSONObject(typeJsonStr);
						SuperCreateHtmlFragment2 fragment = (SuperCreateHtmlFragment2) mFragments.get(1);
						if(fragment != null) {
							fragment.setTypeValue(typeJson);
						}
					}  catch(Exception e) {
						e.printStackTrace();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case HTML_MATRIAL_CODE:
			if(resultCode == RESULT_OK) {
				try {					
					// Only the first selected material is used; its "url" (empty if absent) is
					// written into step 0's address field.
					final ArrayList<SuperMatrialEntity> matrialEntities = data.getParcelableArrayListExtra("selected_matrials");
					SuperMatrialEntity matrialEntity = null;
					if(matrialEntities != null && matrialEntities.size() > 0) {
						matrialEntity = matrialEntities.get(0);
					}
					
					if(matrialEntity != null) {
						final String htmlUrl = new JSONObject(matrialEntity.getMatrialJson()).optString("url");
						SuperCreateHtmlFragment1 fragment1 = (SuperCreateHtmlFragment1) mFragments.get(0);
						if(fragment1 != null) {
							fragment1.setMatrialHtmlUrl(htmlUrl);
						}
					}															
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		
		// Runs for every request code after routing, including codes not handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
