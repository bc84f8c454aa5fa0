/*
 * Shows the vendor order page in a WebView, sends the stored login token as a query parameter, and
 * keeps navigation on that host inside the view. MyWebViewClient closes the activity when the page
 * requests a custom go-back URL, and it passes every other host to an external app.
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
import com.ralrano.utils.Preferences;

import ralrano.core.utils.Trace;

@SuppressLint("SetJavaScriptEnabled")
public class FORNET_PluginActivity extends Activity {

	private WebView pluginWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_activity);

		initUI();
	}

	private void initUI() {
		pluginWebView = (WebView) findViewById(R.id.plugin_list);

		pluginWebView.setWebViewClient(new MyWebViewClient());
		pluginWebView.getSettings().setJavaScriptEnabled(true);

		// The token goes only into this first URL; later pages get no token from this code.
		String token = Preferences.getString("token", "");

		pluginWebView
		.loadUrl("https://order.vendor.example/?token="+token);
	}

	// 站外链接交给外部浏览器打开
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL; returning true means it was handled
			// here.
			boolean result = false;
			Trace.e("debug", "the url ==== " + "||||" + url);
			if ("protocol:fornet:goBackToNavigation".equals(url)) {
				finish();
			} else if("order.vendor.example".equals(Uri.parse(url).getHost())){
				result = false;
			} else {
				// Other hosts go to whichever app handles ACTION_VIEW. If there is none, the
				// failure is only logged, yet the URL is still reported as handled, so the WebView
				// stays on its page.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				try {
					FORNET_PluginActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Trace.e("debug", "no activity for url ==== " + url);
				}
				result = true;
			}
			return result;
		}
	}
}
