/*
 * Shows the user's credit ranking as a list under a header with the user's own credit total and
 * rank. initViews builds the view, then getHttpDatas shows a wait dialog and fetches the ranking.
 * The reply fills the header texts and hands the ranking array to MidhRankListAdapter. The request
 * is cancelled when the dialog is cancelled and when the view is destroyed, and 401 or 403 replies
 * show the expired-token alert instead of the failure toast.
 */
package com.ralrano.oem.midh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidhRankFragment extends Fragment {

    public static final String TAG = MidhRankFragment.class.getSimpleName();

    private ImageView mMidhHomeBtn;
    private ListView mRankList;

    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    private MidhRankListAdapter mAdapter;
    /**
     * Starts as an empty array so the adapter has data before the first reply; a successful reply
     * replaces it with the server's array.
     */
    private JSONArray mRankDatas = new JSONArray();

    //head view
    private View mListHeader;
    private TextView mHeadCreditValue, mHeadCreditRank;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.midh_rank_fragment, container, false);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        getHttpDatas();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late reply from updating views or showing toasts after the view
        // is gone.
        if (mRequestHelper != null) mRequestHelper.cancelRequest();
        super.onDestroyView();
    }

    private void initViews() {

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Cancelling the wait dialog also cancels the pending request.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mMidhHomeBtn = (ImageView) getView().findViewById(R.id.midh_rank_home_btn);
        mMidhHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than only removing this fragment.
                if (getActivity() != null) getActivity().finish();
            }
        });

        // Inflated without a parent, because it becomes a list header and is not part of the
        // fragment layout.
        mListHeader = LayoutInflater.from(getActivity()).inflate(R.layout.midh_rank_list_header, null);
        mHeadCreditValue = (TextView) mListHeader.findViewById(R.id.midh_credit_value);
        mHeadCreditRank = (TextView) mListHeader.findViewById(R.id.midh_credit_order);

        mRankList = (ListView) getView().findViewById(R.id.midh_rank_list);
        mAdapter = new MidhRankListAdapter(getActivity(), mRankDatas);
        // The header is added before setAdapter, which older ListView versions require.
        mRankList.addHeaderView(mListHeader);
        mRankList.setAdapter(mAdapter);
    }


    /**
     * Public, so callers can use it to reload; each call shows the dialog and, on success,
     * replaces the list.
     */
    public void getHttpDatas() {
        mDialog.show();
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Success needs code 0 and a detail object; any other reply, including a null one,
                // shows the load-failed toast after the dialog is dismissed.
                if (null != response && response.optInt("code") == 0 && response.optJSONObject("detail") != null) {
                    JSONObject detailObj = response.optJSONObject("detail");
                    //更新头部的文字信息
                    mHeadCreditValue.setText(getString(ralrano.core.R.string.midh_rank_credit) + "：" + detailObj.optInt("total_credit"));
                    mHeadCreditRank.setText(getString(ralrano.core.R.string.midh_rank_name) + "：" + detailObj.optInt("my_credit_rank"));
                    //获取排行榜数据
                    mRankDatas = detailObj.optJSONArray("credit_rankings");
                    // The adapter receives the new array directly, and the field was reassigned
                    // above so that it refers to the same data.
                    mAdapter.setDataSetChanged(mRankDatas);
                } else {
                    Toast.makeText(getActivity(), ralrano.core.R.string.plantask_getdata_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Token errors show the expiry alert and return early, so the generic toast
                // appears only for other failures.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                Toast.makeText(getActivity(), ralrano.core.R.string.plantask_getdata_failed, Toast.LENGTH_SHORT).show();
            }
        };
        // Uses the custom host, not the main host that the home screen's requests use.
        String httpUrl = AppConfig.getCustomHost() + "user/midh/credit/rank/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, successListener, errorListener);
    }

}
