/*
 * Builds the "my" settings screen as a custom RelativeLayout. It inflates its layout, picks which
 * rows appear for the current app package, and fills in the user name, phone, avatar, encampment
 * name and version from stored preferences. Navigation clicks go to a host-supplied
 * OnMainComponentClickListener, while the view itself handles the push toggle, the reminder time
 * picker, the service hotline and logout. The reminder time is kept in preferences as minutes
 * since midnight under "my_alarm_id", and setAlarmData turns it into a one-shot AlarmManager
 * broadcast. Logout ends in clearing user info and restarting at a login activity.
 */
package com.ralrano.views;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.AppManager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.WheelView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.component.UISwitchButton;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for all of its own rows, so a single onClick tells them apart by
 * comparing view identity.
 */
public class SettingMainView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = SettingMainView.class.getSimpleName();

    /**
     * Callbacks the hosting screen implements. This view only reports which row was tapped and
     * leaves the navigation to the host.
     */
    public interface OnMainComponentClickListener {
        void onMenuClick();

        void onMidhHomeClick();

        void onMidhAdminClick();

        void onOpenHead();

        void onOpenTheme();

        void onOpenMore();

        void onOpenEncampment();

        void onOpenAboutUs();
    }

    /**
     * Null until setOnMainComponentClickListener is called. While it is null, onClick ignores
     * every click, including the alarm, hotline and logout clicks that this view otherwise handles
     * itself.
     */
    private OnMainComponentClickListener mListener;

    public void setOnMainComponentClickListener(OnMainComponentClickListener listener) {
        this.mListener = listener;
    }

    private Context mContext;
    private BadgeView mBadgeView;

    private RoundedImageView mHeadIcon;
    private TextView mHeadDefaultIcon;
    private TextView mUsername;
    private TextView mMobileNum;
    private TextView mEncampmentName;
    private TextView mTitleCenterText;
    private TextView mLogoutBtn;
    private TextView mVersionCode;

    private RelativeLayout mHeadArea;
    private RelativeLayout mThemeArea;
    private RelativeLayout mMoreArea;
    private RelativeLayout mEncampmentArea;
    private RelativeLayout mVersionArea;
    private RelativeLayout mAboutUsArea;
    private RelativeLayout mMidhAdminArea;

    private RelativeLayout mTitleLeftBtn;

    private ImageView mMidhHomeBtn;

    private LinearLayout mAlarmLayout;
    private RelativeLayout mAlarmBtn;
    private UISwitchButton mAlarmSwitch;
    private TextView mSetting_alarm_cancel;
    private TextView mSetting_alarm_ok;
    private TextView mSetting_alarm_time;
    private WheelView mWheelView_hour;
    private WheelView mWheelView_min;

    private UISwitchButton mPushSwitch;

    /**
     * Request helper obtained per TAG. The wait dialog's cancel callback and logout both use this
     * same instance.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    /**
     * Cached display name, used both for the name label and as input to the text avatar shown when
     * there is no head image URL.
     */
    private String mShowName;

    /**
     * True while the time picker panel is slid in. onClick checks it so that About Us and logout
     * do nothing while the picker covers the screen.
     */
    private boolean mIsAlarmShow = false;
    private TextView mServiceHotline;
    private View mHotlineView;

    public SettingMainView(Context context) {
        this(context, null);
    }

    public SettingMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingMainView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        initViews(c);
    }

    /**
     * Runs once from the three-argument constructor, which the other two constructors chain to.
     * Every findViewById below depends on the inflate call coming first.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's children children of this view,
        // which is why the plain findViewById calls that follow can find them.
        inflater.inflate(R.layout.v4_setting_main, this, true);

        mContext = context;
        mBadgeView = new BadgeView(context);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The wait dialog is cancellable, and cancelling it asks mRequestHelper to cancel its
        // request, which is how the user can abandon a logout call.
        mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mAlarmLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_select_time);
        mWheelView_hour = (WheelView) findViewById(R.id.wv_alarmsetting_hour);
        mWheelView_min = (WheelView) findViewById(R.id.wv_alarmsetting_min);
        mSetting_alarm_cancel = (TextView) findViewById(R.id.setting_alarm_cancel);
        mSetting_alarm_ok = (TextView) findViewById(R.id.setting_alarm_ok);
        mSetting_alarm_time = (TextView) findViewById(R.id.setting_alarm_time);

        mTitleLeftBtn = (RelativeLayout) findViewById(R.id.setting_main_title_leftbtn);
        mMidhHomeBtn = (ImageView) findViewById(R.id.midh_setting_title_leftbtn);
        mTitleCenterText = (TextView) findViewById(R.id.setting_main_title_centertext);

        mHeadIcon = (RoundedImageView) findViewById(R.id.setting_usericon);
        mHeadDefaultIcon = (TextView) findViewById(R.id.setting_usericon_default);
        mUsername = (TextView) findViewById(R.id.setting_account);
        mMobileNum = (TextView) findViewById(R.id.setting_mobile);
        mVersionCode = (TextView) findViewById(R.id.version_code);
        mEncampmentName = (TextView) findViewById(R.id.setting_encampment_name);
        mServiceHotline = (TextView) findViewById(R.id.service_hotline);
        mHotlineView = findViewById(R.id.hotline_view);

        mHeadArea = (RelativeLayout) findViewById(R.id.setting_head_layout);
        mThemeArea = (RelativeLayout) findViewById(R.id.setting_theme_layout);
        mMoreArea = (RelativeLayout) findViewById(R.id.setting_more_layout);
        mEncampmentArea = (RelativeLayout) findViewById(R.id.setting_encampment_layout);
        mAboutUsArea = (RelativeLayout) findViewById(R.id.setting_aboutus_layout);
        mVersionArea = (RelativeLayout) findViewById(R.id.version_code_view);
        mMidhAdminArea = (RelativeLayout) findViewById(R.id.midh_setting_admin_layout);

        mAlarmBtn = (RelativeLayout) findViewById(R.id.setting_alarm_btn);
        mLogoutBtn = (TextView) findViewById(R.id.setting_logout_btn);
        mPushSwitch = (UISwitchButton) findViewById(R.id.setting_push_switch);
        mAlarmSwitch = (UISwitchButton) findViewById(R.id.setting_alarm_switch);

        mAlarmBtn.setOnClickListener(this);
        mTitleLeftBtn.setOnClickListener(this);
        mMidhHomeBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mHeadArea.setOnClickListener(this);
        mThemeArea.setOnClickListener(this);
        mMoreArea.setOnClickListener(this);
        mEncampmentArea.setOnClickListener(this);
        mAboutUsArea.setOnClickListener(this);
        mMidhAdminArea.setOnClickListener(this);
        mSetting_alarm_ok.setOnClickListener(this);
        mSetting_alarm_cancel.setOnClickListener(this);
        mServiceHotline.setOnClickListener(this);

        // The encampment row only exists for the FUTURE package and is hidden for every other
        // package.
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            mEncampmentArea.setVisibility(View.VISIBLE);
        } else {
            mEncampmentArea.setVisibility(View.GONE);
        }

        // For the two MIDH packages, the title uses the MIDH home button instead of the menu
        // button. The admin row is shown only for those packages.
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            mMidhHomeBtn.setVisibility(View.VISIBLE);
            mTitleLeftBtn.setVisibility(View.GONE);
            // The admin row appears when either the admin flag or the planning flag is stored as
            // true, and is hidden only when both are false or absent.
            final boolean isAdmin = Preferences.getBoolean("admin_permisson", false);
            final boolean hasMobileTask = Preferences.getBoolean("can_plan", false);
            if (!isAdmin && !hasMobileTask) {
                mMidhAdminArea.setVisibility(View.GONE);
            } else {
                mMidhAdminArea.setVisibility(View.VISIBLE);
            }
        } else {
            mMidhHomeBtn.setVisibility(View.GONE);
            mMidhAdminArea.setVisibility(View.GONE);
            mTitleLeftBtn.setVisibility(View.VISIBLE);
        }

        // The base package shows the About Us row; every other package shows the version row
        // instead.
        if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            mAboutUsArea.setVisibility(View.VISIBLE);
            mVersionArea.setVisibility(View.GONE);
        } else {
            mAboutUsArea.setVisibility(View.GONE);
            mVersionArea.setVisibility(View.VISIBLE);
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                // The label is "V" followed by the installed versionName and a fixed suffix. If
                // the package lookup throws, the stack trace is printed and the label keeps its
                // layout text.
                mVersionCode.setText("V" + pi.versionName
                        + "(4.8.7)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String pkg = AppConfig.getPackage();
        // The hotline row is hidden for the listed packages and shown for any package not in this
        // list.
        if (AppConfig.GOOANN_PACKAGE.equals(pkg) || AppConfig.WIWJ_PACKAGE.equals(pkg)
                || AppConfig.NUCTECH_PACKAGE.equals(pkg) || AppConfig.PKG_STARBUCKS.equals(pkg)
                || AppConfig.CITIC_PACAKGE.equals(pkg) || AppConfig.BCVC_PACKAGE.equals(pkg)
                || AppConfig.HILLSTONE_PACKAGE.equals(pkg) || AppConfig.LEVOKE_PACKAGE.equals(pkg)
                || AppConfig.MIDH_PACKAGE.equals(pkg) || AppConfig.MIDH_TEST_PACKAGE.equals(pkg)) {
            mHotlineView.setVisibility(View.GONE);
        } else {
            mHotlineView.setVisibility(View.VISIBLE);
        }
        // Paint.setFlags replaces all existing flags with only the underline flag, so
        // anti-aliasing has to be switched back on in the next line.
        mServiceHotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mServiceHotline.getPaint().setAntiAlias(true);
        // The name must be loaded before setUserHeader runs, because an empty avatar URL makes
        // setUserHeader draw a text avatar from mShowName.
        mShowName = AppConfig.getShowName();
        mUsername.setText(mShowName);
        String mobileNum = Preferences.getString("phone", "");
        mMobileNum.setText(mobileNum);
        String headUrl = Preferences.getString("icon", "");
        setUserHeader(headUrl);

        mTitleCenterText.setText(ralrano.core.R.string.setting_my);

        // When no organization name is stored, the lookup returns null and the label shows no
        // text.
        if (AppConfig.isMyEncampment()) {
            mEncampmentName.setText(mContext.getString(ralrano.core.R.string.setting_my_encampment));
        } else {
            String orgCheckedName = Preferences.getString("org_checked_name", null);
            mEncampmentName.setText(orgCheckedName);
        }

        // Push defaults to enabled. Toggling persists "can_push" first, then resumes or stops
        // JPush through the application context.
        boolean pushable = Preferences.getBoolean("can_push", true);
        mPushSwitch.setChecked(pushable);
        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("can_push", isChecked);
                if (isChecked) {
                    JPushInterface.resumePush(mContext.getApplicationContext());
                } else {
                    JPushInterface.stopPush(mContext.getApplicationContext());
                }
            }
        });

        // Alarms default to enabled. The CCFALM package forces the switch off and hides the alarm
        // row, but does not write the preference. The switch listener only records "can_alarm" and
        // schedules or cancels nothing.
        boolean alarmable = Preferences.getBoolean("can_alarm", true);
        if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
            alarmable = false;
            mAlarmBtn.setVisibility(GONE);
        }
        mAlarmSwitch.setChecked(alarmable);
        mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("can_alarm", isChecked);
            }
        });

        // Both wheels are cyclic with three visible rows. Each adapter starts at 0, so a wheel's
        // item index equals the hour or minute it shows, which is what setCurrentItem and
        // getCurrentItem rely on.
        mWheelView_hour.setCyclic(true);
        mWheelView_hour.setVisibleItems(3);
        mWheelView_hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));

        mWheelView_min = (WheelView) findViewById(R.id.wv_alarmsetting_min);
        mWheelView_min.setCyclic(true);
        mWheelView_min.setVisibleItems(3);
        mWheelView_min.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

        mWheelView_hour.setLabel(mContext.getString(ralrano.core.R.string.hour));
        mWheelView_min.setLabel(mContext.getString(ralrano.core.R.string.minute));

        // stored alarm time, in minutes since midnight
        int seconds = Preferences.getInt("my_alarm_id", -1);
        // Splits the stored minutes into hours and minutes. For example, 1290 gives 1290 / 60 = 21
        // and 1290 % 60 = 30, so the label reads "21:30" and the wheels land on items 21 and 30.
        // No alarm is scheduled on this path.
        if (seconds != -1) { //有值
            mSetting_alarm_time.setText(GeneralTools.intTo2String(seconds / 60) + ":"
                    + GeneralTools.intTo2String(seconds % 60));
            mWheelView_hour.setCurrentItem(seconds / 60);
            mWheelView_min.setCurrentItem(seconds % 60);
        } else { //没有值则设置闹钟时间默认值是晚上9点
            mSetting_alarm_time.setText("21:00");
            Preferences.putInt("my_alarm_id", 21 * 60);
            mWheelView_hour.setCurrentItem(21);
            mWheelView_min.setCurrentItem(0);
            // setAlarmData reads the wheels back, so they have to be positioned first. It then
            // writes 21 * 60 = 1260 again and schedules the alarm, which makes a first launch arm
            // the 21:00 alarm.
            setAlarmData();
        }

    }

    public void setEncampmentName(String name) {
        mEncampmentName.setText(name);
    }

    public void setUserName() {
        mShowName = AppConfig.getShowName();
        mUsername.setText(mShowName);
    }

    /**
     * Handles clicks only when a listener is set. Alarm, hotline and logout clicks are handled
     * here, and every other row is forwarded to the listener.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            if (v == mTitleLeftBtn) {
                mListener.onMenuClick();
            } else if (v == mMidhHomeBtn) {
                mListener.onMidhHomeClick();
            } else if (v == mHeadArea) {
                mListener.onOpenHead();
            } else if (v == mThemeArea) {
                mListener.onOpenTheme();
            } else if (v == mMoreArea) {
                mListener.onOpenMore();
            } else if (v == mEncampmentArea) {
                mListener.onOpenEncampment();
            } else if (v == mAboutUsArea) {
                if (!mIsAlarmShow) {
                    mListener.onOpenAboutUs();
                }
            } else if (v == mMidhAdminArea) {
                mListener.onMidhAdminClick();
            } else if (v == mLogoutBtn) {
                if (!mIsAlarmShow) {
                    showLogoutDialog();
                }
            } else if (v == mAlarmBtn) {
                // The alarm row, Cancel and OK all call the same toggle. Cancel therefore just
                // slides the panel out, leaving the saved time unchanged even if the wheels were
                // moved.
                setAlarmLayout();
            } else if (v == mSetting_alarm_cancel) {
                setAlarmLayout();
            } else if (v == mSetting_alarm_ok) {
                // OK hides the panel and then saves and schedules the time currently selected on
                // the wheels.
                setAlarmLayout();
                setAlarmData();
            } else if (v == mServiceHotline) {
                callHotline();
            }
        }
    }

    private void callHotline() {
        // ACTION_DIAL opens the dialer with the number filled in, leaving the user to
        // place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://4000000000"));
        mContext.startActivity(intent);
    }

    /**
     * Saves the wheel selection and schedules a single wake-up broadcast for the next time that
     * clock time occurs. The label and preference are written before scheduling, so they change
     * even if scheduling later fails.
     */
    private void setAlarmData() {
        int hour = mWheelView_hour.getCurrentItem();
        int min = mWheelView_min.getCurrentItem();
        mSetting_alarm_time.setText(GeneralTools.intTo2String(hour) + ":"
                + GeneralTools.intTo2String(min));
        GeneralTools.dazhi("闹钟设置的时间--->" + hour + ":" + min);
        // Stored as minutes since midnight. For example, 21:30 is saved as 21 * 60 + 30 = 1290,
        // the value initViews splits back into hours and minutes.
        Preferences.putInt("my_alarm_id", hour * 60 + min);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // If today's instance of the time has already passed, it moves to tomorrow. At 22:30 with
        // 21:00 chosen, today 21:00 is earlier than now, so tomorrow 21:00 is used. Without this
        // step, AlarmManager would fire at once for a past time.
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }

        // Cancels any earlier alarm before setting the new one, so only one reminder is ever
        // pending from this view.
        removeAlarmManager(mContext);

        Intent intent = new Intent("com.gikoomlp.phone.midh.action.alarm.receiver");
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE);
        // set() arms the alarm once. Nothing here re-arms it after it fires; the next alarm is
        // scheduled only when the user confirms a time again.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    /**
     * Builds a PendingIntent with the same action and request code 0 as setAlarmData, so it
     * matches the scheduled one and AlarmManager.cancel removes it.
     */
    public void removeAlarmManager(Context ctx) {
        Intent intent = new Intent("com.gikoomlp.phone.midh.action.alarm.receiver");
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    /**
     * Toggles the time picker panel based on its current visibility, plays the slide-in or
     * slide-out animation, and keeps mIsAlarmShow in step with the panel.
     */
    private void setAlarmLayout() {
        if (mAlarmLayout.getVisibility() != View.VISIBLE) {
            Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_in_3s);
            mAlarmLayout.setAnimation(pushIn);
            mAlarmLayout.setVisibility(View.VISIBLE);
            mIsAlarmShow = true;
        } else {
            Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_out_3s);
            mAlarmLayout.setAnimation(pushOut);
            mAlarmLayout.setVisibility(View.GONE);
            mIsAlarmShow = false;
        }
    }

    /**
     * Asks for confirmation. Only the positive button proceeds to logout(), and both buttons
     * dismiss the dialog themselves.
     */
    private void showLogoutDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(ralrano.core.R.string.login_out_title);
        builder.setMessage(ralrano.core.R.string.login_out_msg);

        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        logout();
                    }
                });

        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
                new MPSAlertInterface.NegativeClickListener() {
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * With an expired token, it goes straight to the login screen without a server call. Otherwise
     * it posts the stored device id to user/logout/ and leaves the app for the login screen once
     * the server answers.
     */
    protected void logout() {
        boolean isTokenExpired = Preferences.getBoolean("do_token_expired", false);
        if (isTokenExpired) {
            skipToLoginPager();
        } else {
            // Dismissing a visible wait dialog before showing it again means a repeated tap
            // restarts the dialog rather than stacking a second one.
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            if (mDialog != null)
                mDialog.show();

            Map<String, Object> params = new HashMap<String, Object>();
            String deviceId = Preferences.getString("device_id", "");
            params.put("device", deviceId);

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    skipToLoginPager();
                }
            };
            // The error path also goes to the login screen, so a failed or timed-out logout
            // request still logs the user out locally.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    skipToLoginPager();
                }
            };
            // 执行登出的网络请求
            mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/logout/",
                    params, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    /**
     * Clears stored user info, then opens the login activity that fits the package. That is the
     * package-specific pager for the two listed packages, the custom pager when AppConfig enables
     * a custom login page, and BaseLoginPager otherwise.
     */
    private void skipToLoginPager() {
        LoginTools.clearUserInfoOnLogoutSuccessed();

        Intent intent;
        if (AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)
                || AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            intent = new Intent(mContext, MPSLoginPager_StarBucks.class);
        } else if (AppConfig.isCustomLoginPage()) {
            intent = new Intent(mContext, MPSLoginPager_Custom.class);
        } else {
            intent = new Intent(mContext, BaseLoginPager.class);
        }
        mContext.startActivity(intent);
        // The login activity is started before AppManager finishes all tracked activities, so
        // there is a destination screen when the current stack closes.
        AppManager.getAppManager().finishAllActivity();
    }

    /**
     * A non-empty URL shows the rounded image, loaded from the network with the default icon for
     * all three fallback drawables. An empty URL hides the image and draws a text avatar from
     * mShowName instead.
     */
    public void setUserHeader(String headUrl) {
        if (!GeneralTools.isEmpty(headUrl)) {
            mHeadIcon.setVisibility(View.VISIBLE);
            mHeadDefaultIcon.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon,
                    R.drawable.user_default_icon,
                    R.drawable.user_default_icon);
        } else {
            mHeadIcon.setVisibility(View.GONE);
            mHeadDefaultIcon.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
        }
    }

    /**
     * Does nothing for the MIDH packages, whose title hides mTitleLeftBtn. A count of zero or less
     * hides the badge, and any positive count shows it.
     */
    public void setCountLabel(int totalCount) {
        if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            return;
        }
        if (totalCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
        } else {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            // Attaches the badge to the title's left menu button, so it appears wherever that
            // button is placed.
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }

}
