/*
 * Gathers the fixed keys, codes and display strings that the app's screens, services, network code
 * and stored preferences share, grouped into nested interfaces whose fields are implicitly public
 * static final. Most string values act as keys. LoginTools, for one, reads each profile field from
 * the login reply under a UserInfo name and stores it in Preferences under that same name, so one
 * constant names both the JSON field and the stored entry. The int groups are plain codes with no
 * range checks. Only GIKOO_PRIVATE_DIR is computed when the class is first initialised, from the
 * external storage path. Every other value is a compile-time constant copied into the code that
 * uses it, so changing one means rebuilding its users.
 */
package com.ralrano.persistence;

import android.os.Environment;

public class Constants {

	/**
	 * Refers to the domain constant declared just below it. Because both are compile-time
	 * constants, the qualified forward reference is folded at compile time, so the URL is the full
	 * domain plus this path and is never built from an uninitialised null.
	 */
	public static final String HUAWEI_LOGIN = Constants.HUAWEI_DOMIAN
			+ "/eclass/APPInterface/Login";
	public static final String HUAWEI_DOMIAN = "http://elearning-portal.example";
	public static final String IS_FIRST_LOGIN = "is_first_login";
	/**
	 * Suffix appended to the encryption key in both buildECBPassword methods of LoginTools;
	 * changing it changes every encrypted password and RegInfo value the app sends.
	 */
	public static final String KEY_TRIM = "KEY_TRIM_PLACEHOLDER";
    public static final String SHOW_SHORTCUT_ALERT = "show_shortcut_alert";
    public static final String HAS_MORE_PLANTASK = "has_more_plantask";
    /**
     * ENABLE is 0 and DISABLE is 1, the reverse of a 1-for-on convention, so compare against these
     * names rather than literals.
     */
    public static final int ENABLE = 0;// 开启功能
    public static final int DISABLE = 1;// 不开启功能
    public static final String DO_TOKEN_EXPIRED = "do_token_expired";
    // ACache key of the exam and survey answers not yet submitted
    public static final String EXAM_SURVEY_CACHE_KEY = "exam_survey_cache";
    // The app's own directory on the external storage, ending in "/"
    public static final String GIKOO_PRIVATE_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/gikoo/";


	/**
	 * Module codes 0 to 7, in the same order as the per-module company and role keys in Auth:
	 * task, history, news, zhiliao, offline, note, chat, course.
	 */
	public interface Module {
		int MODULE_TASK = 0;
		int MODULE_HISTORY = 1;
		int MODULE_NEWS = 2;
		int MODULE_ZHILIAO = 3;
		int MODULE_OFFLINE = 4;
		int MODULE_NOTE = 5;
		int MODULE_CHAT = 6;
		int MODULE_COURSE = 7;
	}

	public interface Funcation {
		String CAN_DOWNLOAD = "can_download";
		String CAN_PUSH = "can_push";
		String CAN_WORN = "can_worn";
		String IS_METRO_STYLE = "is_metro_style";
        String HAD_SHOW_GUIDE = "if_had_show_guide";
        String TEI = "tei";
	}

	public interface Video {
		String COLLECT = "collect_json";
	}

	public interface Category {
		int CATEGORY_VIDEO = 1;
		int CATEGORY_AUDIO = 2;
		int CATEGORY_PICTURE = 3;
		int CATEGAORY_PDF = 4;

	}

	/**
	 * The codes start at 1, so a value of 0 matches none of them.
	 */
	public interface Offline {

		String SERVICE_TYPE = "service_type";

		int OFFLINE_ADD = 1;
		int OFFLINE_REMOVE = 2;
		int OFFLINE_PAUSE = 3;
		int OFFLINE_RESTART = 4;
		int OFFLINE_UPDATEAPK = 5;
		int OFFLINE_STOP = 6;
		int OFFLINE_EXIT = 7;
	}

