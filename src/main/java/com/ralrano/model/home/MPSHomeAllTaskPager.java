/*
 * Hosts one task-list fragment in a frame, passing it a flag marking it as opened from the home
 * "all" view, and sets the frame's background by the configured app package. When the activity is
 * recreated, onCreate reuses the fragment the fragment manager restored rather than adding a
 * second one. Pressing back finishes the activity with a custom exit animation.
 */
package com.ralrano.model.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;

public class MPSHomeAllTaskPager extends BaseActivity {
	
	private FrameLayout mRootView;
	private MPSTaskFragment mTaskFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainpager_home_all_frame);
		
		mRootView = (FrameLayout)findViewById(R.id.urgent_content_frame);
		// Only these three package values change the background; any other package keeps the
		// layout's default.
		if (AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)) {
			mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_main_bg);
		} else if (AppConfig.getPackage().equals(AppConfig.BCVC_PACKAGE)) {
			mRootView.setBackgroundResource(R.drawable.bcvc_skin_background_default);
		} else if (AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
			mRootView.setBackgroundResource(R.drawable.nuskin_skin_background_default);
		}
		
		android.support.v4.app.FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		// After recreation the manager has already re-attached the old fragment to this frame, so
		// finding it here keeps a duplicate from being stacked on top.
		if (mTaskFragment == null && savedInstanceState != null) {
			mTaskFragment = (MPSTaskFragment) getSupportFragmentManager().findFragmentById(R.id.urgent_content_frame);
		}
		if (mTaskFragment == null) {
			mTaskFragment = new MPSTaskFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("from_home_all", true);
			mTaskFragment.setArguments(bundle);
		}
		if (mTaskFragment.isAdded()) {
			tr.show(mTaskFragment);
		} else {
			tr.add(R.id.urgent_content_frame, mTaskFragment);
		}
		// Allowing state loss lets the commit run even after state was saved, at the cost of the
		// transaction possibly not being restored.
		tr.commitAllowingStateLoss();
		
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so this animation pair replaces the default exit transition.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
