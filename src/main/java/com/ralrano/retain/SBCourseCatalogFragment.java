/*
 * Lists a course's chapters with the learner's progress and opens each chapter either as a page
 * task or as a network video. The course id comes from the host activity through
 * CourseDetailBundle in onAttach. onActivityCreated then registers the fragment in the static
 * listeners and sends the first catalog request, whose answer rebuilds the row layout. Further
 * reloads come from onCourseDetailRefresh, when another screen signals through listeners, and from
 * onResume, when onPause cancelled a request that was still in flight.
 */
package com.ralrano.retain;

import android.app.Activity;
import android.content.Intent;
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
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程目录 - Fragment: the chapters of a course with the learner's progress in each. A chapter opens
 * its page ("conf_url", shown by MPSMobileTaskPreviewPager, which reports the chapter's ratio and
 * then asks this catalog to reload through the static listeners) or its video ("url").
 */
public class SBCourseCatalogFragment extends Fragment implements OnCourseDetailRefreshListener {

    public static final String TAG = SBCourseCatalogFragment.class.getSimpleName();

    /**
     * Static and shared: the catalog adds itself in onActivityCreated and onDestroy removes all
     * listeners.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCourseDetailRefreshListener.class);

    /**
     * Implemented by the activity hosting the course tabs: the course as the list handed it over.
     */
    public interface CourseDetailBundle {
        JSONObject getData();
    }

    /**
     * Host activity, kept from onAttach; its data supplies the course id.
     */
    private CourseDetailBundle mBundleAction;
    private String mCourseId;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private LinearLayout mSectionLayout;
    /**
     * True from sending a catalog request until either of its callbacks runs.
     */
    private boolean mCatalogPending;
    /**
     * Set in onPause when a catalog request was cancelled before it answered, so onResume asks
     * again exactly once.
     */
    private boolean mReloadOnResume;

    /**
     * Casts the host to CourseDetailBundle and reads the course "id" as text. A host without the
     * interface fails at once with a clearer message, and null data leaves mCourseId null, so
     * getCatalog does nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            mBundleAction = (CourseDetailBundle) activity;
            if (mBundleAction.getData() != null) {
                mCourseId = mBundleAction.getData().optString("id");
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CourseDetailBundle");
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_sb_course_catalog_frg, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the first request, so a refresh signal sent from a chapter page
        // reaches this catalog.
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mSectionLayout = (LinearLayout) getView().findViewById(R.id.sb_catalog_layout);
        getCatalog();
    }

    /**
     * Does nothing without a course id. On success the rows are rebuilt; on failure only 401 or
     * 403 raise the expired-token alert, and otherwise the old rows stay without any message.
     */
    private void getCatalog() {
        if (GeneralTools.isEmpty(mCourseId)) {
            return;
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mCatalogPending = false;
                // getActivity() is null once the fragment is detached, and showSections inflates
                // with it, so a late answer is dropped.
                if (response != null && getActivity() != null) {
                    showSections(response.optJSONArray("sections"));
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCatalogPending = false;
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // The library's own class detail: each chapter with the learner's ratio in it.
        String url = AppConfig.getCustomHost() + "course/starbucks/class/" + mCourseId + "/";
        mCatalogPending = true;
        mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * One row per chapter: "第n章 title" (order is zero-based) and the chapter's progress.
     */
    private void showSections(JSONArray sections) {
        // Removes the previous rows first, so a reload replaces the catalog instead of adding to
        // it.
        mSectionLayout.removeAllViews();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            final JSONObject section = sections.optJSONObject(i);
            if (section == null) {
                continue;
            }
            View row = View.inflate(getActivity(), R.layout.v4_sb_course_outline_item, null);
            TextView title = (TextView) row.findViewById(R.id.outline_item_title);
            TextView ratio = (TextView) row.findViewById(R.id.outline_item_description);
            // Order is zero-based, so order 0 is shown as chapter 1; a missing order also shows 1,
            // and a missing ratio shows 0.
            title.setText(getString(R.string.model_sb_section_title, section.optInt("order") + 1,
                    section.optString("title", "")));
            ratio.setText(getString(R.string.model_sb_section_ratio, section.optInt("ratio", 0)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GKUtils.isFastDoubleClick()) {
                        openSection(section);
                    }
                }
            });
            mSectionLayout.addView(row);
        }
    }

    /**
     * A "conf_url" wins over "url". Its text is fetched and handed to MPSMobileTaskPreviewPager
     * with the chapter's ratio, page count and ids, so that page can report progress. Only without
     * it is "url" played as a network video, with ratio updates off. A chapter that has neither,
     * or has the text "null" for both, does nothing.
     */
    private void openSection(final JSONObject section) {
        String confUrl = section.optString("conf_url");
        if (!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
            mDialog.show();
            Response.Listener<String> success = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mDialog.dismiss();
                    if (response != null && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), MPSMobileTaskPreviewPager.class);
                        intent.putExtra("title_res_id", ralrano.core.R.string.task_title_bar_course);
                        intent.putExtra("title", section.optString("title"));
                        intent.putExtra("net_conf", response);
                        intent.putExtra("update_ratio_able", true);
                        intent.putExtra("current_ratio", section.optInt("ratio", 0));
                        // A chapter without "total_page" is treated as one page, and one without
                        // "ratio" as progress 0.
                        intent.putExtra("total_page", section.optInt("total_page", 1));
                        intent.putExtra("just_startbucks_course_detail", true);
                        // A missing or non-numeric course id is sent as 0 through parseInt.
                        intent.putExtra("courseId", parseInt(mCourseId));
                        intent.putExtra("sectionId", section.optInt("id"));
                        intent.putExtra("sectionOrder", section.optInt("order"));
                        startActivity(intent);
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                            return;
                        }
                    }
                    GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_get_data_failed);
                }
            };
            // The configuration is requested as plain text and passed on unparsed as "net_conf".
            mRequestHelper.getStringObject4Get(confUrl, AppConfig.HTTP_TIMEOUT, false, success, error);
            return;
        }

        String url = section.optString("url");
        if (!GeneralTools.isEmpty(url) && !"null".equals(url)) {
            Intent intent = new Intent(getActivity(), ActivityVideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("video_url", url);
            bundle.putString("play_type", "network");
            bundle.putBoolean("update_ratio_able", false);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Any failure to parse, including a null value, yields 0 instead of an exception.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reached through the static listeners; skipped when the fragment has no view, because there
     * are no rows to rebuild.
     */
    @Override
    public void onCourseDetailRefresh() {
        if (getView() != null) {
            getCatalog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReloadOnResume) {
            mReloadOnResume = false;
            getCatalog();
        }
    }

    /**
     * Records whether a catalog request is being cancelled, so onResume can repeat it; the null
     * check covers a pause before onActivityCreated created the helper.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRequestHelper != null) {
            mReloadOnResume = mCatalogPending;
            mRequestHelper.cancelRequest();
        }
    }

    @Override
    public void onDestroy() {
        // Empties the shared static listener list entirely, not just this fragment's entry.
        listeners.removeAllListeners();
        super.onDestroy();
    }
}