    public interface News{
        String NEWS_ID = "news_id";
        String NEWS_TITLE = "news_title";
        String NEWS_ABSTRACT = "news_abstract";
        String NEWS_COVER_URL = "news_cover_url";
        String NEWS_BROWSE_COUNT = "news_browse_count";
        String NEWS_COMMENT_COUNT = "news_comment_count";
        String NEWS_PRAISE_COUNT = "news_praise_count";
        String NEWS_COMMENT_ABLE = "news_comment_able";
        String NEWS_FROM_PUSH = "news_from_push";
    }

    /**
     * LoginTools.saveUserInfoOnLoginSuccessed uses these both as field names in the login reply
     * and as Preferences keys. USERNAME, PASSWORD and DOMAIN are stored from the login arguments
     * instead of the reply, DEVICE_ID comes from the device-report reply, and CAN_PLAN is derived
     * from the reply's learner_permissions array.
     */
    public interface UserInfo{
        // 用户账号
        String USERNAME = "username";
        // 用户密码
        String PASSWORD = "password";
        // 域
        String DOMAIN = "domain";
        // 公司id
        String COMPANY_ID = "company_id";
        // 公司name
        String COMPANY_NAME = "company_name";
        // token
        String TOKEN = "token";
        // u_id
        String U_ID = "u_id";
        // ue_id
        String UE_ID = "ue_id";
        // 登錄用戶名
        String ACCOUNT_NAME = "account_name";
        // 昵称
        String NICK_NAME = "nick_name";
        // 真實名字
        String REAL_NAME = "real_name";
        // 头像
        String ICON = "icon";
        // 用戶電話
        String PHONE = "phone";
        // 用戶郵箱
        String EMAIL = "email";
        // 省
        String PROVINCE = "province";
        // 市
        String CITY = "city";
        // 性别
        String GENDER = "gender";
        // 角色
        String ROLE = "role";
        // 设备id
        String DEVICE_ID = "device_id";
        //是否可以计划任务
        String CAN_PLAN = "can_plan";
    }

    public interface Addition{

        String SERVICE_ITEM = "service_item";

        String TYPE_SURVEY = "survey";
        /**
         * The stored text differs from the constant's name in letter order, so code must compare
         * with TYPE_QUIZ itself; a hand-typed "quiz" will not match.
         */
        String TYPE_QUIZ = "quzi";
        String TYPE_TEST = "test";
        String TYPE_ANSWER = "answer";
        String EXAM_ID = "exam_id";

        String TASK_ID = "task_id";
        String COURSE_ID = "course_id";

        String FROM_RECORD = "from_record";
        String PLAYEDTIME = "playedtime";
        String FROM_COURSE_LIB = "from_course_lib";

        String COURSE_NAME = "course_name";
        String DESCRIPTION = "description";
        String BIG_COVER = "big_cover";
        String BUY_STATUS = "buy_status";
        String LEFT_SPEND_TIME = "left_spend_time";
        String SHARE_ABLE = "share_able";

        String PLAY_TYPE = "play_type";
        String SERIESTITLE = "title";

        String NOTICE_ID = "notice_id";

        String QUESTION_ENTITY = "question_entity";

        String CLOSE_OTHER_ACTIVITY = "close_other_activity";


        /**
         * is this live course
         */
        String LIVE_COURSE_ID = "live_course_id";

        String LIVE_COURSE_RATIO_FALSE = "live_course_ratio_false";


        String VIDEO_SHARE_ABLE = "video_share_able";
        String VIDEO_URI = "video_uri";
        String VIDEO_SHARE_ENTITY = "video_share_entity";

        String APPLY_SYSTEM_ID = "apply_system_id";

        int LOAD_PDF = 0;

        String VIDEO_URL = "video_url";

        String SHOULD_ENCRYPT_VIDEO = "should_encrypt_video";


        String EXAM_SHOW_SCORE = "show_score";
        String EXAM_SHOW_SCORE_DATE = "show_score_date";
        String EXAM_SHOW_MARK = "show_mark";
        String EXAM_TASK_ID = "usertask_id";
        String EXAM_RESULT = "exam_result";
        String EXAM_SCORE = "exam_score";
        String EXAM_TIME = "exam_time";
        String EXAM_IF_PASSED = "exam_if_passed";

