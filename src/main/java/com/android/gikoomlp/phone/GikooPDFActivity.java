/*
 * Shows a document whose pages are images listed in a PDFGkp, one page per ViewPager item, and
 * tracks how far the user has read. PDFPagerAdapter builds each page: it reuses a file already in
 * PDFTools.SAVE_DIR or downloads it with AQuery and saves it, then decodes it through a temp file
 * into a PDFView. The page listener and initData share hasReadPage, itemSize and submitRatio, and
 * onPause sends that percentage through RatioSubmitThread when the intent asked for it and it
 * beats the server's value. A private preference file remembers the last page of the last opened
 * document, and a tap toggles a page-number overlay and share button.
 */
package com.android.gikoomlp.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrano.services.NetStateService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.controller.AppConfig;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IPutCallback;
import gikoomlp.core.pdf.PDFGkp;
import gikoomlp.core.pdf.PDFTools;
import gikoomlp.core.pdf.PDFViewPager;
import gikoomlp.core.pdf.viewer.PDFView;
import gikoomlp.core.pdf.viewer.PDFViewAttacher;

import ralrano.core.R;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import com.ralrano.views.SharedDialog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;

public class GikooPDFActivity extends Activity {
	/**
	 * The history file holds the id of the last opened document under HISTORY_PDF_FN, plus one
	 * page index per document under HISTORY_PDF_PAGE with the document id appended.
	 */
	private static final String HISTORY_PREF_NAME = "pdf_history.pref";
	private static final String HISTORY_PDF_FN = "pdf_history_fn";
	private static final String HISTORY_PDF_PAGE = "pdf_history_page";
	
	/**
	 * Keys for the starting intent's extras; the PDF_ID value also keys the saved page history and
	 * forms part of the progress URL.
	 */
	public static final String PDF_ID = "pdf_id";
	public static final String PDF_ENTITY = "pdf_gkp";
	public static final String PDF_UPDATE_RATIO_FLAG = "pdf_update_ratio_flag";
	public static final String PDF_CURRENT_RATIO = "pdf_current_ratio";
	public static final String PDF_SHARE_ABLE = "pdf_share_able";
	public static final String PDF_NOTICE_ID = "pdf_notice_id";
	public static final String PDF_SHARE_ENTITY = "pdf_share_entity";
	public static final String PDF_WATER_MARK = "pdf_water_mark";
	
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate assigns it again
	 * from its own layout.
	 */
	private static ViewPager mViewPager;
	private RelativeLayout pageLayout;
	private TextView pageText;
	/**
	 * True while the page-number overlay is on screen; every hide path sets it false, and
	 * PDFTapListener flips it both ways.
	 */
	private boolean isShow = true;
	private Animation animationIn;
	private Animation animationOut;
	private String pdfId = null;
	private PDFGkp pdfGkp = null;
	private CloseActivityReceiver closeReceiver;
	//是否向服务器提交任务进度标志
	private boolean ratioFlag = false;
	//服务器传递的当前分数
	private int currentRatio = 0;
	//遍历到的页码
	private int hasReadPage = 0;
	//向服务器提交的任务分数
	private static int submitRatio = 0;
	
	/**
	 * Read once from the intent; every show or hide of shareBtn checks it, so a non-shareable
	 * document never shows the button.
	 */
	private boolean shareable = false;
	private String noticeId;
	/**
	 * Built in onCreate from the host, the notice id and the stored token, then handed to every
	 * SharedDialog this activity creates.
	 */
	private ReportParams reportParams;
	private ShareModel model = null;
	private SharedDialog shareDialog = null;
	private ImageView shareBtn;
	private int styleId;
	
	private TextView waterMark, nameTXT1, nameTXT2;
	private static boolean DEBUG = false;
	/**
	 * Number of pages in the detail list, or 0 when there is no entity or no pages. It is the
	 * divisor in getRatio and the total in the "n of N" label.
	 */
	private int itemSize = 0;
	
