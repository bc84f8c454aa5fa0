package com.ralrano.model.media;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A document that the server converted to page images (its ".gkp"): one page per screen, swiped
 * sideways, with the page number in the title. Extras: "pdf_gkp" (PDFGkp), "pdf_update_ratio_flag",
 * "pdf_share_able", "pdf_notice_id" and "pdf_share_entity" (ShareModel, when shareable).
 */
public class MPSPDFImgPager extends BaseActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private ImageView mShareBtn;
    private TextView mPageText;
    private ViewPager mViewPager;

    private List<String> mPageUrls = new ArrayList<String>();
    private boolean mShareable;
    private String mNoticeId;
    private ShareModel mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_pdf_img_pager);

        PDFGkp pdfGkp = (PDFGkp) getIntent().getSerializableExtra("pdf_gkp");
        mShareable = getIntent().getBooleanExtra("pdf_share_able", false);
        mNoticeId = getIntent().getStringExtra("pdf_notice_id");
        mModel = (ShareModel) getIntent().getSerializableExtra("pdf_share_entity");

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
        mShareBtn.setVisibility(mShareable && mModel != null ? View.VISIBLE : View.GONE);

        mViewPager.setAdapter(new PagesAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber(position);
            }
        });
        showPageNumber(0);
    }

    private void showPageNumber(int position) {
        if (mPageUrls.isEmpty()) {
            mPageText.setText("");
        } else {
            mPageText.setText((position + 1) + " / " + mPageUrls.size());
        }
    }

    @Override
    public void onClick(View v) {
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
