/*
 * Pages through a converted document. It builds one image URL per page from the PDFGkp extra,
 * shows them in a ViewPager, and tracks the furthest page reached. Each time the screen pauses and
 * ratio updates are enabled, it PUTs that reach, as a percent, to the notice's user task. A failed
 * PUT is recorded with NetStateService as a pending ratio, and a successful one removes that
 * record. Sharing builds a notice share link on the model and hands it to SharedDialog, along with
 * a report aimed at the notice share endpoint.
 */
package com.ralrano.model.media;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A document that the server converted to page images (its ".gkp"): one page per screen, swiped
 * sideways, with the page number in the title. Extras: "pdf_gkp" (PDFGkp), "pdf_update_ratio_flag",
 * "pdf_share_able", "pdf_notice_id", "pdf_submit_ratio_id" (the notice's user task) and
 * "pdf_share_entity" (ShareModel, when shareable).
 */
public class MPSPDFImgPager extends BaseActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private ImageView mShareBtn;
    private TextView mPageText;
    private ViewPager mViewPager;

    /**
     * Page URLs in document order. If the extra is missing, the list stays empty: the pager then
     * has no pages and no ratio is sent.
     */
    private List<String> mPageUrls = new ArrayList<String>();
    private boolean mShareable;
    private String mNoticeId;
    private ShareModel mModel;
    private boolean mUpdateRatioAble;
    private String mSubmitRatioId;
    /**
     * The highest 1-based page number shown so far. It never goes down, so paging back does not
     * lower the ratio.
     */
    private int mReadPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_pdf_img_pager);

        PDFGkp pdfGkp = (PDFGkp) getIntent().getSerializableExtra("pdf_gkp");
        mShareable = getIntent().getBooleanExtra("pdf_share_able", false);
        mNoticeId = getIntent().getStringExtra("pdf_notice_id");
        mModel = (ShareModel) getIntent().getSerializableExtra("pdf_share_entity");
        mUpdateRatioAble = getIntent().getBooleanExtra("pdf_update_ratio_flag", false);
        mSubmitRatioId = getIntent().getStringExtra("pdf_submit_ratio_id");

        // Each level is checked in turn, and if any one is missing there are no pages.
        if (pdfGkp != null && pdfGkp.getGkp() != null && pdfGkp.getGkp().getDetail() != null) {
            String pre = pdfGkp.getGkp().getPre();
            for (Object page : pdfGkp.getGkp().getDetail()) {
                if (page instanceof PDFGkp.PdfUrl) {
                    mPageUrls.add(pre + "/" + ((PDFGkp.PdfUrl) page).getFn());
                }
            }
        }

        mBackBtn = (ImageView) findViewById(R.id.pdf_img_back);
        mShareBtn = (ImageView) findViewById(R.id.pdf_img_share);
        mPageText = (TextView) findViewById(R.id.pdf_img_page);
        mViewPager = (ViewPager) findViewById(R.id.pdf_img_viewpager);

        mBackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        // The share button shows only when sharing is allowed and there is a model to share.
        mShareBtn.setVisibility(mShareable && mModel != null ? View.VISIBLE : View.GONE);

        mViewPager.setAdapter(new PagesAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber(position);
            }
        });
        // The first page is counted here, because onPageSelected does not fire for the page shown
        // at start.
        showPageNumber(0);
    }

    private void showPageNumber(int position) {
        // Viewing pages 1, 2 and 3, then going back to 1, keeps mReadPages at 3.
        mReadPages = Math.max(mReadPages, position + 1);
        if (mPageUrls.isEmpty()) {
            mPageText.setText("");
        } else {
            mPageText.setText((position + 1) + " / " + mPageUrls.size());
        }
    }

    /** Reports the share of pages seen to the notice's user task, as the PDF viewer does. */
    @Override
    protected void onPause() {
        super.onPause();
        // The empty check also keeps the division below from dividing by zero.
        if (mUpdateRatioAble && !mPageUrls.isEmpty()) {
            // Integer division rounds down, so 3 of 8 pages gives 300/8 = 37, and reaching the
            // last page gives 100. The value is final so the error listener can record it.
            final int ratio = mReadPages * 100 / mPageUrls.size();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ratio", String.valueOf(ratio));
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        // Any non-null response counts as success and clears the pending ratio for
                        // this task.
                        NetStateService.removePendingRatio(mSubmitRatioId);
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetStateService.putPendingRatio(mSubmitRatioId, ratio);
                }
            };
            // The ratio is sent as a string in a PUT to notification/user-task/<id>/. This happens
            // on every pause, so each return to the screen followed by leaving it sends again.
            AppConfig.getRequestHelper(TAG).getJSONObject4Put(AppConfig.getHost() + "notification/user-task/"
                    + mSubmitRatioId + "/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
        }
    }

    @Override
    public void onClick(View v) {
        // A second tap that follows too quickly is ignored, so the share dialog does not open
        // twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            finish();
        } else if (v == mShareBtn && mModel != null) {
            // Same report as the PDF viewer's share of a notice.
            ReportParams reportParams = new ReportParams();
            reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
            reportParams.setId(mNoticeId);
            reportParams.setToken(Preferences.getString("token", ""));
            // The share link is rebuilt from the notice id and the model's picture before each
            // dialog opens.
            mModel.setShareLink(SharedDialog.getShareLinkUrl("notice", mNoticeId, mModel.getPic()));
            SharedDialog shareDialog = new SharedDialog(this, mModel, reportParams, "notice", null);
            shareDialog.show();
        }
    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(MPSPDFImgPager.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A page image is loaded only when the pager builds that page, and destroyItem removes
            // the view once the pager lets the page go.
            MPSImageLoader.showHttpImage(mPageUrls.get(position), imageView);
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
