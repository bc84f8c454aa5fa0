/*
 * Shows the name, description and ordered section list of the course whose "id" comes from the
 * hosting activity's CourseDetailBundle data. A cached copy, kept under a key for that id, is
 * drawn first, and the course is then requested again from the server. onPause cancels requests
 * and remembers whether no server response has arrived yet, so that onResume can request it once
 * more. onDestroy caches the last server response, if there was one.
 */
package com.ralrano.retain;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.cache.ACache;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.utils.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程介绍v4 - Fragment
 *
 */
public class SBCourseSummaryFragment extends Fragment {

    /**
     * Debugging tag
     */
    public static final String TAG = SBCourseSummaryFragment.class
            .getSimpleName();

    /**
     * 课程Id
     */
    private String mCourseId;

    /**
     * 课程名，课程介绍
     */
    private TextView mOutlineName, mOutlineDesc;

    /**
     * 章节容器
     */
    private LinearLayout mSectionLayout;

    /**
     * Network request helper
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * Bundle 接口
     */
    private SBCourseCatalogFragment.CourseDetailBundle mBundleAction;

    // 本地缓存
    private String CACHE_KEY = "course_summar_";
    /**
     * Assigned in onActivityCreated; the reads and writes that use it happen only after that.
     */
    private ACache mCache = null;
    /**
     * Last successful server response; it stays null until one arrives, and it decides both the
     * retry after a pause and what is cached on destroy.
     */
    private JSONObject mObject;
    /**
     * True when onPause cancelled the requests before any server response had arrived.
     */
    private boolean mRequestCancelled;


    /**
     * 绑定Fragment与Bundle
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            // The hosting activity must implement CourseDetailBundle; a failed cast is rethrown
            // with a message naming that interface.
            mBundleAction = (SBCourseCatalogFragment.CourseDetailBundle) activity;
            // If the bundle data is null, mCourseId stays null and the key remains the bare
            // prefix.
            if (mBundleAction != null && mBundleAction.getData() != null) {
                mCourseId = mBundleAction.getData()
                        .optString("id");
                CACHE_KEY += mCourseId;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CourseDetailBundle");
        }
        super.onAttach(activity);
    }

    /**
     * 绘制课程介绍
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_sb_course_detail_summary_frg, null);
    }

    /**
     * 初始化界面组件
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cache must exist before getCacheSummaryDatas is called below.
        mCache = ACache.get(getActivity());
        // initViews must bind the text views and section container before UIAttend draws cached
        // data into them.
        initViews();
        JSONObject object = getCacheSummaryDatas();
        // Both branches request the course; the cached copy is only an immediate display that the
        // response then redraws.
        if (object == null) {
            getOutlineInfos(mCourseId);
        } else {
            UIAttend(object);
            getOutlineInfos(mCourseId);
        }
    }


    private JSONObject getCacheSummaryDatas() {
        return mCache.getAsJSONObject(CACHE_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRequestCancelled) {
            mRequestCancelled = false;
            // Re-requests once after a pause that cancelled the request before a response arrived.
            getOutlineInfos(mCourseId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
        // Showing only cached data still counts as no response, because mObject is set only by the
        // network callback.
        mRequestCancelled = mObject == null;
    }

    /**
     * 初始化界面组件
     */
    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mOutlineName = (TextView) getView().findViewById(R.id.outline_name);
        mOutlineDesc = (TextView) getView().findViewById(R.id.outline_desc);
        mSectionLayout = (LinearLayout) getView().findViewById(R.id.outline_layout);
    }

    /**
     * 获取课程目录
     */
    private void getOutlineInfos(String id) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mObject = response;
                    Trace.i("mzw", "out line response == " + response);
                    UIAttend(response);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // Uses the v2 host with the course id as the path, for example "course/42/".
        String url = AppConfig.getHostV2() + "course/" + id + "/";
        mRequestHelper.getJSONObject4Get(url,
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * @param response：课程详情数据
     */
    protected void UIAttend(JSONObject response) {
        String name = response.optString("name");
        String desc = response.optString("description");
        JSONArray sections = response.optJSONArray("sections");
        mOutlineName.setText(name);
        mOutlineDesc.setText(desc);
        // Clears earlier chapter rows, so drawing the cached copy and then the response does not
        // duplicate sections.
        mSectionLayout.removeAllViews();
        if (null != sections) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                View chapterView = View.inflate(getActivity(),
                        R.layout.v4_sb_course_outline_item, null);
                TextView title = (TextView) chapterView
                        .findViewById(R.id.outline_item_title);
                TextView description = (TextView) chapterView
                        .findViewById(R.id.outline_item_description);
                // The section "order" is zero-based, so order 0 is displayed as "第1章"; a missing
                // order also reads as 0.
                title.setText("第" + (section.optInt("order") + 1) + "章   " + section.optString("title", ""));
                description.setText("章节介绍:  " + section.optString("description", ""));
                mSectionLayout.addView(chapterView);
            }
        }
    }

    @Override
    public void onDestroy() {
        cacheCurrentData();
        super.onDestroy();
    }

    /**
     * Only a server response is cached; if none arrived, the existing entry for this course stays
     * unchanged.
     */
    private void cacheCurrentData() {
        if (mObject != null) {
            mCache.put(CACHE_KEY, mObject);
        }
    }
}
