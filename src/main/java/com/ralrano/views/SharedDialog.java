/*
 * Shows a share dialog for a ShareModel and posts it to WeChat friends, WeChat Moments or Sina
 * Weibo through the Umeng social SDK. The constructors only store their inputs. onCreate picks a
 * layout by orientation, binds the views and fills mWXTitle and mWXDescription. It then calls
 * initSharePlatform, which registers the WeChat handlers and hands each platform's content to
 * mController. The content setters read those two fields, so they must run after the text is
 * filled. In onClick, a platform tap first sends a report through shareReport (a Volley POST),
 * then calls postShare and dismisses; getShareLinkUrl is a standalone static URL builder.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.OnDialogCloseListener;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.CoreUtils;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class SharedDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    public static final String TAG = SharedDialog.class.getSimpleName();
    /**
     * Integer platform codes sent as the "platform" field by shareReport; this class only sends
     * SINA_WEIBO, TENCENT_WEIXIN and WEIXIN_CIRCLE.
     */
    public interface Platform{
        public int SINA_WEIBO = 1;
        public int Q_ZONE = 2;
        public int TENCENT_WEIBO = 3;
        public int WANGYI_WEIBO = 4;
        public int RENRENWANG = 5;
        public int TENCENT_WEIXIN = 6;
        public int WEIXIN_CIRCLE = 7;
    }
    /**
     * Sent as "content_type" in each report; the constructor always overwrites this default, even
     * with null.
     */
    private String mShareStyle = "notice";
    private Context mContext;

    //三个分享到的平台 weixin, weixin circle , iwego
    private ImageView mShareToWeixin;   //微信
    private ImageView mShareToWeixinCircle; //微信朋友圈
    private ImageView mShareToIwego;

    private ImageView mCloseBtn;
    private View mShareGapLine;
    private LinearLayout mShareToIwegoLayout;
    private LinearLayout mShareToSinaLayout;
    private TextView mShareTitle;
    private TextView mShareDescription;
    private TextView mShareLinkSave;
    private ShareModel mModel;
    private OnDialogCloseListener mListener;
    private boolean mFromNews;
    private boolean mShowDescription;
    private ReportParams reportParams;
    /**
     * When false, shareReport sends nothing, but sharing itself still happens.
     */
    public boolean SHARE_REPORT_ENABLE = true; //用于控制是否上报
    /**
     * Stays null until initSharePlatform runs from onCreate, which is why each share branch in
     * onClick checks it before posting.
     */
    public UMSocialService mController;

    /**
     * Plain-text, trimmed forms of the model's HTML description and title, filled in onCreate only
     * when a model is present; the WeChat content setters send these rather than the raw model
     * strings.
     */
    private String mWXDescription;
    private String mWXTitle;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the dialog; it carries only the delayed close from onClick.
     */
    private Handler mHandler = new Handler();
    private VolleyRequestHelper mRequestHelper;

    /**
     * Defaults fromNews to false, which hides the Sina option.
     */
    public SharedDialog(Context context, ShareModel model, ReportParams reportParams, String style,
                        OnDialogCloseListener listener) {
        this(context, model, reportParams, style, listener, false);
    }

    /**
     * Defaults showDescription to true.
     */
    public SharedDialog(Context context, ShareModel model, ReportParams reportParams, String style,
                        OnDialogCloseListener listener, boolean fromNews) {
        this(context, model, reportParams, style, listener, fromNews, true);
    }

    public SharedDialog(Context context, ShareModel model, ReportParams reportParams, String style,
                        OnDialogCloseListener listener, boolean fromNews, boolean showDescription) {
        // Every constructor ends here, and this one only stores fields; views are not touched
        // until onCreate.
        super(context, R.style.MPS_AlertDialogTheme);
        this.mContext = context;
        mListener = listener;
        mModel = model;
        this.reportParams = reportParams;
        mShareStyle = style;

        // The helper is fetched under this class's TAG and is used only by shareReport.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mFromNews = fromNews; //区分一下是否是新闻
        mShowDescription = showDescription;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Only landscape and portrait select a layout, and both layouts must provide every id
        // looked up below.
        switch (mContext.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(ralrano.core.R.layout.shared_dialog_horizontal);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setContentView(ralrano.core.R.layout.shared_dialog);
                break;
        }

        // Outside touches don't close the dialog, and the key listener below blocks the back key,
        // so only the buttons close it.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);
        // The dialog width is the display width minus a dimension offset, for example 1080 - 120 =
        // 960 px; the cast requires the context to be an Activity.
        int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
        int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        getWindow().getAttributes().width = width - widthOffset;

        mCloseBtn = (ImageView) findViewById(ralrano.core.R.id.closeBtn);
        mShareGapLine = findViewById(ralrano.core.R.id.shareGapLine);
        mShareTitle = (TextView) findViewById(ralrano.core.R.id.shareTitle);
        mShareDescription = (TextView) findViewById(ralrano.core.R.id.shareDescription);
        mShareLinkSave = (TextView) findViewById(ralrano.core.R.id.shareLinkSave);
        mShareToWeixin = (ImageView) findViewById(ralrano.core.R.id.shareToWeixin);
        mShareToWeixinCircle = (ImageView) findViewById(ralrano.core.R.id.shareToWeixinCircle);
        mShareToIwego = (ImageView) findViewById(ralrano.core.R.id.shareToIwego);
        mShareToIwegoLayout = (LinearLayout) findViewById(ralrano.core.R.id.shareToIwegoLayout);
        mShareToSinaLayout = (LinearLayout) findViewById(ralrano.core.R.id.shareToSinaLayout);

        //判断一下是否需要显示description
        if (this.mShowDescription) {
            mShareDescription.setVisibility(View.VISIBLE);
        } else {
            mShareDescription.setVisibility(View.GONE);
        }

        mCloseBtn.setOnClickListener(this);
        mShareToWeixin.setOnClickListener(this);
        mShareToWeixinCircle.setOnClickListener(this);
        mShareToIwego.setOnClickListener(this);
        mShareToSinaLayout.setOnClickListener(this);

        // Applies the blue button and divider style; the iwego row is always hidden here, so its
        // click branch can't be reached from this layout.
        mCloseBtn.setImageResource(ralrano.core.R.drawable.share_close_blue_selector);

        mShareGapLine.setBackgroundColor(Color.parseColor("#28aac0"));

        mShareToWeixin.setBackgroundResource(ralrano.core.R.drawable.share_wx_blue_selector);
        mShareToWeixinCircle.setBackgroundResource(ralrano.core.R.drawable.share_wxcircle_blue_selector);
        mShareToIwegoLayout.setVisibility(View.GONE);

        // The Sina row is shown only for the two MIDH packages and news shares; initSharePlatform
        // uses the same test to configure Sina content, and the two must stay in step.
        if ((AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage()))
                && this.mFromNews) {
            mShareToSinaLayout.setVisibility(View.VISIBLE);
        } else {
            mShareToSinaLayout.setVisibility(View.GONE);
        }

		// With a null model, the title and description views keep their layout text and both mWX
		// fields stay null.
		if (mModel != null) {
            //分享标题
            String title = mModel.getTitle() == null ? "" : mModel.getTitle();

            // A null title becomes an empty string before the HTML conversion; the Spanned is
            // shown as is, while its toString drops the styling and trim cuts surrounding
            // whitespace for WeChat.
            Spanned titleSpan = CoreUtils.convertHtmlToText(title);
            mShareTitle.setText(titleSpan);
            mWXTitle = titleSpan.toString().trim();

            Spanned descriptionSpan = CoreUtils.convertHtmlToText(mModel.getDescription() == null ? "" : mModel.getDescription());
			mShareDescription.setText(descriptionSpan);
			
            // The link text shows the converted description, not the share link.
            mShareLinkSave.setText(descriptionSpan);
            mWXDescription = descriptionSpan.toString().trim();
        }

        initSharePlatform();
	}

    /**
     * 初始化分享平台
     */
    private void initSharePlatform() {

        // Gets the SDK service by its descriptor string and turns off the SDK's own toasts, so the
        // listener's logs are the only feedback.
        mController = UMServiceFactory.getUMSocialService("com.gikoo.share.coo");
        mController.getConfig().closeToast();
        //微信 appid appsecret
        addWXPlatform(mContext, AppConfig.getWXShareAppID(AppConfig.getPackage()), AppConfig.getWXShareAppSecret(AppConfig.getPackage()));
        // Friend and Moments content are separate content types, so each platform posts its own
        // title, text, image and link.
        setWeiXinShareContent(mContext, mModel);
        setWeiXinCircle(mContext, mModel);

        // Sina SSO and content are set up only under the same package and news test that shows the
        // Sina row.
        if ((AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) && this.mFromNews) {
            //分享到 新浪微博
            mController.getConfig().setSsoHandler(new SinaSsoHandler());
            setSinaShareContent(mContext, mModel);
        }
    }

    public void setWeiXinShareContent(Context context, ShareModel model) {
        // 微信好友
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        if (null != model) {
            Trace.i("share", "weixin share content == " + mWXDescription + "||" + mWXTitle);
            weixinContent.setShareContent(mWXDescription);
            weixinContent.setTitle(mWXTitle);
            weixinContent.setTargetUrl(model.getShareLink());
            String model_url = model.getPic();
            if (model_url != null && !model_url.endsWith("null")) { //有图片url ，加载图片
                weixinContent.setShareMedia(new UMImage(context, model.getPic()));
            } else {
                if (model.getResourceId() != 0) { //默认图片
                    weixinContent.setShareMedia(new UMImage(context, model.getResourceId()));
                } else {
                    weixinContent.setShareMedia(new UMImage(context, io.vov.vitamio.R.drawable.ic_launcher));
                }
            }
        }
        mController.setShareMedia(weixinContent);
    }

    /**
     * Builds the same content as the friend share but as a Moments type, and it is called after
     * setWeiXinShareContent in initSharePlatform.
     */
    public void setWeiXinCircle(Context context, ShareModel model) {
        // 支持微信朋友圈
        CircleShareContent circleMedia = new CircleShareContent();
        if (null != model) {
            circleMedia.setShareContent(mWXDescription);
            circleMedia.setTitle(mWXTitle);
            String model_url = model.getPic();
            if (model_url != null && !model_url.endsWith("null")) { //有图片url ，加载图片
                circleMedia.setShareMedia(new UMImage(context, model.getPic()));
            } else {
                if (model.getResourceId() != 0) { //默认图片
                    circleMedia.setShareMedia(new UMImage(context, model.getResourceId()));
                } else {
                    circleMedia.setShareMedia(new UMImage(context, io.vov.vitamio.R.drawable.ic_launcher));
                }
            }
            circleMedia.setTargetUrl(model.getShareLink());
        }
        mController.setShareMedia(circleMedia);
    }

    /**
     * Unlike the WeChat setters, this one registers no content at all when the model is null.
     */
    public void setSinaShareContent(Context context, ShareModel model) {
        SinaShareContent sinaContent = new SinaShareContent();
        if (null != model) {
            StringBuilder shareLink = new StringBuilder("http://" + AppConfig.getDomain() + ".portal.example/");
            shareLink.append("wechat/share/news-share.html?id=" + (reportParams == null ? "" : reportParams.getId()));
            sinaContent.setShareContent(CoreUtils.convertHtmlToText(mModel.getDescription()) + shareLink.toString());
            String model_url = model.getPic();
            if (model_url != null && !model_url.endsWith("null")) { //有图片url ，加载图片
                sinaContent.setShareMedia(new UMImage(context, model.getPic()));
            } else {
                if (model.getResourceId() != 0) { //默认图片
                    sinaContent.setShareMedia(new UMImage(context, model.getResourceId()));
                } else {
                    sinaContent.setShareMedia(new UMImage(context, io.vov.vitamio.R.drawable.ic_launcher));
                }
            }
            mController.setShareMedia(sinaContent);
        }
    }

    /**
     * 添加微信平台分享
     */
    private void addWXPlatform(Context context, String appid, String secret) {

        //注意：在微信授权的时候，必须传递appSecret
        // 支持微信朋友圈
        UMWXHandler wxHandler = new UMWXHandler(context,appid, secret);
        // The first handler serves WeChat friends.
        wxHandler.addToSocialSDK();

        // The second handler, with the same id and secret, is flagged for Moments; without it, the
        // WEIXIN_CIRCLE post would have no handler.
        UMWXHandler wxCircleHandler = new UMWXHandler(context,appid, secret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    // 注册分享响应
    private void setSharedListener() {
        // Called right before each postShare; the listener only logs, treating code 200 as success
        // and -101 as not authorised.
        if (mController != null) {
            mController.registerListener(new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                    Log.v("sample", "开始分享");
                }

                @Override
                public void onComplete(SHARE_MEDIA arg0, int eCode, SocializeEntity arg2) {
                    if (eCode == 200) {
                        Log.v("sample", "分享成功");
                    } else {
                        String eMsg = "";
                        if (eCode == -101) {
                            eMsg = "没有授权";
                        }
                        Log.v("sample", "分享失败[" + eCode + "]" + eMsg);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The close runs 10 ms later through mHandler. If a close listener was given, that
        // listener decides what happens to this dialog; otherwise the dialog dismisses itself.
        if (view == mCloseBtn) {
            mHandler.postDelayed(new Runnable() { // 延时关闭
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onClose(SharedDialog.this);
                    } else {
                        dismiss();
                    }
                }

            },10);
        } else if (view == mShareToWeixin) {
            // 微信
            try {
                shareReport(Platform.TENCENT_WEIXIN, mShareStyle);
                if (mController != null) {
                    setSharedListener();
                    mController.postShare(mContext, SHARE_MEDIA.WEIXIN, null);
                }
            } catch (Exception e) {
            }
            dismiss();
        } else if (view == mShareToWeixinCircle) {
            // 微信朋友圈
            try {
                shareReport(Platform.WEIXIN_CIRCLE, mShareStyle);
                if (mController != null) {
                    setSharedListener();
                    mController.postShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE, null);
                }
            } catch (Exception e) {
            }
            dismiss();
        } else if (view == mShareToIwego) {
            // This dialog closes first, then a two-button prompt appears. "Go back" only closes
            // the prompt, while the other button tries to open WeChat by its package name. Any
            // exception while starting it shows the install toast instead.
            dismiss();
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
            builder.setTitle(null);
            builder.setMessage(mContext.getString(ralrano.core.R.string.share_to_app));
            builder.setOnPositiveClickListener(mContext.getString(ralrano.core.R.string.go_back), new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            builder.setOnNegativeClickListener(mContext.getString(ralrano.core.R.string.share_cat_friends), new MPSAlertInterface.NegativeClickListener() {
                @Override
                public void onNegativeClick(Dialog dialog) {
                    dialog.dismiss();
                    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    try {
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.share_install_app), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        } else if (view == mShareToSinaLayout) {
            //新浪微博
            PackageInfo info = null;
            try {
                info = mContext.getPackageManager().getPackageInfo("com.sina.weibo", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (info != null) {
                try {
                    shareReport(Platform.SINA_WEIBO, mShareStyle);
                    if (mController != null) {
                        setSharedListener();
                        mController.postShare(mContext, SHARE_MEDIA.SINA, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                GeneralTools.showToast(mContext, "您尚未安装新浪微博客户端");
            }
            dismiss();
        }
    }

    /**
     * Posts a JSON body with object_id, content_type, platform and an MD5 of the token to the
     * report URL; it needs a non-null reportParams. Example: a WeChat friend tap with style
     * "notice" sends platform 6 and content_type "notice".
     */
    private void shareReport(int platform, String reportStyle) {
        if (SHARE_REPORT_ENABLE && reportParams != null) {
            String url = reportParams.getReportUrl();
            String token = reportParams.getToken();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("object_id", reportParams.getId());
            map.put("content_type", reportStyle);
            map.put("platform", platform);
            map.put("md5", EncryptUtil.getMD5String(token));


            // Successful responses are ignored; the report is sent and not waited for.
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                }

            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only a 401 or 403 reply counts as an expired token and shows the re-login
                    // alert; other errors, and failures with no network response, are dropped.
                    if (error != null && error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        if (code == 401 || code == 403) { // token 过期 请重新登录
                            LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                        }
                    }
                }
            };

            mRequestHelper.getJSONObject4PostWithJsonParam(url, map,
                    AppConfig.HTTP_TIMEOUT, true, successListener,
                    errorListener);
        }
    }

    /**
     * Consumes every key-up event. Dialog back handling fires on key up, so the back key never
     * dismisses this dialog, while key-down events still pass through.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction()) {
            return true;
        }

        return false;
    }

    public static String getShareLinkUrl(String type, String id, String coverUrl) {
        StringBuffer buffer = new StringBuffer();
        try {
            String domain = AppConfig.getHost();
            domain = domain.substring(0, domain.indexOf("api/v1"));
            buffer.append(domain);
            if (coverUrl == null || coverUrl.equals("null")) {
                buffer.append("wechat/share/" + type + "-share.html?id=" + id);
            } else {
                buffer.append("wechat/share/" + type + "-share.html?id=" + id + "&cover=");
                buffer.append(URLEncoder.encode(coverUrl, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            buffer.append("wechat/share/" + type + "-share.html?id=" + id);
            e.printStackTrace();
        }
        return buffer.toString();
    }

}
