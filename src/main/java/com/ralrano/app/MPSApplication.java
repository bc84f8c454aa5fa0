/*
 * Application object that sets up shared services at startup and exposes them through static and
 * instance accessors. onCreate stores the singleton first, so instance() and the static preference
 * helpers work afterwards. It then starts the image loader, the per-package OEM config, the cache
 * database and push messaging. One Volley queue and one request helper are shared process-wide and
 * created lazily. It also keeps login details and company and role module flags in preferences,
 * and decides whether a module is enabled by combining the two sets of flags.
 */
package com.ralrano.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.gikoomlp.phone.midh.R;
import com.ralrano.common.http.WithoutRetryPolicy;
import com.ralrano.modules.LoginEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.BaseConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.emoji.FaceConversionUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.ebookdroid.EBookDroidApp;
import org.json.JSONObject;

public class MPSApplication extends EBookDroidApp {
    public static final String TAG = "GikooVolleyPatterns";

    public static boolean hasShowSuperGuide = false;

    private static ImageLoader imageLoader = ImageLoader.getInstance();

    private BaseConfig appConfig;

    private CacheDBManager mDBManager;

    /**
     * Loading the config is retried while it is still unset; this can return null if the class
     * lookup fails again.
     */
    public BaseConfig getAppConfig() {
        if (appConfig == null) {
            initOEMConfig();
        }
        return appConfig;
    }

