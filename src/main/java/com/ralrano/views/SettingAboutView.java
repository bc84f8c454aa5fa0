/*
 * Builds an About settings screen by inflating a fixed layout into this RelativeLayout, showing
 * the app version and wiring three tappable views. Back taps go to an optional listener set
 * through setOnAboutComponentClickListener. The contact and website items start activities
 * directly from the stored context. Every lookup and click listener is set once in the constructor
 * chain, so the inflated layout must contain each id used.
 */
package com.ralrano.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;

public class SettingAboutView extends RelativeLayout implements View.OnClickListener{
	
	private TextView mWebSite;
	
	/**
	 * Kept from construction so onClick can start the dial and browser activities without another
	 * context.
	 */
	private Context mContext;
	private ImageView mTitleLeftBtn;
	private TextView mTitleCenterText;
	private TextView mAppVersion;
	private TextView mContactUs;

	/**
	 * Null until setOnAboutComponentClickListener is called; back taps are ignored while it stays
	 * null.
	 */
	private OnAboutComponentClickListener mListener;
	public interface OnAboutComponentClickListener{
		public void onBackClick();
	}
	public void setOnAboutComponentClickListener(OnAboutComponentClickListener listener){
		mListener = listener;
	}
	
	public SettingAboutView(Context context){
		this(context, null);
	}
	
	public SettingAboutView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	/**
	 * Both shorter constructors delegate here, so initView runs once whichever constructor creates
	 * the view.
	 */
	public SettingAboutView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// With attachToRoot true the inflated children become children of this view, which is why
		// the findViewById calls below find them.
		inflater.inflate(R.layout.v4_setting_about, this, true);
		
		mContext = context;
		
		mTitleLeftBtn = (ImageView)findViewById(R.id.setting_about_title_leftbtn);
		mTitleCenterText = (TextView)findViewById(R.id.setting_about_title_centertext);
		mAppVersion = (TextView)findViewById(R.id.setting_version);
		mContactUs = (TextView)findViewById(R.id.setting_contact_us);
		
		mWebSite = (TextView)findViewById(R.id.setting_website);
		mTitleCenterText.setText(ralrano.core.R.string.about);
		
		String version = GeneralTools.getVersion(context);
		// With no version string the label keeps its layout default; otherwise it gets a V prefix,
		// e.g. 2.3.1 is shown as V2.3.1.
		if(!GeneralTools.isEmpty(version)){
			mAppVersion.setText("V"+version);
		}
		
		mTitleLeftBtn.setOnClickListener(this);
		mContactUs.setOnClickListener(this);
		mWebSite.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the stored fields, and only these three have this
		// class as their click listener.
		if(v == mTitleLeftBtn){
			if(mListener != null){
				mListener.onBackClick();
			}
		}else if(v == mContactUs){
			Intent intent = new Intent();
			// ACTION_DIAL opens the dialer with the number filled in, leaving the user to
			// place the call.
			intent.setAction(Intent.ACTION_DIAL); 
			intent.setData(Uri.parse("tel:4000000000"));
			mContext.startActivity(intent);
		}else if(v == mWebSite){
			// A generic view intent with an http URI lets the system choose which app opens the
			// fixed website.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.appvendor.example");
			intent.setData(content_url);
			mContext.startActivity(intent);
		}
	}
}
