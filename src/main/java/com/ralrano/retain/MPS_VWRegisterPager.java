/*
 * Lets a new user pick a market and then one of that market's organisations, using a tree loaded
 * from the server in onCreate, and then carries both choices to the position page. getOrgTree
 * fills the market group when the response arrives. Each market check runs showOrgs, which
 * rebuilds the organisation group from that market's children and drops any earlier organisation
 * choice. Radio button ids are 1-based positions in their JSON arrays, so both check listeners map
 * an id back with optJSONObject(id - 1) and treat ids of 0 or less as no choice.
 */
package com.ralrano.retain;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First page of the VW self-registration: the user picks a market and then one of its
 * organisations. The tree comes from the server (company/organization/ of the VW domain) as
 * {"children": [market {"id", "name_cn", "name_en", "children": [org {...}]}]}. "Next" goes on
 * to MPS_VWRegisterPositionPager with the choices in a VWRegisterEntity; ths lets the last page
 * close this one.
 */
public class MPS_VWRegisterPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPS_VWRegisterPager.class.getSimpleName();

    /**
     * The open instance, finished by the submit page when the registration ends.
     */
    public static Activity ths;

    /**
     * Made in onCreate; cancelRequest runs both when the user cancels the wait dialog and in
     * onDestroy, so a pending load is cancelled when either happens.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private TextView mBackBtn;
    private TextView mNextBtn;
    private TextView mOrgTip;
    private RadioGroup mMarketGroup;
    private RadioGroup mOrgGroup;

    /**
     * Starts empty so that fillGroup and the market listener work before any response arrives or
     * after a failed load; it is replaced only when a response carries a children array.
     */
    private JSONArray mMarkets = new JSONArray();
    /**
     * Null until a market button is checked; Next checks it before the organisation.
     */
    private JSONObject mCheckedMarket;
    /**
     * Reset by showOrgs on every market change, so an organisation from a previously chosen market
     * can never be sent on.
     */
    private JSONObject mCheckedOrg;
    /**
     * Read once in onCreate; nameOf uses it to choose between name_cn and name_en.
     */
    private boolean mIsChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ths = this;
        setContentView(R.layout.vw_register_select_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog also cancels the pending request, so the screen is left with
        // whatever markets it already had.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mIsChinese = GeneralTools.isZh(this);

        mBackBtn = (TextView) findViewById(R.id.vw_register_back);
        mNextBtn = (TextView) findViewById(R.id.vw_register_next);
        mOrgTip = (TextView) findViewById(R.id.vw_register_second_tip);
        mMarketGroup = (RadioGroup) findViewById(R.id.vw_register_first_group);
        mOrgGroup = (RadioGroup) findViewById(R.id.vw_register_second_group);
        TextView title = (TextView) findViewById(R.id.vw_register_title);
        title.setText(R.string.model_vw_register_market_title);
        mBackBtn.setText(R.string.model_vw_register_back);
        mNextBtn.setText(R.string.model_vw_register_next);
        mOrgTip.setText(R.string.model_vw_register_org_tip);
        mBackBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        mMarketGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button id 3 maps to mMarkets index 2; an id of 0 or less, such as the -1 of a
                // cleared check, gives null, and showOrgs then empties the organisation list.
                mCheckedMarket = checkedId > 0 ? mMarkets.optJSONObject(checkedId - 1) : null;
                showOrgs();
            }
        });

        getOrgTree();
    }

    /**
     * Falls back to the plain "name" field when the localized one is missing, empty or the text
     * "null".
     */
    private String nameOf(JSONObject item) {
        String name = item.optString(mIsChinese ? "name_cn" : "name_en");
        return GeneralTools.isEmpty(name) || "null".equals(name) ? item.optString("name") : name;
    }

    /**
     * Button ids are the 1-based index in the list they come from.
     */
    private void fillGroup(RadioGroup group, JSONArray items) {
        // Emptied first so that a refill replaces the old buttons instead of adding to them; a
        // null array leaves the group empty.
        group.removeAllViews();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects are skipped, but i still advances, so the remaining ids
            // keep matching array positions and the ids may have gaps.
            if (item == null) {
                continue;
            }
            RadioButton button = new RadioButton(this);
            // The id is index + 1 because the listeners read ids of 0 or less as nothing checked;
            // an index of 0 must still count as a real choice.
            button.setId(i + 1);
            button.setTextColor(Color.parseColor("#333333"));
            button.setText(nameOf(item));
            group.addView(button);
        }
    }

    private void showOrgs() {
        mCheckedOrg = null;
        // The old listener is detached before clearCheck, so clearing does not run it against the
        // previous market's list. The new listener then captures the new orgs array.
        mOrgGroup.setOnCheckedChangeListener(null);
        mOrgGroup.clearCheck();
        final JSONArray orgs = mCheckedMarket == null ? null : mCheckedMarket.optJSONArray("children");
        fillGroup(mOrgGroup, orgs);
        // The tip shows only when the chosen market has at least one organisation.
        mOrgTip.setVisibility(orgs != null && orgs.length() > 0 ? View.VISIBLE : View.GONE);
        mOrgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mCheckedOrg = checkedId > 0 && orgs != null ? orgs.optJSONObject(checkedId - 1) : null;
            }
        });
    }

    private void getOrgTree() {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A response without a children array keeps the previous markets (empty on the
                // first load), and the group is still refilled from them.
                if (response != null && response.optJSONArray("children") != null) {
                    mMarkets = response.optJSONArray("children");
                }
                fillGroup(mMarketGroup, mMarkets);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // On failure only a toast is shown; with no markets listed, Next then reports that
                // no market is chosen.
                GeneralTools.showToast(MPS_VWRegisterPager.this, ralrano.core.R.string.common_get_data_failed);
            }
        };
        // The registration's "load organisations" call, for the VW domain the submit page posts to.
        String url = AppConfig.getHost() + "company/organization/?domain=vw";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mNextBtn) {
            // Market first, then organisation: each missing choice shows an info message and stops
            // before anything is sent on.
            if (mCheckedMarket == null) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.register_market_none,
                        AppMsg.STYLE_INFO).show();
                return;
            }
            if (mCheckedOrg == null) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.register_org_none,
                        AppMsg.STYLE_INFO).show();
                return;
            }
            // The entity carries single-element lists of name/id pairs; optInt gives 0 when an
            // item has no numeric id.
            VWRegisterEntity entity = new VWRegisterEntity();
            List<VWRegisterEntity.MarketInfo> markets = new ArrayList<VWRegisterEntity.MarketInfo>();
            markets.add(new VWRegisterEntity.MarketInfo(nameOf(mCheckedMarket), mCheckedMarket.optInt("id")));
            entity.setMarketInfos(markets);
            List<VWRegisterEntity.OrgInfo> orgs = new ArrayList<VWRegisterEntity.OrgInfo>();
            orgs.add(new VWRegisterEntity.OrgInfo(nameOf(mCheckedOrg), mCheckedOrg.optInt("id")));
            entity.setOrgInfos(orgs);

            Intent intent = new Intent(this, MPS_VWRegisterPositionPager.class);
            Bundle bundle = new Bundle();
            // The position page reads the entity back under this same key.
            bundle.putSerializable("register_string", entity);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestHelper.cancelRequest();
        // The reference is cleared only if it still points here, so a reference set by a later
        // instance is not wiped.
        if (ths == this) {
            ths = null;
        }
    }
}
