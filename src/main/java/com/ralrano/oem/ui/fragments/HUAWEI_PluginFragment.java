/*
 * Builds a screen of four image buttons. The left button returns control to the host activity, and
 * the other three open product, contract and class pages. The layout comes from onCreateView, and
 * initUI attaches the listeners in onActivityCreated, once getView() has that layout. The
 * "is_metro_style" preference decides both the left icon and, read again at click time, whether
 * the host shows its main frame or its menu.
 */
package com.ralrano.oem.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.ui.HUAWEI_MyContractPager;
import com.ralrano.oem.ui.HUAWEI_OpenClassPager;
import com.ralrano.oem.ui.HUAWEI_ProductLines;
import com.ralrano.model.main.MPSMainPager;

public class HUAWEI_PluginFragment extends Fragment {

    public static final String TAG = HUAWEI_PluginFragment.class.getSimpleName();


    private ImageView mMenuLeft;
    private ImageView mProductImage;//产品配件
    private ImageView mContract;
    private ImageView mOpenClass;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run after onCreateView because every lookup goes through getView().
        initUI();
    }

    private void initUI(){
        mMenuLeft = (ImageView) getView().findViewById(R.id.menu_left);
        // The icon is fixed here at creation. If the preference changes later, the icon shows the
        // old style while the click follows the new value.
        if(Preferences.getBoolean("is_metro_style", false)){
            mMenuLeft.setImageResource(R.drawable.metro_home);
        }else {
            mMenuLeft.setImageResource(R.drawable.titlebar_menu_left);
        }
        mMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A detached fragment or a host other than MPSMainPager makes the click a no-op.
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
        // This button uses the view id order_img but opens the product lines page.
        mProductImage = (ImageView)getView().findViewById(R.id.order_img);
        mProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The activity's startActivity is used, and the intent carries no extras.
                intent.setClass(getActivity(),HUAWEI_ProductLines.class);
                getActivity().startActivity(intent);
            }
        });
        mContract = (ImageView)getView().findViewById(R.id.contract_img);
        mContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),HUAWEI_MyContractPager.class);
                getActivity().startActivity(intent);
            }
        });
        mOpenClass = (ImageView)getView().findViewById(R.id.open_class_img);
        mOpenClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),HUAWEI_OpenClassPager.class);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the view to the container.
        View view = inflater.inflate(R.layout.huawei_plugin_fragment, container, false);
        return view;
    }
}
