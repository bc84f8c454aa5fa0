/*
 * Builds and drives the app's side menu. On activity creation it inflates a base menu layout (or a
 * variant of it for one package) and an alternate layout, shows only the one the current package
 * calls for, and relabels or hides entries by package and stored flags. A click on the header, a
 * menu icon or the notice icon resolves a fragment by tag, reusing one the FragmentManager already
 * holds, and hands it to the hosting MPSMainPager's switchContent; the host then calls
 * switchIconState to mark the selected icon. Task and zhiliao counts feed the badges, the host's
 * totals and every page's count listener, while head, theme and encampment events arrive through
 * the static proxy that initComponents joins and onDestroy clears.
 */
package com.ralrano.model.main;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.home.MPSHomeFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.Fornet_PluginFragment;
import com.ralrano.retain.SBUniversityFragment;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.RoundedImageView;

/**
 * <strong>侧边滑动栏</strong>
 */
public class MPSSlideMenuFragment extends Fragment implements View.OnClickListener,
        OnHeadChangeListener, OnThemeChangeListener, OnEncampmentChangedListener{
	public static final String TAG = MPSSlideMenuFragment.class.getSimpleName();

	/**
	 * Static proxy that other code uses to reach this fragment's head, theme and encampment
	 * callbacks. initComponents adds this instance to it, and onDestroy removes every listener it
	 * holds, not just this one.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(
			OnHeadChangeListener.class, OnThemeChangeListener.class, OnEncampmentChangedListener.class);

	/**
	 * Display name read in initComponents. setUserHeader draws it as the default header when no
	 * icon URL exists, so it must be set before setUserHeader first runs.
	 */
	private String mShowName;

	private LayoutInflater mInflater;

	private LinearLayout mStarBuckRootLayout; //定制侧边menu栏
	private LinearLayout mBaseRootLayout; //通用侧边menu栏
	/**
	 * Container that receives both menu layouts; visibility settings in initComponents leave only
	 * one of them shown.
	 */
	private LinearLayout mSliderParentView;

	private RelativeLayout mRootView;
	private RoundedImageView mHeadIcon;
	private TextView mHeadDefaultIcon;
	private TextView mUsernameTv;
	private TextView mCompanyNameTv;
	private ImageView mPowerByIcon;
	

	private ImageView mBaseHomeIcon;
	private ImageView mBaseTaskIcon;
	private ImageView mBaseNewsIcon;
	private ImageView mBaseZhiliaoIcon;
	private ImageView mBaseRecordIcon;
	private ImageView mBaseRecordTeamIcon;
    private ImageView mBaseCollegeIcon;

	private TextView mBaseHomeText;
	private TextView mBaseTaskText;
	private TextView mBaseNewsText;
	private TextView mBaseZhiliaoText;
	private TextView mBaseRecordText;
	private TextView mBaseRecordTeamText;
    private TextView mBaseCollegeText;

	private LinearLayout mHomeAndTaskLayout;
	private LinearLayout mBaseNewsLayout;
	private LinearLayout mBaseRecordLayout;
	private LinearLayout mBaseRecordTeamLayout;

	private ImageView mStarBuckHomeIcon;
	private ImageView mStarBuckTaskIcon;
	private ImageView mStarBuckNewsIcon;
	private ImageView mStarBuckZhiliaoIcon;
	private ImageView mStarBuckRecordIcon;
	private ImageView mStarBuckCollegeIcon;

	private TextView mStarBuckHomeText;
	private TextView mStarBuckTaskText;
	private TextView mStarBuckNewsText;
	private TextView mStarBuckZhiliaoText;
	private TextView mStarBuckRecordText;
	private TextView mStarBuckCollegeText;

	/**
	 * Last counts received. Each count setter replaces its own value and sums both, so a task
	 * count of 3 and a zhiliao count of 2 send a total of 5 to the host and the pages.
	 */
	private int mTaskCount = 0;
	private int mZhiliaoCount =0;

	/**
	 * Two badges per counted entry, one for each menu. They are created in onCreateView before the
	 * icons exist and are attached to an icon only when a positive count arrives.
	 */
	private BadgeView mBaseTaskBadge;
	private BadgeView mBaseZhiliaoBadge;
	private BadgeView mStarBuckTaskBadge;
	private BadgeView mStarBuckZhiliaoBadge;

    /**
     * Extra record entry in the base layout. initComponents always hides its layout, but its icon
     * still routes to the record branch of onClick.
     */
    private LinearLayout mCcfaRecordLayout;
    private LinearLayout mCollegeLayout;
    private ImageView mCcfaRecordIcon;
    private TextView mCcfaRecordText;

    /**
     * Assigned only for SHUNFENG_PACKAGE and null otherwise; onClick compares against it only
     * under that package.
     */
    private ImageView mNoticIcon; //公告图标

	/**
	 * Creates the four badges and inflates the outer layout with no parent. View lookups wait for
	 * onActivityCreated because initComponents needs getView() and the activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseTaskBadge = new BadgeView(getActivity());
		mBaseZhiliaoBadge = new BadgeView(getActivity());

		mStarBuckTaskBadge = new BadgeView(getActivity());
		mStarBuckZhiliaoBadge = new BadgeView(getActivity());
		return inflater.inflate(R.layout.mainpager_slidemenu_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists, so getView() inside initComponents returns the inflated
		// layout.
		initComponents();
	}
	
	/**
	 * Runs once per activity creation. Its order matters: the display name is read before
	 * setUserHeader, both menus are added before their visibility is chosen, AppBuilder relabels
	 * entries after the per-package defaults, and the FUTURE_PACKAGE overrides run last so nothing
	 * resets them.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void initComponents() {
		listeners.addListener(this);
		
		mInflater = LayoutInflater.from(getActivity());
		View self = getView();
		mRootView = (RelativeLayout)self.findViewById(R.id.root_view);
		mHeadIcon = (RoundedImageView) self.findViewById(R.id.headIcon);
		mHeadDefaultIcon = (TextView) self.findViewById(R.id.headDefaultIcon);
		mUsernameTv = (TextView) self.findViewById(ralrano.core.R.id.username);
		mCompanyNameTv = (TextView) self.findViewById(R.id.companyName);
		mPowerByIcon = (ImageView) self.findViewById(R.id.poweredBy);
		mSliderParentView = (LinearLayout) self.findViewById(R.id.slider_menu_parent_view);
		AppBuilder.configLoginPoweredBy(mPowerByIcon);

		// setImageAlpha exists from API 16, but the test is strictly greater, so API 16 itself
		// takes the older setAlpha path. Both calls apply 80 on a 0 to 255 scale.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			mPowerByIcon.setImageAlpha(80);
		}
		else {
			mPowerByIcon.setAlpha(80);	
		}
		
		// Replaces whatever image configLoginPoweredBy set, for LEVOKE_PACKAGE only.
		if (AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE)) {
			mPowerByIcon.setImageResource(R.drawable.ic_powered_by);
		}

		//用户名获取逻辑
		mShowName = AppConfig.getShowName();
		mUsernameTv.setText(mShowName);
		//公司名显示的逻辑
		String companyName = Preferences.getString("company_name", "");
		// The empty default leaves the company label blank when no name is stored.
		mCompanyNameTv.setText(companyName);
		//用户头像获取逻辑
		String headUrl = Preferences.getString("icon", "");
        // An empty stored icon sends setUserHeader to the text-based default header built from
        // mShowName.
        setUserHeader(headUrl);

		mHeadIcon.setOnClickListener(this);
		mHeadDefaultIcon.setOnClickListener(this);
		mPowerByIcon.setOnClickListener(this);

		// The variant layout is read below with the same base ids, so it must contain them too. It
		// also holds the notice icon, which only this package wires up.
		if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
			mBaseRootLayout = (LinearLayout)mInflater.inflate(
					R.layout.mainpager_slidemenu_fragment_shunfeng, null);

            mNoticIcon = (ImageView)mBaseRootLayout.findViewById(R.id.shunfeng_notice_icon);
            mNoticIcon.setOnClickListener(this);
			mSliderParentView.addView(mBaseRootLayout);
		}else {
			mBaseRootLayout = (LinearLayout)mInflater.inflate(
					R.layout.mainpager_slidemenu_fragment_base, null);
			mSliderParentView.addView(mBaseRootLayout);
		}
		//base菜单栏按钮加载
		mHomeAndTaskLayout = (LinearLayout) mBaseRootLayout.findViewById(R.id.home_task_layout);
		mBaseNewsLayout = (LinearLayout)mBaseRootLayout.findViewById(R.id.base_news_layout);
		mBaseRecordLayout = (LinearLayout)mBaseRootLayout.findViewById(R.id.base_record_layout);
		mBaseRecordTeamLayout = (LinearLayout)mBaseRootLayout.findViewById(R.id.base_record_team_layout);
		// Only non-SHUNFENG layouts are searched for the college row, so under SHUNFENG
		// mCollegeLayout stays null. Every later branch that touches it excludes that package.
		if (!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            mCollegeLayout = (LinearLayout)mBaseRootLayout.findViewById(R.id.base_college_view);
		}
		
		mBaseHomeIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_home_icon);
		mBaseTaskIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_task_icon);
		mBaseNewsIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_news_icon);
		mBaseZhiliaoIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_zhiliao_icon);
		mBaseRecordIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_record_icon);
		mBaseRecordTeamIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_record_team_icon);
        // Unlike the college row, the college and ccfa icons are looked up and given listeners for
        // every package, so both layouts must contain these ids.
        mBaseCollegeIcon = (ImageView)mBaseRootLayout.findViewById(R.id.base_college_icon);

		mBaseHomeText = (TextView)mBaseRootLayout.findViewById(R.id.base_home_text);
		mBaseTaskText = (TextView)mBaseRootLayout.findViewById(R.id.base_task_text);
		mBaseNewsText = (TextView)mBaseRootLayout.findViewById(R.id.base_news_text);
		mBaseZhiliaoText = (TextView)mBaseRootLayout.findViewById(R.id.base_zhiliao_text);
		mBaseRecordText = (TextView)mBaseRootLayout.findViewById(R.id.base_record_text);
		mBaseRecordTeamText = (TextView)mBaseRootLayout.findViewById(R.id.base_record_team_text);
        mBaseCollegeText = (TextView)mBaseRootLayout.findViewById(R.id.base_college_text);

        mCcfaRecordLayout = (LinearLayout)mBaseRootLayout.findViewById(R.id.ccfa_record_view);
        mCcfaRecordIcon = (ImageView)mBaseRootLayout.findViewById(R.id.ccfa_record_icon);
        mCcfaRecordText = (TextView)mBaseRootLayout.findViewById(R.id.ccfa_record_text);

		mBaseHomeIcon.setOnClickListener(this);
		mBaseTaskIcon.setOnClickListener(this);
		mBaseNewsIcon.setOnClickListener(this);
		mBaseZhiliaoIcon.setOnClickListener(this);
		mBaseRecordIcon.setOnClickListener(this);
		mBaseRecordTeamIcon.setOnClickListener(this);
        mBaseCollegeIcon.setOnClickListener(this);
        mCcfaRecordIcon.setOnClickListener(this);

		//定制菜单栏按钮加载
		mStarBuckRootLayout = (LinearLayout)mInflater.inflate(
				R.layout.mainpager_slidemenu_fragment_starbucks, null);
		mSliderParentView.addView(mStarBuckRootLayout);

		mStarBuckHomeIcon = (ImageView)mStarBuckRootLayout.findViewById(R.id.starbuck_home_icon);
		mStarBuckTaskIcon = (ImageView)mStarBuckRootLayout.findViewById(R.id.starbuck_task_icon);
		mStarBuckNewsIcon = (ImageView)mStarBuckRootLayout.findViewById(R.id.starbuck_news_icon);
		mStarBuckZhiliaoIcon = (ImageView)mStarBuckRootLayout.findViewById(R.id.starbuck_zhiliao_icon);
		mStarBuckRecordIcon = (ImageView)mStarBuckRootLayout.findViewById(R.id.starbuck_record_icon);
		mStarBuckCollegeIcon = (ImageView)mStarBuckRootLayout.findViewById(R.id.starbuck_college_icon);
		
		mStarBuckHomeText = (TextView)mStarBuckRootLayout.findViewById(R.id.starbuck_home_text);
		mStarBuckTaskText = (TextView)mStarBuckRootLayout.findViewById(R.id.starbuck_task_text);
		mStarBuckNewsText = (TextView)mStarBuckRootLayout.findViewById(R.id.starbuck_news_text);
		mStarBuckZhiliaoText = (TextView)mStarBuckRootLayout.findViewById(R.id.starbuck_zhiliao_text);
		mStarBuckRecordText = (TextView)mStarBuckRootLayout.findViewById(R.id.starbuck_record_text);
		mStarBuckCollegeText = (TextView)mStarBuckRootLayout.findViewById(R.id.starbuck_college_text);
        // These label overrides come before AppBuilder.configSilderMenuName, which is handed the
        // same TextViews and may set them again.
        if(AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())){
            mBaseCollegeText.setText("考试");
        }
        if(AppConfig.LEVOKE_PACKAGE.equals(AppConfig.getPackage())){
            mBaseNewsText.setText("资讯");
        }
		// Alternate-menu labels are always white; onThemeChanged recolors only the base labels.
		mStarBuckHomeText.setTextColor(Color.parseColor("#ffffff"));
		mStarBuckTaskText.setTextColor(Color.parseColor("#ffffff"));
		mStarBuckNewsText.setTextColor(Color.parseColor("#ffffff"));
		mStarBuckZhiliaoText.setTextColor(Color.parseColor("#ffffff"));
		mStarBuckRecordText.setTextColor(Color.parseColor("#ffffff"));
		mStarBuckCollegeText.setTextColor(Color.parseColor("#ffffff"));

		mStarBuckHomeIcon.setOnClickListener(this);
		mStarBuckTaskIcon.setOnClickListener(this);
		mStarBuckNewsIcon.setOnClickListener(this);
		mStarBuckZhiliaoIcon.setOnClickListener(this);
		mStarBuckRecordIcon.setOnClickListener(this);
		mStarBuckCollegeIcon.setOnClickListener(this);

		// INVISIBLE keeps the record row's space in the layout, while GONE removes it. Branches
		// below may make it visible again.
		if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            //保留占位
            mBaseRecordLayout.setVisibility(View.INVISIBLE);

		}else{
			mBaseRecordLayout.setVisibility(View.GONE);
		}
		//根据不同的版本来设置菜单显示
		if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage()) 
				|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
			mBaseRootLayout.setVisibility(View.GONE);
			mStarBuckRootLayout.setVisibility(View.VISIBLE);
			mStarBuckHomeIcon.setSelected(true);

		}else {
			mBaseRootLayout.setVisibility(View.VISIBLE);
			mStarBuckRootLayout.setVisibility(View.GONE);
			mBaseHomeIcon.setSelected(true);

            // Chooses the college entry per package. FORNET also re-shows the record row with its
            // own label. Any other package except SHUNFENG hides the college row, and SHUNFENG has
            // no college row reference.
            if (AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())) {
                mCollegeLayout.setVisibility(View.VISIBLE);
                mBaseCollegeIcon.setImageResource(R.drawable.v4_menu_theme_base_order_selector);
                mBaseCollegeText.setText("订单系统");

                mBaseRecordLayout.setVisibility(View.VISIBLE);
                mBaseRecordText.setText("公开课");
            } else if (AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())
					|| AppConfig.AYSH_PACKAGE.equals(AppConfig.getPackage())) {
				mCollegeLayout.setVisibility(View.VISIBLE);
				mBaseCollegeText.setText("公开课");
			}else if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
				mCollegeLayout.setVisibility(View.VISIBLE);
				mBaseCollegeText.setText("大众学院");
			}else if (!AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
				mCollegeLayout.setVisibility(View.GONE);
			}
			
			// company_flag defaults to -1 when absent, so only a stored 1 turns on company mode,
			// which hides news and shows team records.
			int mCompanyVersionCode = Preferences.getInt("company_flag", -1);
			boolean isCompanyVersion = (mCompanyVersionCode == 1) ? true : false;
			if (isCompanyVersion) {
				mBaseNewsLayout.setVisibility(View.GONE);
				mBaseRecordTeamLayout.setVisibility(View.VISIBLE);
			}

            // CCFALM overrides company mode: news is shown even when the flag is 1, and the record
            // row is hidden. Both branches hide the ccfa record row.
            if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                mCcfaRecordLayout.setVisibility(View.GONE);
                mBaseNewsLayout.setVisibility(View.VISIBLE);
                mBaseRecordLayout.setVisibility(View.GONE);
            }else {
                mCcfaRecordLayout.setVisibility(View.GONE);
            }
		}
		//根据包名或定制的版本设置底部栏的名字等
		AppBuilder.configSilderMenuName(getActivity(), mBaseHomeText, mBaseTaskText, mBaseNewsText, mBaseZhiliaoText, 
				mBaseRecordText, mBaseRecordTeamText, mBaseCollegeText, mCcfaRecordText);

		//定制版本底部栏的名字
		if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
			if (GeneralTools.isZh(getActivity())) {
				mBaseZhiliaoText.setText("社区");
			}else {
				mBaseCollegeText.setText("FAQ");
			}
			onEncampmentChanged();
		}

        // Applies the stored skin once at startup. The default of 0 has no case in the FUTURE
        // branch of onThemeChanged, so it gets the default background.
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
			int skinId = Preferences.getInt("skin_id", 0);
			onThemeChanged(skinId);
        }
	}
	
	/**
	 * The powered-by icon opens a web page. Every other view maps to a fragment tag, and an
	 * existing fragment under that tag is reused instead of recreated. If no branch matches, or a
	 * branch chooses nothing, fragment stays null and the click does nothing.
	 */
	@Override
	public void onClick(View v){
		if (v == mPowerByIcon) {
			Uri uri = Uri.parse("http://www.maker.example");  
			Intent it = new Intent(Intent.ACTION_VIEW, uri); 
			startActivity(it); 
		}
		else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = null;
			String tag = null;
			if(v == mHeadIcon || v == mHeadDefaultIcon) { //个人中心
				tag = MPSSettingFragment.TAG;
				fragment = fm.findFragmentByTag(tag);
				if (fragment == null) {
					fragment = new MPSSettingFragment();
				}
			}else if (v == mBaseHomeIcon || v == mStarBuckHomeIcon) { //主页
				tag = MPSHomeFragment.TAG;
				fragment = fm.findFragmentByTag(tag);
				if (fragment == null) {
					fragment = new MPSHomeFragment();
				}
			}else if (v == mBaseTaskIcon || v == mStarBuckTaskIcon) { //任务
				tag = MPSTaskFragment.TAG;
				fragment = fm.findFragmentByTag(tag);
				if (fragment == null) {
					fragment = new MPSTaskFragment();
				}
			}else if (v == mBaseNewsIcon || v == mStarBuckNewsIcon) {//资讯
				tag = MPSNewsFragment.TAG;
				fragment = fm.findFragmentByTag(tag);
				if (fragment == null) {
					fragment = new MPSNewsFragment();
				}
			}else if (v == mBaseZhiliaoIcon || v == mStarBuckZhiliaoIcon) {//智聊
				tag = MPSZhiliaoFragment.TAG;
				fragment = fm.findFragmentByTag(tag);
				if (fragment == null) {
					fragment = new MPSZhiliaoFragment();
					// Arguments are set only on a newly created fragment; a reused one keeps
					// whatever it already has.
					Bundle args = new Bundle();
					args.putBoolean("is_admin", false);
					fragment.setArguments(args);
				}
			}else if (v == mBaseRecordIcon || v == mBaseRecordTeamIcon || v == mStarBuckRecordIcon || v == mCcfaRecordIcon) {//记录
				if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
					tag = SBUniversityFragment.TAG;
					fragment = fm.findFragmentByTag(tag);
					if (fragment == null) {
						fragment = new SBUniversityFragment();
					}
				}
			}else if (v == mStarBuckCollegeIcon || v == mBaseCollegeIcon) {//大学
				// Under FORNET only the base college icon opens the plugin fragment; the alternate
				// college icon falls through to the last branch and opens SBUniversityFragment.
				if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE) && v == mBaseCollegeIcon) {
					tag = Fornet_PluginFragment.TAG;
					fragment = fm.findFragmentByTag(tag);
					if (fragment == null) {
						fragment = new Fornet_PluginFragment();
					}
				}
				else if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
					Intent launchAPP = null;;
					launchAPP = getActivity().getPackageManager().getLaunchIntentForPackage("com.example.publicstudy"); 
					// getLaunchIntentForPackage returns null when that package is not installed,
					// so the user is offered a download page instead.
					if (launchAPP == null) {
						MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage("您还未安装大众学院APP,是否下载安装?\n(建议WIFI环境下载安装)");
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dialog) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse("http://www.pgyer.com/PublicStudy/");
								intent.setData(content_url);
								startActivity(intent);
							}
						});
						builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
						builder.create().show();
						return;
					}
					else {
						// Starts an explicit component rather than the launch intent found above.
						// The stored username and password strings are passed as extras and are
						// empty when absent.
						ComponentName cn = new ComponentName("com.example.publicstudy", "com.example.publicstudy.ui.main.MainActivity");
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						Bundle bundle = new Bundle();
						bundle.putString("username", Preferences.getString("username", ""));
						bundle.putString("password", Preferences.getString("password", ""));
						intent.putExtras(bundle);
						intent.setComponent(cn);
						startActivity(intent);
						return;
					}
				}
				else {
					tag = SBUniversityFragment.TAG;
					fragment = fm.findFragmentByTag(tag);
					if (fragment == null) {
						fragment = new SBUniversityFragment();
					}
				}
			}else if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
                if (v == mNoticIcon) { //公告
                    tag = ShunFeng_NoticeFragment.TAG;
                    fragment = fm.findFragmentByTag(tag);
                    if (fragment == null) {
                        fragment = new ShunFeng_NoticeFragment();
                    }
                }
            }
			
			//如果存在已定义的Fragment, 将其替换
			if (fragment != null) {
                // Assumes the host activity is MPSMainPager. The tag is passed along so the host
                // can later hand it back to switchIconState.
                MPSMainPager mps = (MPSMainPager)getActivity();
				mps.switchContent(fragment, tag);
			}
		}
	}
	
	private void removeFragment(Fragment frg) {
		if (frg != null) {
			FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
			tr.remove(frg);
			tr.commit();
		}
	}

	///////////////////////////////////////////////////
	//更新底部栏选中状态
	public void switchIconState(String tag){
		if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
				|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
			mStarBuckHomeIcon.setSelected(MPSHomeFragment.TAG.equals(tag));
			mStarBuckTaskIcon.setSelected(MPSTaskFragment.TAG.equals(tag));
			mStarBuckNewsIcon.setSelected(MPSNewsFragment.TAG.equals(tag));
			mStarBuckZhiliaoIcon.setSelected(MPSZhiliaoFragment.TAG.equals(tag));
			mStarBuckRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
			mStarBuckCollegeIcon.setSelected(SBUniversityFragment.TAG.equals(tag));

		} else {
            if (AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())) {
                mBaseHomeIcon.setSelected(MPSHomeFragment.TAG.equals(tag));
                mBaseTaskIcon.setSelected(MPSTaskFragment.TAG.equals(tag));
                mBaseNewsIcon.setSelected(MPSNewsFragment.TAG.equals(tag));
                mBaseZhiliaoIcon.setSelected(MPSZhiliaoFragment.TAG.equals(tag));
                mBaseRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
                mBaseCollegeIcon.setSelected(Fornet_PluginFragment.TAG.equals(tag));
            } else {
                mBaseHomeIcon.setSelected(MPSHomeFragment.TAG.equals(tag));
                mBaseTaskIcon.setSelected(MPSTaskFragment.TAG.equals(tag));
                mBaseNewsIcon.setSelected(MPSNewsFragment.TAG.equals(tag));
                mBaseZhiliaoIcon.setSelected(MPSZhiliaoFragment.TAG.equals(tag));
                mBaseRecordIcon.setSelected(MPSHistoryFragment.TAG.equals(tag));
                mBaseCollegeIcon.setSelected(SBUniversityFragment.TAG.equals(tag));
            }
		}
	}
	
	
	//设置用户头像
	private void setUserHeader(String headUrl) {
		if (!GeneralTools.isEmpty(headUrl)) { //头像地址不为空时, 显示远程图像
			mHeadIcon.setVisibility(View.VISIBLE);
			mHeadDefaultIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon
					, R.drawable.user_default_icon, R.drawable.user_default_icon);
		}else { //头像地址为空时, 显示默认头像展示控件
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
	}
	
	//设置任务个数提醒
	public void setTaskCountLabel(int taskCount){
		try {
			mTaskCount = taskCount;
			if (mTaskCount <= 0) {
				mBaseTaskBadge.setVisibility(View.GONE);
				mStarBuckTaskBadge.setVisibility(View.GONE);
			} else {
				if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
						|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
					mBaseTaskBadge.setVisibility(View.GONE);
					mStarBuckTaskBadge.setVisibility(View.VISIBLE);
				} else {
					mBaseTaskBadge.setVisibility(View.VISIBLE);
					mStarBuckTaskBadge.setVisibility(View.GONE);
				}
				mBaseTaskBadge.setBadgeCount(mTaskCount);
				mBaseTaskBadge.setTargetView(mBaseTaskIcon);
				mStarBuckTaskBadge.setBadgeCount(mTaskCount);
				mStarBuckTaskBadge.setTargetView(mStarBuckTaskIcon);
			}

			int totalCount = mTaskCount + mZhiliaoCount;
			if (getActivity() != null) { //未依附Activity时跳过
				((MPSMainPager)getActivity()).setTotalCount(totalCount);
				((MPSMainPager)getActivity()).setZhiliaoCount(mZhiliaoCount);
			}

			// Pages are told the total even when no activity is attached.
			changeOtherPagersCountLabel(totalCount);

		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	//设置智聊个数提醒
	public void setZhiliaoCountLabel(int zhiliaoCount){
		try {
			mZhiliaoCount = zhiliaoCount;
			if (mZhiliaoCount <= 0) {
				mBaseZhiliaoBadge.setVisibility(View.GONE);
				mStarBuckZhiliaoBadge.setVisibility(View.GONE);
			} else {
				if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
						|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
					mBaseZhiliaoBadge.setVisibility(View.GONE);
					mStarBuckZhiliaoBadge.setVisibility(View.VISIBLE);
				} else {
					mBaseZhiliaoBadge.setVisibility(View.VISIBLE);
					mStarBuckZhiliaoBadge.setVisibility(View.GONE);
				}
				mBaseZhiliaoBadge.setBadgeCount(mZhiliaoCount);
				mBaseZhiliaoBadge.setTargetView(mBaseZhiliaoIcon);
				mStarBuckZhiliaoBadge.setBadgeCount(mZhiliaoCount);
				mStarBuckZhiliaoBadge.setTargetView(mStarBuckZhiliaoIcon);
			}

			int totalCount = mTaskCount + mZhiliaoCount;
			if (getActivity() != null) { //未依附Activity时跳过
				((MPSMainPager)getActivity()).setTotalCount(totalCount);
				((MPSMainPager)getActivity()).setZhiliaoCount(mZhiliaoCount);
			}

			changeOtherPagersCountLabel(totalCount);

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//修改头像回调
	@Override
	public void onHeadChanged(String iconUrl) {
		setUserHeader(iconUrl);
		((MPSMainPager)getActivity()).dealWithHeadImage();
	}
	
	
	//皮肤切换回调
	@Override
	public void onThemeChanged(int skin) {
		if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())) {
			mRootView.setBackgroundResource(R.drawable.ic_v4_theme_starbuck_menu_bg);
		}else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
			String packageName = AppConfig.getPackage();
			if (skin == 1) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_dongbei2_menu_bg", "drawable", packageName));
			}
			else if (skin == 2) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong4_menu_bg", "drawable", packageName));
			}
			else if (skin == 3) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huadong5_menu_bg", "drawable", packageName));
			}
			else if (skin == 6) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan10_menu_bg", "drawable", packageName));
			}
			else if (skin == 5) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan7_menu_bg", "drawable", packageName));
			}
			else if (skin == 4) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huanan9_menu_bg", "drawable", packageName));
			}
			else if (skin == 7) {
				mRootView.setBackgroundResource(getResources().getIdentifier("ic_v4_theme_huazhong6_menu_bg", "drawable", packageName));
			}
			else {
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_menu_bg);
			}
        } else {
			// QHTF also lands in this branch, so it recolors the base menu even though that menu
			// is hidden for QHTF.
			if (skin == 0) {
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_menu_bg);
			}
			else if (skin == 1) {
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_menu_bg);
			}
			else if (skin == 2) {
				mRootView.setBackgroundResource(R.drawable.ic_v4_theme_pure_menu_bg);
			}

			if (skin == 0) {
				mBaseHomeIcon.setImageResource(R.drawable.v4_menu_theme_def_home_selector);
				mBaseTaskIcon.setImageResource(R.drawable.v4_menu_theme_def_task_selector);
				mBaseNewsIcon.setImageResource(R.drawable.v4_menu_theme_def_news_selector);
				mBaseZhiliaoIcon.setImageResource(R.drawable.v4_menu_theme_def_zhiliao_selector);
				mBaseRecordIcon.setImageResource(R.drawable.v4_menu_theme_def_history_selector);
				
				mBaseHomeText.setTextColor(Color.parseColor("#e70834"));
				mBaseTaskText.setTextColor(Color.parseColor("#e70834"));
				mBaseNewsText.setTextColor(Color.parseColor("#e70834"));
				mBaseZhiliaoText.setTextColor(Color.parseColor("#e70834"));
				mBaseRecordText.setTextColor(Color.parseColor("#e70834"));
				mBaseRecordTeamText.setTextColor(Color.parseColor("#e70834"));
			} else {
				mBaseHomeIcon.setImageResource(R.drawable.v4_menu_theme_otr_home_selector);
				mBaseTaskIcon.setImageResource(R.drawable.v4_menu_theme_otr_task_selector);
				mBaseNewsIcon.setImageResource(R.drawable.v4_menu_theme_otr_news_selector);
				mBaseZhiliaoIcon.setImageResource(R.drawable.v4_menu_theme_otr_zhiliao_selector);
				mBaseRecordIcon.setImageResource(R.drawable.v4_menu_theme_otr_history_selector);
				
				mBaseHomeText.setTextColor(Color.parseColor("#ffffff"));
				mBaseTaskText.setTextColor(Color.parseColor("#ffffff"));
				mBaseNewsText.setTextColor(Color.parseColor("#ffffff"));
				mBaseZhiliaoText.setTextColor(Color.parseColor("#ffffff"));
				mBaseRecordText.setTextColor(Color.parseColor("#ffffff"));
				mBaseRecordTeamText.setTextColor(Color.parseColor("#ffffff"));
			}

			if(AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())){
				mRootView.setBackgroundResource(R.drawable.bcvc_left_menu_default);
			}else if(AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())){
				mRootView.setBackgroundResource(R.drawable.nuskin_left_menu_default);
			}
		}
	}
	
	//改变相关页面标签提醒数量
	private void changeOtherPagersCountLabel(int count) {
		OnCountChangeListener mPagerListener = (OnCountChangeListener)MPSHomeFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
		
		mPagerListener = (OnCountChangeListener)MPSTaskFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
		
		mPagerListener = (OnCountChangeListener)MPSNewsFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
		
		mPagerListener = (OnCountChangeListener)MPSZhiliaoFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
		
		mPagerListener = (OnCountChangeListener)MPSHistoryFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
		
		mPagerListener = (OnCountChangeListener)MPSSettingFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
		
		mPagerListener = (OnCountChangeListener)SBUniversityFragment.listeners.getListener();
		if (mPagerListener != null) {
			mPagerListener.onCountChanged(count);
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared static proxy, including any listener another instance added.
		listeners.removeAllListeners();
	}

	@Override
	public void onEncampmentChanged() {
		String roleName = Preferences.getString("role_name", null);
		if ("领导".equals(roleName)) {
			mHomeAndTaskLayout.setVisibility(View.VISIBLE); 
		}
		else if (AppConfig.isMyEncampment()) {
			mHomeAndTaskLayout.setVisibility(View.VISIBLE);
		}
		else {
			mHomeAndTaskLayout.setVisibility(View.GONE);
		}
	}
}
