/*
 * Shows a web-based plugin list in a WebView, loaded once the host activity exists, with the
 * stored token and ue_id sent as query parameters. A nested WebViewClient routes every navigation.
 * The custom goBackToNavigation URL asks an MPSMainPager host to show its menu. Pages on the
 * plugin host load in place, and any other URL is handed to an external app through ACTION_VIEW.
 */
package com.ralrano.retain;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import ralrano.core.utils.Trace;

public class Fornet_PluginFragment extends Fragment {
	public static final String TAG = Fornet_PluginFragment.class.getSimpleName();
	private WebView mPluginList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fornet_plugin_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initUI runs here rather than in onCreateView because it reaches the inflated layout
		// through getView(), which is only set after onCreateView has returned.
		initUI();
	}

	private void initUI(){
		mPluginList = (WebView) getView().findViewById(R.id.plugin_list);
		mPluginList.setWebViewClient(new MyWebViewClient());
		mPluginList.getSettings().setJavaScriptEnabled(true);
		String token = Preferences.getString("token", "");
		String ue_id = Preferences.getString("ue_id", "");
		mPluginList.loadUrl("https://plugin.example/?token=" + token + "&ue_id=" + ue_id);
		Trace.e("mzw", "the load url ==== https://plugin.example/?token=***&ue_id=" + ue_id);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Trace.e("mzw", "the url ==== ||||" + url);
			// Custom scheme sent by the plugin page to return to the navigation menu
			if ("protocol:fornet:goBackToNavigation".equals(url)) {
				if ((getActivity() != null) && (getActivity() instanceof MPSMainPager)) {
					((MPSMainPager) getActivity()).showMenu();
				}
				// Returns true even when the host is not an MPSMainPager, so the WebView never
				// tries to load the custom scheme itself.
				return true;
			}
			if ("plugin.example".equals(Uri.parse(url).getHost())) {
				return false;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Trace.e("mzw", "no app can open the url ==== " + url);
				}
				return true;
			}
		}
	}
}
