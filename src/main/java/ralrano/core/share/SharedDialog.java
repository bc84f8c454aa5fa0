/*
 * Shows a share sheet that posts a notice or news item to WeChat, WeChat Moments or Sina Weibo
 * through the Umeng social SDK and reports each share to a server. The constructors store the
 * model, report parameters, style id and domain, and resolve the WeChat app id from the style id
 * right away. onCreate then picks a layout by screen orientation, themes the views by style, fills
 * in title and description, and only at its end calls initShare to build the share link and the
 * SDK controller. Each platform button reports the share first, then registers a result-logging
 * listener, posts the share and dismisses the dialog.
 */
package ralrano.core.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.CoreUtils;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SharedDialog extends Dialog implements DialogInterface.OnKeyListener,View.OnClickListener{

	/**
	 * Integer codes sent as the "platform" field by shareReport; this dialog only sends
	 * SINA_WEIBO, TENCENT_WEIXIN and WEIXIN_CIRCLE.
	 */
	public static interface Platform{
		public static final int SINA_WEIBO      = 1;//新浪微博
		public static final int Q_ZONE          = 2;//QQ空间
		public static final int TENCENT_WEIBO   = 3;//腾讯微博
		public static final int WANGYI_WEIBO    = 4;//网易微博
		public static final int RENRENWANG      = 5;//人人网
		public static final int TENCENT_WEIXIN  = 6;//腾讯微信
		public static final int WEIXIN_CIRCLE   = 7;
	}
	/**
	 * Style ids compared by equality against styleId in initAppId and onCreate; the values are not
	 * contiguous and not declared in order, so a new constant needs a value no other constant uses
	 * plus its own branch in initAppId.
	 */
	public static interface Config{
	    int BASE = 0;
		int YIXIN=1;
		int HOMEINNS=2;
		int TREND=3;
		int WUYUTAI=4;
		int ZHIDING=5;
		int AJISEN=6;
		int GTALK=7;
		int PYCF=8;
		int RYB=9;
		int FORNET=20;
		int KUMASENSEN=19;
		int TOTAL=21;
		int YILI=22;
		int SHBOC=23;
		int JIAOHANG=24;
		int PORTQHD=25;
		int CCFA=17;

		int TATA=18;
		int SHUNFENG=16;
		int LAOMA=32;
		int WXY=33;
		int PLIVE=34;
		int QIHANG=35;
		int BSCS = 36;
		int SIMO = 37;
		int MIDH = 38;
		int HUASHI = 39;
		int KXTX = 40;
		int XIAOMUZHI=41;
		int XIANGWANG=48;
		int RUNXIN=49;
		int AITOUCH=50;
		int KUANXUE=51;
		int CMBC=52;
		int ESSENCE=53;
		int ISJQC=54;
		int VW=55;
		int ZHANGGUANG = 56;
		
		int TALENT = 57;
		
		
		int LOOKAHEAD = 64;
		int SC = 65;
		int SHYOUYOU=66;
		int YSFXD=67;
		int SKILLSOFT=68;
		int DAMUCHANG=69;
		int DFJQKIDS=70;
		int YJY=71;
		int FSPM=72;
		int NDYY=73;
		
		int JRJR=80;
		
		int PEPPERLUNCH=81;
		int HOMEYOGA=82;
		int WHRHKJ=83;
		int XTE=84;
		int DFJZT=85;
		int CNDFE=86;
		int BNJY=87;
	}
	/**
	 * Stays null until initShare runs at the end of onCreate, and stays null if the model is null;
	 * every share path in onClick checks it before posting.
	 */
	public UMSocialService mController = null ;   
	
	/**
	 * Static, so one Handler is shared by all dialogs and bound to the thread that first loads the
	 * class; it is used only to delay the close action.
	 */
	private static Handler mHandler=new Handler();
	
	private Context mContext;
	
	private ShareModel mModel;
	private OnDialogCloseListener mListener;
	
	private ImageView mCloseBtn;
	private View mShareGapLine;
	private TextView mShareTitle;
	private TextView mShareDescription;
	private TextView mShareLinkSave;
	private ImageView mShareToWeixin;
	private ImageView mShareToWeixinCircle;
	
	private ImageView mShareToIwego;
	private LinearLayout mShareToIwegoLayout;
	private LinearLayout mShareToSinaLayout;

	/**
	 * Selects the WeChat app id, the red or blue theme and whether the Sina row is shown.
	 */
	private int styleId;
	
	/**
	 * Used as the subdomain of every share link built in initShare and for the Sina share.
	 */
	private String appDomain;
	/**
	 * Keeps this initial value when styleId matches none of the branches in initAppId.
	 */
	private String appID = "";
	private UMImage shareUmImage;
	private UMWXHandler wxHandler = null;
	private UMWXHandler circleHandler = null;
	
	private ReportParams reportParams;
	
	/**
	 * Chooses between the news and notice share pages and the content_type sent by shareReport;
	 * the first constructor never sets it, so it stays false there.
	 */
	private boolean ifFromNews;
	
	/**
	 * The caller supplies the theme here, unlike the second constructor, which always uses the
	 * alert dialog theme.
	 */
	public SharedDialog(Context context,int theme,ShareModel model,ReportParams params,int styleid,String mAppDomain, OnDialogCloseListener listener) {
		super(context, theme);
		this.mContext = context;
		this.mListener = listener;
		this.mModel = model;
		this.reportParams = params;
		this.styleId = styleid;
		this.appDomain = mAppDomain;
		// appID has to be resolved before onCreate, because initShare reads it when it registers
		// the WeChat handlers.
		initAppId();
	}

	public SharedDialog(Context context,ShareModel model,ReportParams params,int styleid,String mAppDomain, OnDialogCloseListener listener,boolean ifFromNews) {
		super(context, R.style.MPS_AlertDialogTheme);
		this.mContext = context;
		this.mListener = listener;
		this.mModel = model;
		this.reportParams = params;
		this.styleId = styleid;
		this.appDomain = mAppDomain;
		this.ifFromNews = ifFromNews;
		initAppId();
	}

	// Picks the WeChat app id that belongs to the current style
	private void initAppId() {
		if(styleId == Config.BASE){//base
			appID = "YOUR_WECHAT_APP_ID_0";
		}else if(Config.YIXIN == styleId){
			appID = "YOUR_WECHAT_APP_ID_1";
		}else if(Config.HOMEINNS == styleId){
			appID = "YOUR_WECHAT_APP_ID_2";
		}else if(Config.TREND == styleId){
			appID = "YOUR_WECHAT_APP_ID_3";
		}else if(Config.WUYUTAI == styleId){
			appID ="YOUR_WECHAT_APP_ID_4";
		}else if(Config.ZHIDING == styleId){
			appID ="YOUR_WECHAT_APP_ID_5";
		}else if(Config.AJISEN == styleId){
			appID ="YOUR_WECHAT_APP_ID_6";
		}else if(Config.GTALK == styleId){
			appID ="YOUR_WECHAT_APP_ID_7";
		}else if(Config.PYCF == styleId){
			appID ="YOUR_WECHAT_APP_ID_8";
		}else if(Config.RYB == styleId){
			appID ="YOUR_WECHAT_APP_ID_9";
		}else if(Config.SHUNFENG==styleId){
			appID ="YOUR_WECHAT_APP_ID_16";
		}else if(Config.CCFA==styleId){
			appID ="YOUR_WECHAT_APP_ID_17";
		}else if(Config.TATA==styleId){
			appID="YOUR_WECHAT_APP_ID_18";
		}else if(Config.KUMASENSEN==styleId){
			appID ="YOUR_WECHAT_APP_ID_19";
		}else if(Config.FORNET==styleId){
			appID ="YOUR_WECHAT_APP_ID_20";
		}else if(Config.YILI==styleId){
			appID="YOUR_WECHAT_APP_ID_22";
		}else if(Config.SHBOC==styleId){
			appID="YOUR_WECHAT_APP_ID_23";
		}else if(Config.JIAOHANG==styleId){
			appID="YOUR_WECHAT_APP_ID_24";
		}else if(Config.PORTQHD==styleId){
			appID="YOUR_WECHAT_APP_ID_25";
		}else if(Config.LAOMA==styleId){
			appID="YOUR_WECHAT_APP_ID_32";
		}else if(Config.WXY==styleId){
			appID="YOUR_WECHAT_APP_ID_33";
		}else if(Config.PLIVE==styleId){
			appID="YOUR_WECHAT_APP_ID_34";
		}else if(Config.QIHANG==styleId){
			appID="YOUR_WECHAT_APP_ID_35";
		}else if(Config.BSCS==styleId){
			appID="YOUR_WECHAT_APP_ID_36";
		} else if(Config.SIMO==styleId){
            appID="YOUR_WECHAT_APP_ID_37";
        }else if(Config.MIDH==styleId){
			appID="YOUR_WECHAT_APP_ID_38";
		}else if(Config.HUASHI==styleId){
			appID="YOUR_WECHAT_APP_ID_39";
		}else if(Config.KXTX==styleId){
			appID="YOUR_WECHAT_APP_ID_40";
		}else if(Config.XIAOMUZHI==styleId){
			appID="YOUR_WECHAT_APP_ID_41";
		}else if(Config.XIANGWANG==styleId){
			appID="YOUR_WECHAT_APP_ID_48";
		}else if(Config.TATA==styleId){
			appID = "YOUR_WECHAT_APP_ID_18";
		}else if(Config.AJISEN==styleId){
			appID ="YOUR_WECHAT_APP_ID_6";
		}else if(Config.RUNXIN==styleId){
			appID="YOUR_WECHAT_APP_ID_49";
		}else if(Config.AITOUCH==styleId){
			appID="YOUR_WECHAT_APP_ID_50";
		}else if (Config.KUANXUE==styleId){
			appID="YOUR_WECHAT_APP_ID_51";
		}else if(Config.CMBC==styleId){
			appID="YOUR_WECHAT_APP_ID_52";
		}else if(Config.ESSENCE==styleId){
			appID="YOUR_WECHAT_APP_ID_53";
		}else if(Config.ISJQC==styleId){
			appID="YOUR_WECHAT_APP_ID_54";
		}else if(Config.VW==styleId){
			appID="YOUR_WECHAT_APP_ID_55";
		}else if(Config.ZHANGGUANG==styleId){
			appID="YOUR_WECHAT_APP_ID_56";
		}else if(Config.TALENT==styleId){
			appID="YOUR_WECHAT_APP_ID_57";
		}else if(Config.LOOKAHEAD==styleId){
			appID="YOUR_WECHAT_APP_ID_64";
		}else if(Config.SC==styleId){
			appID="YOUR_WECHAT_APP_ID_65";
		}else if(Config.SHYOUYOU==styleId){
			appID="YOUR_WECHAT_APP_ID_66";
		}else if(Config.YSFXD==styleId){
			appID="YOUR_WECHAT_APP_ID_67";
		}else if(Config.SKILLSOFT==styleId){
			appID="YOUR_WECHAT_APP_ID_68";
		}else if(Config.DAMUCHANG==styleId){
			appID="YOUR_WECHAT_APP_ID_69";
		}else if(Config.DFJQKIDS==styleId){
			appID="YOUR_WECHAT_APP_ID_70";
		}else if(Config.YJY==styleId){
			appID="YOUR_WECHAT_APP_ID_71";
		}else if(Config.FSPM==styleId){
			appID="YOUR_WECHAT_APP_ID_72";
		}else if(Config.NDYY==styleId){
			appID="YOUR_WECHAT_APP_ID_73";
		}else if(Config.JRJR==styleId){
			appID="YOUR_WECHAT_APP_ID_80";
		}else if(Config.PEPPERLUNCH==styleId){
			appID="YOUR_WECHAT_APP_ID_81";
		}else if(Config.HOMEYOGA==styleId){
			appID="YOUR_WECHAT_APP_ID_82";
		}else if(Config.WHRHKJ==styleId){
			appID="YOUR_WECHAT_APP_ID_83";
		}else if(Config.XTE==styleId){
			appID="YOUR_WECHAT_APP_ID_84";
		}else if(Config.DFJZT==styleId){
			appID="YOUR_WECHAT_APP_ID_85";
		}else if(Config.CNDFE==styleId){
			appID="YOUR_WECHAT_APP_ID_86";
		}else if(Config.BNJY==styleId){
			appID="YOUR_WECHAT_APP_ID_87";
		}
	}


	/**
	 * Builds the share link from appDomain, the news or notice page and the notice id, then
	 * appends the cover picture URL-encoded as UTF-8, so a cover "a/b c.jpg" is appended as
	 * "a%2Fb+c.jpg".
	 */
	private void initShare() {
		mController = UMServiceFactory.getUMSocialService("com.gikoo.share.coo", RequestType.SOCIAL); 
		if(mModel!=null){
			StringBuilder builder = new StringBuilder("http://"+appDomain+".share-host.example/");
			// Any exception in here is only printed; the builder keeps whatever was appended
			// before it, so the link can lack the id or cover while setup still continues.
			try {
				if(ifFromNews){
					builder.append("wechat/share/news-share.html?id="+reportParams.getNoticeId()+"&cover=");
				}else{
					builder.append("wechat/share/notice-share.html?id="+reportParams.getNoticeId()+"&cover=");
				}
				builder.append(URLEncoder.encode(mModel.getPic(),"UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The share body is the model description with its HTML converted to plain text.
			String shareContent = CoreUtils.convertHtmlToText(mModel.getDescription()).toString();
			mController.setShareContent(shareContent);
			shareUmImage = new UMImage(mContext, mModel.getPic());
			mController.setShareMedia(shareUmImage);
			// The same link becomes the target for both WeChat and Moments, and each handler gets
			// the model title as its own title.
			wxHandler =mController.getConfig().supportWXPlatform(mContext, appID,builder.toString());
			Trace.i("dev", "share url content == "+builder.toString());
			wxHandler.setWXTitle(mModel.getTitle());
			circleHandler = mController.getConfig().supportWXCirclePlatform(mContext, appID,builder.toString());
			circleHandler.setCircleTitle(mModel.getTitle());
			mController.getConfig().setSsoHandler(new SinaSsoHandler());
		}
	}
	
	/**
	 * Called on each share click, so every click registers another listener; it only logs the
	 * outcome, treating code 200 as success and -101 as not authorized.
	 */
	private void setSharedListener(){
		if(mController != null){
		    mController.registerListener(new SocializeListeners.SnsPostListener() {
		        @Override
		        public void onStart() {
		            Log.v("sample","开始分享");

		        }


		        @Override
		        public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Landscape gets the horizontal layout and portrait the standard one; the view lookups
		// below rely on both layouts defining the same ids.
		int orientation  = mContext.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.shared_dialog_horizontal);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.shared_dialog);
		}
		// Outside touches are not allowed to cancel the dialog, and back-key handling goes through
		// onKey.
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);
		
		WindowManager.LayoutParams params=getWindow().getAttributes();
    	params.dimAmount=0.3f;
    	getWindow().setAttributes(params);
    	
		// Dialog width is the display width minus a dimension offset, e.g. a 1080 px display with
		// a 60 px offset gives 1020 px; the cast needs mContext to be an Activity.
		int offset=this.mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
		Display display=((Activity) mContext).getWindowManager().getDefaultDisplay();
    	int width=display.getWidth()-offset;
    	getWindow().getAttributes().width=width;
    	
    	mCloseBtn = (ImageView)findViewById(R.id.closeBtn);
    	
		mShareGapLine = (View)findViewById(R.id.shareGapLine);
		mShareTitle = (TextView)findViewById(R.id.shareTitle);
		mShareDescription = (TextView)findViewById(R.id.shareDescription);
		mShareLinkSave = (TextView)findViewById(R.id.shareLinkSave);
		mShareToWeixin = (ImageView)findViewById(R.id.shareToWeixin);
		mShareToWeixinCircle = (ImageView)findViewById(R.id.shareToWeixinCircle);
		mShareToIwego = (ImageView)findViewById(R.id.shareToIwego);
		mShareToIwegoLayout = (LinearLayout)findViewById(R.id.shareToIwegoLayout);
		mShareToSinaLayout = (LinearLayout)findViewById(R.id.shareToSinaLayout);
    	
    	mCloseBtn.setOnClickListener(this);
    	mShareToWeixin.setOnClickListener(this);
    	mShareToWeixinCircle.setOnClickListener(this);
    	mShareToIwego.setOnClickListener(this);
    	mShareToSinaLayout.setOnClickListener(this);
    	
    	// TREND and HOMEINNS get the red close icon, divider and WeChat buttons; every other style
    	// gets the blue set.
    	if(Config.TREND == styleId || Config.HOMEINNS == styleId){
			mCloseBtn.setImageResource(R.drawable.share_close_red_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#db1513"));
			mShareToWeixin.setBackgroundResource(R.drawable.share_wx_red_selector);
			mShareToWeixinCircle.setBackgroundResource(R.drawable.share_wxcircle_red_selector);
		}else{
			mCloseBtn.setImageResource(R.drawable.share_close_blue_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#28aac0"));
			mShareToWeixin.setBackgroundResource(R.drawable.share_wx_blue_selector);
			mShareToWeixinCircle.setBackgroundResource(R.drawable.share_wxcircle_blue_selector);
		}
		
    	// The Sina Weibo row is shown only for the MIDH style.
    	if(Config.MIDH==styleId){
			mShareToSinaLayout.setVisibility(View.VISIBLE);
    	}else{
			mShareToSinaLayout.setVisibility(View.GONE);
    	}
    	
		if(Config.HOMEINNS == styleId){
			mShareToIwegoLayout.setVisibility(View.GONE);
		}else{
			mShareToIwegoLayout.setVisibility(View.GONE);
		}

		// The description is shown both in the description view and in the link-save view, each
		// converted from HTML to text.
		if(mModel!=null){
    		mShareTitle.setText(mModel.getTitle());
    		mShareDescription.setText(CoreUtils.convertHtmlToText(mModel.getDescription()));
    		mShareLinkSave.setText(CoreUtils.convertHtmlToText(mModel.getDescription()));
    	}
		// Runs last, after the views are bound, so the controller exists only once the dialog has
		// been created.
		initShare();
	}

	/**
	 * Returns null for null or empty input and plain toString text for non-Spannable input; for a
	 * Spannable, every URLSpan whose URL contains "http:" has its covered text U wrapped as an
	 * anchor pointing at that URL.
	 */
	public String convertToLinkText(CharSequence source)
	{
	    String rslt = null;
	    if (TextUtils.isEmpty(source))
	    {
	    } else if (source instanceof Spannable)
	    {
	        rslt = source.toString();
	        try
	        {
	            Spannable sp = (Spannable) source;
	            URLSpan[] urls = sp.getSpans(0, source.length(), URLSpan.class);
	            if (urls.length > 0)
	            {
	                for (URLSpan url : urls)
	                {
	                    String targetUrl = url.getURL();
	                    if(targetUrl.contains("http:")){
	                    	int s = sp.getSpanStart(url);
	                    	int e = sp.getSpanEnd(url);
	                    	String originUrl = sp.subSequence(s, e).toString();
	                    	// String.replace swaps every occurrence of the span text, so identical
	                    	// text outside the span is wrapped too; an exception stops the loop
	                    	// and returns the text as rewritten so far.
	                    	rslt = rslt.replace(originUrl, "<a href=\""+targetUrl+"\">"+originUrl+"</a>");
	                    }
	                }
	            }
	        } catch (Exception e)
	        {
	        }
	    } else
	    {
	        rslt = source.toString();
	    }

	    return rslt;
	}
	
	@Override
	public void onClick(View view) {
		if (view ==this.mCloseBtn) {
			// Closing is deferred by 10 ms; when a listener is set it is given the dialog and is
			// responsible for closing it, otherwise the dialog dismisses itself.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onClose(SharedDialog.this);
					}else{
						dismiss();
					}
				}
			}, 10);
			
		}else if (view == mShareToWeixin) {
			// The report is sent before the share, and any exception is swallowed so that dismiss
			// below still runs.
			try {
				shareReport(Platform.TENCENT_WEIXIN);

				if(mController != null){
					setSharedListener();
					mController.postShare(mContext, SHARE_MEDIA.WEIXIN, null);
				}
			} catch (Exception e) {
			}
			
			dismiss();
		}else if (view == mShareToWeixinCircle) {
			try {
				shareReport(Platform.WEIXIN_CIRCLE);
				if(mController != null){
					setSharedListener();
					mController.postShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE, null);
				}
			} catch (Exception e) {
			}
			dismiss();
		}else if (view == mShareToIwego) {
			// Dismisses the share sheet first and then shows a confirmation dialog whose second
			// button tries to open the WeChat app.
			dismiss();
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
	    	builder.setTitle(null);
	    	builder.setMessage("已发送至客户端，谢谢分享！");
	    	builder.setOnPositiveClickListener("返回", new MPSAlertInterface.PositiveClickListener() {
				
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
	    	builder.setOnNegativeClickListener("查看宾客圈", new MPSAlertInterface.NegativeClickListener() {
				
				@Override
				public void onNegativeClick(Dialog dialog) {
					dialog.dismiss();
					String packageName = "com.tencent.mm";
					Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
					// A missing app or failed launch lands in the catch and shows a toast saying
					// WeChat is not installed.
					try {
						mContext.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(mContext, "你还没有安装微信", Toast.LENGTH_SHORT).show();
					}
				}
			});
	    	builder.create().show();
		}else if (view == mShareToSinaLayout) {
			try {
				shareReport(Platform.SINA_WEIBO);

				if(mController != null){
					setSharedListener();
					// Unlike initShare, this link always targets the news page and carries no
					// cover; it is appended straight after the plain-text description as the share
					// content.
					StringBuilder builder = new StringBuilder("http://"+appDomain+".share-host.example/");
					builder.append("wechat/share/news-share.html?id="+reportParams.getNoticeId());
					mController.setShareContent(CoreUtils.convertHtmlToText(mModel.getDescription())+builder.toString());
					mController.postShare(mContext, SHARE_MEDIA.SINA, null);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			dismiss();
		}	
	}

	/**
	 * Does nothing when reportParams is null; otherwise it posts the notice id, content type,
	 * platform code and an MD5 of the token to the report URL, and the callback only logs the
	 * response.
	 */
	private void shareReport(int platform) {
		
		if(reportParams != null){
			
			String reportUrl = reportParams.getReportUrl();
			String token = reportParams.getToken();
			
			Map<String, Object> mapper = new HashMap<String, Object>();
			mapper.put("object_id", reportParams.getNoticeId());
			if(ifFromNews){
				mapper.put("content_type", "news");
			}else{
				mapper.put("content_type", "notice");
			}
			mapper.put("platform", platform);
			mapper.put("md5", EncryptUtil.getMD5String(token));

			HttpUtils httpUtils = HttpUtils.getInstance();
			httpUtils.post(mContext, reportUrl, mapper, token, false, false, new IQueryCallback() {
				
				@Override
				public void callback(String url, Object object, AjaxStatus status) {
				    Log.v("sample","share dialog response:" + object);	
				}
			});
		
		}
		
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Swallow the back key release so the dialog stays open
		if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
			
			return true;
		}
		// Every other key, and the back press itself, returns false and is left to the dialog's
		// default handling.
		return false;
	}
}