    /**
     * The manager is created and opened on first use if onCreate has not done so yet.
     */
    public CacheDBManager getDBManager() {
        if (mDBManager == null) {
            mDBManager = CacheDBManager.getInstance(this);
            mDBManager.open();
        }
        return mDBManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before anything else so that code called during startup can reach
        // instance().
        instance = this;
        initImageLoader(getApplicationContext());

        initOEMConfig();

        mDBManager = CacheDBManager.getInstance(this);
        mDBManager.open();

        JPushInterface.init(this);
        JPushInterface.setDebugMode(true);

        // Face text loads on a background thread, and only for the two MIDH package variants.
        if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FaceConversionUtil.getInstace().getFileText(MPSApplication.this.getApplicationContext());
                }
            }).start();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        imageLoader.clearMemoryCache();
    }

    /**
     * This stays null until onCreate runs, so static helpers that use it must not be called
     * earlier.
     */
    private static MPSApplication instance;

    public static synchronized MPSApplication instance() {
        return instance;
    }

    public void initOEMConfig() {
        // The config class is named after the package, with dots turned into underscores. For
        // example, "a.b.c" loads com.ralrano.oem.controller.a_b_c. It needs a public no-arg
        // constructor. On any failure appConfig is left unchanged.
        String className = getPackageName().replace(".", "_");
        try{
            Class<?> clazz = Class.forName("com.ralrano.oem.controller." + className);
            BaseConfig config = (BaseConfig) clazz.newInstance();
            appConfig = config;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public   VolleyRequestHelper getAppRequestHelper() {
        return initRequestHelper();
    }

    public   VolleyRequestHelper getAppRequestHelper(String tag) {
        return initRequestHelper(tag);
    }


    /**
     * One helper serves every caller, and each getter call overwrites its tag, so the tag reflects
     * the most recent caller.
     */
    private static VolleyRequestHelper requestHelper;
    private VolleyRequestHelper initRequestHelper() {
        if (requestHelper == null) {
            // The second check inside the lock ensures that concurrent first calls build only one
            // helper.
            synchronized (VolleyRequestHelper.class) {
                if (requestHelper == null)
                    requestHelper = new VolleyRequestHelper(this);
            }
        }

        requestHelper.setVolleyTag(null);
        return requestHelper;
    }

    /**
     * On first use the helper is built with this tag; later calls only reset the tag on the
     * existing helper.
     */
    private VolleyRequestHelper initRequestHelper(String tag) {
        if (requestHelper == null) {
            synchronized (VolleyRequestHelper.class) {
                if (requestHelper == null)
                    requestHelper = new VolleyRequestHelper(this, tag);
            }
        }
        requestHelper.setVolleyTag(tag);
        return requestHelper;
    }

    private static RequestQueue volleyRequestQueue;
    /**
     * The queue is created on the first request, from the stored application instance.
     */
    private RequestQueue getRequestQueue() {
        if (volleyRequestQueue == null) {
            volleyRequestQueue = Volley.newRequestQueue(instance);
        }

        return volleyRequestQueue;
    }


    public   <T> void addToRequestQueue(Request<T> req, String tag, int timeout, boolean retryPolicy) {

        if (null != req) {
            // Requests are tagged so that cancelPendingRequests can drop them later; an empty tag
            // falls back to TAG.
            req.setTag(GeneralTools.isEmpty(tag) ? TAG : tag);
            // A zero or negative timeout means AppConfig.HTTP_TIMEOUT is used.
            if (timeout <= 0) {
                timeout = AppConfig.HTTP_TIMEOUT;
            }
            // Volley allows one retry here, and a backoff multiplier of 1 doubles the timeout. For
            // example, 5000 ms gives a first attempt of 5000 ms and a retry of 10000 ms.
            if (retryPolicy) {
                req.setRetryPolicy(new DefaultRetryPolicy(timeout,
                        1, 1F));
            } else {
                req.setRetryPolicy(new WithoutRetryPolicy());
            }
            getRequestQueue().add(req);
        }
    }

    public   void cancelPendingRequests(Object tag) {
        // This does nothing if no request was ever queued, since the queue is created lazily.
        if (volleyRequestQueue != null) {
            volleyRequestQueue.cancelAll(tag);
        }
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }





    /**
     * Image loads run below normal priority with the newest requests first (LIFO). Disk cache
     * files are named by the MD5 of the image URI, and only one size per image is kept in memory.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        ImageLoader.getInstance().init(config);

    }


    public static void storeLoginParams(String username, String password, String domain, LoginEntity entity) {
        Log.v("tbp", "store login params");
        Log.v("tbp", "params username:" + username);
        Log.v("tbp", "params domain:" + domain);
        Log.v("tbp", "params entity:" + entity);
        // Nothing is stored unless entity is non-null and all three strings are non-empty, so a
        // partial set never overwrites saved values.
        if(entity != null && !isNull(username) && !isNull(password) && !isNull(domain)) {
            Preferences.putString("username", username);
            Preferences.putString("password", password);
            Preferences.putString("domain", domain);
        }
    }

    private static boolean isNull(String text) {
        return TextUtils.isEmpty(text);
    }


    /**
     * Writes the version plus one int per module, for the company and for the role, into
     * auth_config_pref_name; missing values become 0 via optInt. A missing company or role object
     * makes the next call throw before commit, so no changes are saved.
     */
    public static void storeAuthorityParams(JSONObject jsonObj) {
        if(null == jsonObj) {
            return;
        }

        SharedPreferences pref = instance.getSharedPreferences("auth_config_pref_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String version = jsonObj.optString("version");
        editor.putString("auth_config_version", version);

        JSONObject companyObj = jsonObj.optJSONObject("company");
        int companyId = companyObj.optInt("company_id");
        int company_task = companyObj.optInt("task");
        int company_history = companyObj.optInt("history");
        int company_news = companyObj.optInt("news");
        int company_zhiliao = companyObj.optInt("zhiliao");
        int company_offline = companyObj.optInt("offline");
        int company_note = companyObj.optInt("note");
        int company_chat = companyObj.optInt("chat");
        editor.putInt("auth_company_id", companyId);
        editor.putInt("auth_company_task", company_task);
        editor.putInt("auth_company_history", company_history);
        editor.putInt("auth_company_news", company_news);
        editor.putInt("auth_company_zhiliao", company_zhiliao);
        editor.putInt("auth_company_offline", company_offline);
        editor.putInt("auth_company_note", company_note);
        editor.putInt("auth_company_chat", company_chat);

        JSONObject roleObj = jsonObj.optJSONObject("role");
        int roleId = roleObj.optInt("role_id");
        int role_task = roleObj.optInt("task");
        int role_history = roleObj.optInt("history");
        int role_news = roleObj.optInt("news");
        int role_zhiliao = roleObj.optInt("zhiliao");
        int role_offline = roleObj.optInt("offline");
        int role_note = roleObj.optInt("note");
        int role_chat = roleObj.optInt("chat");
        editor.putInt("auth_role_id", roleId);
        editor.putInt("auth_role_task", role_task);
        editor.putInt("auth_role_history", role_history);
        editor.putInt("auth_role_news", role_news);
        editor.putInt("auth_role_zhiliao", role_zhiliao);
        editor.putInt("auth_role_offline", role_offline);
        editor.putInt("auth_role_note", role_note);
        editor.putInt("auth_role_chat", role_chat);

        editor.commit();
    }

    /**
     * Codes 0 to 7 select task, history, news, zhiliao, offline, note, chat and course. The module
     * shows only if the bitwise AND of the company and role values is nonzero: 1 and 1 give true,
     * 1 and 0 give false, and 2 and 1 also give false. Unknown codes and unset keys give false.
     */
    public static boolean shouldShowModule(int moduleCode) {
        SharedPreferences pref = instance.getSharedPreferences("auth_config_pref_name", Context.MODE_PRIVATE);
        int result = 0;
        switch(moduleCode) {
            case 0:
                int company_task = pref.getInt("auth_company_task", 0);
                int role_task = pref.getInt("auth_role_task", 0);
                result = company_task & role_task;
                break;
            case 1:
                int company_history = pref.getInt("auth_company_history", 0);
                int role_history = pref.getInt("auth_role_history", 0);
                result = company_history & role_history;
                break;
            case 2:
                int company_news = pref.getInt("auth_company_news", 0);
                int role_news = pref.getInt("auth_role_news", 0);
                result = company_news & role_news;
                break;
            case 3:
                int company_zhiliao = pref.getInt("auth_company_zhiliao", 0);
                int role_zhiliao = pref.getInt("auth_role_zhiliao", 0);
                result = company_zhiliao & role_zhiliao;
                break;
            case 4:
                int company_offline = pref.getInt("auth_company_offline", 0);
                int role_offline = pref.getInt("auth_role_offline", 0);
                result = company_offline & role_offline;
                break;
            case 5:
                int company_note = pref.getInt("auth_company_note", 0);
                int role_note = pref.getInt("auth_role_note", 0);
                result = company_note & role_note;
                break;
            case 6:
                int company_chat = pref.getInt("auth_company_chat", 0);
                int role_chat = pref.getInt("auth_role_chat", 0);
                result = company_chat & role_chat;
                break;
            case 7:
                int company_course = pref.getInt("auth_company_course", 0);
                int role_course = pref.getInt("auth_role_course", 0);
                result = company_course & role_course;
                break;
            default:
                break;
        }

        return (result != 0);
    }


    /**
     * These return fixed default style resources regardless of the OEM config.
     */
    public static int getManagerTheme() {
        return R.style.ManagerTheme_defaut;
    }

    public static int getNoticeTheme() {
        return R.style.NoticeTheme_defaut;
    }

    public static int getMessageCenterTheme() {
        return R.style.MessegeCenter_defaut;
    }
}
