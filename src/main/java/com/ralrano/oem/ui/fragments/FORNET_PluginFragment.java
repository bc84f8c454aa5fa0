/*
 * Builds a screen of three image buttons. The left button hands control back to the host activity,
 * and the other two each start their own activity. onCreateView inflates the layout, and initUI
 * wires the buttons once onActivityCreated runs, when getView() already returns that layout. The
 * "is_metro_style" preference is read once to pick the left icon and again on each click, so the
 * click follows the current value even if the icon does not. PLUGIN_URI is built here but never
 * read.
 */
package com.ralrano.oem.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.ui.FORNET_ConsigneeAddressPager;
import com.ralrano.oem.ui.FORNET_PluginActivity;
import com.ralrano.model.main.MPSMainPager;

public class FORNET_PluginFragment extends Fragment {

    public static final String TAG = FORNET_PluginFragment.class.getSimpleName();
    private static final String PLUGIN_SCHEME = "settings";
    private static final String PLUGIN_AUTHORITY = "plugin";
    public static final Uri PLUGIN_URI = new Uri.Builder().scheme(PLUGIN_SCHEME).authority(PLUGIN_AUTHORITY).build();

    private ImageView mMenuLeft;
    private ImageView mChangeLoaction;
    private ImageView mOrderImage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI calls getView().findViewById, so it needs the view from onCreateView. That view
        // exists by the time onActivityCreated runs.
        initUI();
    }

    private void initUI(){
        mMenuLeft = (ImageView) getView().findViewById(R.id.menu_left);
        if(Preferences.getBoolean("is_metro_style", false)){
            mMenuLeft.setImageResource(R.drawable.metro_home);
        }else {
            mMenuLeft.setImageResource(R.drawable.titlebar_menu_left);
        }
        // This overrides the preference-based choice above, so that package always shows
        // metro_home. The click handler still follows the preference.
        if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
            mMenuLeft.setImageResource(R.drawable.metro_home);
        }
        mMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing when the fragment is detached or hosted by any other
                // activity type. Metro style shows the main frame; otherwise the menu is shown.
                if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                    MPSMainPager mmp = (MPSMainPager) getActivity();
                    if(Preferences.getBoolean("is_metro_style", false)){
                        mmp.showMainFrame();
                    }else {
                        mmp.showMenu();
                    }
                }
            }
        });
        mChangeLoaction = (ImageView)getView().findViewById(R.id.change_loaction);
        mChangeLoaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An explicit intent with no extras, so the target page starts without context
                // from this screen.
                Intent intent = new Intent();
                intent.setClass(getActivity(),FORNET_ConsigneeAddressPager.class);
                getActivity().startActivity(intent);
            }
        });
        mOrderImage = (ImageView)getView().findViewById(R.id.order_img);
        mOrderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),FORNET_PluginActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fornet_plugin_fragment, container, false);
        return view;
    }
}
