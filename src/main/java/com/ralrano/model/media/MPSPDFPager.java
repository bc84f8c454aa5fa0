/*
 * Displays a PDF that may be split into segments of three pages each, on top of the base viewer.
 * It adds a name watermark and, for shareable notices, a share button. It turns page changes into
 * an overall page number and a reading percentage. On pause it reports that percentage to the
 * server, and on destroy it saves the current segment and page. The launch params object is shared
 * state throughout: page changes and segment jumps write its segment index and page, and the
 * pause, jump and destroy steps read them back.
 */
package com.ralrano.model.media;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BasePDFActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.retain.SBCourseCatalogFragment;
import com.ralrano.retain.ShunFeng_NoticeFragment;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;

import gikoomlp.core.pdf.PDFWaterMark;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.ebookdroid.core.PageIndex;
import org.ebookdroid.ui.viewer.PDFConfig;
import org.emdev.utils.LengthUtils;
import org.json.JSONObject;

/**
 * Shows a PDF document that may be split into segments of 3 pages each.
 * 
 * getController().setCachePage(cachePage);
 * cachePage which PDF page to show
 * 
 */

public class MPSPDFPager extends BasePDFActivity {
	/**
	 * Tag under which the Volley request helper is obtained in onCreateImpl.
	 */
	private static final String TAG = MPSPDFPager.class.getSimpleName();
	
	/**
	 * Launch params read from the "pdf_params" intent extra; may be null, in which case the
	 * segment logic falls back to parsing mPageText.
	 */
	private PDFParams params;
	/**
	 * Kept across page changes so a new page updates the text of one toast instead of creating a
	 * new toast each time.
	 */
	private Toast pageNumberToast;
	
	//sharing related
	private SharedDialog shareDialog;
	/**
	 * Helper used by submitRatio to send the PUT request.
	 */
	private VolleyRequestHelper mRequestHelper;
	private ShareModel mModel;
	private ReportParams reportParams;
	
	//loading related
	private int mCachePage = -1;
	/**
	 * mCachePage stays -1 unless params supply a segment page, and -1 means no page is handed to
	 * the controller.
	 */
	private String mTaskId,mPdfId,mNoticeId;
	private boolean mUpdateRatioAble;
	/**
	 * mCurrentRatio is the progress passed in at launch; submitRatio is the highest progress
	 * reached while reading, as computed by caculatePDFRatio.
	 */
	private boolean mIsFireTask;
	private int mCurrentRatio;
	private int submitRatio;
	private boolean mShareable;
	/**
	 * Last page text shown, in "current/total" form; the jump methods parse it when params is
	 * null.
	 */
	private String mPageText;
    
