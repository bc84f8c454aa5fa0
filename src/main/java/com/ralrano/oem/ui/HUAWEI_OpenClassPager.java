/*
 * Opens the public class listing page in a WebView with JavaScript on, with no user data in the
 * URL. Navigation to the portal host stays in the view. Any other URL goes to an outside app
 * through a view intent. Load errors replace the page with a bundled error page. The flow matches
 * the contract pager.
 */
package com.ralrano.oem.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gikoomlp.phone.midh.R;

import ralrano.core.utils.Trace;

public class HUAWEI_OpenClassPager extends Activity {

	
	private WebView mProductLines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huawei_product_lines);
		initUI();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI () {
		mProductLines = (WebView) findViewById(R.id.product_lines);
		mProductLines.setWebViewClient(new MyWebViewClient());
		mProductLines.getSettings().setJavaScriptEnabled(true);
		Trace.i("dbg","the contract url === http://e-learning.partner.example/zone/pub/wechat/mycontract.html");
		mProductLines.loadUrl("https://e-learning.partner.example/zone/pub/wechat/openclass.html");
	}
	
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			Uri uri = Uri.parse(url);
			// Returning false keeps the load in this WebView. An exact host match is required, so
			// a different subdomain counts as external.
			if ("e-learning.partner.example".equals(uri.getHost())) {
				result = false;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The failing URL is logged, and true is still returned, so nothing opens when
                    // no handler exists.
                    Trace.i("dbg", "no activity for url === " + url);
                }
                result = true;
			}
			
			return result;
		}
		
        @Override  
        public void onReceivedError(WebView view,int errorCode,  
                String description, String failingUrl) {  
            super.onReceivedError(view, errorCode, description, failingUrl);  
            // A failed load is replaced by the bundled asset page through the same WebView that
            // this client was set on.
            mProductLines.loadUrl("file:///android_asset/errorPage.html");  
           
        }  
        
		
	}
	
	

}
