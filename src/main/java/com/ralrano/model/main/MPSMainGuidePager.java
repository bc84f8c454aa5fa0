/*
 * Full-screen guide overlay, drawn over a translucent dark window, that plays labelled hints in
 * two pages. Each hint is a chain of three animations: its icon scales and fades in, its text
 * fades in, then its line fades in, and each step's end listener starts the next. Page one starts
 * at the dashboard or the gei hint, chosen by a stored preference, and continues with search. A
 * touch after page one ends hides it and starts page two, urgent then menu. mAnimPage1 and
 * mAnimPage2 record when each page's last line has finished, and a touch after both closes the
 * screen.
 */
package com.ralrano.model.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class MPSMainGuidePager extends Activity {

	private ImageView mMenuIcon;
	private ImageView mMenuLine;
	private ImageView mMenuText;
	private ImageView mGeiIcon;
	private ImageView mGeiLine;
	private ImageView mGeiText;
	private ImageView mDashIcon;
	private ImageView mDashLine;
	private ImageView mDashText;
	private ImageView mSearchIcon;
	private ImageView mSearchLine;
	private ImageView mSearchText;
	private ImageView mUrgentIcon;
	private ImageView mUrgentLine;
	private ImageView mUrgentText;
	/**
	 * Set by the end listeners when the search line and the menu line finish; onTouchEvent reads
	 * both to decide whether to advance or close.
	 */
	private boolean mAnimPage1 = false;
	private boolean mAnimPage2 = false;
	/**
	 * Read once in onCreate; when true, page one opens with the dashboard hint instead of gei.
	 */
	private boolean mIsDashBoard = false;
	private final boolean mIsVersion4_3 = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0000000")));
		setContentView(R.layout.mainpager_guide_content_frame);
		initViews();
		// The hint texts are images, so the language is chosen by swapping drawables rather than
		// strings.
		if (GeneralTools.isZh(this)) {
			mMenuText.setImageResource(R.drawable.ic_v4_guide_menu_text_cn);
			mGeiText.setImageResource(R.drawable.ic_v4_guide_gei_text_cn);
			mDashText.setImageResource(R.drawable.ic_v4_guide_dashboard_text_cn);
			mSearchText.setImageResource(R.drawable.ic_v4_guide_search_text_cn);
			mUrgentText.setImageResource(R.drawable.ic_v4_guide_urgent_text_cn);
		} else {
			mMenuText.setImageResource(R.drawable.ic_v4_guide_menu_text_en);
			mGeiText.setImageResource(R.drawable.ic_v4_guide_gei_text_en);
			mDashText.setImageResource(R.drawable.ic_v4_guide_dashboard_text_en);
			mSearchText.setImageResource(R.drawable.ic_v4_guide_search_text_en);
			mUrgentText.setImageResource(R.drawable.ic_v4_guide_urgent_text_en);
		}
		mIsDashBoard = Preferences.getBoolean("check_dashboard_permisson", false);
		if (mIsDashBoard) {
			startBeginAnimator(mDashIcon);
		} else {
			startBeginAnimator(mGeiIcon);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches while a chain is still running have no effect. For example, a tap 3 s after
		// start is ignored, because page one takes 5.4 s (two chains of 1400+800+500 ms).
		if (mAnimPage1 && mAnimPage2) {
			finish();
		} else {
			if (mAnimPage1) { // 第一次动画结束后
				if (mIsDashBoard) {
					// This visibility check makes the switch happen once: the first tap hides the
					// group, so later taps before page two ends do nothing.
					if (mDashIcon.getVisibility() != View.INVISIBLE) {
						mGeiIcon.setVisibility(View.INVISIBLE);
						mGeiText.setVisibility(View.INVISIBLE);
						mGeiLine.setVisibility(View.INVISIBLE);
						mDashIcon.setVisibility(View.INVISIBLE);
						mDashText.setVisibility(View.INVISIBLE);
						mDashLine.setVisibility(View.INVISIBLE);
						mSearchIcon.setVisibility(View.INVISIBLE);
						mSearchText.setVisibility(View.INVISIBLE);
						mSearchLine.setVisibility(View.INVISIBLE);
						startBeginAnimator(mUrgentIcon);
					}
				} else {
					if (mGeiIcon.getVisibility() != View.INVISIBLE) {
						mGeiIcon.setVisibility(View.INVISIBLE);
						mGeiText.setVisibility(View.INVISIBLE);
						mGeiLine.setVisibility(View.INVISIBLE);
						mDashIcon.setVisibility(View.INVISIBLE);
						mDashText.setVisibility(View.INVISIBLE);
						mDashLine.setVisibility(View.INVISIBLE);
						mSearchIcon.setVisibility(View.INVISIBLE);
						mSearchText.setVisibility(View.INVISIBLE);
						mSearchLine.setVisibility(View.INVISIBLE);
						startBeginAnimator(mUrgentIcon);
					}
				}
			}
		}
		
		// Every touch is consumed, so taps never reach anything beneath the overlay.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the guide at any point, even mid-animation.
		finish();
	}

	private void initViews() {
		mMenuIcon = (ImageView) findViewById(R.id.guide_menu_icon);
		mMenuLine = (ImageView) findViewById(R.id.guide_menu_line);
		mMenuText = (ImageView) findViewById(R.id.guide_menu_text);
		mGeiIcon = (ImageView) findViewById(R.id.guide_gei_icon);
		mGeiLine = (ImageView) findViewById(R.id.guide_gei_line);
		mGeiText = (ImageView) findViewById(R.id.guide_gei_text);
		mDashIcon = (ImageView) findViewById(R.id.guide_dashboard_icon);
		mDashLine = (ImageView) findViewById(R.id.guide_dashboard_line);
		mDashText = (ImageView) findViewById(R.id.guide_dashboard_text);
		mSearchIcon = (ImageView) findViewById(R.id.guide_search_icon);
		mSearchLine = (ImageView) findViewById(R.id.guide_search_line);
		mSearchText = (ImageView) findViewById(R.id.guide_search_text);
		mUrgentIcon = (ImageView) findViewById(R.id.guide_urgent_icon);
		mUrgentLine = (ImageView) findViewById(R.id.guide_urgent_line);
		mUrgentText = (ImageView) findViewById(R.id.guide_urgent_text);
	}

	
	// 开始动画
	private void startBeginAnimator(final View animView) {

		// The icon grows from zero to full size while fading in over 1400 ms.
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(ObjectAnimator.ofFloat(animView, "scaleX", 0.0f,
				1.0f), ObjectAnimator.ofFloat(animView, "scaleY", 0.0f, 1.0f),
				ObjectAnimator.ofFloat(animView, "alpha", 0.0f, 1.0f));
		animSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Made visible on start so views hidden by the layout or by the page switch appear
				// as they animate.
				animView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation) {
				// Each icon hands off to its own text; any other view ends the chain here.
				if (animView == mGeiIcon) {
					startCenterAnimator(mGeiText);
				} else if (animView == mDashIcon) {
					startCenterAnimator(mDashText);
				} else if (animView == mSearchIcon) {
					startCenterAnimator(mSearchText);
				} else if (animView == mUrgentIcon) {
					startCenterAnimator(mUrgentText);
				} else if (animView == mMenuIcon) {
					startCenterAnimator(mMenuText);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animSet.setDuration(1400).start();
	}

	// 停留动画
	private void startCenterAnimator(final View animView) {
		// The text fades in over 800 ms, then its end listener starts the matching line.
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(ObjectAnimator.ofFloat(animView, "alpha", 0.0f,
				1.0f));
		animSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				animView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation) {
				if (animView == mGeiText) {
					startEndAnimator(mGeiLine);
				} else if (animView == mDashText) {
					startEndAnimator(mDashLine);
				} else if (animView == mSearchText) {
					startEndAnimator(mSearchLine);
				} else if (animView == mUrgentText) {
					startEndAnimator(mUrgentLine);
				} else if (animView == mMenuText) {
					startEndAnimator(mMenuLine);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animSet.setDuration(800).start();
	}

	// 结束动画
	private void startEndAnimator(final View animView) {
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(ObjectAnimator
				.ofFloat(animView, "alpha", 0.0f, 1.0f));
		animSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				animView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation) {
				// Gei and dash both lead to search, so page one reaches the same second hint
				// whichever one started it; urgent leads to menu.
				if (animView == mGeiLine || animView == mDashLine) {
					startBeginAnimator(mSearchIcon);
				} else if (animView == mUrgentLine) {
					startBeginAnimator(mMenuIcon);
				}
				// The last line of each page sets its flag instead of starting another animation,
				// which is what lets the next touch advance or close.
				if (animView == mSearchLine) {
					mAnimPage1 = true;
					
				} else if (animView == mMenuLine) {
					mAnimPage2 = true;
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animSet.setDuration(500).start();
	}
}
