/*
 * Shows a settings screen as six pages inside one ViewFlipper: a main page plus user, theme, more,
 * encampment and about subpages. Clicks on the main page slide forward to a subpage with left-push
 * animations. Each subpage's back click, and goBack(), slide right back to the main page. After
 * the activity is created, the fragment finds its views, registers itself on the shared static
 * proxy for count and avatar updates, and requests extra user attributes from the server to fill
 * the user page. A host can handle the back key by checking canGoBack() and then calling goBack().
 */
package com.ralrano.model.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingAboutView;
import com.ralrano.views.SettingEncampmentView;
import com.ralrano.views.SettingMainView;
import com.ralrano.views.SettingMoreView;
import com.ralrano.views.SettingThemeView;
import com.ralrano.views.SettingUserView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSettingFragment extends Fragment implements
        OnCountChangeListener, OnHeadChangeListener {
    public static final String TAG = MPSSettingFragment.class.getSimpleName();
    /**
     * Shared across all instances; initViews adds this fragment for count and head callbacks, and
     * onDestroy calls removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners =
            new MPSMonitorProxy(OnCountChangeListener.class, OnHeadChangeListener.class);
    /**
     * The PAGE_ constants are passed straight to ViewFlipper.setDisplayedChild, so they are child
     * indices and must follow the order of the flipper's children in the layout.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_USER = 1;
    private static final int PAGE_THEME = 2;
    private static final int PAGE_MORE = 3;
    private static final int PAGE_ENCAMPMENT = 4;
    private static final int PAGE_ABOUT = 5;
    private ViewFlipper mViewFlipper;
    private SettingMainView mMainView;
    private SettingUserView mUserView;
    private SettingThemeView mThemeView;
    private SettingMoreView mMoreView;
    private SettingEncampmentView mEncampmentView;
    private SettingAboutView mAboutView;
    private VolleyRequestHelper mRequestHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned here is what getView() gives back in initViews, so every findViewById
        // lookup depends on this layout.
        return inflater.inflate(R.layout.v4_setting_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come first: the request below uses mRequestHelper, and its callback writes into
        // mUserView, both set by initViews.
        initViews();
        getAppendUserAttributes();
    }

    /**
     * 获取用户其他属性（归属组织等）
     */
    private void getAppendUserAttributes() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString returns an empty string when "organization" is absent, so the label is
                // still set. The attribute list is only replaced when the response holds an
                // "attributes" array.
                if (response != null) {
                    String orgName = response.optString("organization");
                    mUserView.setUserOrganization(orgName);
                    JSONArray jsonArr = response.optJSONArray("attributes");
                    if (jsonArr != null) {
                        mUserView.setUserAppendAttributes(jsonArr);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 produce a visible reaction, the token-expired alert. Other
                // status codes, and errors with no network response such as timeouts, leave the
                // user page as it is.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String ue_id = Preferences.getString("ue_id", "");
        // Builds host + "user/account/flat/" + the stored ue_id + "/", a GET with the shared
        // timeout.
        String url = AppConfig
                .getHost() + "user/account/flat/" + ue_id + "/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView. Every subpage
     * listener routes back to PAGE_MAIN, and every main-page action except menu, home and admin
     * routes forward to one subpage.
     */
    protected void initViews() {
        listeners.addListener(this);
        // The helper is created with this fragment's TAG.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mViewFlipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);
        mMainView = (SettingMainView) getView().findViewById(R.id.main_root_layout);
        mThemeView = (SettingThemeView) getView().findViewById(R.id.theme_root_layout);
        mUserView = (SettingUserView) getView().findViewById(R.id.user_root_layout);
        mMoreView = (SettingMoreView) getView().findViewById(R.id.more_root_layout);
        mEncampmentView = (SettingEncampmentView) getView().findViewById(R.id.more_encampment_layout);
        mAboutView = (SettingAboutView) getView().findViewById(R.id.about_root_layout);
        mMainView.setOnMainComponentClickListener(new SettingMainView.OnMainComponentClickListener() {

            @Override
            public void onMenuClick() {
                // The menu only opens when the host activity is MPSMainPager; in any other host
                // the click does nothing.
                if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                    ((MPSMainPager) getActivity()).showMenu();
                }
            }

            @Override
            public void onMidhHomeClick() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onMidhAdminClick() {
                // Admin permission takes precedence: an admin goes to MPSSuperPager even if
                // can_plan is also true. A user with neither flag gets no navigation.
                boolean isAdmin = Preferences.getBoolean("admin_permisson", false);
                boolean hasMobileTask = Preferences.getBoolean("can_plan", false);
                if (isAdmin) {
                    Intent intent = new Intent(getActivity(), MPSSuperPager.class);
                    startActivity(intent);
                } else if (hasMobileTask) {
                    Intent intent = new Intent(getActivity(), MPSMobileTaskPager.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onOpenHead() {
                setForwardAnimation(PAGE_USER);
            }

            @Override
            public void onOpenTheme() {
                setForwardAnimation(PAGE_THEME);
            }

            @Override
            public void onOpenMore() {
                setForwardAnimation(PAGE_MORE);
            }

            @Override
            public void onOpenEncampment() {
                // The encampment info is refreshed before the flip, so the page slides in with
                // current data.
                if (mEncampmentView != null) {
                    mEncampmentView.refreshEncampmentInfo();
                }
                setForwardAnimation(PAGE_ENCAMPMENT);
            }

            @Override
            public void onOpenAboutUs() {
                setForwardAnimation(PAGE_ABOUT);
            }
        });

        mUserView.setOnUserComponentClickListener(new SettingUserView.OnUserComponentClickListener() {

            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        mThemeView.setOnThemeComponentClickListener(new SettingThemeView.OnThemeComponentClickListener() {

            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        mMoreView.setOnMoreComponentClickListener(new SettingMoreView.OnMoreComponentClickListener() {

            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        mEncampmentView.setOnEncampmentComponentClickListener(new SettingEncampmentView.OnEncampmentComponentClickListener() {

            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }

            @Override
            public void onEncampmentChecked(String checkedId, String checkedName) {
                if (mMainView != null) {
                    // 是否属于我的营地
                    if (AppConfig.isMyEncampment()) {
                        mMainView.setEncampmentName(getString(ralrano.core.R.string.setting_my_encampment));
                    } else {
                        mMainView.setEncampmentName(checkedName);
                    }
                }
            }
        });

        mAboutView.setOnAboutComponentClickListener(new SettingAboutView.OnAboutComponentClickListener() {

            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });

        // Seeds the badge from the host's total when the host is MPSMainPager. Otherwise the label
        // stays unset until onCountChanged fires.
        if (getActivity() != null && getActivity() instanceof MPSMainPager) {
            int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
            mMainView.setCountLabel(totalCount);
        }
    }

    /**
     * 控制页面“向前”翻动动画
     */
    private void setForwardAnimation(int childLevel) {
        // The animations are set before setDisplayedChild so that this switch uses them; they stay
        // in place until the next call replaces them.
        mViewFlipper.setInAnimation(getActivity(), R.anim.push_left_in);
        mViewFlipper.setOutAnimation(getActivity(), R.anim.push_left_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    /**
     * 控制页面“向后”翻动动画
     */
    private void setBackAnimation(int childLevel) {
        // Only in the MIDH package, and only when returning to the main page, the main view
        // refreshes the user name, so edits made on a subpage show on arrival.
        if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE) && childLevel == PAGE_MAIN) {
            mMainView.setUserName();
        }
        mViewFlipper.setInAnimation(getActivity(), R.anim.push_right_in);
        mViewFlipper.setOutAnimation(getActivity(), R.anim.push_right_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    /**
     * 判断设置模块当前展示的页面 <br />
     * true：二级页面 ，false：一级页面
     */
    public boolean canGoBack() {
        // True for any index from 1 to 5, meaning a subpage is showing.
        return mViewFlipper.getDisplayedChild() != PAGE_MAIN;
    }

    /**
     * 用户如果是按下手机“返回键”的操作，则需要回调该方法
     */
    public void goBack() {
        // Indices 1 to 5 all return to the main page with the back animation. On the main page
        // nothing happens, which is why callers check canGoBack() first.
        int childIndex = mViewFlipper.getDisplayedChild();
        if (childIndex == PAGE_THEME) {
            setBackAnimation(PAGE_MAIN);
        } else if (childIndex == PAGE_USER) {
            setBackAnimation(PAGE_MAIN);
        } else if (childIndex == PAGE_MORE) {
            setBackAnimation(PAGE_MAIN);
        } else if (childIndex == PAGE_ENCAMPMENT) {
            setBackAnimation(PAGE_MAIN);
        } else if (childIndex == PAGE_ABOUT) {
            setBackAnimation(PAGE_MAIN);
        }
    }

    @Override
    public void onHeadChanged(String iconUrl) {
        // The new avatar URL goes to both the user page and the main page so the two stay in sync.
        mUserView.setUserHeader(iconUrl);
        mMainView.setUserHeader(iconUrl);
    }

    @Override
    public void onCountChanged(int count) {
        mMainView.setCountLabel(count);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in initViews, so the static proxy does not keep calling
        // into a destroyed fragment's views.
        listeners.removeAllListeners();
        super.onDestroy();
    }
}
