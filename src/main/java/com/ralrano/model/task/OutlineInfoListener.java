/*
 * Handles clicks that open a course outline dialog. A click that is not a fast double click shows
 * the supplied wait dialog and sends a GET for the course's details to the v2 host. A successful
 * response is turned into a custom dialog with the stored thumbnail, the course name and
 * description, and one row per section. A null response, or any error other than 401/403, shows a
 * generic "get data failed" alert, while 401/403 shows the token-expired alert instead. The
 * context must be an Activity, because the dialog height is taken from its screen size.
 */
package com.ralrano.model.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutlineInfoListener implements View.OnClickListener {

    private Context mContext;
    private MPSWaitDialog mDialog = null;
    private VolleyRequestHelper mRequestHelper;
    /**
     * The thumbnail URL is supplied by the caller and is not read from the server response.
     */
    private String mThumb;
    private String mCourseId;

    public OutlineInfoListener(Context context, MPSWaitDialog dialog,
                               VolleyRequestHelper requestHelper,
                               String thumb, String courseId) {
        this.mContext = context;
        this.mDialog = dialog;
        this.mRequestHelper = requestHelper;
        this.mThumb = thumb;
        this.mCourseId = courseId;
    }

    @Override
    public void onClick(View v) {
        // GKUtils.isFastDoubleClick filters repeated taps so that only one request and wait dialog
        // start for a burst of clicks.
        if (!GKUtils.isFastDoubleClick()) {
            mDialog.show();
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The wait dialog is dismissed first in both callbacks, so it closes whichever
                    // way the request ends.
                    mDialog.dismiss();
                    if (response != null) {
                        showOutlineDialog(response);
                    } else {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                        builder.setTitle(R.string.dialog_general_title);
                        builder.setMessage(R.string.common_get_data_failed);
                        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                        builder.create().show();
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // An expired or forbidden token returns early, so the user sees only the
                        // token alert and not the generic failure alert as well.
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            return;
                        }
                    }
                    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                    builder.setTitle(R.string.dialog_general_title);
                    builder.setMessage(R.string.common_get_data_failed);
                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                    builder.create().show();
                }
            };
            // The URL is the v2 host + "course/" + course id + "/", fetched with the shared
            // timeout.
            String url = AppConfig.getHostV2() + "course/" +
                    mCourseId + "/";
            mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT,
                    true, success, error);
        }
    }

    private void showOutlineDialog(JSONObject response) {
        if (response != null) {
            // 解析JSON
            View outlineView = View.inflate(mContext, com.gikoomlp.phone.midh.R.layout.v4_outline_dialog, null);
            ImageView outlineImage =
                    (ImageView) outlineView.findViewById(com.gikoomlp.phone.midh.R.id.outline_image);
            TextView outlineName =
                    (TextView) outlineView.findViewById(com.gikoomlp.phone.midh.R.id.outline_name);
            TextView outlineDes =
                    (TextView) outlineView.findViewById(com.gikoomlp.phone.midh.R.id.outline_description);
            LinearLayout outlineLayout =
                    (LinearLayout) outlineView.findViewById(com.gikoomlp.phone.midh.R.id.outline_layout);

            MPSImageLoader.showHttpImage(mThumb, outlineImage, true);
            outlineName.setText(response.optString("name"));
            outlineDes.setText(response.optString("description"));
            JSONArray sectionArr = response.optJSONArray("sections");
            // The null check sits in the loop condition, so a missing "sections" array just yields
            // a dialog with no chapter rows.
            for (int i = 0; sectionArr != null && i < sectionArr.length(); i++) {
                JSONObject sectionJsonObj = sectionArr.optJSONObject(i);
                View chapterView = View.inflate(mContext, com.gikoomlp.phone.midh.R.layout.v4_outline_dialog_chapter, null);
                TextView title =
                        (TextView) chapterView.findViewById(com.gikoomlp.phone.midh.R.id.outline_item_title);
                TextView description =
                        (TextView) chapterView.findViewById(com.gikoomlp.phone.midh.R.id.outline_item_description);
                // The section number is the zero-based "order" plus one, so order 2 is shown as
                // chapter 3. It is wrapped in the localized prefix and chapter words and followed
                // by " : " and the title, which defaults to an empty string.
                title.setText(mContext.getString(R.string.di) + (sectionJsonObj.optInt("order") + 1)
                        + mContext.getString(R.string.chapter) + " : " + sectionJsonObj.optString("title", ""));
                description.setText(mContext.getString(
                        R.string.chapter_about) + "  " + sectionJsonObj.optString("description", ""));
                // Rows are appended in the array's order, not sorted by their "order" field.
                outlineLayout.addView(chapterView);
            }


            MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);

            builder.setCustomView(outlineView);
            builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });

            MPSCustom1BDialog dialog = builder.create();
            dialog.show();
            // The height is the screen height minus 400, so a 1920-pixel screen gives a 1520-pixel
            // content area. The cast throws if mContext is not an Activity.
            dialog.setCustomViewHeight(GeneralTools.getScreenHeight((Activity) mContext) - 400);
        }
    }


}