	private Toast mCurrentToast = null;
	/**
	 * Debug log writer. It is only opened in onResume when DEBUG is set, and it is closed in
	 * onPause; every write first checks that it is non-null.
	 */
	private BufferedWriter writer = null;
	private static String historyFn = null;
	private static int historyPage = 0;
	/**
	 * Set in initData only when pdfGkp is non-null; onPageSelected writes the current page index
	 * through it.
	 */
	private SharedPreferences historyPref = null;
	
	/**
	 * Any broadcast with the action close_other_activity finishes this activity. Registered once
	 * in onCreate and unregistered in onDestroy.
	 */
	private void registerCloseReceiver() {
		closeReceiver = new CloseActivityReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("close_other_activity");
		registerReceiver(closeReceiver, intentFilter);
	}
	
	/**
	 * 接受关闭当前页的广播
	 */
	private class CloseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already admits only this action, so the check repeats it.
			if(intent.getAction().equals("close_other_activity")) {
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_view_pager);
		// Missing extras fall back to null, false or 0, so without the flag no progress is ever
		// submitted.
		pdfId = getIntent().getStringExtra(PDF_ID);
		pdfGkp = (PDFGkp) getIntent().getSerializableExtra(PDF_ENTITY);
		ratioFlag = getIntent().getBooleanExtra(PDF_UPDATE_RATIO_FLAG, false);
		currentRatio = getIntent().getIntExtra(PDF_CURRENT_RATIO, 0);
		Log.v("sample", "pdfId:" + pdfId + " ,currentRatio:" + currentRatio);
		shareable = getIntent().getBooleanExtra(PDF_SHARE_ABLE, false);
		noticeId = getIntent().getStringExtra(PDF_NOTICE_ID);
		model = (ShareModel) getIntent().getSerializableExtra(PDF_SHARE_ENTITY);
		reportParams = new ReportParams();
		reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
		reportParams.setNoticeId(noticeId);
		reportParams.setToken(Preferences.getString("token", ""));
		// The view is a PDFViewPager but is stored through the plain ViewPager type, so only
		// ViewPager methods are used below.
		mViewPager = (PDFViewPager) findViewById(R.id.view_pager);
		pageLayout = (RelativeLayout) findViewById(R.id.pdf_page_layout);
		pageText = (TextView) findViewById(R.id.pdf_page_number);
		waterMark = (TextView) findViewById(R.id.waterText);
		nameTXT1 = (TextView) findViewById(R.id.name_text);
		nameTXT2 = (TextView) findViewById(R.id.name_text_1);
		
