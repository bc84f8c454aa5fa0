/*
 * Shows a PDF, split into numbered segment documents, inside the inherited viewer; it tracks
 * reading progress and can report it to the server. onCreateImpl reads a PDFParams extra, then
 * adds a name watermark and, when sharing is allowed, a share button picked per app package. Page
 * changes turn the segment index and in-segment page into an overall "page/total" text, shown in a
 * toast and used to raise the highest ratio reached. Moving past a segment's edge opens the next
 * or previous segment through PDFOpenHelper. On pause the ratio is sent with a background PUT, and
 * on destroy the current segment and page are saved to shared preferences.
 */
package com.ralrano.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IPutCallback;
import gikoomlp.core.pdf.PDFWaterMark;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import com.ralrano.views.SharedDialog;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.ebookdroid.core.PageIndex;
import org.ebookdroid.ui.viewer.PDFConfig;
import org.ebookdroid.ui.viewer.ViewerActivity;
import org.emdev.utils.LengthUtils;

public class MPSPDFPager extends ViewerActivity {

	/**
	 * Last "current/total" text shown; the section-jump methods parse it when no PDFParams was
	 * supplied.
	 */
	private String mPageText;
	private String mPdfId;
	/**
	 * Highest reading percentage reached this session; starts at 0 and only grows, through
	 * caculatePDFRatio.
	 */
	private int submitRatio;
	private boolean mUpdateRatioAble;
	/**
	 * Ratio already recorded, taken from the params; onPauseImpl submits only when submitRatio is
	 * above it.
	 */
	private int mCurrentRatio;
	private boolean mShareable;
	private ReportParams reportParams;
	private SharedDialog shareDialog;
	private ShareModel mModel;
	private int styleId;
	private String mNoticeId;
	private PDFParams params;
	private Toast pageNumberToast;
	/**
	 * -1 marks that no starting page came from the params, so onCreateImpl leaves the controller's
	 * cached page alone.
	 */
	private int mCachePage = -1;

	/**
	 * Guards the section jumps. Each flag is cleared when a jump starts and set again when the new
	 * segment reports it opened, or when no segment is left, so repeated swipes open only one
	 * document.
	 */
	boolean jumpToNextCompleted = true;
	boolean jumpToPreviousCompleted = true;

