/*
 * Hosts the history fragment in an activity and sets its root view's background from a theme id.
 * onCreate clears any fragments the manager already holds and adds one history fragment flagged as
 * opened from a task. For one package it applies the stored skin at once. The activity registers
 * itself on a static theme-listener proxy and empties that proxy on destroy.
 */
package com.ralrano.model.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import java.util.List;

public class MPSHistoryPager extends BaseActivity implements OnThemeChangeListener{
	private FrameLayout					mRootView;

	/**
	 * Static proxy shared across instances; each onCreate adds the activity, and onDestroy removes
	 * all listeners, not only this one.
	 */
	static public MPSMonitorProxy listeners = new MPSMonitorProxy(
			OnThemeChangeListener.class);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
		setContentView(R.layout.v4_history_pager);
		listeners.addListener(this);
		mRootView = (FrameLayout)findViewById(R.id.mps_history_content);

		FragmentTransaction tr = getSupportFragmentManager()
				.beginTransaction();
		// Fragments already held by the manager, for example after recreation, are removed so the
		// new one is the only fragment. getFragments may return null.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				tr.remove(fragment);
			}
		}
		MPSHistoryFragment fragment = new MPSHistoryFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("switch_from_task", true);
		fragment.setArguments(bundle);
		tr.add(R.id.mps_history_content, fragment);
		// Allowing state loss lets the transaction go ahead even after state has been saved, at
		// the cost of the change possibly being lost on restore.
		tr.commitAllowingStateLoss();
		if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
			// The stored skin id defaults to 0 when none is saved, and in this package 0 falls to
			// the default background.
			int  skin_id = Preferences.getInt("skin_id",0);
			onThemeChanged(skin_id);
		}
	}

	@Override
	public void onBackPressed() {
		// Back finishes the activity directly instead of going through the default back handling.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the static proxy, which also drops listeners that any other object registered.
		listeners.removeAllListeners();
	}

	@Override
	public void onThemeChanged(int theme) {
		// In the matching package, theme ids 1 to 7 map to drawable names looked up at runtime in
		// the current package, so theme 5 gives "ic_v4_theme_huanan7_main_bg"; any other id,
		// including 0, uses the default background.
		if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())){
			String now_package = AppConfig.getPackage();
			if ( theme == 1){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_main_bg", "drawable", now_package));
			} else if (theme ==2){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_main_bg", "drawable", now_package));
			}else if (theme ==3){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_main_bg", "drawable", now_package));
			}else if (theme ==6){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_main_bg", "drawable", now_package));
			}else if (theme ==5){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_main_bg", "drawable", now_package));
			}else if (theme ==4){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_main_bg", "drawable", now_package));
			}else if (theme ==7){
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_main_bg", "drawable", now_package));
			}else{
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
			}
		}else{
			// Other packages handle only ids 0, 1 and 2; any other id leaves the current
			// background unchanged.
			if (theme == 0){
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
			}else if (theme == 1){
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
			}else if (theme == 2){
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
			}
		}
	}

}
