/*
 * Drives the app's side menu: it binds the menu rows, shows the user's name and avatar from
 * Preferences, and turns each row tap into a content fragment handed to the host MPSMainPager. A
 * tap hides the fragment stored under the static CURRENT_TAG, repaints the row highlights through
 * changeStatus, and finds or creates the target fragment by its tag. It then records the new tag
 * and calls switchFragment, which also sets the sliding menu mode. The same path runs when another
 * component calls changeMenuTab through the static listeners proxy, which also carries task-count,
 * logout and avatar events. Which rows, labels and start tab apply is chosen from
 * AppConfig.getPackage() and AppBuilder.
 */
package com.ralrano.ui.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gikoomlp.phone.EditUserInfoActivity;
import com.android.gikoomlp.phone.fragment.HuaWeiBindClassFragment;
import com.android.gikoomlp.phone.fragment.LearnRecordFragment;
import com.android.gikoomlp.phone.fragment.TaskFragment;
import com.android.gikoomlp.phone.fragment.ZhiLiaoFragment;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.listeners.OnChangeHeadListener;
import com.ralrano.listeners.OnLogoutListener;
import com.ralrano.listeners.OnMenuTabChangedListener;
import com.ralrano.listeners.OnTaskCountChangeListener;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.ui.fragments.FORNET_PluginFragment;
import com.ralrano.oem.ui.fragments.HUAWEI_CourseLibFragment;
import com.ralrano.oem.ui.fragments.HUAWEI_CourseLibHistory;
import com.ralrano.oem.ui.fragments.HUAWEI_PluginFragment;
import com.ralrano.oem.ui.fragments.MIDH_TEIFragment;
import com.ralrano.oem.ui.fragments.YIXIN_TaskCategoryFragment;
import com.ralrano.model.main.MPSMainPager;

import ralrano.core.component.RoundedImageView;

/**
 * Acts as the click handler for every menu row, and as the receiver of the four listener
 * interfaces that the static proxy dispatches.
 */
