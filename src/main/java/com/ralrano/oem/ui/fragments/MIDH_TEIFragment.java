/*
 * Shows a credit and TEI ranking screen: a ListView of rankings under a header with four summary
 * fields. onActivityCreated builds the views, the wait dialog and the Volley request helper, then
 * stores the instance in the static field ths. Each onResume fetches the ranking data if the
 * network is up. The success listener saves the "detail" object and its "credit_rankings" array in
 * fields and posts UI_INIT. The handler then pushes the array into the adapter and the totals and
 * ranks into the header. A help button opens a dialog explaining TEI, and the left button returns
 * control to whichever host activity type matches the app package.
 */
package com.ralrano.oem.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.oem.midh.MidhDetailPager;
import com.android.gikoomlp.phone.adapter.MIDH_InfoAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.oem.ui.PYCF_MainPager;
import com.ralrano.model.main.MPSMainPager;

import ralrano.core.R;
import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MIDH_TEIFragment extends Fragment {
    public static final String TAG = MIDH_TEIFragment.class.getSimpleName();
    /**
     * This is the only message code the handler reacts to; it redraws the list and header from
     * mDetail and mData.
     */
    private static final int UI_INIT = 0;
    
    private ListView mInfoList;
    private TextView mCredit;
    private TextView mCreditRank;
    private TextView mTEI;
    private TextView mTEIRank;

    private Button teiBtn; 
    private View mListHead;
    
    private MIDH_InfoAdapter mAdapter;
    private JSONArray mData;
    private JSONObject mDetail;
    private LayoutInflater mInflater;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mMenuLeft;
    private ImageView mMenuRight;
    
    /**
     * Set in onActivityCreated, so it refers to the most recent instance whose activity was
     * created. It stays set after that instance goes away.
     */
    public static MIDH_TEIFragment ths;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ths = this;
        initUI();
    }

    /**
     * The same flag decides both showing and dismissing, so the dialog is dismissed only if this
     * call showed it.
     */
    public void getNetData(final boolean ifShowDialog) {
        if (ifShowDialog) {
            mDialog.show();
        }
        
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                if (ifShowDialog) {
                    mDialog.dismiss();
                }
                Trace.i("mzw", "the midh get tei data == " + object);
                
                // A null body is ignored without any message, although the dialog is already
                // dismissed by then.
                if (object != null) {
                    int code = object.optInt("code");
                    // Only code 0 counts as success; any other code shows the generic load-failure
                    // message.
                    if (code == 0) {
                        mDetail = object.optJSONObject("detail");
                        // This replaces the empty array created in initUI. The adapter only sees
                        // the new array once the handler calls setData.
                        mData = mDetail.optJSONArray("credit_rankings");
                        handler.sendEmptyMessage(UI_INIT);
                    } else {
                        MsgHelper.createSimpleMsg(getActivity(), R.string.plantask_getdata_failed, AppMsg.STYLE_INFO).show();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ifShowDialog) {
                    mDialog.dismiss();
                }
                MsgHelper.createSimpleMsg(getActivity(), R.string.plantask_getdata_failed, AppMsg.STYLE_INFO).show();
            }
            
        };
        
        // String.replace changes every "v1" in the whole URL, not just the first. For a host
        // ending in "/v1/", the request goes to ".../custom/user/midh/credit/rank/".
        String url = AppConfig.getHost() + "user/midh/credit/rank/";
        url = url.replace("v1", "custom");
        // The timeout is 10 * 1000 = 10,000 ms.
        mRequestHelper.getJSONObject4Get(url, (10 * 1000), true, success, errorListener);
    }

    /**
     * Handler() with no argument binds to the looper of the thread that constructed the fragment,
     * and handleMessage runs on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UI_INIT:
                    // A response can arrive after the fragment is detached. In that case
                    // getActivity() is null and the update is skipped.
                    if (getActivity() == null) {
                        break;
                    }
                    mAdapter.setData(mData);
                    // Each header line is the label, a full-width colon, then the value. optInt
                    // gives 0 for a missing key, so total_credit 120 shows "<label>：120", and no
                    // key shows "<label>：0".
                    mCredit.setText(getActivity().getResources().getString(R.string.midh_credit) + "：" + mDetail.optInt("total_credit"));
                    mCreditRank.setText(getActivity().getResources().getString(R.string.midh_rank) + "：" + mDetail.optInt("my_credit_rank"));
                    mTEI.setText("TEI：" + mDetail.optInt("tei"));
                    mTEIRank.setText(getActivity().getResources().getString(R.string.midh_rank) + "：" + mDetail.optInt("my_tei_rank"));
                    break;
            }
        }
    };

    private void initUI() {
        mInflater = LayoutInflater.from(getActivity());
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the helper's outstanding requests.
        mDialog = new MPSWaitDialog(getActivity(), com.gikoomlp.phone.midh.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        
        View self = getView();
        // Starts empty so the adapter has a non-null array before the first response arrives.
        mData = new JSONArray();
        mAdapter = new MIDH_InfoAdapter(getActivity(), mData);
        mInfoList = (ListView) self.findViewById(com.gikoomlp.phone.midh.R.id.info_list);
        // The header is inflated without a parent. It is added before setAdapter, which older
        // Android versions require for header views.
        mListHead = mInflater.inflate(com.gikoomlp.phone.midh.R.layout.midh_tei_list_header, null);
        mCredit = (TextView)mListHead.findViewById(com.gikoomlp.phone.midh.R.id.credit_txt);
        mCreditRank = (TextView)mListHead.findViewById(com.gikoomlp.phone.midh.R.id.credit_order);
        mTEI = (TextView)mListHead.findViewById(com.gikoomlp.phone.midh.R.id.tei_txt);
        mTEIRank = (TextView)mListHead.findViewById(com.gikoomlp.phone.midh.R.id.tei_order);
        mInfoList.addHeaderView(mListHead);
        mInfoList.setAdapter(mAdapter);

        teiBtn = (Button)self.findViewById(com.gikoomlp.phone.midh.R.id.what_tei);
        teiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showWhatTei();
            }
        });

        mMenuLeft = (ImageView) self.findViewById(com.gikoomlp.phone.midh.R.id.menu_left);
        // This screen always uses metro_home, whatever the preference says.
        mMenuLeft.setImageResource(com.gikoomlp.phone.midh.R.drawable.metro_home);
        mMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null ) {
                    // For the PYCF package, the host must be PYCF_MainPager and the click always
                    // shows the main frame. Other packages use MPSMainPager and choose the main
                    // frame or the menu by the metro-style preference.
                    if(AppConfig.PYCF_PACKAGE.equals(AppConfig.getPackage())){
                        if(getActivity() instanceof PYCF_MainPager){
                            PYCF_MainPager mmp = (PYCF_MainPager) getActivity();
                                mmp.showMainFrame();
                        }
                    }else{
                        if (getActivity() instanceof MPSMainPager) {
                            MPSMainPager mmp = (MPSMainPager) getActivity();
                            if (Preferences.getBoolean("is_metro_style", false)) {
                                mmp.showMainFrame();
                            } else {
                                mmp.showMenu();
                            }
                        }
                    }
                }
            }
        });
        
        mMenuRight = (ImageView) self.findViewById(com.gikoomlp.phone.midh.R.id.menu_right);
        // The button is hidden, so its listener only runs if something else makes it visible.
        mMenuRight.setVisibility(View.GONE);
        mMenuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The user's info is edited on the settings page (open type 9).
                intent.setClass(getActivity(), MidhDetailPager.class);
                intent.putExtra("open_type_code", 9);
                // Started through the fragment's own startActivity, with the open type as the only
                // extra.
                startActivity(intent);
            }
        });
    }
    
    /**
     * A new view and dialog are built on every tap, so nothing is kept between openings.
     */
    protected void showWhatTei() {
        View view = LayoutInflater.from(getActivity()).inflate(com.gikoomlp.phone.midh.R.layout.what_tei_dialog, null);
        TextView content = (TextView) view.findViewById(R.id.content);

        SpannableStringBuilder style = new SpannableStringBuilder(getActivity().getString(R.string.tei_content));
        // Colours characters 0 to 29 of tei_content, since the end index 30 is exclusive. The
        // string must be at least 30 characters long, or setSpan throws.
        style.setSpan(new ForegroundColorSpan(Color.rgb(1, 184, 238)),0,30,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
        content.setText(style);

        MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(getActivity());
        builder.setTitle(R.string.tei_what_tei);
        builder.setCustomView(view);
        // The only button just closes the dialog.
        builder.setOnPositiveClickListener(R.string.dialog_btn_know, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.gikoomlp.phone.midh.R.layout.midh_activity_tei, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume. When offline, an alert is shown and the previously
        // loaded data stays on screen; otherwise the list is refetched with the wait dialog.
        if (!GeneralTools.isNetworkConnected()) {
            MsgHelper.createSimpleMsg(getActivity(), R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
        }else {
            getNetData(true);
        }
    }

}