		shareBtn = (ImageView) findViewById(R.id.pdf_share_btn);
		// Each click builds a new SharedDialog and keeps it in shareDialog, so
		// onConfigurationChanged can find the dialog that is showing and rebuild it.
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog = new SharedDialog(GikooPDFActivity.this, 
								model, reportParams, "notice", null, false);
				shareDialog.show();
			}
		});
		
		// The chain compares AppConfig.getPackage() with one package constant after another, and
		// the first match sets styleId and usually the button icon. If nothing matches, styleId
		// keeps its default of 0 and the button keeps the image given by the layout.
		if (shareable) {
			shareBtn.setVisibility(View.VISIBLE);
			if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
				styleId = 0;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
				styleId = 2;
				shareBtn.setImageResource(R.drawable.share_do_red_selector);
			}else if (AppConfig.getPackage().equals(AppConfig.TREND_PACKAGE)) {
				styleId = 3;
				shareBtn.setImageResource(R.drawable.share_do_red_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.WUYUTAI_PACKAGE)){
			    styleId = 4;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE)){
				styleId = 5;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.AJISEN_PACKAGE)){
				styleId = 6;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.G_TALK_PACKAGE)){
				styleId = 7;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.PYCF_PACKAGE)){
			    styleId = 8;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)){
			    styleId = 9;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)){
			    styleId = 16;
			    shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)){
				styleId = 17;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.TATA_PACKAGE)){
				styleId = 18;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)){
				styleId = 1;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.KUMASENSEN_PACKAGE)){
				styleId = 19;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)){
				styleId = 20;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.YILI_PACKAGE)){
				styleId = 22;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.TOTAL_PACKAGE)){
				styleId = 21;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.BANKCOMM_PACKAGE)){
				styleId = 24;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.SHBOC_PACKAGE)){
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
				// This branch sets no icon, so the button keeps the image from the layout.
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
			}else if (AppConfig.getPackage().equals(AppConfig.XIANGWANG_PACKAGE)){
				styleId = 48;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if (AppConfig.getPackage().equals(AppConfig.TATA_PACKAGE)) {
				styleId = 18;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if (AppConfig.getPackage().equals(AppConfig.AJISEN_PACKAGE)){
				styleId = 6;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.RUNXIN_PACKAGE)){
				// This branch sets only styleId, so the layout's image is kept.
				styleId=49;
			}else if(AppConfig.getPackage().equals(AppConfig.AITOUCH_PACKAGE)){
				styleId=50;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.KUANXUE_PACKAGE)){
				styleId=51;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.CMBC_PACKAGE)){
				styleId=52;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.ESSENCE_PACKAGE)){
				styleId=53;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.ISJQC_PACKAGE)){
				styleId=54;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)){
				styleId=55;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.ZHANGGUANG_PACAKGE)){
				styleId=56;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.TALENT_PACKAGE)){
				styleId=57;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.LOOK_AHEAD_PACKAGE)){
				styleId=64;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.SC_PACKAGE)){
				styleId=65;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE)){
				styleId=66;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.YSFSD_PACKAGE)){
				styleId=67;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.SKILLSOFT_PACKAGE)){
				styleId=68;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.DAMUCHANG_PACKAGE)){
				styleId=69;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.DFJQKIDS_PACKAGE)){
				styleId=70;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.YJY_PACKAGE)){
				styleId=71;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.FSPM_PACKAGE)){
				styleId=72;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.NDYY_PACKAGE)){
				styleId=73;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
			else if(AppConfig.getPackage().equals(AppConfig.JRJR_PACAKGE)){
				styleId=80;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
			
			else if (AppConfig.getPackage().equals(AppConfig.PEPPER_LUNCH_PACKAGE)) {
				styleId = 81;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.HOMEYOGA_PACAKAGE)) {
				styleId = 82;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			} else if (AppConfig.getPackage().equals(AppConfig.WHRHKJ_PACKAGE)) {
				styleId = 83;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
			else if (AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE)) {
				styleId = 84;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}else if(AppConfig.getPackage().equals(AppConfig.DFJZT_PACKAGE)){
				styleId=85;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
			else if(AppConfig.getPackage().equals(AppConfig.CNDFE_PACKAGE)){
				styleId=86;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
			else if(AppConfig.getPackage().equals(AppConfig.BNJY_PACKAGE)){
				styleId=87;
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
		} else {
			// GONE, not INVISIBLE, so the hidden button takes no room in the layout.
			shareBtn.setVisibility(View.GONE);
		}
		
		// animationOut plays whenever the overlay hides and animationIn whenever it reappears.
		animationIn = AnimationUtils.loadAnimation(this, com.gikoomlp.phone.midh.R.anim.pdf_page_up);
		animationOut = AnimationUtils.loadAnimation(this, com.gikoomlp.phone.midh.R.anim.pdf_page_down);
		
		// initData restores the saved page before the change listener is attached. Its
		// setCurrentItem call therefore fires no onPageSelected, which is why initData sets
		// hasReadPage and the page label itself.
		initData();
		initViewPagerListener();
		registerCloseReceiver();
	}
	
	private void initData() {
		// Both names come from the shared Preferences store, and an empty value falls back to "".
		String realname = Preferences.getString("real_name", "");
		String accountname = Preferences.getString("account_name", "");
		String showname = null;
		// 水印文字显示的优先级是: 真实姓名 > 用户名/登录名
		if (GeneralTools.isEmpty(realname)) {
			showname = accountname;
		} else {
			showname = realname;
		}
		
		waterMark.setText(showname);
		// Two package constants get one watermark colour and all others another. The package
		// tested inside instead hides the watermark and shows the name in the two name views. The
		// check below then removes the watermark entirely for one further package.
		if(!AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)
				  && !AppConfig.getPackage().equals(AppConfig.TREND_PACKAGE)) {
			if(AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)) {
				waterMark.setVisibility(View.INVISIBLE);
				nameTXT1.setText(showname);
				nameTXT2.setText(showname);
			}else {
			    waterMark.setTextColor(Color.parseColor("#03a3ff"));
			}
		}else {
			waterMark.setTextColor(Color.parseColor("#db1513"));
		}
		if (AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
			waterMark.setVisibility(View.GONE);
		}
		
		// With no entity there is no adapter, no history lookup, and historyPref stays null.
		if (pdfGkp != null) {
			List<PDFGkp.PdfUrl> list = pdfGkp.getGkp().getDetail();
			// The adapter is attached only when there is at least one page. Otherwise itemSize
			// stays 0 and the branches below show the pdf_corrupt toast.
			if (list != null && list.size() > 0) {
				itemSize = list.size();
				PDFPagerAdapter adapter = new PDFPagerAdapter(pdfGkp, new AQuery(this), new PDFTapListener());
				mViewPager.setAdapter(adapter);
				//指定左右两边需要最低缓存的页面的数量
				mViewPager.setOffscreenPageLimit(1);
			}
			// Restore example: the saved id equals pdfId and index 4 is stored for a 10-page
			// document. The pager opens at index 4, the label reads "5 of 10", hasReadPage becomes
			// 5, and submitRatio is 5 * 100 / 10 = 50.
			historyPref = getSharedPreferences(HISTORY_PREF_NAME, Context.MODE_PRIVATE);
			historyFn = historyPref.getString(HISTORY_PDF_FN, "");
			// A null pdfId never matches, since equals(null) is false, so such a document always
			// opens at the first page.
			if (historyFn.equals(pdfId)) {
				historyPage = historyPref.getInt(HISTORY_PDF_PAGE + pdfId, 0);
				mViewPager.setCurrentItem(historyPage);
				if (itemSize != 0) {
					pageText.setText((historyPage + 1) + " of " + itemSize);
					hasReadPage = historyPage + 1;
					submitRatio = getRatio();
				} else {
					Toast.makeText(this, R.string.pdf_corrupt, Toast.LENGTH_SHORT).show();
				}
			} else {
				mViewPager.setCurrentItem(0);
				if (itemSize != 0) {
					pageText.setText("1" + " of " + itemSize);
					hasReadPage = 1;
					submitRatio = getRatio();
				} else {
					Toast.makeText(this, R.string.pdf_corrupt, Toast.LENGTH_SHORT).show();
				}
			}
			// Written after the lookup, so the next open of the same id restores its page. Opening
			// another document replaces this id, so an earlier document starts again at page 1
			// even though its own page entry is still stored.
			historyPref.edit().putString(HISTORY_PDF_FN, pdfId).commit();
		}
	}
	
	/**
	 * 为ViewPager添加滑动监听事件
	 */
	private void initViewPagerListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Any page change cancels a pending first-page or last-page toast.
				if (mCurrentToast != null) {
					mCurrentToast.cancel();
				}
				pageText.setText((position + 1) + " of " + itemSize);
				// Turning a page hides the overlay when it is visible, but never shows it.
				if (isShow) {
					pageLayout.startAnimation(animationOut);
					pageLayout.setVisibility(View.INVISIBLE);
					if (shareable) {
						shareBtn.setVisibility(View.GONE);
					}
					isShow = false;
				}
				//写到SharePreferences中记住的是pageIndex, 而不是pageNum
				historyPref.edit().putInt(HISTORY_PDF_PAGE + pdfId, position).commit();
				// Progress only grows. If the reader reaches page 7 of 10 and goes back to page 3,
				// hasReadPage stays 7 and submitRatio stays 70.
				if ((position + 1) > hasReadPage) {
					hasReadPage = position + 1;
					//当已阅读页码大于提交进度的总页数,重新计算进度
					submitRatio = getRatio();
				}
			} 

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Toasts are only checked once scrolling settles. A one-page document matches both
				// tests, and showToast cancels the first toast, so only the last-page toast
				// remains.
				switch (state) {
					case ViewPager.SCROLL_STATE_IDLE: 
						if (mViewPager.getCurrentItem() == 0) {
							showToast(getResources().getString(R.string.pdf_first_page));
						}
						if (mViewPager.getCurrentItem() == itemSize - 1) {
							showToast(getResources().getString(R.string.pdf_last_page));
						}
						break;
				}
			}
		});
	}
	
	/**
	 * 点击屏幕的响应接口
	 */
	interface OnPDFTapListener {
		/**
		 * Implemented by PDFTapListener and called from each page view's tap handler to toggle the
		 * overlay.
		 */
		void showPage();
	}
	
	/**
	 * PDFView的适配器
	 */
	class PDFPagerAdapter extends PagerAdapter {
		/**
		 * A separate reference to the same entity the activity holds; the page list is re-read
		 * from it on every call.
		 */
		private PDFGkp pdfGkp;
		private AQuery aq;
		private OnPDFTapListener pdfTapListener;
		
		public PDFPagerAdapter(PDFGkp pdfGkp, AQuery aq, OnPDFTapListener pdfTapListener) {
			this.pdfGkp = pdfGkp;
			this.aq = aq;
			this.pdfTapListener = pdfTapListener;
		}
		
		@Override
		public int getCount() {
			// Counts the detail list on each call, returning 0 when it is null.
			List<PDFGkp.PdfUrl> pdfList = pdfGkp.getGkp().getDetail();
			return pdfList != null ? pdfList.size() : 0;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view; with an offscreen limit of 1, the pager keeps at most the
			// current page and one page on each side.
			container.removeView((View) object);
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The placeholder is set first. If that throws OutOfMemoryError, the page simply
			// starts blank.
			final PDFView pdfView = new PDFView(container.getContext());
			try {
				pdfView.setImageResource(com.gikoomlp.phone.midh.R.drawable.pdf_load_default);
			} catch (OutOfMemoryError e) {
			}
			pdfView.setOnViewTapListener(new PDFViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					if (pdfTapListener != null) {
						pdfTapListener.showPage();
					}
				}
			});
			
			// The page URL is the prefix, a slash and the file name; for example, prefix "A" with
			// file "b.png" gives "A/b.png". The file name alone names the cached copy.
			String imagePre = pdfGkp.getGkp().getPre();
			final String imageFn = pdfGkp.getGkp().getDetail().get(position).getFn();
			final String imageUrl = imagePre + "/" + imageFn;
			
			container.addView(pdfView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// A file that already exists under SAVE_DIR means the page was saved earlier, so no
			// network request is made.
			File file = new File(PDFTools.SAVE_DIR + imageFn);
			if (file.exists()) {
				if (DEBUG && writer != null) {
					try {
						writer.write("file has existed!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// getScaleBitmap always decodes the single path SAVE_DIR + "temp.pdf" rather than
				// imageFn, so each page display depends on this call running right before it. All
				// pages share that one path.
				PDFTools.createTempBitmap(imageFn);
				if (DEBUG && writer != null) {
					try {
						writer.write("create temp file finished!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					// getScaleBitmap can return null after five failed attempts; in that case the
					// placeholder is replaced by nothing.
					pdfView.setImageBitmap(getScaleBitmap());
				} catch (OutOfMemoryError e) {
				}
				if (DEBUG && writer != null) {
					try {
						writer.write("show has scaled pdf success!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (DEBUG && writer != null) {
					try {
						writer.write("file is not exist!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The request finishes later. The callback holds the final pdfView, so it updates
				// that view even if the pager has already removed it.
				aq.ajax(imageUrl, byte[].class, new AjaxCallback<byte[]>() {
					@Override
					public void callback(String url, byte[] bt, AjaxStatus status) {
						// A null byte array means the download failed. The status code and message
						// are logged and the placeholder stays.
						if (bt != null) {
							if (DEBUG && writer != null) {
								try {
									writer.write("download file byte array is not null! url:" + url + "\r\n");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Saving first means that a later instantiateItem for this page takes
							// the cached-file branch instead of downloading again.
							PDFTools.saveBitmap(bt, imageFn);
							if (DEBUG && writer != null) {
								try {
									writer.write("save new file byte array!\r\n");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							PDFTools.createTempBitmap(imageFn);
							if (DEBUG && writer != null) {
								try {
									writer.write("create new pdf temp file success!\r\n");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							try {
								pdfView.setImageBitmap(getScaleBitmap());
							} catch (OutOfMemoryError e) {
							}
							if (DEBUG && writer != null) {
								try {
									writer.write("show new scaled pdf success!\r\n");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} else {
							if (DEBUG && writer != null) {
								try {
									writer.write("download file byte array is null! url=" + url + "\r\n");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Log.v("tbp", "download pdf images error[url:" + url + ",code:" + status.getCode() + ",msg:" + status.getMessage() + "]");
						}
					}
				});
			}
			return pdfView;
		}
		
	}
	
	/**
	 * Toggles the overlay and, when sharing is allowed, the share button. When showing, the view
	 * is made visible before animationIn starts, so the animation plays on a visible view.
	 */
	class PDFTapListener implements OnPDFTapListener {
		@Override
		public void showPage() {
			if (isShow) {
				pageLayout.startAnimation(animationOut);
				pageLayout.setVisibility(View.INVISIBLE);
				if (shareable) {
					shareBtn.setVisibility(View.GONE);
				}
				isShow = false;
			} else {
				pageLayout.setVisibility(View.VISIBLE);
				pageLayout.startAnimation(animationIn);
				if (shareable) {
					shareBtn.setVisibility(View.VISIBLE);
				}
				isShow = true;
			}
		}
	}
	
	/**
	 * Blocking GET with a 5-second connect timeout. It returns the whole body for status 200 and
	 * null for any other status, and network or URL errors are thrown to the caller.
	 */
	public byte[] downloadImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			return readStream(inStream);
		}
		return null;
	}
	
	/** 
	 * Get the data from the flow read inside the bytearrayoutputstream, after converting to a byte[] array 
	 * @param inStream 
	 * @return byte[] 
	 * @throws Exception 
	 */  
	public static byte[] readStream(InputStream inStream) throws Exception {  
	    // Copies the stream in chunks of up to 1024 bytes until read returns -1; for example, 2500
	    // bytes arrive as 1024, 1024 and 452. Both streams are closed only on success.
	    ByteArrayOutputStream outSteam = new ByteArrayOutputStream();  
	    byte[] buffer = new byte[1024];  
	    int len = -1;  
	    while ((len = inStream.read(buffer)) != -1) {  
	        outSteam.write(buffer, 0, len);  
	    }  
	    outSteam.close();  
	    inStream.close();  
	    return outSteam.toByteArray();  
	}
	
	/**
	 * Makes up to five decode attempts. Each OutOfMemoryError raises inSampleSize by one, giving
	 * 1, 2, 3, 4 and then 5, and BitmapFactory rounds these down to a power of two. A decode that
	 * returns null without throwing, such as for a missing file, counts as an attempt at the same
	 * size.
	 */
	private Bitmap getScaleBitmap() {
		Bitmap bitmap = null;
		int multiple = 1;
		int i = 0;
		// This logging is not gated on DEBUG, but writer is only created when DEBUG is set.
		if (writer != null) {
			try {
				writer.write("get scale bitmap begin! sampleSize=" + multiple + "\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 内存不足时增大采样倍数重试, 最多5次
		while (bitmap == null && i != 5) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = multiple;
			options.inJustDecodeBounds = false;
			try {
				bitmap = BitmapFactory.decodeFile(PDFTools.SAVE_DIR + "temp" + ".pdf", options);
			} catch (OutOfMemoryError e) {
				multiple++;
			}
			i++;
		}
		if (writer != null) {
			try {
				writer.write("get scale bitmap end! sampleSize=" + multiple + "\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Cancelling the previous toast first keeps first-page and last-page toasts from queueing
	 * behind each other.
	 */
	private void showToast(CharSequence text) {
		if (mCurrentToast != null) {
			mCurrentToast.cancel();
		}
		mCurrentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}
	
	/**
	 * Encodes as PNG, where the quality value has no effect. Any exception, including one from a
	 * null bitmap, leaves the result null.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {  
		ByteArrayOutputStream baos;
		byte[] bitmapBytes = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bitmapBytes = baos.toByteArray();
		} catch (Exception e) {
		}
		return bitmapBytes;
	}
	
	/**
	 * Integer percentage, rounded down; for example, 2 of 3 pages gives 200 / 3 = 66. With
	 * itemSize 0 the division throws ArithmeticException, which is caught, and the method returns
	 * 0.
	 */
	private int getRatio() {
		try {
			return hasReadPage * 100 / itemSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The log file is opened in append mode, so each resume adds a new begin marker to the
			// same file. onPause closes the file, so every resume needs a new writer.
			if (DEBUG) {
				writer = new BufferedWriter(new FileWriter(new File(PDFTools.SAVE_DIR + "/PDFLog.txt"), true));
				writer.write("============= pdf action log begin =============\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("sample", "ratioFlag:" + ratioFlag + " ,submitRatio:" + submitRatio);
		// Example: the server sent 40 and the reader reached 60, so 60 is submitted; if the values
		// are equal or the reader is lower, nothing is sent.
		if (ratioFlag && submitRatio > currentRatio) {
			new RatioSubmitThread(submitRatio).execute((Void) null);
		}
		if (DEBUG && writer != null) {
			try {
				writer.write("============= pdf action log end =============");
				writer.write("\r\n\r\n\r\n\r\n\r\n");
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, whether focus is gained or lost, while the overlay is
		// showing. The overlay that is visible on open therefore hides by itself 1500 ms later.
		if (isShow) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pageLayout.startAnimation(animationOut);
					pageLayout.setVisibility(View.INVISIBLE);
					if (shareable) {
						shareBtn.setVisibility(View.GONE);
					}
					isShow = false;
					
				}
			}, 1500);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a dialog that is showing is rebuilt, so it is laid out again for the new
		// configuration with the same model and report parameters.
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
			shareDialog = new SharedDialog(GikooPDFActivity.this, 
					model, reportParams, "notice", null, false);
			shareDialog.show();
		}
	}
	
	/**
	 * When offline, the ratio is stored in NetStateService's preferences under pdfId. When online,
	 * it is sent with PUT, and only an HTTP 200 removes that stored entry. Any exception is logged
	 * and the task cancelled, and nothing is stored.
	 */
	class RatioSubmitThread extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured when the task is created, so later page turns do not change the value this task
		 * sends.
		 */
		private int ratio;
		
		public RatioSubmitThread(int ratio) {
			this.ratio = ratio;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// NetStateService decides whether the device counts as online.
				if (!NetStateService.getState()) {
					NetStateService.putPendingRatio(pdfId, ratio);
				} else {
					String token = Preferences.getString("token", "");
					// The progress endpoint is the host, then "notification/user-task/", then
					// pdfId and a trailing slash. The ratio is sent as a decimal string, such as
					// "60".
					String url = AppConfig.getHost() + "notification/user-task/" + pdfId + "/";
					ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
					httpParams.add(new BasicNameValuePair("ratio", String.valueOf(ratio)));
					HttpUtils httpUtils = HttpUtils.getInstance();
					httpUtils.put(url, token, httpParams, new IPutCallback() {
						@Override
						public void callback(String url, String result, StatusLine status) {
							Log.v("sample", "submit code:" + status.getStatusCode() + " ,result:" + result);
							if (status.getStatusCode() == HttpStatus.SC_OK) {
								NetStateService.removePendingRatio(pdfId);
							}
						}
					});
				}
			} catch (Exception e) {
				Log.v("tbp", "submit ratio exception:" + e.toString());
				// cancel(true) only marks the task as cancelled; doInBackground still returns null
				// right after.
				cancel(true);
			}
			return null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first back-key event, with repeat count 0, goes through this path. It blocks
		// the calling thread for 1000 ms, finishes the activity, and then still passes the key to
		// super. Repeated events from a held key go straight to super.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
