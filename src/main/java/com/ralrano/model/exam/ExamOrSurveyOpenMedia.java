/*
 * Turns a material's category and address into an Intent for the matching viewer. A PDF instead
 * goes through up to two requests: the page list first, then the picture-based description when
 * that fails. The caller's wait dialog stays up across both requests and is dismissed once a
 * viewer opens or an error is shown. Page lists that arrive are stored per material id, so a later
 * open of the same PDF skips the network.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

/**
 * Opens one material attached to an exam or survey question (or to one of its options) in the
 * matching viewer, by the material's category (Constants.Category): 1 video, 2 audio, 3 picture,
 * 4 PDF. A PDF first needs its page list (manlist, "&lt;url&gt;.manlist"), fetched with the
 * caller's request helper under the caller's wait dialog; a PDF without one opens in the picture
 * based viewer from "&lt;url&gt;.gkp". Materials are shown only: opening them reports no progress.
 */
public class ExamOrSurveyOpenMedia {

    private final Activity mActivity;
    private final MPSWaitDialog mDialog;
    private final VolleyRequestHelper mRequestHelper;

    private ExamOrSurveyOpenMedia(Activity activity, MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
        mActivity = activity;
        mDialog = dialog;
        mRequestHelper = requestHelper;
    }

    /**
     * An opener bound to the calling screen, its wait dialog and its request helper (whose
     * cancelRequest the dialog's cancel calls). Each call gives a new opener, so none outlives
     * its screen.
     */
    public static ExamOrSurveyOpenMedia getInstance(Activity activity, MPSWaitDialog dialog,
            VolleyRequestHelper requestHelper) {
        return new ExamOrSurveyOpenMedia(activity, dialog, requestHelper);
    }

    /**
     * @param category the material's category (1 video, 2 audio, 3 picture, 4 PDF); any other
     *                 value is not opened
     * @param id       the material's id (a PDF's reading position and page list are kept under it)
     * @param url      the material's address (for a PDF, the base the .manlist and .gkp files and
     *                 the pages hang from)
     */
    public void openMedia(int category, String id, String url) {
        // An empty address, or the text "null", stops here for every category before any viewer
        // starts.
        if (GeneralTools.isEmpty(url) || "null".equals(url)) {
            GeneralTools.showToast(mActivity, R.string.invalid_url);
            return;
        }
        switch (category) {
            case Constants.Category.CATEGORY_VIDEO: {
                Intent intent = new Intent(mActivity, ActivityVideoPlayer.class);
                Bundle bundle = new Bundle();
                bundle.putString("video_url", url);
                bundle.putString("play_type", "network");
                bundle.putBoolean("update_ratio_able", false);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
            }
            break;
            case Constants.Category.CATEGORY_AUDIO: {
                Intent intent = new Intent(mActivity, ActivityAudioPlayer.class);
                Bundle bundle = new Bundle();
                // The audio player reads its address under the same "video_url" key that the video
                // player uses.
                bundle.putString("video_url", url);
                bundle.putBoolean("update_ratio_able", false);
                bundle.putBoolean("save_history_play", false);
                bundle.putBoolean("only_mp3", true);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
            }
            break;
            case Constants.Category.CATEGORY_PICTURE: {
                Intent intent = new Intent(mActivity, MPSGestureImagePager.class);
                intent.putExtra("image_path", url);
                intent.putExtra("image_type", 1);
                mActivity.startActivity(intent);
            }
            break;
            // A PDF needs its id as well as its address, so it goes through openPDF instead of a
            // direct Intent.
            case Constants.Category.CATEGAORY_PDF:
                openPDF(id, url);
                break;
            // For an unknown category nothing opens and no message is shown.
            default:
                break;
        }
    }

