/*
 * Lets the user share a video notice to WeChat chat or WeChat Moments through the Umeng social
 * SDK. onCreate reads the share model, notice id, style and playback position from the launching
 * extras. When the model has no cover, it builds a frame-snapshot cover. It then picks the WeChat
 * app id for the style and calls initViews to theme and fill the screen, then initShare to
 * configure the Umeng controller. Each share tap first reports the share to the server with
 * shareReport, then registers a logging listener and posts the share. Leaving by the back button
 * or by system back reopens the video player with the same extras.
 */
package com.android.gikoomlp.phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.Preferences;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.oem.controller.AppConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMWXHandler;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.CoreUtils;
import ralrano.core.utils.EncryptUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SharedPanel extends Activity implements View.OnClickListener{
	
	/**
	 * Keys for the extras the launching intent carries; onCreate reads every one of them, and the
	 * back navigation hands the same bundle back to the video player.
	 */
	public interface Config {
		String SHARE_ENTITY="share_entity";
		String SHARE_NOTICE_ID="share_notice_id";
		String SHARE_STYLE_ID="share_style_id";
		String SHARE_VIDEO_CURPOS="share_video_curpos";
		String SHARE_VIDEO_URL="share_video_url";
	}
	
	private ImageView     mBackBtn;
	private TextView      mShareTitle;
	private TextView      mShareDescription;
	private TextView      mShareLinkSave;
	private View          mShareGapLine;
	private ImageView     mShareToWeixin;
	private ImageView     mShareToWeixinCircle;
	private ImageView     mShareToIwego;
	private LinearLayout  mShareToIwegoLayout;

	/**
	 * Deserialized from the extras; when it is null, no title or description is shown and
	 * initShare configures no WeChat content or handlers.
	 */
	private ShareModel    mModel;
	private String        noticeId;
	private int styleId;
	
	/**
	 * Static, so the playback position is shared by every instance of this activity rather than
	 * kept per screen.
	 */
	private static long   curPos;

	/**
	 * Static and kept after onCreate so that both back paths can forward the original extras,
	 * including the playback position, to the player.
	 */
	private static Bundle bundle = null;
	private String token;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_panel);
		
		// The token is used twice by shareReport: as the request credential and, MD5-hashed, as a
		// form field.
		token = Preferences.getString("token", "");
		// The activity must be started with extras, because getExtras returns null when there are
		// none and the reads below would then throw.
		bundle= getIntent().getExtras();
		curPos  = bundle.getLong(Config.SHARE_VIDEO_CURPOS);
		mModel  = (ShareModel) bundle.getSerializable(Config.SHARE_ENTITY);
		noticeId= bundle.getString(Config.SHARE_NOTICE_ID);
		styleId=bundle.getInt(Config.SHARE_STYLE_ID, 0);
		
		//Without a cover, use a video frame snapshot at the current position
		if(mModel!=null&&TextUtils.isEmpty(mModel.getPic())){
			StringBuilder defaultCoverBuilder=new StringBuilder(String.valueOf(mModel.getUrl()));
			defaultCoverBuilder.append("?vframe/jpg/offset/").append(curPos).append("/w/120/h/80");
			mModel.setPic(defaultCoverBuilder.toString());
		}
		
		// Maps the style to the WeChat app id handed to both Umeng handlers; a style not listed
		// keeps the field's initial value. This must run before initShare, which reads appID.
		if (0 == styleId) {
			appID = "WX_APP_ID_0";
		} else if (1 == styleId) {
			appID = "WX_APP_ID_1";
		} else if (2 == styleId) {
			appID = "WX_APP_ID_2";
		} else if (3 == styleId) {
			appID = "WX_APP_ID_3";
		} else if (4 == styleId) {
			appID = "WX_APP_ID_4";
		} else if (5 == styleId) {
			appID = "WX_APP_ID_5";
		} else if (6 == styleId) {
			appID = "WX_APP_ID_6";
		} else if (7 == styleId) {
			appID = "WX_APP_ID_7";
		} else if (8 == styleId) {
			appID = "WX_APP_ID_8";
		} else if (9 == styleId) {
			appID = "WX_APP_ID_9";
		} else if (16 == styleId) {
			appID = "WX_APP_ID_16";
		} else if (17 == styleId) {
			appID = "WX_APP_ID_17";
		} else if (18 == styleId) {
			appID = "WX_APP_ID_18";
		} else if (19 == styleId) {
			appID = "WX_APP_ID_19";
		} else if (20 == styleId) {
			appID = "WX_APP_ID_20";
		} else if (22 == styleId) {
			appID = "WX_APP_ID_22";
		} else if (21 == styleId) {
			appID = "WX_APP_ID_21";
		} else if (23 == styleId) {
			appID = "WX_APP_ID_23";
		} else if (24 == styleId) {
			appID = "WX_APP_ID_24";
		} else if (25 == styleId) {
			appID = "WX_APP_ID_25";
		} else if (32 == styleId) {
			appID = "WX_APP_ID_32";
		} else if (33 == styleId) {
			appID = "WX_APP_ID_33";
		} else if (35 == styleId) {
			appID = "WX_APP_ID_35";
		} else if (36 == styleId) {
			appID = "WX_APP_ID_36";
		} else if (39 == styleId) {
			appID = "WX_APP_ID_39";
		} else if (40 == styleId) {
			appID = "WX_APP_ID_40";
		} else if (41 == styleId) {
			appID = "WX_APP_ID_41";
		} else if (48 == styleId) {
			appID = "WX_APP_ID_48";
		} else if (18 == styleId) {
			appID = "WX_APP_ID_18";
		} else if (6 == styleId) {
			appID = "WX_APP_ID_6";
		} else if (49 == styleId) {
			appID = "WX_APP_ID_49";
		} else if (50 == styleId) {
			appID = "WX_APP_ID_50";
		} else if (51 == styleId) {
			appID = "WX_APP_ID_51";
		} else if (52 == styleId) {
			appID = "WX_APP_ID_52";
		} else if (53 == styleId) {
			appID = "WX_APP_ID_53";
		} else if (54 == styleId) {
			appID = "WX_APP_ID_54";
		} else if (55 == styleId) {
			appID = "WX_APP_ID_55";
		} else if (56 == styleId) {
			appID = "WX_APP_ID_56";
		} else if (57 == styleId) {
			appID = "WX_APP_ID_57";
		} else if (64 == styleId) {
			appID = "WX_APP_ID_64";
		} else if (65 == styleId) {
			appID = "WX_APP_ID_65";
		}else if(66==styleId){
			appID = "WX_APP_ID_66";
		}else if(67==styleId){
			appID = "WX_APP_ID_67";
		}else if(68==styleId){
			appID = "WX_APP_ID_68";
		}else if(69==styleId){
			appID = "WX_APP_ID_69";
		}else if(70==styleId){
			appID = "WX_APP_ID_70";
		}else if(71==styleId){
			appID = "WX_APP_ID_71";
		}else if(72==styleId){
			appID = "WX_APP_ID_72";
		}else if(73==styleId){
			appID = "WX_APP_ID_73";
		}else if(80==styleId){
			appID = "WX_APP_ID_80";
		}else if(81==styleId){
			appID = "WX_APP_ID_81";
		}else if(82==styleId){
			appID = "WX_APP_ID_82";
		}else if(83==styleId){
			appID = "WX_APP_ID_83";
		}else if(84==styleId){
			appID = "WX_APP_ID_84";
		}else if(85==styleId){
			appID = "WX_APP_ID_85";
		}else if(86==styleId){
			appID = "WX_APP_ID_86";
		}else if(87==styleId){
			appID = "WX_APP_ID_87";
		}
		
		// initShare runs last because it needs appID and the cover filled in above.
		initViews();
		initShare();
	}
	
	/**
	 * Binds the views, routes all four clickable images to onClick and themes them by style.
	 */
	private void initViews(){
		mBackBtn              = (ImageView)    findViewById(R.id.backBtn);
		mShareTitle           = (TextView)     findViewById(R.id.shareTitle);
		mShareDescription     = (TextView)     findViewById(R.id.shareDescription);
		mShareLinkSave        = (TextView)     findViewById(R.id.shareLinkSave);
		mShareGapLine         = (View)         findViewById(R.id.shareGapLine);
		mShareToWeixin        = (ImageView)    findViewById(R.id.shareToWeixin);
		mShareToWeixinCircle  = (ImageView)    findViewById(R.id.shareToWeixinCircle);
		mShareToIwego         = (ImageView)    findViewById(R.id.shareToIwego);
		mShareToIwegoLayout   = (LinearLayout) findViewById(R.id.shareToIwegoLayout);
		
		mBackBtn.setOnClickListener(this);
		mShareToWeixin.setOnClickListener(this);
		mShareToWeixinCircle.setOnClickListener(this);
		mShareToIwego.setOnClickListener(this);
		
		// Styles 2 and 3 get the red back button, divider and WeChat buttons; every other style
		// gets the blue set.
		if(2==styleId||3==styleId){
			mBackBtn.setImageResource(ralrano.core.R.drawable.share_back_red_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#db1513"));
			mShareToWeixin.setBackgroundResource(R.drawable.share_wx_red_selector);
			mShareToWeixinCircle.setBackgroundResource(R.drawable.share_wxcircle_red_selector);
		}else{
			mBackBtn.setImageResource(ralrano.core.R.drawable.share_back_blue_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#28aac0"));
			mShareToWeixin.setBackgroundResource(R.drawable.share_wx_blue_selector);
			mShareToWeixinCircle.setBackgroundResource(R.drawable.share_wxcircle_blue_selector);
		}
		
		if(2==styleId){
			mShareToIwegoLayout.setVisibility(View.GONE);
		}else{
			mShareToIwegoLayout.setVisibility(View.GONE);
		}
		
		// The description is HTML, so it is converted to plain text before it fills both text
		// views.
		if(mModel!=null){
			mShareTitle.setText(mModel.getTitle());
			mShareDescription.setText(CoreUtils.convertHtmlToText(mModel.getDescription()));
			mShareLinkSave.setText(CoreUtils.convertHtmlToText(mModel.getDescription()));
		}
	}
	
	/**
	 * Stays null until initShare runs; the share branches of onClick check it before posting.
	 */
	private UMSocialService mController = null;
    
	private String appID = "";
	
    private UMWXHandler wxHandler = null;
    private UMWXHandler circleHandler = null;
	
	/**
	 * Builds the landing link for the shared card and gives the Umeng controller the text, image,
	 * titles and app id for both WeChat targets.
	 */
	private void initShare(){
		mController = UMServiceFactory.getUMSocialService("com.gikoo.share.coo", RequestType.SOCIAL);
	    if (mModel!=null) {
	    	StringBuilder targetUrlBuilder = new StringBuilder("http://" + AppConfig.getDomain() + ".share-host.example/");
	    	try{
	    		targetUrlBuilder.append("wechat/share/notice-share.html?id="+noticeId+"&cover=");
	    		targetUrlBuilder.append(URLEncoder.encode(mModel.getPic(),"UTF-8"));
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
			mController.setShareContent(CoreUtils.convertHtmlToText(mModel.getDescription()));
			mController.setShareMedia(new UMImage(this, mModel.getPic()));
			wxHandler = mController.getConfig().supportWXPlatform(this, appID, targetUrlBuilder.toString());
			wxHandler.setWXTitle(mModel.getTitle());
			// Chat and Moments receive the same link and app id, but each handler carries its own
			// title setter.
			circleHandler = mController.getConfig().supportWXCirclePlatform(this, appID, targetUrlBuilder.toString());
			circleHandler.setCircleTitle(mModel.getTitle());
		}
	    
	}
	
	/**
	 * Registers a listener that only logs the outcome. It is called just before each post so
	 * callbacks for that share are reported.
	 */
	private void setSharedListener(){
		if(mController!=null){
			mController.registerListener(new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
					Log.v("sample","开始分享");
					
				}
				
				@Override
				public void onComplete(SHARE_MEDIA arg0, int eCode,	SocializeEntity arg2) {
					// Code 200 is logged as success. Code -101 adds a "not authorized" note, and
					// any other code logs only the number.
					if (eCode == 200) {
						Log.v("sample","分享成功");
					} else {
						String eMsg = "";
						if (eCode == -101){
							eMsg = "没有授权";
						}
						Log.v("sample","分享失败[" + eCode + "]" + eMsg);
					}
				}
			});
		}
	}
	
	public String convertToLinkText(CharSequence text){
		String rslt=null;
		if(TextUtils.isEmpty(text)){
			rslt=null;
		}else if(!(text instanceof Spannable)){
			rslt=text.toString();
		}else{
			rslt=text.toString();
			try{
				Spannable sp = (Spannable)text;  
		        URLSpan[] urls = sp.getSpans(0, text.length(), URLSpan.class); 
		        if(urls.length>0){
			        for(URLSpan url : urls) {
			        	String targetUrl=url.getURL();
			        	// Only spans whose URL contains "http:" are wrapped, so other link schemes
			        	// stay as plain text.
			        	if(targetUrl.contains("http:")){
			                int start = sp.getSpanStart(url);
			                int end = sp.getSpanEnd(url);
			                CharSequence subSequence = sp.subSequence(start, end);
			                String originUrl = subSequence.toString();
			                // String.replace wraps every occurrence of the span's text, not just
			                // the spanned position.
			                rslt=rslt.replace(originUrl, "<a href=\""+targetUrl+"\">"+originUrl+"</a>");
			        	}
			        }
		        }
			}catch(Exception e){
				
			}
		}
		
		return rslt;
	}

	/**
	 * Back restarts the player; each WeChat button reports, then shares; the third button shows a
	 * confirmation dialog.
	 */
	@Override
	public void onClick(View v) {
		if(v==mBackBtn){
			Intent intent=new Intent(this,ActivityVideoPlayer.class);
			// Forwarding the stored bundle returns the playback position and share extras to the
			// player so it can pick up where it left off.
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		}else if(v==mShareToWeixin){
			try {
				// The server report is sent before posting and does not wait for the share result;
				// 6 marks WeChat chat and 7 marks Moments.
				shareReport(6);
				if(mController!=null){
					setSharedListener();
					mController.postShare(this, SHARE_MEDIA.WEIXIN,null);
				}
			} catch (Exception e) {
				
			}
		}else if(v==mShareToWeixinCircle){
			try {
				shareReport(7);
				if(mController!=null){
					setSharedListener();
					mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE,null);
				}
			} catch (Exception e) {
				
			}
		}else if(v==mShareToIwego){
			// Shows a "sent to the client, thanks for sharing" dialog with a dismiss button and a
			// button that opens WeChat.
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage("已发送至客户端，谢谢分享！");
			builder.setOnPositiveClickListener("返回", new MPSAlertInterface.PositiveClickListener(){
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
			builder.setOnNegativeClickListener("查看宾客圈", new MPSAlertInterface.NegativeClickListener(){
				@Override
				public void onNegativeClick(Dialog dialog) {
					dialog.dismiss();
					// When WeChat is not installed there is no launch intent, so starting it
					// throws and the catch shows a toast saying WeChat is not installed.
					Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
					try {
						SharedPanel.this.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(SharedPanel.this, "你还没有安装微信", Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Posts a share record for this notice (object id, content type "notice", platform code, token
	 * MD5) to the server. The response is only logged, so a failed report never reaches the user.
	 */
	private void shareReport(int plateform){
		String reportUrl = AppConfig.getHost() + "social/sharenotice/";
		Map<String, Object> mapper = new HashMap<String,Object>();
		mapper.put("object_id", noticeId);
		mapper.put("content_type", "notice");
		mapper.put("platform", plateform);
		mapper.put("md5", EncryptUtil.getMD5String(token));
		
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.post(this, reportUrl, mapper, token, false, false, new IQueryCallback() {
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				Log.v("sample", "shared panel response:"+object);
			}
		});
	}

	/**
	 * Behaves the same as the back button, reopening the player with the original extras instead
	 * of only closing this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent=new Intent(this,ActivityVideoPlayer.class);
		intent.putExtras(bundle);
		startActivity(intent);
		this.finish();
	}
}