        String EXAM_TYPE = "exam_type";
        String UPDATE_SLIDER = "update_slider";

    }

    public interface DownloadStatus{

        String SERVICE_ITEM_UPDATE = "item_update";
        String SERVICE_DOWNLOADING_UPDATE = "com.gikoo.update";
        String SERVICE_DOWNLOADING_PAUSE = "pause";
        String SERVICE_DOWNLOADING_REMOVE = "remove";
        String SERVICE_DOWNLOADING_COMPLETE = "complete";
        String SERVICE_DOWNLOADING_CHANGESTATUS = "changestatus";

        String SERVICE_DOWNLOADING_EXIT = "exit_service_offline";

    }

    /**
     * Preference keys for permissions at two levels, company and current role, with one key per
     * module in the Module order, plus the name and version of the stored permission
     * configuration.
     */
    public interface Auth{

       // 公司业务权限
       String AUTH_COMPANY_ID = "auth_company_id";
       // 公司任务权限
       String AUTH_COMPANY_TASK = "auth_company_task";
       // 公司视频权限
       String AUTH_COMPANY_HISTORY = "auth_company_history";
       // 公司文章权限
       String AUTH_COMPANY_NEWS = "auth_company_news";
       // 公司知辽权限
       String AUTH_COMPANY_ZHILIAO = "auth_company_zhiliao";
       // 公司离线功能权限
       String AUTH_COMPANY_OFFLINE = "auth_company_offline";
       // 公司笔记权限
       String AUTH_COMPANY_NOTE = "auth_company_note";
       // 公司聊天权限
       String AUTH_COMPANY_CHAT = "auth_company_chat";
       // 公司课程权限
       String AUTH_COMPANY_COURSE = "auth_company_course";

       // 当前角色业务权限
       String AUTH_ROLE_ID = "auth_role_id";
       // 当前角色任务权限
       String AUTH_ROLE_TASK = "auth_role_task";
       // 当前角色视频权限
       String AUTH_ROLE_HISTORY = "auth_role_history";
       // 当前角色文章权限
       String AUTH_ROLE_NEWS = "auth_role_news";
       // 当前角色知辽权限
       String AUTH_ROLE_ZHILIAO = "auth_role_zhiliao";
       // 当前角色离线功能权限
       String AUTH_ROLE_OFFLINE = "auth_role_offline";
       // 当前角色笔记权限
       String AUTH_ROLE_NOTE = "auth_role_note";
       // 当前角色聊天权限
       String AUTH_ROLE_CHAT = "auth_role_chat";
       // 当前角色课程权限
       String AUTH_ROLE_COURSE = "auth_role_course";

       // 权限配置版本号
       String AUTH_CONFIG_PREF_NAME = "auth_config_pref_name";
       String AUTH_CONFIG_VERSION = "auth_config_version";
    }

    /**
     * Each status is its own display text, so two statuses are told apart only by their wording,
     * and rewording one changes what it equals.
     */
    public interface Download{

        String DOWNLOAD_STATUS_IDLE = "空闲等待";// 空闲等待
        String DOWNLOAD_STATUS_PAUSE = "暂停";// 暂停
        String DOWNLOAD_STATUS_WAITTING = "等待缓存";// 等待缓存
        String DOWNLOAD_STATUS_DOWNLOADING = "缓存中...";// 缓存中
        String DOWNLOAD_STATUS_COMPLETED = "缓存完成";// 缓存完成
        /**
         * Differs from DOWNLOAD_STATUS_PAUSE only by a trailing space, so the two read the same on
         * screen but are unequal under equals.
         */
        String DOWNLOAD_STATUS_ERRORPAUSE = "暂停 ";
        String DOWNLOAD_STATUS_NOSUFFICIENT_SPACE = "暂停(空间不足)";

    }
}