    /**
     * A page list cached for this id opens at once; otherwise it is fetched and cached first.
     */
    private void openPDF(final String pdfId, final String baseUrl) {
        // Both values are needed: the id keys the stored page list and the address builds the
        // request URLs.
        if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
            PDFOpenHelper.showDialog(mActivity, R.string.pdf_params_null);
            return;
        }
        String savedManlist = PDFOpenHelper.getManlistContent(mActivity, pdfId);
        // A stored page list opens the document without the network, even when the device is
        // offline.
        if (!GeneralTools.isEmpty(savedManlist)) {
            openDocument(pdfId, baseUrl, savedManlist);
            return;
        }
        // This check runs before the dialog is shown, so being offline with no stored list gives a
        // message instead of a request that would fail.
        if (!GeneralTools.isNetworkConnected()) {
            PDFOpenHelper.showDialog(mActivity, R.string.common_network_disable);
            return;
        }
        showDialog();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null body is treated like a missing page list: it falls through to the .gkp
                // request with the dialog still shown.
                if (response != null) {
                    dismissDialog();
                    // The page list is stored before opening, so the next open of this id takes
                    // the early branch in openPDF.
                    PDFOpenHelper.saveManlistContent(mActivity, pdfId, response.toString());
                    openDocument(pdfId, baseUrl, response.toString());
                } else {
                    openGkpDocument(baseUrl);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // Only an expired login stops the chain; any other failure, including a
                    // timeout with no status, moves on to the .gkp request.
                    if (statusCode == 401 || statusCode == 403) {
                        dismissDialog();
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mActivity);
                        return;
                    }
                }
                // No page list: the picture based copy of the document is tried instead, still
                // under the wait dialog.
                openGkpDocument(baseUrl);
            }
        };
        // The page list's address is the base address with ".manlist" appended; for example, "a/b"
        // gives "a/b.manlist".
        mRequestHelper.getJSONObject4Get(baseUrl + ".manlist", AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    private void openDocument(String pdfId, String baseUrl, String manlistContent) {
        // A page list that does not parse into PDFManlist gives the same missing-parameters
        // message as an empty id.
        PDFManlist manlist = GeneralTools.convertJsonToObject(manlistContent, PDFManlist.class);
        if (manlist == null) {
            PDFOpenHelper.showDialog(mActivity, R.string.pdf_params_null);
            return;
        }
        PDFParams params = new PDFParams(baseUrl, manlist, pdfId, false, false);
        PDFOpenHelper.openDocument(mActivity, params, false, null, PDFConfig.Direct.None);
    }

    private void openGkpDocument(String baseUrl) {
        // This method is called from openPDF's callbacks while the dialog is still up; there,
        // showDialog's isShowing check makes this call do nothing.
        showDialog();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissDialog();
                // A null body, or one that does not parse, leaves pdfGkp null and ends in the
                // missing-parameters message.
                PDFGkp pdfGkp = response == null ? null
                        : GeneralTools.convertJsonToObject(response.toString(), PDFGkp.class);
                if (pdfGkp != null) {
                    Intent intent = new Intent(mActivity, MPSPDFImgPager.class);
                    intent.putExtra("pdf_gkp", pdfGkp);
                    intent.putExtra("pdf_update_ratio_flag", false);
                    intent.putExtra("pdf_share_able", false);
                    mActivity.startActivity(intent);
                } else {
                    PDFOpenHelper.showDialog(mActivity, R.string.pdf_params_null);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                // A 401 or 403 leads to the login alert, and a 404 means there is no picture copy
                // either (missing parameters). Anything else, including an error with no status,
                // gets the invalid-address message.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mActivity);
                        return;
                    } else if (statusCode == 404) {
                        PDFOpenHelper.showDialog(mActivity, R.string.pdf_params_null);
                        return;
                    }
                }
                PDFOpenHelper.showDialog(mActivity, R.string.invalid_url);
            }
        };
        mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    /**
     * The isShowing checks let the chained requests call show and dismiss more than once without
     * showing the dialog twice or dismissing one that is not shown.
     */
    private void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