    /** 
     * get and set all params needed
     */
    @Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		super.onCreateImpl(savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		params = (PDFParams) getIntent().getSerializableExtra("pdf_params");

		if (params != null) {
			mTaskId = params.getTaskId();
			mIsFireTask = params.isFireTask();
			mPdfId = params.getPdfId();
			mUpdateRatioAble = params.isUpdateRatioAble();
			mCurrentRatio = params.getCurrentRatio();
			mShareable = params.isShareable();
			mModel = params.getModel();
			mNoticeId = params.getNoticeId();
			
			//page of the segment to restore
			mCachePage = params.getSegmentPage();
		}
		
		//add watermark to pdf
		String realname = Preferences.getString("real_name", "");
		String accountname = Preferences.getString("account_name", "");
		// The watermark uses the real name when it is non-empty and otherwise the account name.
		String s = GeneralTools.isEmpty(realname) ? accountname : realname;
		PDFWaterMark waterMark = new PDFWaterMark(this);
		waterMark.setMarkText(s);
		
		//CCFALM does not need watermark
		if(!AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)){
			frameLayout.addView(waterMark);
		}
		
		
		//sharing
		if(mShareable){
			reportParams = new ReportParams();
			reportParams.setReportUrl(AppConfig.getHost()+"social/sharenotice/");
			reportParams.setId(mNoticeId);
			reportParams.setToken(Preferences.getString("token", ""));
			if(mModel != null){
				// The share link is built only when a model was passed; reportParams is created
				// regardless, so the dialog always gets report data.
				mModel.setShareLink(SharedDialog.getShareLinkUrl("notice", mNoticeId, mModel.getPic()));
			}
			
			//add share icon
			ImageView shareBtn = new ImageView(this);
	        shareBtn.setImageResource(R.drawable.share_do_red_selector);
	        shareBtn.setScaleType(ImageView.ScaleType.FIT_XY);
	        shareBtn.setPadding(20, 20, 20, 20);
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.RIGHT|Gravity.TOP);
	        layoutParams.topMargin = 10;
	        layoutParams.rightMargin = 10;
	        shareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareDialog = new SharedDialog(MPSPDFPager.this, mModel, reportParams, "notice",null);
            		shareDialog.show();
				}
			});
	        // This second setImageResource call replaces the red selector set above, so the button
	        // shows the blue one.
	        shareBtn.setImageResource(R.drawable.share_do_blue_selector);
	        frameLayout.addView(shareBtn, layoutParams);
		}
		
		//restore the last shown page
		if(mCachePage != -1){
			getController().setCachePage(mCachePage);
		}
	}
	
	 /** 
     * send task progress to server
     */
	private void submitRatio(){
		// Progress goes as a string under "ratio" in a PUT to notification/user-task/<mPdfId>/.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ratio", String.valueOf(submitRatio));
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// Only a non-null response triggers the refresh: first the home listener, then
					// the task listeners when a task id exists.
					OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
					if (listener != null) {
						listener.onTaskRefresh();
					}
					if (!GeneralTools.isEmpty(mTaskId)) {
						OnSingleTaskChangedListener listener2 = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
						if (listener2 != null) {
							// Fire tasks get a config change carrying the new ratio and pdf id;
							// other tasks are refreshed by task id.
							if (mIsFireTask) {
								listener2.onSingleTaskConfigChanged(false, true, submitRatio, mPdfId);
							} else {
								listener2.onSingleTaskChanged(mTaskId);
							}
						}
						if(AppConfig.SHUNFENG_PACKAGE.equals(AppConfig.getPackage())) {
							OnSingleTaskChangedListener listener3 = (OnSingleTaskChangedListener) ShunFeng_NoticeFragment.listeners.getListener();
							if (listener3 != null) {
								if (mIsFireTask) {
									listener3.onSingleTaskConfigChanged(false, true, submitRatio, mPdfId);
								} else {
									listener3.onSingleTaskChanged(mTaskId);
								}
							}
						}							
					}
					// After a successful send, any queued ratio for this PDF is dropped. A failed
					// send queues submitRatio under mPdfId in NetStateService instead.
					NetStateService.removePendingRatio(mPdfId);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				NetStateService.putPendingRatio(mPdfId, submitRatio);
			}
		};
		mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mPdfId + "/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/** 
     * caculate ratio of PDF document
     */
	private void caculatePDFRatio(int currentPageNum,int totalPageNum){
		  	// Keeps submitRatio from ever going down. Page 4 of 10 raises it to 40, and a later
		  	// visit to page 2 (20) leaves it at 40.
		  	int currentRatio = 0;
		   	
	    	// Zero or negative page counts leave submitRatio unchanged.
	    	if(totalPageNum > 0 && currentPageNum > 0){
	    		 currentRatio = getRatio(currentPageNum,totalPageNum);
	        	 if(submitRatio < currentRatio){
	        		submitRatio = currentRatio;
	        	 }
	        }
	}
	
	/** 
     * read ratio of PDF document
     */
	private int getRatio(int hasReadPage,int totalPage){
	     int ratio = 0;
		 // Integer division truncates: page 7 of 9 gives 700/9 = 77. A zero total throws
		 // ArithmeticException, which is caught, and 0 is returned.
		 int i = hasReadPage * 100;
		 try{
		   ratio = i/totalPage;
		 }catch (Exception e) {
	    	 e.printStackTrace();
		 }
		 return ratio;
	}
	
	/** 
     * send task progress to server
     */
	@Override
	protected void onPauseImpl(boolean finishing) {
		super.onPauseImpl(finishing);
		// Progress is sent only when the launch allowed updates.
		if (mUpdateRatioAble) {
			if(AppBuilder.configCollege()){
				// In the college configuration, progress is first raised to at least the launch
				// ratio. With mCurrentRatio 50 and reading stopped at 30, 50 is sent.
				if(submitRatio < mCurrentRatio){
					submitRatio = mCurrentRatio;
		        }
				
				// Launches from the SB course detail send course, section id, section order and
				// ratio through LogicUtils. On success the course catalog listener is refreshed.
				if(params != null && params.isLaunchFromSBCourseDetail()){
					LogicUtils util = LogicUtils.getInstance();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("course", params.getCourseId());
					param.put("section_id", params.getSectionId());
					param.put("section_order", params.getSectionOrder());
					param.put("ratio", submitRatio);
					
					util.submitCustomRatio(param, new OnSubmitCustomRatioCallback() {
						
						@Override
						public void onSubmitSuccess() {
							OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
							if(listener != null){
								listener.onCourseDetailRefresh();
							}
						}
						
						@Override
						public void onSubmitFailed() {
							
						}
					});
				}else{
					if (submitRatio >= mCurrentRatio) {
						submitRatio();
					}
				}
			}else{
				// Outside the college configuration nothing is raised, so reading to 30 after a
				// launch ratio of 50 sends nothing.
				if (submitRatio >= mCurrentRatio) {
					submitRatio();
				}
			}
			
		}
	}
	
	@Override
	public void currentPageChanged(PageIndex oldIndex,
			PageIndex newIndex, String pageText, String bookTitle,
			int singlePageNum) {
		super.currentPageChanged(oldIndex, newIndex, pageText, bookTitle, singlePageNum);
		
		//set current page number to launch param 
		if(params != null){
			// Stores the zero-based page within the segment, so the next launch or the saved
			// preference can restore it.
			params.setSegmentPage(singlePageNum - 1);
		}
        
        // Right after a segment opens, the index moves from [-1:-1] to [0:0] when going back or to
        // [2:2] when going forward. That change is skipped, so it neither updates progress nor
        // shows a toast. In any other slide mode the test is false.
        if (( PDFConfig.currentSlideMode == PDFConfig.Direct.ToPrevious ) ? oldIndex.toString().equals("[-1:-1]") && newIndex.toString().equals("[0:0]") 
        		: (PDFConfig.currentSlideMode == PDFConfig.Direct.ToNext ? oldIndex.toString().equals("[-1:-1]") && newIndex.toString().equals("[2:2]") : false) ) {
        	// 此时仍然没有初始化完成
        } else {
        	if (!LengthUtils.isEmpty(pageText)) {
        		try{ 
        			if(params != null){
        				//page number across all segments, 3 pages per segment
	        			int totalPageNum = params.getManlist().getTotal_pages();
						// Overall page = segment index × 3 + page in segment. For example, segment
						// 2, page 1 gives 7, shown as "7/20" when the manlist total is 20.
						int currentPageNum = params.getSegmentIndex() * 3 + singlePageNum;
						
						caculatePDFRatio(currentPageNum, totalPageNum);
						
						//set current page number to toast
						pageText = currentPageNum + "/" + totalPageNum;
        			}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
        		
        		//mPageText is used when there are no segment params
        		mPageText = pageText;
        		
        		//set current page number to toast
	        	if (pageNumberToast != null) {
	        		pageNumberToast.setText(pageText);
	        	} else {
	        		pageNumberToast = Toast.makeText(this, pageText, Toast.LENGTH_SHORT);
	        	}
	        	// Gravity is reapplied on every show because the toast is reused.
	        	pageNumberToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
	        	pageNumberToast.show();
        	}
        }
        
        
	}
	
	/**
	 * Re-entry guards for the jump methods. Each is cleared before a segment open starts and set
	 * again only by the open callback or at a boundary segment.
	 */
	boolean jumpToNextCompleted = true;
	boolean jumpToPreviousCompleted = true;
	@Override
	protected synchronized void jumpToNextSection() {
		super.jumpToNextSection();
    	if (jumpToNextCompleted) {
    		jumpToNextCompleted = false;
			try {
				if(params != null){
					int currentSegmentIdx = params.getSegmentIndex();
					int pdfSegmentCount = params.getManlist().getPdf_count();
					
					// The last segment has index pdf_count - 1. There the index is not moved, a
					// toast is shown, and the guard is reset.
					if (currentSegmentIdx != pdfSegmentCount - 1) {
						PDFConfig.currentSlideMode = PDFConfig.Direct.ToNext;
						// The index is advanced before openDocument because the helper opens the
						// segment described by params.
						params.setSegmentIndex(currentSegmentIdx + 1);
						
						PDFOpenHelper.openDocument(this,
								params, true, this, PDFConfig.Direct.ToNext, new PDFOpenHelper.OpenedListener() {
				                	@Override
				                    public void opened() {
				                		jumpToNextCompleted = true;
				                    }
				                });
					}
					else {
						GeneralTools.showToast(this, R.string.pdf_last_page);
						jumpToNextCompleted = true;
					}
				}
				//no segment params: check the page text
				else if(mPageText != null){
					try{
						// Splits "current/total" at the slash; equal halves mean the last page.
						// Text without a slash makes substring throw, which is caught.
						String currentPage = mPageText.substring(0,mPageText.indexOf("/"));
						String totalPage = mPageText.substring(mPageText.indexOf("/") + 1);
						if(currentPage.equals(totalPage)){
							GeneralTools.showToast(this, R.string.pdf_last_page);
						}
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
	
	@Override
	protected synchronized void jumpToPreviousSection() {
		super.jumpToPreviousSection();
    	if (jumpToPreviousCompleted) {
    		jumpToPreviousCompleted = false;
			try {
				if(params != null){
					int currentSegmentIdx = params.getSegmentIndex();
					
					// Segment 0 is the first one. There a toast is shown and the guard is reset
					// without opening anything.
					if (currentSegmentIdx != 0) {
						PDFConfig.currentSlideMode = PDFConfig.Direct.ToPrevious;
						params.setSegmentIndex(currentSegmentIdx-1);
						
						PDFOpenHelper.openDocument(this,
								params, true, this, PDFConfig.Direct.ToPrevious, new PDFOpenHelper.OpenedListener() {
				                	@Override
				                    public void opened() {
				                		jumpToPreviousCompleted = true;
				                    }
				                });
					}
					else {
						GeneralTools.showToast(this, R.string.pdf_first_page);
						jumpToPreviousCompleted = true;
					}
				}
				//no segment params: check the page text
				else if(mPageText != null){
					try{
						String currentPage = mPageText.substring(0,mPageText.indexOf("/"));
						// Without segment params, page "1" counts as the first page.
						if("1".equals(currentPage)){
							GeneralTools.showToast(this, R.string.pdf_first_page);
						}
						
					}catch(Exception e){
						e.printStackTrace();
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
		
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(R.string.pdf_open_failed);
		builder.setOnPositiveClickListener(R.string.pdf_clear_cache, new MPSAlertInterface.PositiveClickListener() {	
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				//clear cache
    			String PDF_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";
    			File pdfFile = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH);
    			deleteDir(pdfFile);
    			
    			finish();
			}
			
		});
		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			
			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void handleOpenHttpException() {
		super.handleOpenHttpException();
		
		// A one-button dialog; confirming it only closes the viewer.
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(R.string.pdf_open_http_failed);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}
	
	
    /**
     * Deletes depth-first: children first, then the directory itself. The first failed delete
     * returns false at once, leaving the remaining entries in place. A plain file is deleted
     * directly.
     */
    private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
	   // The directory is now empty so delete it
		return dir.delete();
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// deal with popup tip
		boolean hasTip = Preferences.getBoolean("has_tip",false);
		if(hasFocus && !hasTip){

		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSPDFPager.this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(R.string.pdf_switch_page_tip);
		builder.setOnPositiveClickListener(R.string.dialog_btn_know,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						Preferences.putBoolean("has_tip",
								true);
					}
				});

		builder.create().show();
		}
	}
	
	@Override
	protected void onDestroyImpl(boolean finishing) {
		super.onDestroyImpl(finishing);
		if (params != null) {
			// Saves the segment index and page in "pdf_cache.pref" under keys prefixed by the base
			// URL, for example "<baseUrl>_suffix_index". commit writes synchronously before the
			// activity goes away.
			SharedPreferences preference = getSharedPreferences("pdf_cache.pref", MODE_PRIVATE);
			preference.edit()
				.putInt(params.getBaseUrl() + "_suffix_index", params.getSegmentIndex())
				.putInt(params.getBaseUrl() + "_suffix_page", params.getSegmentPage())
				.commit();
				
		}
	}
	
}
