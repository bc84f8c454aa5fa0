/*
 * Shows the result page after an exam, using the launching extras and saved preferences. onCreate
 * calls initUI, which binds the views and runs initData to show the time, score, pass state,
 * avatar and name. initUI then shows the native result layout, or a WebView radar chart for one
 * customer package. Once that chart page has loaded, SpiderWebViewClient fetches the chart data
 * from the server using the exam and user task ids that initData stored. The bottom bar opens the
 * exam screen on the stored result so the answers can be reviewed.
 */
package com.android.gikoomlp.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.controller.AppConfig;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;

import ralrano.core.utils.Trace;

/**
 * @Description Each time user finished a test, this page should be shown.</br>
 */
public class TestResultActivity extends Activity implements View.OnClickListener {

	private TextView mFinishTime, mPoint, mResultWorn;
	private WebView mWebView;
	private ImageView mResultBack, mHeadImg;
	private ImageView mResultImg;
	private RelativeLayout mOnceMoreBtn;
	private TextView mTestOnce, mUserName;
	private boolean is_passed;
	/**
	 * eid, tid and result are filled by initData and later read by onClick and the chart request.
	 */
	private String eid;
	private String tid;
	private String result;
	private LinearLayout mOriginLayout;
	private FrameLayout mSpiderLayout;
	int time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_result);
		
		initUI();
	}

	private void initUI() {
		mOriginLayout = (LinearLayout) findViewById(R.id.result_origin_ll);
		mSpiderLayout = (FrameLayout) findViewById(R.id.result_spider_ll);
		mWebView = (WebView) findViewById(R.id.spider_webview);
		mHeadImg = (ImageView) findViewById(R.id.head_img);
		mUserName = (TextView) findViewById(R.id.test_result_name);
		
		mFinishTime = (TextView) findViewById(R.id.test_result_time);
		mResultImg= (ImageView) findViewById(R.id.test_result_img);
		mPoint = (TextView) findViewById(R.id.test_result_point);
		mResultWorn = (TextView) findViewById(R.id.test_result_worn);
		mResultBack = (ImageView) findViewById(R.id.test_result_back);	
		mTestOnce = (TextView) findViewById(R.id.test_once_more);
		mOnceMoreBtn = (RelativeLayout) findViewById(R.id.bottom_bar);
		mResultBack.setOnClickListener(this);
		mOnceMoreBtn.setOnClickListener(this);
		//set data
		initData();
		//one customer package shows a special result page
		if(AppConfig.getPackage().equals(AppConfig.HUA_WEI_PACKAGE)){
			mOriginLayout.setVisibility(View.GONE);
			mSpiderLayout.setVisibility(View.VISIBLE);
			initWebView();
		}else{
			mOriginLayout.setVisibility(View.VISIBLE);
			mSpiderLayout.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebViewClient(new SpiderWebViewClient());
		if(GeneralTools.isZhLanguage(this)){
			mWebView.loadUrl("file:///android_asset/armchart/armChart.html");
		}else{
			mWebView.loadUrl("file:///android_asset/armchart/armChart_en.html");
		}
	}
	
	/**
	 * Reads the exam extras into fields and views, then fills the avatar and display name from
	 * preferences.
	 */
	private void initData(){
		Bundle bundle=getIntent().getExtras();
		String usertask_id=bundle.getString("usertask_id");
		String exam_time=bundle.getString("exam_time");
		String exam_score=bundle.getString("exam_score");
		String exam_id=bundle.getString("exam_id");
		String exam_result=bundle.getString("exam_result");
		String left_spend_time=bundle.getString("left_spend_time");
		is_passed = bundle.getBoolean("exam_if_passed");
		boolean showScore = bundle.getBoolean("show_score");    //whether the score may be shown
		int showMark = bundle.getInt("show_mark");  //1 shows the score
		Trace.e("TestResult", "if is passed == "+is_passed);
		eid = exam_id;
		tid = usertask_id;
		result = exam_result;
		// left_spend_time must be a decimal integer string, because parseInt throws on anything
		// else, including a missing extra.
		time = Integer.parseInt(left_spend_time);
		try {
			// Caps the score text: "150" becomes "100". A score that is not a number is left as it
			// came.
			if (Integer.parseInt(String.valueOf(exam_score)) > 100) {
				exam_score = "100";
			}
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		mTestOnce.setText(ralrano.core.R.string.test_answer);
		mFinishTime.setText(exam_time);
		//this package may hide the score
		if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
			if(showScore){
				if(1==showMark){
					mPoint.setText(exam_score);
				}else{
					mPoint.setText("？");
				}
			}else{
				mPoint.setText("？");
			}
		}else{
			mPoint.setText(exam_score);
		}
		
		// Non-Chinese locales use the lenovo pass and fail images, Chinese locales use pass and
		// failure, and the texts are shared.
		if (!GeneralTools.isZhLanguage(this)) {
			if(!is_passed){
				mResultImg.setBackgroundResource(R.drawable.lenovo_no_passed);	
				mResultWorn.setText(ralrano.core.R.string.test_result_no_pass);
			}else{
				mResultImg.setBackgroundResource(R.drawable.lenovo_passed);
				// The pass text gets the score with a percent sign; for example, score "85" fills
				// the format with "85%".
				mResultWorn.setText(String.format(getResources().getString(ralrano.core.R.string.test_result_pass),exam_score+"%"));
			}
		}else{
			if(!is_passed){
				mResultImg.setBackgroundResource(R.drawable.failure);
				mResultWorn.setText(ralrano.core.R.string.test_result_no_pass);
			}else{
				mResultImg.setBackgroundResource(R.drawable.pass);
				mResultWorn.setText(String.format(getResources().getString(ralrano.core.R.string.test_result_pass),exam_score+"%"));
			}
		}
		// The avatar loads only when the saved icon URL is non-empty and is not the literal string
		// "null".
		String headUrl = Preferences.getString("icon", "");
		if (!"".equals(headUrl) && !"null".equals(headUrl)) {
			AQuery aQuery = new AQuery(mHeadImg);
			aQuery.image(headUrl, false, false);
		}
		
		//set user name
		String realname = Preferences.getString("real_name", "");
		String accountname = Preferences.getString("account_name", "");
		String mShowName;
		// Falls back from real name to account name to "#", so the email branch below is reached
		// only when the resulting name is the string "null".
		mShowName = GeneralTools.isEmpty(realname) ? accountname : realname;
		mShowName = GeneralTools.isEmpty(mShowName) ? "#" : mShowName;
		if (!"".equals(mShowName) && !"null".equals(mShowName)) {
			mUserName.setText(mShowName);
		} else {
			mUserName.setText(Preferences.getString("email", ""));
		}
	}

	@Override
	public void onClick(View v) {
		// Matches by view id: the back image closes this screen, and the bottom bar opens the
		// answer review.
		int id = v.getId();
		if (id == R.id.test_result_back) {
			finish();

		} else if(id == R.id.bottom_bar){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The exam screen, opened on this result's answers (filter type 2).
			bundle.putInt("exam_filter_type", 2);
			bundle.putString("data_id", ""+eid);
			bundle.putString("result", result);
			bundle.putBoolean("exam_filter_is_show_answer", true);
			intent.putExtras(bundle);
			intent.setClass(this, MPSExamAndSurveyPager.class);
			startActivity(intent);
		}
	}
	
	/**
	 * {@link android.webkit.WebViewClient} subclass, to init spider web view</br>
	 */
	class SpiderWebViewClient extends WebViewClient{
		/**
		 * After the local chart page has loaded, fetches this exam's radar data and passes it to
		 * the page, which ensures the page's script exists when it is called.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Example: eid 7 and tid 3 request quiz/examresult/radar/map/?exam_id=7&usertask_id=3
			// on the app host.
			String httpUrl = AppConfig.getHost()+"quiz/examresult/radar/map/?exam_id="+eid+"&usertask_id="+tid;
			String token = Preferences.getString("token", "");
			HttpUtils httpUtils = HttpUtils.getInstance();
			httpUtils.get(TestResultActivity.this, httpUrl, token, true,true,
					new IQueryCallback() {
						@Override
						public void callback(String url, Object object, AjaxStatus status) {
							Trace.i("TestResult", "the result data == "+object +"|||||| "+url);
							// A 401 means the token has expired, so the user is sent back to log
							// in and the chart is not filled; a null body leaves the chart empty.
							if (401 == status.getCode()) {
								GeneralTools.loginWhenTokenExpired(TestResultActivity.this);
							} else if (object != null) {
								// escape the data so it stays inside the single-quoted JS string
								String data = object.toString().replace("\\", "\\\\").replace("'", "\\'")
										.replace("\n", "\\n").replace("\r", "\\r");
								// Backslashes are doubled before quotes are escaped, so the
								// backslashes added for quotes are not doubled again; for example,
								// it's arrives in the page as it\'s.
								String js = "javascript:window.UserStudyCanvas('"
										+ data + "')";
								mWebView.loadUrl(js);
							}
						}
					});
		}
	}
}
