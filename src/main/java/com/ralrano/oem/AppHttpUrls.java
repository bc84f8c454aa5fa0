/*
 * Central table of server endpoint URLs grouped by feature: planned tasks, news, activity notices,
 * password and contact changes, invitations, registration, task progress, the course library and
 * an invoice address. Each constant is the configured host followed by a relative path, sometimes
 * with fixed query parameters. Because the fields are static final but built from a method call,
 * Java evaluates them all once, when this class is first initialized. Later host changes are
 * therefore not picked up. Initializing the class before AppConfig.getHost() returns the real host
 * either fails or captures whatever value it returned then.
 */
package com.ralrano.oem;

public class AppHttpUrls {
	
	
	/**
	 * 计划任务
	 */
	public static final String URL_PLAN_TASK =            AppConfig.getHost()+"notification/task/?content_type=plan&child_content_type=mobiletask";
	public static final String URL_PLAN_TASK_DETAIL =     AppConfig.getHost()+"notification/mobiletaskdetail/";
	/**
	 * Ends with "ut_id=", so callers append the id directly. The same holds for every constant
	 * here that ends in "=".
	 */
	public static final String URL_UNCOMPLETE_PLANTASK =  AppConfig.getHost()+"notification/user-task-statistic-undone/?ut_id=";
	// 获取企业下的分组
	public static final String URL_PLAN_GROUPS =          AppConfig.getHost()+"user/groupex/?count=100000";
	// 创建计划任务
	public static final String URL_CREATE_PLANTASK_STEP1= AppConfig.getHost()+"mobile/mobiletask/";
	// 将步骤2的课程推送到步骤1的计划任务中,组成课程计划
	public static final String URL_CREATE_PLANTASK_STEP2= AppConfig.getHost()+"course/plan/";
	// 将计划任务推送到分组
	public static final String URL_CREATE_PLANTASK_STEP3= AppConfig.getHost()+"notification/task/";
	// 将分组内推送私有空间激活通知给学员
	public static final String URL_CREATE_PLANTASK_STEP4= AppConfig.getHost()+"notification/task/send/";
	// 批阅书面计划提点评
	public static final String URL_PLANTASK_COMMENT     = AppConfig.getHost()+"mobile/mobiletaskworkreview/";
	// 提交书面计划的步骤一，将图片文件放入资源管理器中，并返回一个只想该图片的节点ID。
	public static final String URL_SUBMIT_PLANTASK_STEP1= AppConfig.getHost()+"material/";
	// 提交书面计划的步骤二，将步骤一中的图片节点Id放入书面计划课程中，提交作品。
	public static final String URL_SUBMIT_PLANTASK_STEP2= AppConfig.getHost()+"mobile/mobiletaskwork/";
	// 书面计划作品成绩评定
	public static final String URL_GOOD_PLANTASK        = AppConfig.getHost()+"mobile/learner/mobiletask/";
	
	/**
	 * 新闻联播相关
	 */
	public static final String URL_NEWS_HEAD   = AppConfig.getHost()+"news/mobile/?is_headliner=1&count=5";
	/**
	 * Carries only a page size of 15, with no page or order parameter, unlike URL_NEWS.
	 */
	public static final String URL_NEWS_LIST   = AppConfig.getHost()+"news/mobile/?count=15";
	/**
	 * Fixed to page 1 with 40 items and order "-create_time"; callers get no other page from this
	 * string alone.
	 */
	public static final String URL_NEWS        = AppConfig.getHost()+"news/mobile/?page=1&count=40&order=-create_time";
	public static final String URL_NEWS_DETAIL = AppConfig.getHost()+"news/";
	public static final String URL_NEWS_PRAISE = AppConfig.getHost()+"news/praise/";
	/**
	 * Callers append the news id after "news=".
	 */
	public static final String URL_NEWS_COMMENT  = AppConfig.getHost()+"news/comment/?news=";
	
