/*
 * Hosts one SuperCreateMatrialFragment1 for the requested material type, and finishes with the
 * single item that fragment reports through addMatrial. The title follows the type, and only the
 * web-page type shows the search button, which opens SuperCreateHtmlSearchPager. The static
 * mContext points at the running instance from its onCreate until its own onDestroy. Every exit,
 * by pick or by back, uses the same closing animation.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GKUtils;

import java.util.ArrayList;

/**
 * Picks one material from the material library: web pages by default, or the kind named by the
 * "matrial_type" extra (see SuperCreateMatrialFragment1). Web pages can also be searched
 * (SuperCreateHtmlSearchPager, which hands its pick back through mContext). The pick returns
 * RESULT_OK with a one-item "selected_matrials" list of SuperMatrialEntity.
 */
public class SuperCreateAddHtmlMatrialPager extends BaseActivity implements View.OnClickListener,
		SuperCreateMatrialFragment1.OnSelectedMatrialListener {

	public static final String TAG = SuperCreateAddHtmlMatrialPager.class.getSimpleName();

	/**
	 * The open picker, so the search page can hand its pick to it; null when none is open.
	 */
	public static Context mContext;

	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A newer instance overwrites an older one; onDestroy clears the field only while it still
		// points here.
		mContext = this;
		setContentView(R.layout.v4_super_create_add_matrial_pager);

		// A missing extra means TYPE_HTML, and an unknown value also gets the web-page title in
		// the switch below.
		int matrialType = getIntent().getIntExtra("matrial_type", SuperCreateMatrialFragment1.TYPE_HTML);

		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		TextView title = (TextView) findViewById(R.id.matrial_pager_title);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);

		switch (matrialType) {
		case SuperCreateMatrialFragment1.TYPE_VIDEO:
			title.setText(R.string.admin_matrial_video);
			break;
		case SuperCreateMatrialFragment1.TYPE_PDF:
			title.setText(R.string.admin_matrial_pdf);
			break;
		case SuperCreateMatrialFragment1.TYPE_MOBILETASK:
			title.setText(R.string.admin_matrial_mobiletask);
			break;
		default:
			title.setText(R.string.admin_matrial_html);
			break;
		}
		// Only web pages have a search.
		mTitleRightBtn.setVisibility(matrialType == SuperCreateMatrialFragment1.TYPE_HTML ? View.VISIBLE : View.GONE);

		// After a recreation the fragment manager restores the earlier fragment, so adding it
		// again would stack a second list on top.
		if (savedInstanceState == null) {
			Fragment fragment = new SuperCreateMatrialFragment1();
			Bundle args = new Bundle();
			args.putInt("matrial_type", matrialType);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.matrial_content_frame, fragment).commit();
		}
	}

	@Override
	public void addMatrial(SuperMatrialEntity entity) {
		// A null pick is ignored and the picker stays open.
		if (entity == null) {
			return;
		}
		// The result is always a one-element list under "selected_matrials".
		ArrayList<SuperMatrialEntity> matrials = new ArrayList<SuperMatrialEntity>();
		matrials.add(entity);
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selected_matrials", matrials);
		setResult(RESULT_OK, intent);
		finish();
		// Called right after finish, so this closing transition replaces the default one.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onClick(View v) {
		// Taps that isFastDoubleClick flags are dropped, so a quick double tap cannot open the
		// search page twice.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			onBackPressed();
		} else if (v == mTitleRightBtn) {
			startActivity(new Intent(this, SuperCreateHtmlSearchPager.class));
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	@Override
	public void onBackPressed() {
		// Skips the default back handling so the custom exit animation is used; no result is set,
		// so the caller gets RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This guard stops a late onDestroy of an older instance from clearing a newer picker's
		// reference.
		if (mContext == this) {
			mContext = null;
		}
	}
}
