/*
 * Shows one course: the title and cover from the JSON row passed as "data", two tabs holding the
 * summary and catalog fragments in one container, and a button that adds the course to the
 * learner's collection or removes it. mData is parsed once in onCreate and served to both
 * fragments through getData. A tab switch shows one fragment and hides the other. The collect
 * state lives in mCollected and changes only after the server accepts a request.
 */
package com.ralrano.retain;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A course of the course library: its cover and name, the tabs "introduction"
 * (SBCourseSummaryFragment) and "catalog" (SBCourseCatalogFragment), and the collect button. The
 * course comes as "data", the JSON text of the list row; both tabs read it through getData.
 */
public class SBCourseDetailPager extends BaseActivity implements View.OnClickListener,
        SBCourseCatalogFragment.CourseDetailBundle {

    public static final String TAG = SBCourseDetailPager.class.getSimpleName();

    /**
     * The course row; an empty object when the "data" extra is missing or not valid JSON, so every
     * opt read below falls back to its default.
     */
    private JSONObject mData;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private ImageView mBackBtn;
    private ImageView mCollectBtn;
    private TextView mTabSummary;
    private TextView mTabCatalog;
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Whether the course is in the collection; starts as true only when "is_collect" is 1, which
     * the collection list always sets.
     */
    private boolean mCollected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs read the course in onAttach, so it is parsed before any fragment is added.
        try {
            mData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            mData = new JSONObject();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sb_course_detail_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = (ImageView) findViewById(R.id.sb_detail_back);
        mCollectBtn = (ImageView) findViewById(R.id.sb_detail_collect);
        mTabSummary = (TextView) findViewById(R.id.sb_detail_tab_summary);
        mTabCatalog = (TextView) findViewById(R.id.sb_detail_tab_catalog);
        TextView title = (TextView) findViewById(R.id.sb_detail_title);
        ImageView cover = (ImageView) findViewById(R.id.sb_detail_cover);

        title.setText(mData.optString("name"));
        String bigCover = mData.optString("big_cover");
        // The cover is loaded only for a non-empty value other than the text "null".
        if (!GeneralTools.isEmpty(bigCover) && !"null".equals(bigCover)) {
            MPSImageLoader.showHttpImage(bigCover, cover);
        }
        mTabSummary.setText(R.string.model_sb_tab_summary);
        mTabCatalog.setText(R.string.model_sb_tab_catalog);
        mCollected = mData.optInt("is_collect", 0) == 1;
        showCollectState();

        mBackBtn.setOnClickListener(this);
        mCollectBtn.setOnClickListener(this);
        mTabSummary.setOnClickListener(this);
        mTabCatalog.setOnClickListener(this);

        // After the activity is recreated, the fragment manager brings back the tagged fragments,
        // so they are reused instead of being added a second time. The order of mFragments fixes
        // the tab indexes: 0 for summary, 1 for catalog.
        Fragment summary = getSupportFragmentManager().findFragmentByTag("summary");
        Fragment catalog = getSupportFragmentManager().findFragmentByTag("catalog");
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        if (summary == null) {
            summary = new SBCourseSummaryFragment();
            tr.add(R.id.sb_detail_content, summary, "summary");
        }
        if (catalog == null) {
            catalog = new SBCourseCatalogFragment();
            tr.add(R.id.sb_detail_content, catalog, "catalog");
        }
        mFragments.add(summary);
        mFragments.add(catalog);
        tr.commitAllowingStateLoss();
        // The page opens on the summary tab.
        showTab(0);
    }

    @Override
    public JSONObject getData() {
        return mData;
    }

    /**
     * Shows the fragment at index and hides every other one. With index 1 the catalog is shown,
     * the summary is hidden, and only the catalog label takes the highlight color.
     */
    private void showTab(int index) {
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.size(); i++) {
            if (i == index) {
                tr.show(mFragments.get(i));
            } else {
                tr.hide(mFragments.get(i));
            }
        }
        tr.commitAllowingStateLoss();
        mTabSummary.setTextColor(index == 0 ? Color.parseColor("#00704a") : Color.parseColor("#666666"));
        mTabCatalog.setTextColor(index == 1 ? Color.parseColor("#00704a") : Color.parseColor("#666666"));
    }

    private void showCollectState() {
        mCollectBtn.setImageResource(mCollected ? R.drawable.ic_v4_super_favorite_checked
                : R.drawable.ic_v4_super_favorite_normal);
    }

    /**
     * Sends the opposite of the current state ("collect" 1 adds the course, 0 removes it) and
     * flips the button when the server accepts it.
     */
    private void toggleCollect() {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        // The course id is sent as the text read from the row; "collect" is the opposite of the
        // state at the moment of sending.
        params.put("course", mData.optString("id"));
        params.put("collect", mCollected ? 0 : 1);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Flipped only on success, so a failed request leaves both the button and the
                // state as they were.
                mCollected = !mCollected;
                showCollectState();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 401 or 403 shows the expired-token alert; every other failure gets the generic
                // toast.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCourseDetailPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(SBCourseDetailPager.this, ralrano.core.R.string.common_get_data_failed);
            }
        };
        String url = AppConfig.getCustomHost() + "course/starbucks/collect/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true,
                success, error);
    }

    @Override
    public void onClick(View v) {
        // Taps inside GKUtils' double-click window are dropped, so one tap sends at most one
        // collect request.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            onBackPressed();
        } else if (v == mCollectBtn) {
            toggleCollect();
        } else if (v == mTabSummary) {
            showTab(0);
        } else if (v == mTabCatalog) {
            showTab(1);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the page with the exit animations that pair with the ones the collection list
        // plays when it opens this page.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels this page's outstanding requests whenever it leaves the foreground.
        mRequestHelper.cancelRequest();
    }
}