	/**
	 * Keeps the maximum ratio seen. Zero or negative page numbers are ignored. Example: page 8 of
	 * 20 gives 40, which replaces a stored 30 but not a stored 50.
	 */
	private void caculatePDFRatio(int currentPageNum, int totalPageNum) {
		if (totalPageNum > 0 && currentPageNum > 0) {
			// 计算当前百分比，对学习记录进行比较
			int currentRatio = getRatio(currentPageNum, totalPageNum);
			if (submitRatio < currentRatio) {
				submitRatio = currentRatio;
			}
		}
	}
	
	 
	/**
	 * 计算PDF占比
	 * 分解 hasReadedCount/resTotalCount = (int) value/100
	 */
	private int getRatio(int hasReadedCount, int resTotalCount) {
		// Integer division truncates, so 1 of 3 pages gives 33. A zero total throws
		// ArithmeticException, which is caught, and the result stays 0.
		int value = 0;
		int temp = hasReadedCount * 100;
		try {
			value = temp / resTotalCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		super.onCreateImpl(savedInstanceState);
		// All progress, jump and save logic below depends on this extra; when it is missing,
		// params stays null and those paths fall back or do nothing.
		params = (PDFParams) this.getIntent().getSerializableExtra(
				"pdf_params.pref");
		if (params != null) {
			mPdfId = params.getPdfId();
			mUpdateRatioAble = params.isUpdateRatioAble();
			mCurrentRatio = params.getCurrentRatio();
			mShareable = params.isShareable();
			mModel = params.getModel();
			mNoticeId = params.getNoticeId();
			//设置初始化的文档以及文档页码
			mCachePage = params.getSegmentPage();
		}
		String realname = Preferences.getString("real_name", "");
		String accountname = Preferences.getString("account_name","");
		// The watermark uses the real name and falls back to the account name when the real name
		// is empty.
		final String showname = GeneralTools.isEmpty(realname) ? accountname	: realname;
		
		// The CCFA package gets no watermark at all. BANKCOMM and VW get a PDFWaterMark overlay.
		// Every other package gets a plain text label in the bottom-right corner, 50 px from the
		// right and 20 px from the bottom.
		if (!AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
			
			if(AppConfig.BANKCOMM_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())){
				PDFWaterMark wm = new PDFWaterMark(this);
				wm.setMarkText(showname);
				frameLayout.addView(wm);
			}else{
				TextView logo = new TextView(this);
				FrameLayout.LayoutParams fLayout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.RIGHT);
				fLayout.rightMargin = 50;
				fLayout.bottomMargin = 20;
				logo.setText(showname);
				// 部分包的水印字体颜色独立出来
				if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
						AppConfig.getPackage().equals(AppConfig.TREND_PACKAGE)) {
					logo.setTextColor(Color.parseColor("#db1513"));
					frameLayout.addView(logo, fLayout);
				} else {
					logo.setTextColor(Color.parseColor("#03a3ff"));
					frameLayout.addView(logo, fLayout);
				}
			}
		}
		// The share button exists only when the params allow sharing. The report params are built
		// once here and reused each time the dialog opens.
		if (mShareable) {
			reportParams = new ReportParams();
			reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
			reportParams.setNoticeId(mNoticeId);
			reportParams.setToken(Preferences.getString("token","")
					);
			
			ImageView shareBtn = new ImageView(this);
			shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			shareBtn.setScaleType(ImageView.ScaleType.FIT_XY);
			shareBtn.setPadding(20, 20, 20, 20);
			FrameLayout.LayoutParams fLayout = new FrameLayout.LayoutParams(100,
					100, Gravity.TOP | Gravity.RIGHT);
			fLayout.topMargin = 10;
			fLayout.rightMargin = 10;
			shareBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new SharedDialog is built on each click, so it always gets the current
					// model and report params.
					shareDialog = new SharedDialog(MPSPDFPager.this, mModel,
							reportParams, "notice", null, false);
					shareDialog.show();
				}
			});
			// share style 在这里控制
			if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
				styleId = 0;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				styleId = 2;
				shareBtn.setImageResource(R.drawable.share_do_red_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.TREND_PACKAGE)) {
				styleId = 3;
				shareBtn.setImageResource(R.drawable.share_do_red_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.WUYUTAI_PACKAGE)) {
				styleId = 4;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE)) {
				styleId = 5;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.AJISEN_PACKAGE)) {
				styleId = 6;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)) {
				styleId = 7;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.PYCF_PACKAGE)) {
				styleId = 8;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
				styleId = 9;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
				styleId = 16;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
				styleId = 17;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.TATA_PACKAGE)) {
				styleId = 18;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
				styleId = 1;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.KUMASENSEN_PACKAGE)) {
				styleId = 19;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
				styleId = 20;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.YILI_PACKAGE)) {
				styleId = 22;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.TOTAL_PACKAGE)) {
				styleId = 21;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.BANKCOMM_PACKAGE)) {
				styleId = 24;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.SHBOC_PACKAGE)) {
				styleId = 23;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)) {
				styleId = 25;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.LAOMA_PACKAGE)) {
				styleId = 32;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.WXY_PACKAGE)) {
				styleId = 33;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.PLIVE_PACKAGE)) {
				styleId = 34;
			} else if (AppConfig.getPackage().equals(AppConfig.QI_HANG_PACKAGE_NAME)) {
				styleId = 35;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.BSCS_PACKAGE)) {
				styleId = 36;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.SIMO_PACKAGE)) {
				styleId = 37;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.HUASHI_PACKAGE)) {
				styleId = 39;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.KXTX_PACKAGE)) {
				styleId = 40;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.XMZ_PACKAGE)) {
				styleId = 41;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.XIANGWANG_PACKAGE)) {
				styleId = 48;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.TATA_PACKAGE)) {
				styleId = 18;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.AJISEN_PACKAGE)) {
				styleId = 6;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.RUNXIN_PACKAGE)) {
				styleId = 49;
			} else if (AppConfig.getPackage().equals(AppConfig.AITOUCH_PACKAGE)) {
				styleId = 50;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.KUANXUE_PACKAGE)) {
				styleId = 51;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.CMBC_PACKAGE)) {
				styleId = 52;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.ESSENCE_PACKAGE)) {
				styleId = 53;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.ISJQC_PACKAGE)) {
				styleId = 54;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)) {
				styleId = 55;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)) {
				styleId = 56;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.TALENT_PACKAGE)) {
				styleId = 57;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.LOOK_AHEAD_PACKAGE)) {
				styleId = 64;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.SC_PACKAGE)) {
				styleId = 65;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE)) {
				styleId = 66;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.YSFSD_PACKAGE)) {
				styleId = 67;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.SKILLSOFT_PACKAGE)) {
				styleId = 68;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.DAMUCHANG_PACKAGE)) {
				styleId = 69;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.DFJQKIDS_PACKAGE)) {
				styleId = 70;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.YJY_PACKAGE)) {
				styleId = 71;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.FSPM_PACKAGE)) {
				styleId = 72;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.NDYY_PACKAGE)) {
				styleId = 73;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.JRJR_PACAKGE)) {
				styleId = 80;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.PEPPER_LUNCH_PACKAGE)) {
				styleId = 81;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.HOMEYOGA_PACAKAGE)) {
				styleId = 82;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.WHRHKJ_PACKAGE)) {
				styleId = 83;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE)) {
				styleId = 84;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.DFJZT_PACKAGE)) {
				styleId = 85;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.CNDFE_PACKAGE)) {
				styleId = 86;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.BNJY_PACKAGE)) {
				styleId = 87;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
			
			// The button sits at the top right, 100x100 px with 10 px margins; the 20 px padding
			// shrinks the drawn image inside it.
			frameLayout.addView(shareBtn,fLayout);
		} 

		// Must run after super.onCreateImpl has created the controller, so the viewer starts on
		// the saved page of the segment.
		if (mCachePage != -1) { getController().setCachePage(mCachePage);}
	}

	/**
	 * 当页面进入后台时，提交PDF百分比到服务器
	 */
	@Override
	protected void onPauseImpl(boolean finishing) {
		super.onPauseImpl(finishing);
		// 计算百分比并且提交
		if (mUpdateRatioAble) {
			// A request is sent only when this session read further than the stored ratio.
			// Example: stored 30, reached 40 gives a PUT with 40; reached 30 sends nothing. The
			// check repeats on every pause, so a later pause after more reading sends again.
			if (submitRatio > mCurrentRatio) {
				new RatioSubmitThread(submitRatio).execute((Void) null);
			}
		}
	}
 

	@Override
	public void currentPageChanged(PageIndex oldIndex, PageIndex newIndex,
			String pageText, String bookTitle, int singlePageNum) {
		super.currentPageChanged(oldIndex, newIndex, pageText, bookTitle,
				singlePageNum);
		if (params != null) {
			// Stored zero-based; singlePageNum is one-based. onDestroyImpl persists this value.
			params.setSegmentPage(singlePageNum-1);
		}
		// In ToPrevious mode a change from index [-1:-1] to [0:0] is skipped, and in ToNext mode
		// one from [-1:-1] to [2:2]. No progress or toast follows for these, but segmentPage was
		// already updated above.
		if(PDFConfig.currentSlideMode == PDFConfig.Direct.ToPrevious
				?(oldIndex.toString().equals("[-1:-1]") && newIndex.toString().equals("[0:0]"))
				: (PDFConfig.currentSlideMode == PDFConfig.Direct.ToNext
						? (oldIndex.toString().equals("[-1:-1]") && newIndex.toString().equals("[2:2]"))
						: false)){
			return;
		}
		if (!LengthUtils.isEmpty(pageText)) {
			try {
				if (params != null) {
					int total_pages = params.getManlist().getTotal_pages();
					// The overall page counts three pages for each earlier segment. Example:
					// segment index 2, page 2 gives 2*3+2 = 8; with 20 total pages the toast shows
					// "8/20" and the ratio becomes 40.
					int top_index = params.getSegmentIndex() * 3
							+ singlePageNum;
					caculatePDFRatio(top_index, total_pages);
					pageText = top_index
							+ "/" + total_pages;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPageText = pageText;
			// Doc处理
			if (pageNumberToast != null) {
				pageNumberToast.setText(pageText);
			} else {
				// Toast.LENGTH_SHORT为2S是固定的，不能设置
				pageNumberToast = Toast.makeText(MPSPDFPager.this, pageText,Toast.LENGTH_SHORT);
			}
			pageNumberToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
			pageNumberToast.show();
		}
	}

	@Override
	protected synchronized void jumpToNextSection() {
		super.jumpToNextSection();
		if (jumpToNextCompleted) {
			jumpToNextCompleted = false;
			try {
				if (params != null) {
					int segmentIndex = params.getSegmentIndex();
					int pdf_count = params.getManlist().getPdf_count();
					// 判断当前为最后一篇
					if (segmentIndex != pdf_count - 1) {
						PDFConfig.currentSlideMode = PDFConfig.Direct.ToNext;
						params.setSegmentIndex(segmentIndex + 1);
						PDFOpenHelper.openDocument(MPSPDFPager.this, params, true,
								this, PDFConfig.Direct.ToNext,
								new PDFOpenHelper.OpenedListener() {

									@Override
									public void opened() {
										jumpToNextCompleted = true;
									}
								});
					} else {
						GeneralTools.showToast(this,
								R.string.pdf_last_page);
						jumpToNextCompleted = true;
					}
				} else if(mPageText != null){
					// Doc处理
					// 页码在处理
					String str = mPageText.substring(0,
							mPageText.indexOf("/"));
					String total = mPageText.substring(mPageText
							.indexOf("/") + 1);
					if (str.equals(total)) {
						GeneralTools.showToast(this,
								R.string.pdf_last_page);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void jumpToPreviousSection() {
		super.jumpToPreviousSection();
		if (jumpToPreviousCompleted) {
			jumpToPreviousCompleted = false;
			try {
				if (params != null) {
					int segmentIndex = params.getSegmentIndex();
					// 判断当前为非第一篇
					if (segmentIndex != 0) {
						int segmentCount = params.getSegmentIndex();
						PDFConfig.currentSlideMode = PDFConfig.Direct.ToPrevious;
						params.setSegmentIndex(segmentCount - 1);
						PDFOpenHelper.openDocument(MPSPDFPager.this, params, true,
								this, PDFConfig.Direct.ToPrevious,
								new PDFOpenHelper.OpenedListener() {

									@Override
									public void opened() {
										jumpToPreviousCompleted = true;
									}
								});
					} else {
						GeneralTools.showToast(this,
								R.string.pdf_first_page);
						jumpToPreviousCompleted = true;
					}
				} else if(mPageText != null){
					// Doc处理
					// 页码在处理
					String str = mPageText.substring(0, mPageText.indexOf("/"));
					// Without params, only the text before "/" is checked; "1/20" counts as the
					// first page.
					if ("1".equals(str)) {
						GeneralTools.showToast(this,R.string.pdf_first_page);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void handleOpenException() {
		super.handleOpenException();
		// Offers two choices after the document fails to open, and both close the viewer. The
		// positive button also deletes the cached PDF folder under external storage so the next
		// open fetches fresh files.
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSPDFPager.this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(R.string.pdf_open_failed);

		builder.setOnPositiveClickListener(R.string.pdf_clear_cache,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// Cache path is Android/data/<package>/files/pdf/ under the external
						// storage root.
						final String PDF_SAVE_PATH = "Android/data/"
								+ AppConfig.getPackage() + "/files/pdf/";
						File downloaderDir = new File(
								Environment.getExternalStorageDirectory(),
								PDF_SAVE_PATH);
						deleteDir(downloaderDir);
						MPSPDFPager.this.finish();
					}
				});

		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
						MPSPDFPager.this.finish();
					}
				});

		builder.create().show();
	}
	/**
	 * 递归删除目录及其中的文件
	 */
	private boolean deleteDir(File dir) {
		// Deletes children before their parent, because File.delete removes only empty
		// directories. The first child that fails stops the walk and returns false, leaving the
		// rest in place. A plain file or empty directory is deleted directly.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The tip appears each time the window gains focus until the user taps its button, which
		// stores has_tip as true. Closing it another way leaves the flag false, so it shows again.
		boolean has_tip = Preferences.getBoolean("has_tip", false);
		if (hasFocus&&!has_tip) {
			MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSPDFPager.this);
			builder.setTitle(R.string.dialog_general_title);
			builder.setMessage(R.string.pdf_switch_page_tip);
			builder.setOnPositiveClickListener(R.string.dialog_btn_know,
					new MPSAlertInterface.PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							Preferences.putBoolean("has_tip",true);
						}
					});
			builder.create().show();
		}
	}
	
	@Override
	protected void onDestroyImpl(boolean finishing) {
		super.onDestroyImpl(finishing);
		// Saves the position per document under baseUrl plus "_suffix_index" and "_suffix_page" in
		// pdf_cache.pref. commit writes at once, before the activity is gone.
		if (params != null) {
			SharedPreferences pdf_cache = MPSPDFPager.this
					.getSharedPreferences("pdf_cache.pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pdf_cache.edit();
			edit.putInt(params.getBaseUrl() + "_suffix_index",
					params.getSegmentIndex()).putInt(
					params.getBaseUrl() + "_suffix_page",
					params.getSegmentPage()).commit();
		}
	}
	 
	/**
	 * Sends one ratio value in the background, keeping the network call off the main thread. The
	 * value is fixed when the task is made, so later reading does not change it.
	 */
	class RatioSubmitThread extends AsyncTask<Void, Void, Void> {

		private int ratio;

		public RatioSubmitThread(int ratio) {
			this.ratio = ratio;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs only when NetStateService reports a connection; offline, the ratio is
				// dropped for this pause.
				if (NetStateService.getState()) {
					String token = Preferences.getString("token", "");
					// PUT to the host's notification/user-task/<pdf id>/ path with a single form
					// field "ratio" and the stored token. The callback ignores the result and
					// status.
					String path = AppConfig.getHost() + "notification/user-task/" + mPdfId + "/";
					ArrayList<NameValuePair> info = new ArrayList<NameValuePair>();
					info.add(new BasicNameValuePair("ratio", String.valueOf(ratio)));
					HttpUtils http = HttpUtils.getInstance();
					http.put(path, token, info, new IPutCallback() {

						@Override
						public void callback(String url, String result,
								StatusLine status) {
							// (The older course detail screen that refreshed here is not built.)
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