	/**
	 * 活动公告相关
	 */
	public static final String URL_ACTION_NOTICE            = AppConfig.getHost()+"survey/notice/";
	/**
	 * Ends in a bare "?", so callers supply the whole query string themselves, without a leading
	 * "&".
	 */
	public static final String URL_ACT_NOTICE_GET_COMMENT   = AppConfig.getHost()+"survey/notice/comment/?";
	/**
	 * Unlike the GET variant above, the query already names "task", so only its value is appended.
	 */
	public static final String URL_ACT_NOTICE_ADD_COMMENT   = AppConfig.getHost()+"survey/notice/comment/?task=";
	public static final String URL_ACT_NOTICE_PRAISE        = AppConfig.getHost()+"survey/notice/praise/";
	
	/**
	 * 修改密码
	 */
	 public static final String URL_CHANGE_PASSWORD          = AppConfig.getHost()+"user/new-password/";
	
	/**
	 * 绑定手机和邮箱
	 */
	public static final String URL_EMAIL_HAS_EXISTED      = AppConfig.getHost()+"user/userex/check/?email=";
	/**
	 * Same check endpoint as the email variant; only the query key differs.
	 */
	public static final String URL_PHONE_HAS_EXISTED      = AppConfig.getHost()+"user/userex/check/?phone=";
	public static final String URL_CHANGE_EMAIL_OR_PHONE  = AppConfig.getHost()+"user/account/flat/";
	
	
	/**
	 * 邀请同事
	 */
	 public static final String URL_PHONE_INVITE          = AppConfig.getHost()+"user/account/";
	 /**
	  * Builds exactly the same string as URL_CHANGE_EMAIL_OR_PHONE, so both names point to one
	  * endpoint.
	  */
	 public static final String URL_TEI                   = AppConfig.getHost()+"user/account/flat/";
	
	
	/**
	 * 忘记密码
	 */
	public static final String URL_FORGET_PASSWORD           = AppConfig.getHost()+"user/forgetpwd/";
	/**
	 * Separate path from URL_FORGET_PASSWORD ("forgetpassword" versus "forgetpwd"), so the two are
	 * not interchangeable.
	 */
	public static final String URL_MPS_FORGET_PASSWORD       = AppConfig.getHost()+"user/forgetpassword/";
	/**
	 * 注册(包含 注册，加载组织，加载职位，提交创建)
	 */
	public static final String URL_REGISTER_ORG  =      AppConfig.getHost()+"company/organization/";
	public static final String URL_REGISTER_POSITION=   AppConfig.getHost()+"user/attribute/";
	public static final String URL_REGISTER_SUBMIT=     AppConfig.getHost()+"user/user-register/";
	
	/** 
	 * 课程已经更新百分比
	 */
	public static final String URL_NOTICE_UPDATE_RATIO   = AppConfig.getHost()+"notification/user-task/";
	
	/**
	 * TEI
	 */
	public static final String URL_MIDH_TEI = AppConfig.getHost()+"user/midh/credit/rank/";
	
	/**
	 * 组织机构版本课程库相关
	 */
	public static final String URL_HUAWEI_COURSE_LIB  = AppConfig.getHost()+"course/?count=20";
	public static final String URL_HUAWEI_CHECK_COURSE = AppConfig.getHost()+"trade/course/purchase/";
	/**
	 * Requests categories with count=10000 in one call and no page parameter.
	 */
	public static final String URL_HUAWEI_LIB_CATEGORY  = AppConfig.getHost()+"course/category/?count=10000";
	
	/**
	 * 积分商城获取地址
	 */
	public static final String URL_FORNET_GET_ADDRESS = AppConfig.getHost()+"trade/invoice/";
	
	/**
	 * Same query as URL_NEWS plus a trailing "category_name=". The caller appends the category
	 * name as-is, and nothing here encodes it.
	 */
	public static final String URL_NEWS_CATEGORY   = AppConfig.getHost()+"news/mobile/?page=1&count=40&order=-create_time&category_name=";


}