public class MPSMenuFragment extends Fragment implements OnClickListener,
		OnTaskCountChangeListener, OnMenuTabChangedListener, OnLogoutListener, OnChangeHeadListener {
	public static final String TAG = MPSMenuFragment.class.getSimpleName();

	/**
	 * Tag of the content fragment currently shown. It is static, so every instance shares it.
	 * onClick and changeMenuTab hide the fragment under this tag before showing the next one, and
	 * overwrite it only after a fragment has been chosen.
	 */
	private static String CURRENT_TAG;
	/**
	 * Unlike the other tags this one is a literal, not read from the target class. It is passed to
	 * switchContent and looked up again with findFragmentByTag, so both places must use this exact
	 * string.
	 */
	private static final String NEWS_TAG = "MPSNewsFragment";

	/**
	 * Static fan-out for the four listener interfaces named here. Other components send task
	 * counts, tab changes, logout and avatar changes through it, and it outlives any single
	 * fragment instance.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(
			OnTaskCountChangeListener.class, OnMenuTabChangedListener.class,
			OnLogoutListener.class, OnChangeHeadListener.class);

	/**
	 * Each menu destination is keyed by the TAG of its fragment class. The same string drives
	 * changeStatus, showRightMenu and the findFragmentByTag lookups.
	 */
	private static final String TEI_TAG = TEIFragment.TAG;
	private static final String MIDH_TEI_TAG = MIDH_TEIFragment.TAG;
	private static final String TASK_TAG = TaskFragment.TAG;
	private static final String ZHILIAO_TAG = ZhiLiaoFragment.TAG;
	private static final String HISTORY_TAG = LearnRecordFragment.TAG;
	private static final String PLUGIN_TAG = FORNET_PluginFragment.TAG;
	private static final String HUAWEI_PLUGIN_TAG = HUAWEI_PluginFragment.TAG;
	private static final String BIND_CLASS_TAG = HuaWeiBindClassFragment.TAG;
	private static final String HUAWEI_COURSE_LIB = HUAWEI_CourseLibFragment.TAG;
	private static final String HUAWEI_COURSE_LIB_HISTORY = HUAWEI_CourseLibHistory.TAG;
	private static final String TASK_CATEGORY_TAG = YIXIN_TaskCategoryFragment.TAG;

	private RelativeLayout mTaskBtn;
	private RelativeLayout mZhiliaoBtn;
	private RelativeLayout mHistoryBtn;
	private RelativeLayout mNewsBtn;
	private RelativeLayout mPluginBtn;
	private RelativeLayout mHuaWeiPluginBtn;
	private RelativeLayout mHWZhiliaoBtn;
	private RelativeLayout mBindClassBtn;
	private RelativeLayout mHuaWeiCourseLibBtn;
	private RelativeLayout mHuaWeiLibHistoryBtn;

	private ImageView poweredBy, mTaskIcon, mZhiliaoIcon, mHistoryIcon, mNewsIcon, mPluginIcon, mHuaWeiPluginIcon, mHuaWeiCourseLibIcon, mHuaWeiLibHistoryIcon, mHWZhiliaoIcon;
	private TextView mCompanyUrl, mSurportEmail, mHuaWeiPluginText, mHuaWeiCourseLibText, mHuaWeiLibHistoryText, mPluginText, mTaskText, mZhiliaoText, mHistoryText, mNewsText, mHWZhiliaoText, mBindClassText;
	private View mSurportView;

	private ImageView mBindClassIcon;

	/**
	 * Network avatar. When no icon URL is stored, it is hidden and mHeadPhotoDefault is shown
	 * instead; both views lead into the same branch of onClick.
	 */
	private RoundedImageView mHeadPhoto;
	private TextView mHeadPhotoDefault;
	private TextView mAccountName;
	private TextView mTaskCount;
	/**
	 * Display name: the real name, else the account name, else "#". It also feeds the text avatar
	 * in setUserHeader.
	 */
	private String mShowName;
	private TextView mSurportPhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout root's own layout parameters are not resolved
		// against the container.
		return inflater.inflate(R.layout.mainpager_menu_items, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener handlers write to views that getView() can supply only after onCreateView;
		// initViews binds them right after registration.
		listeners.addListener(this);
		initViews();

	}

	/**
	 * Binds every row, icon and label, wires all rows to onClick, and fills in the name and
	 * avatar. It then applies package-specific setup through AppBuilder and highlights the
	 * starting tab. It reads getView(), so it must run after onCreateView has returned a view.
	 */
	private void initViews() {
		View self = getView();
		mHeadPhoto = (RoundedImageView) self.findViewById(R.id.menu_headphoto);
		mHeadPhotoDefault = (TextView) self.findViewById(R.id.menu_headphoto_default);
		mAccountName = (TextView) self.findViewById(R.id.menu_accountname);
		mTaskCount = (TextView) self.findViewById(R.id.menu_task_count);
		mTaskBtn = (RelativeLayout) self.findViewById(R.id.menu_mytask);
		mZhiliaoBtn = (RelativeLayout) self.findViewById(R.id.menu_zhiliao);
		mHistoryBtn = (RelativeLayout) self.findViewById(R.id.menu_history);
		mNewsBtn = (RelativeLayout) self.findViewById(R.id.menu_news);
		mBindClassBtn = (RelativeLayout) self.findViewById(R.id.bind_class);
		mHWZhiliaoBtn = (RelativeLayout) self.findViewById(R.id.huawei_menu_zhiliao);
		mPluginBtn = (RelativeLayout) self.findViewById(R.id.menu_plugin);
		mHuaWeiPluginBtn = (RelativeLayout) self.findViewById(R.id.menu_huawei_plugin);
		mHuaWeiCourseLibBtn = (RelativeLayout) self.findViewById(R.id.menu_huawei_courselib);
		mHuaWeiLibHistoryBtn = (RelativeLayout) self.findViewById(R.id.menu_huawei_libhistory);

		mTaskIcon = (ImageView) self.findViewById(R.id.mytask_icon);
		mTaskText = (TextView) self.findViewById(R.id.mytask_text);
		mZhiliaoIcon = (ImageView) self.findViewById(R.id.zhiliao_icon);
		mZhiliaoText = (TextView) self.findViewById(R.id.zhiliao_text);
		mHistoryIcon = (ImageView) self.findViewById(R.id.history_icon);
		mHistoryText = (TextView) self.findViewById(R.id.history_text);
		mNewsIcon = (ImageView) self.findViewById(R.id.news_icon);
		mNewsText = (TextView) self.findViewById(R.id.news_text);
		mBindClassIcon = (ImageView) self.findViewById(R.id.bind_class_icon);
		mBindClassText = (TextView) self.findViewById(R.id.bind_class_txt);
		mHWZhiliaoIcon = (ImageView) self.findViewById(R.id.huawei_zhiliao_icon);
		mHWZhiliaoText = (TextView) self.findViewById(R.id.huawei_zhiliao_text);
		mSurportPhone = (TextView)self.findViewById(R.id.email_txt);

		mPluginIcon = (ImageView) self.findViewById(R.id.plugin_icon);
		mPluginText = (TextView) self.findViewById(R.id.plugin_text);
		mHuaWeiPluginIcon = (ImageView) self.findViewById(R.id.huawei_plugin_icon);
		mHuaWeiPluginText = (TextView) self.findViewById(R.id.huawei_plugin_text);
		mHuaWeiCourseLibIcon = (ImageView) self.findViewById(R.id.huawei_courselib_icon);
		mHuaWeiCourseLibText = (TextView) self.findViewById(R.id.huawei_courselib_text);
		mHuaWeiLibHistoryIcon = (ImageView) self.findViewById(R.id.huawei_libhistory_icon);
		mHuaWeiLibHistoryText = (TextView) self.findViewById(R.id.huawei_libhistory_text);

		// All rows share one listener; onClick tells them apart by comparing the view reference,
		// not its id.
		mHeadPhoto.setOnClickListener(this);
		mHeadPhotoDefault.setOnClickListener(this);
		mTaskBtn.setOnClickListener(this);
		mZhiliaoBtn.setOnClickListener(this);
		mHistoryBtn.setOnClickListener(this);
		mNewsBtn.setOnClickListener(this);
		mBindClassBtn.setOnClickListener(this);
		mPluginBtn.setOnClickListener(this);
		mHuaWeiPluginBtn.setOnClickListener(this);
		mHWZhiliaoBtn.setOnClickListener(this);
		mHuaWeiCourseLibBtn.setOnClickListener(this);
		mHuaWeiLibHistoryBtn.setOnClickListener(this);
		
		// Shows 0 until onTaskCountChanged delivers a real count.
		mTaskCount.setText("0");
		String realname = Preferences.getString("real_name", "");
		String accountName = Preferences.getString("account_name", "");
		// Example: real_name empty and account_name "abc" gives "abc"; with both empty, the next
		// line turns it into "#".
		mShowName = !GeneralTools.isEmpty(realname) ? realname : accountName;
		mShowName = GeneralTools.isEmpty(mShowName) ? "#" : mShowName;
		mAccountName.setText(mShowName);
		// The name label stays hidden, but mShowName is still needed by the text avatar.
		mAccountName.setVisibility(View.GONE);
		String headUrl = Preferences.getString("icon", "");
		// Must come after mShowName is set, because the placeholder avatar is drawn from it.
		setUserHeader(headUrl);

		poweredBy = (ImageView) getView().findViewById(R.id.powered_by);
		mCompanyUrl = (TextView) getView().findViewById(R.id.company_url);
		AppBuilder.configLoginPoweredBy(poweredBy, mCompanyUrl, false);
		// Opens a fixed web address in the system browser through ACTION_VIEW; this tap never
		// reaches onClick.
		poweredBy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		mCompanyUrl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.partner.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		// AppBuilder decides per package which of these rows are shown.
		AppBuilder.configMenuItems(mTaskBtn, mZhiliaoBtn, mBindClassBtn, mHistoryBtn, mNewsBtn
				, mHuaWeiPluginBtn, mHWZhiliaoBtn, mHuaWeiCourseLibBtn, mHuaWeiLibHistoryBtn);
		// The plugin row is not passed to configMenuItems. It is handled here instead: visible for
		// two packages, gone for all others.
		if (AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())
				|| AppConfig.MANULA_PACKAGE.equals(AppConfig.getPackage())) {
			mPluginBtn.setVisibility(View.VISIBLE);
		}else{
			mPluginBtn.setVisibility(View.GONE);
		}
		AppBuilder.configMenuItemsName(mTaskText, mZhiliaoText, mHistoryText, mNewsText, mBindClassText);
		// Support contact views are filled in by AppBuilder per package.
		AppBuilder.configSurportEmail(mSurportPhone);
		mSurportEmail = (TextView)getView().findViewById(R.id.email);
		mSurportView = getView().findViewById(R.id.surport_email);
		AppBuilder.configLenovoSurportEmail(mSurportEmail, mSurportView);
		// Start tab: the task-category tab for two packages, the plain task tab otherwise.
		// changeStatus only repaints rows, so this method does not load any content fragment.
		if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE) || AppConfig.getPackage().equals(AppConfig.YIXIN_INVESTING_PACKAGE)) {
			CURRENT_TAG = YIXIN_TaskCategoryFragment.TAG;
		}else{
			CURRENT_TAG = TaskFragment.TAG;
		}
		changeStatus(CURRENT_TAG);
	}
	
	/**
	 * Shows either the network avatar or a text placeholder, never both. A non-empty URL goes to
	 * MPSImageLoader with user_default_icon in all three drawable arguments. An empty URL hides
	 * the image view and lets GeneralTools.showDefaultHeader draw from mShowName, with its flag
	 * false for one package and true for every other.
	 */
	private void setUserHeader(String headUrl) {
		if (!GeneralTools.isEmpty(headUrl)) {
			mHeadPhoto.setVisibility(View.VISIBLE);
			mHeadPhotoDefault.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(headUrl, mHeadPhoto,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon);
		} else {
			mHeadPhoto.setVisibility(View.GONE);
			mHeadPhotoDefault.setVisibility(View.VISIBLE);
			if(AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())){
				GeneralTools.showDefaultHeader(mHeadPhotoDefault, mShowName, false);
			}else{
				GeneralTools.showDefaultHeader(mHeadPhotoDefault, mShowName, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// An avatar tap under either of these two packages opens EditUserInfoActivity. It skips
		// the fragment switch entirely and leaves CURRENT_TAG unchanged.
		if ((v == mHeadPhoto || v == mHeadPhotoDefault)
				&& (AppConfig.CCFA_PACKAGE.equals(AppConfig.getPackage()) ||
						AppConfig.FORNET_SCRET_PACKAGE.equals(AppConfig.getPackage()))) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), EditUserInfoActivity.class);
			startActivity(intent);
		}else {
			// The hide is committed before the target is known, so it runs even when the tapped
			// view matches no branch and fragment stays null.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			Fragment currentFragment = fm.findFragmentByTag(CURRENT_TAG);
			if(currentFragment != null)
				tr.hide(currentFragment);
			tr.commit();

			Fragment fragment = null;
			String tag = null;

			// The avatar branch never calls changeStatus, so the previously highlighted row stays
			// lit. The fragment class depends on whether the package is the MIDH one.
			if (v == mHeadPhoto || v == mHeadPhotoDefault) {
				if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())){
					tag = MIDH_TEI_TAG;
					fragment = fm.findFragmentByTag(MIDH_TEI_TAG);
					if (fragment == null) {
						fragment = new MIDH_TEIFragment();
					}
				}else {
					tag = TEI_TAG;
					fragment = fm.findFragmentByTag(TEI_TAG);
					if (fragment == null) {
						fragment = new TEIFragment();
					}
				}
			} else if (v == mTaskBtn) {
				// The task row opens the category fragment for two packages and the plain task
				// fragment otherwise, matching the start tab chosen in initViews.
				if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE) || AppConfig.getPackage().equals(AppConfig.YIXIN_INVESTING_PACKAGE)) {
					changeStatus(TASK_CATEGORY_TAG);
					tag = TASK_CATEGORY_TAG;
					fragment = fm.findFragmentByTag(TASK_CATEGORY_TAG);
					if (fragment == null) {
						fragment = new YIXIN_TaskCategoryFragment();
					}
				}else {
					changeStatus(TASK_TAG);
					tag = TASK_TAG;
					fragment = fm.findFragmentByTag(TASK_TAG);
					if (fragment == null) {
						fragment = new TaskFragment();
					}
				}
			} else if (v == mZhiliaoBtn) {
				changeStatus(ZHILIAO_TAG);
				tag = ZHILIAO_TAG;
				fragment = fm.findFragmentByTag(ZHILIAO_TAG);
				if (fragment == null) {
					fragment = new ZhiLiaoFragment();
				}
			} else if (v == mHistoryBtn) {
				changeStatus(HISTORY_TAG);
				tag = HISTORY_TAG;
				fragment = fm.findFragmentByTag(HISTORY_TAG);
				if (fragment == null) {
					fragment = new LearnRecordFragment();
				}
			} else if (v == mNewsBtn) {
				changeStatus(NEWS_TAG);
				tag = NEWS_TAG;
				fragment = fm.findFragmentByTag(NEWS_TAG);
				if (fragment == null) {
					fragment = new MPSNewsFragment();
				}
			} else if (v == mBindClassBtn) {
				// This branch always creates a new instance with no lookup, unlike every other
				// branch.
				changeStatus(BIND_CLASS_TAG);
				tag = BIND_CLASS_TAG;
				fragment = new HuaWeiBindClassFragment();
			} else if (v == mHWZhiliaoBtn) {
				changeStatus(ZHILIAO_TAG);
				tag = ZHILIAO_TAG;
				fragment = fm.findFragmentByTag(ZHILIAO_TAG);
				if (fragment == null) {
					fragment = new ZhiLiaoFragment();
				}
			} else if (v == mPluginBtn) {
				changeStatus(PLUGIN_TAG);
				tag = PLUGIN_TAG;
				fragment = fm.findFragmentByTag(PLUGIN_TAG);
				if (fragment == null) {
					fragment = new FORNET_PluginFragment();
				}
			}else if(v == mHuaWeiPluginBtn){
				changeStatus(HUAWEI_PLUGIN_TAG);
				tag = HUAWEI_PLUGIN_TAG;
				fragment = fm.findFragmentByTag(HUAWEI_PLUGIN_TAG);
				if (fragment == null) {
					fragment = new HUAWEI_PluginFragment();
				}
			}else if(v == mHuaWeiCourseLibBtn){
				changeStatus(HUAWEI_COURSE_LIB);
				tag = HUAWEI_COURSE_LIB;
				fragment = fm.findFragmentByTag(HUAWEI_COURSE_LIB);
				if (fragment == null) {
					fragment = new HUAWEI_CourseLibFragment();
				}
			}else if(v == mHuaWeiLibHistoryBtn){
				changeStatus(HUAWEI_COURSE_LIB_HISTORY);
				tag = HUAWEI_COURSE_LIB_HISTORY;
				fragment = fm.findFragmentByTag(HUAWEI_COURSE_LIB_HISTORY);
				if (fragment == null) {
					fragment = new HUAWEI_CourseLibHistory();
				}
			}

			// CURRENT_TAG changes only when a branch produced a fragment.
			if (fragment != null) {
				CURRENT_TAG = tag;
				switchFragment(fragment, tag);
			}
		}
	}

	/**
	 * 切换主界面Fragment
	 * 
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment, String tag) {
		// Does nothing once the fragment is detached. The menu mode and content swap exist only on
		// MPSMainPager, so any other host activity gets no switch at all.
		if (getActivity() == null)
			return;
		// The mode is set from showRightMenu before switchContent runs, so the right menu's
		// availability matches the new content.
		if (getActivity() instanceof MPSMainPager) {
			MPSMainPager mps = (MPSMainPager) getActivity();
			// 2: left and right menus, 0: left menu only
			if(showRightMenu(tag))
				mps.getSlidingMenu().setMode(2);
			else mps.getSlidingMenu().setMode(0);
			mps.switchContent(fragment, tag);
		}
	}

	/**
	 * Repaints every row for the active tag. The matching icon gets its active or pressed drawable
	 * and its label mps_blue; all others get their normal drawable and mps_gray. Some icons use
	 * setImageResource and others setBackgroundResource, and every branch resets each icon with
	 * the same call. A new row must therefore be added to every branch, with its usual call. A tag
	 * with no branch, such as TEI_TAG, leaves the rows as they were.
	 */
	private void changeStatus(String tag) {
		Resources res = getResources();
		// Both task tags share one highlight, since only one task row exists.
		if (TASK_TAG.equals(tag) || TASK_CATEGORY_TAG.equals(tag)) {
			mTaskIcon.setImageResource(R.drawable.menu_task_active);
			mTaskText.setTextColor(res.getColor(R.color.mps_blue));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (ZHILIAO_TAG.equals(tag)) {
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_active);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_blue));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_active);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_blue));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (HISTORY_TAG.equals(tag)) {
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_active);
			mHistoryText.setTextColor(res.getColor(R.color.mps_blue));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (NEWS_TAG.equals(tag)) {
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_active);
			mNewsText.setTextColor(res.getColor(R.color.mps_blue));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (BIND_CLASS_TAG.equals(tag)){
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_pressed);
			mBindClassText.setTextColor(res.getColor(R.color.mps_blue));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (PLUGIN_TAG.equals(tag)){
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_blue));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (HUAWEI_PLUGIN_TAG.equals(tag)){
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_pressed);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_blue));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (HUAWEI_COURSE_LIB.equals(tag)){
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_pressed);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_blue));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_gray));
		} else if (HUAWEI_COURSE_LIB_HISTORY.equals(tag)){
			mTaskIcon.setImageResource(R.drawable.menu_task_normal);
			mTaskText.setTextColor(res.getColor(R.color.mps_gray));
			mZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHWZhiliaoIcon.setBackgroundResource(R.drawable.menu_zhiliao_normal);
			mHWZhiliaoText.setTextColor(res.getColor(R.color.mps_gray));
			mHistoryIcon.setBackgroundResource(R.drawable.menu_history_normal);
			mHistoryText.setTextColor(res.getColor(R.color.mps_gray));
			mNewsIcon.setBackgroundResource(R.drawable.menu_news_normal);
			mNewsText.setTextColor(res.getColor(R.color.mps_gray));
			mBindClassIcon.setImageResource(R.drawable.menu_bind_class_normal);
			mBindClassText.setTextColor(res.getColor(R.color.mps_gray));
			mPluginIcon.setImageResource(R.drawable.menu_plugin_normal);
			mPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiPluginIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiPluginText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiCourseLibIcon.setImageResource(R.drawable.menu_huawei_plugin_icon);
			mHuaWeiCourseLibText.setTextColor(res.getColor(R.color.mps_gray));
			mHuaWeiLibHistoryIcon.setImageResource(R.drawable.menu_huawei_plugin_pressed);
			mHuaWeiLibHistoryText.setTextColor(res.getColor(R.color.mps_blue));
		}
	}

	/**
	 * Called through the proxy. The count is shown as plain decimal text, so 12 becomes "12".
	 */
	@Override
	public void onTaskCountChanged(int count) {
		mTaskCount.setText(count + "");
	}

	/**
	 * Lets other components switch the content by tag. Only five tags are accepted; an empty tag
	 * or any other tag, including the task-category and plugin tags, is ignored. The flow mirrors
	 * onClick: hide CURRENT_TAG, repaint, reuse or create, then switch.
	 */
	@Override
	public void changeMenuTab(String tag) {
		if (!GeneralTools.isEmpty(tag)
				&& (TASK_TAG.equals(tag) || ZHILIAO_TAG.equals(tag) || HISTORY_TAG.equals(tag) || NEWS_TAG.equals(tag) || BIND_CLASS_TAG.equals(tag))) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			Fragment currentFragment = fm.findFragmentByTag(CURRENT_TAG);
			if(currentFragment != null)
				tr.hide(currentFragment);
			tr.commit();
			changeStatus(tag);
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment == null) {
				if (TASK_TAG.equals(tag)) {
					fragment = new TaskFragment();
				} else if (ZHILIAO_TAG.equals(tag)) {
					fragment = new ZhiLiaoFragment();
				} else if (HISTORY_TAG.equals(tag)) {
					fragment = new LearnRecordFragment();
				} else if (BIND_CLASS_TAG.equals(tag)) {
					fragment = new HuaWeiBindClassFragment();
				} else {
					fragment = new MPSNewsFragment();
				}
			}

			if (fragment != null) {
				CURRENT_TAG = tag;
				switchFragment(fragment, tag);
			}
		}
	}
	
	/**
	 * Only the task tags can enable the right menu, and only when AppConfig.hasPlanPermission()
	 * returns true. Every listed non-task tag returns false. Any tag not listed, MIDH_TEI_TAG
	 * among them, falls to the last branch and returns true.
	 */
	private boolean showRightMenu(String tag){
		boolean showRight = false;
		if (TEIFragment.TAG.equals(tag)) {
			showRight = false;
		} else if (TASK_TAG.equals(tag) || TASK_CATEGORY_TAG.equals(tag)) {
			showRight = AppConfig.hasPlanPermission();
		} else if (ZhiLiaoFragment.TAG.equals(tag)) {
			showRight = false;
		} else if (LearnRecordFragment.TAG.equals(tag)){
			showRight = false;
		} else if (NEWS_TAG.equals(tag)) {
			showRight = false;
		} else if (HuaWeiBindClassFragment.TAG.equals(tag)) {
			showRight = false;
		} else if (FORNET_PluginFragment.TAG.equals(tag)) {
			showRight = false;
		} else if (HUAWEI_PluginFragment.TAG.equals(tag)) {
			showRight = false;
		} else if (HUAWEI_CourseLibFragment.TAG.equals(tag)) {
			showRight = false;
		} else if (HUAWEI_CourseLibHistory.TAG.equals(tag)) {
			showRight = false;
		}else {
			showRight = true;
		}
		return showRight;
	}

	@Override
	public void onLogout() {
		// Closes the host only when it is MPSMainPager; a detached fragment or any other host is
		// left alone.
		if (getActivity() == null)
			return;
		if (getActivity() instanceof MPSMainPager) {
			MPSMainPager mps = (MPSMainPager) getActivity();
			mps.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The proxy is static and outlives this fragment; removeAllListeners is called on it
		// instead of removing only this instance.
		listeners.removeAllListeners();
	}

	/**
	 * Avatar updates reuse setUserHeader, so an empty URL brings back the text placeholder built
	 * from mShowName.
	 */
	@Override
	public void changerHead(String iconUrl) {
		setUserHeader(iconUrl);
	}
	
}
