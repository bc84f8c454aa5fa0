/*
 * Loads the position attribute from the server, lists its children as radio buttons, and on Next
 * adds the chosen position and the attribute's id to the registration entity from the previous
 * page. It then opens the submit page with that entity. It keeps no field for the checked item:
 * onClick reads the group's checked id and maps it back to mPositions as index id - 1. ths is set
 * in onCreate and cleared in onDestroy only if it still refers to this instance.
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
 * Second page of the VW self-registration: the user picks a position. The positions come from the
 * server (user/attribute/ of the VW domain) as the position attribute {"id", "children": [{"id",
 * "name_cn", "name_en"}]}; the attribute's id goes with the choice. "Next" opens
 * MPSVWRegisterSubmitPager with the VWRegisterEntity ("register_string") of the first page,
 * completed here.
 */
public class MPS_VWRegisterPositionPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPS_VWRegisterPositionPager.class.getSimpleName();

    /**
     * The open instance, finished by the submit page when the registration ends.
     */
    public static Activity ths;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private TextView mBackBtn;
    private TextView mNextBtn;
    private RadioGroup mPositionGroup;

    /**
     * Read from the "register_string" extra. When the extra is missing, a new empty entity is
     * used, so Next still works but carries no market or organisation.
     */
    private VWRegisterEntity mRegisterEntity;
    /**
     * The attribute's own id, sent on as the position parent id. It stays null until a non-null
     * response arrives, and it is "" if the response has no id.
     */
    private String mPositionParentId;
    /**
     * Starts empty, so the button loop and the lookup in onClick work when no response or no
     * children array arrives.
     */
    private JSONArray mPositions = new JSONArray();
    private boolean mIsChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ths = this;
        // Uses the same layout as the market page; only its first radio group is used here, and
        // the organisation group and tip stay unused.
        setContentView(R.layout.vw_register_select_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the position request, which leaves the list as it
        // was.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mIsChinese = GeneralTools.isZh(this);
        mRegisterEntity = (VWRegisterEntity) getIntent().getSerializableExtra("register_string");
        if (mRegisterEntity == null) {
            mRegisterEntity = new VWRegisterEntity();
        }

        mBackBtn = (TextView) findViewById(R.id.vw_register_back);
        mNextBtn = (TextView) findViewById(R.id.vw_register_next);
        mPositionGroup = (RadioGroup) findViewById(R.id.vw_register_first_group);
        TextView title = (TextView) findViewById(R.id.vw_register_title);
        title.setText(R.string.model_vw_register_position_title);
        mBackBtn.setText(R.string.model_vw_register_back);
        mNextBtn.setText(R.string.model_vw_register_next);
        mBackBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        getPositions();
    }

    private String nameOf(JSONObject item) {
        String name = item.optString(mIsChinese ? "name_cn" : "name_en");
        // Falls back to the plain "name" field when the localized field is missing, empty or the
        // text "null".
        return GeneralTools.isEmpty(name) || "null".equals(name) ? item.optString("name") : name;
    }

    private void getPositions() {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    mPositionParentId = response.optString("id");
                    if (response.optJSONArray("children") != null) {
                        mPositions = response.optJSONArray("children");
                    }
                }
                // Cleared before the refill so that a second response does not add duplicate
                // buttons.
                mPositionGroup.removeAllViews();
                for (int i = 0; i < mPositions.length(); i++) {
                    JSONObject item = mPositions.optJSONObject(i);
                    if (item == null) {
                        // Non-object entries are skipped, but i keeps counting, so ids stay equal
                        // to array index + 1.
                        continue;
                    }
                    RadioButton button = new RadioButton(MPS_VWRegisterPositionPager.this);
                    // Index + 1 keeps a real choice above 0; onClick treats ids of 0 or less as
                    // nothing chosen.
                    button.setId(i + 1);
                    button.setTextColor(Color.parseColor("#333333"));
                    button.setText(nameOf(item));
                    mPositionGroup.addView(button);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // On failure the list stays empty, so Next can only report that no position is
                // chosen.
                GeneralTools.showToast(MPS_VWRegisterPositionPager.this, ralrano.core.R.string.common_get_data_failed);
            }
        };
        // The registration's "load positions" call, for the VW domain the submit page posts to.
        String url = AppConfig.getHost() + "user/attribute/?domain=vw";
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mNextBtn) {
            int checkedId = mPositionGroup.getCheckedRadioButtonId();
            // A checked id of 2 reads mPositions index 1; -1, when nothing is checked, gives null
            // and the "no position" message.
            JSONObject position = checkedId > 0 ? mPositions.optJSONObject(checkedId - 1) : null;
            if (position == null) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.register_position_none,
                        AppMsg.STYLE_INFO).show();
                return;
            }
            List<VWRegisterEntity.PositionInfo> positions = new ArrayList<VWRegisterEntity.PositionInfo>();
            // A single-element list, as on the first page; optInt gives 0 if the position has no
            // numeric id.
            positions.add(new VWRegisterEntity.PositionInfo(nameOf(position), position.optInt("id")));
            mRegisterEntity.setPositionInfos(positions);
            // The parent id is written together with the position, so the entity sent on carries
            // both.
            mRegisterEntity.setPositionParentID(mPositionParentId);

            Intent intent = new Intent(this, MPSVWRegisterSubmitPager.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("register_string", mRegisterEntity);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestHelper.cancelRequest();
        // Only cleared while it still refers to this instance, so a later instance's reference
        // survives.
        if (ths == this) {
            ths = null;
        }
    }
}
