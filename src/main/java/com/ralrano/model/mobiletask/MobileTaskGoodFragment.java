/*
 * Shows a task's standout works in a fragment and opens one on tap. The host may call refreshList
 * before or after the view exists. The works are kept in mGoodDatas, and showList redraws from it
 * whenever the view and the activity are both present. A tap runs openWork, which downloads the
 * work's conf text and starts the preview with it, or shows a short notice when the link or the
 * download fails.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.MobileTaskGoodAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "good works" tab of a mobile task: the works the reviewers marked as standout ("its_works"),
 * drawn with MobileTaskGoodAdapter. The host pushes the works in with refreshList; a tap loads the
 * work's conf and opens it in MPSMobileTaskPreviewPager, like the "mine" tab does.
 *
 * The tab sits inside the detail page's scroll view, so the rows are laid out in a plain
 * LinearLayout instead of a ListView.
 */
public class MobileTaskGoodFragment extends Fragment {

    private static final String TAG = "MobileTaskGoodFragment";

    private LinearLayout mListLayout;
    private TextView mEmptyView;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    /**
     * Outlives the view, so works pushed before onCreateView are drawn once it runs.
     */
    private List<JSONObject> mGoodDatas = new ArrayList<JSONObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the conf download in flight.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mobiletask_good_frame, container, false);
        mListLayout = (LinearLayout) view.findViewById(R.id.mobiletask_good_list);
        mEmptyView = (TextView) view.findViewById(R.id.mobiletask_good_empty);
        mEmptyView.setText(R.string.model_mobiletask_good_empty);
        // Draws whatever refreshList stored before the view existed.
        showList();
        return view;
    }

    /**
     * Replaces the shown works; a null or empty array shows the empty text. It may come before
     * the view exists, in which case the works are shown once it is created.
     */
    public void refreshList(JSONArray jsonArr) {
        mGoodDatas.clear();
        for (int i = 0; jsonArr != null && i < jsonArr.length(); i++) {
            JSONObject jsonObj = jsonArr.optJSONObject(i);
            if (jsonObj != null) {
                mGoodDatas.add(jsonObj);
            }
        }
        showList();
    }

    private void showList() {
        // Nothing to draw before onCreateView or once the fragment is detached.
        if (mListLayout == null || getActivity() == null) {
            return;
        }
        // Old rows are removed first so a second refresh does not stack duplicates.
        mListLayout.removeAllViews();
        if (mGoodDatas.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyView.setVisibility(View.GONE);
        // The adapter gets a copy, so a later refreshList cannot change the data under rows
        // already built.
        MobileTaskGoodAdapter adapter = new MobileTaskGoodAdapter(getActivity(),
                new ArrayList<JSONObject>(mGoodDatas), false);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, and all rows are built at once.
            View row = adapter.getView(i, null, mListLayout);
            // Each row's listener keeps its own work object, so the tap opens that row's work.
            final JSONObject jsonObj = adapter.getItem(i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GKUtils.isFastDoubleClick()) {
                        openWork(jsonObj);
                    }
                }
            });
            mListLayout.addView(row);
        }
    }

    /**
     * Loads the work's conf text from its "conf_url" and opens the preview with it.
     */
    private void openWork(JSONObject jsonObj) {
        String confUrl = jsonObj.optString("conf_url");
        // An empty conf_url, or the text "null" that optString returns for a JSON null, means
        // there is nothing to open.
        if (GeneralTools.isEmpty(confUrl) || "null".equals(confUrl)) {
            showConfInvalid();
            return;
        }
        mDialog.show();
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mDialog.dismiss();
                // The fragment may have left its activity while the download ran, so that is
                // checked before starting the preview.
                if (response != null && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), MPSMobileTaskPreviewPager.class);
                    // The preview receives the downloaded conf text rather than local pictures.
                    intent.putExtra("net_conf", response);
                    intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
                    startActivity(intent);
                } else {
                    showConfInvalid();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    // 401 or 403 shows the expired-login alert; other failures show the
                    // invalid-conf notice.
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                showConfInvalid();
            }
        };
        mRequestHelper.getStringObject4Get(confUrl, AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    private void showConfInvalid() {
        if (getActivity() != null) {
            // An info notice at the top of the screen for 2000 ms.
            MsgHelper.createComplexMsg(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid,
                    AppMsg.STYLE_INFO, 2000, Gravity.TOP).show();
        }
    }

    @Override
    public void onPause() {
        // A pending conf download is cancelled when the tab leaves the screen.
        mRequestHelper.cancelRequest();
        super.onPause();
    }
}
