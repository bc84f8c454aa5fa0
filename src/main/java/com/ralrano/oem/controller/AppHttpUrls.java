/*
 * Holds the HTTP endpoint strings the app builds its requests from, as public static final String
 * constants with no methods. Three of them are absolute URLs joined to a host from AppConfig when
 * the class is first initialized, and two point at a fixed scan host. Every other one is a path
 * with no scheme or host, often with a query string already attached. Those ending in "=" or "?"
 * are prefixes that take a value or further parameters appended to them.
 */
package com.ralrano.oem.controller;

/**
 * app http请求url
 */
public class AppHttpUrls {

    // 注册提交
    public static final String URL_REGISTER_SUBMIT = AppConfig.getHost()
            + "user/user-register/";

    /**
     * Like the other two constants built from AppConfig, this one is computed once, when the class
     * is initialized. It keeps whatever getCustomHost() returned at that moment, and a later
     * domain change does not alter it. It is the only constant built on the custom host rather
     * than getHost().
     */
    public static final String URL_WIWJ_REGISTER_SUBMIT = AppConfig.getCustomHost()
            + "user/5i5j/user-register/";

    // 忘记密码
    public static final String URL_FORGET_PASSWORD = AppConfig.getHost()
            + "user/forgetpwd/";

    /**
     * This one already carries "?count=20", so any further parameter must be added with "&", not
     * "?".
     */
    public static final String URL_GET_MAVEN = "social/plane/subject/?count=20";

    // 更改头像
    public static final String URL_CHANGE_HEAD = "user/userex/";

    // 修改信息
    public static final String URL_CHANGE_EMAIL_OR_PHONE = "user/account/flat/";

    // 修改密码
    public static final String URL_CHANGE_PASSWORD = "user/new-password/";

    // 重置密码
    public static final String URL_GET_PASSWD = "user/resetpasswd/";

    // 获取七牛上传的token
    public static final String URL_QINIU_TOKEN = "util/uptoken/";

    // 退出登录
    public static final String URL_LOGOUT = "user/logout/";

    // 扫码登录
    public static final String URL_POST_SCANL_RESULT = "https://scan.lms.example/scan-login";

    // 上报deviceId
    public static final String URL_DEVICE_REPORT = "notification/client/";

    // qrcode 1
    public static final String URL_POST_SCANL_RESULT_1 = "https://scan.lms.example/browser-status";

    // 登陆
    public static final String URL_LOGIN = "user/login/";

    // 分组列表
    public static final String URL_GET_GROUPS = "user/group/?count=10";

    /**
     * Same path as URL_GET_GROUPS but with count=15 and a trailing "q=". The search text is
     * appended raw, so it must already be URL-encoded; appending "sales" gives
     * user/group/?count=15&q=sales.
     */
    public static final String URL_SEARCH_GROUPS = "user/group/?count=15&q=";

    // 分组成员
    public static final String URL_GET_GROUP_MEMBERS = "user/info/?group=";

    // 添加新分组
    public static final String URL_ADD_GROUP = "user/group/";

    //获取表格中用于设置权限的用户的id
    public static final String URL_GET_MEMBER_ID = "user/account-role/?count=100000&order=create_time";

    // 删除分组
    public static final String URL_DELETE_GROUP = "user/bulkdeletegroups/";

    // 批量更新分组
    public static final String URL_ADD_GROUP_MEMBERS = "user/group/bulkupdate/";

    public static final String URL_CHANGE_MEMBER_PERMISSION = "user/role/change/";

    // 成员列表
    public static final String URL_GET_MEMBERS = "user/account/quickstart/?count=50";

    // 搜索成员
    public static final String URL_SEARCH_MEMBERS = "user/account/search/?count=15&role=1&org=1&s=";

    // 删除成员
    public static final String URL_DELETE_MEMBER = "user/bulkdeleteusers/";

    // 添加成员
    public static final String URL_ADD_MEMBER = "user/account/quickstart/";

    // 检查手机号
    public static final String URL_PHONE_HAS_EXISTED = "user/userex/check/?phone=";

    // 检查邮箱
    public static final String URL_EMAIL_HAS_EXISTED = "user/userex/check/?email=";

    // 添加成员到分组
    public static final String URL_ADD_MEMBERS_TO_GROUP = "user/group/addusers/";

    /**
     * Same string as URL_ADD_MEMBER, so both name one endpoint; editing one leaves the other
     * unchanged.
     */
    public static final String URL_NEW_INVITE_MEMBER = "user/account/quickstart/";

    public static final String URL_NEW_DELETE_MEMBER = "user/group/removeusers/";

    public static final String URL_NEW_INVITE_MEMBER_GET_ATTRS = "user/attribute/?sys=2&count=20";

    /**
     * Same path and the same four parameters as URL_SEARCH_MEMBERS in a different order, so for
     * one appended term both build equivalent requests.
     */
    public static final String URL_NEW_GET_GROUP_MEMBERS = "user/account/search/?role=1&org=1&count=15&s=";

    public static final String URL_NEW_GET_MEMBERS = "user/account/search/?count=15&org=1&role=1";

    public static final String URL_PLAN_GROUPS = "user/groupex/?count=100000";
    public static final String URL_DASHBOARD = "statistic/boss-dashboard/";

    // 下发任务
    public static final String URL_TASK_PUBLISH = "notification/task/quick-publish/";

    // 培训动态
    public static final String URL_TASK_COUNT = "notification/learner/homepage/info/";
    // 普通任务
    public static final String URL_TASK = "notification/learner/usertask/ongoing-plan/?count=6&cat_id=";
    // 通知列表
    public static final String SHUNFENG_URL_NOTICE = "notification/shunfeng/youhuo/learner/usertask/ongoing-plan/?count=6&cat_id=";
    // 培训动态
    public static final String SHUNFENG_URL_TASK_COUNT = "notification/shunfeng/learner/homepage/info/";
    // 任务
    public static final String SHUNFENG_URL_TASK = "notification/shunfeng/learner/usertask/ongoing-plan/?count=6&cat_id=";
    /**
     * Same ongoing-plan path as URL_TASK but with status=2, count=8 and an order parameter; the
     * category id still goes after "cat_id=".
     */
    public static final String URL_HISTORY = "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&cat_id=";
    // 素材库课程
    public static final String URL_MATRIAL_HTML = "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=5";
    /**
     * All four material queries hard-code count=10 and page=1 and differ only in product_line and
     * category. This one uses product_line=2 and sets no category.
     */
    public static final String URL_MATRIAL_MOBILETASK = "material/?count=10&page=1&status=0&order=-create_time&product_line=2";
    public static final String URL_MATRIAL_PDF = "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=4";
    public static final String URL_MATRIAL_VIDEO = "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=1";
    // 课程大纲
    public static final String URL_TASK_OUTLINE = "course/";
    // 任务记录
    public static final String URL_GET_ALL_RECORD = "notification/task/?content_type=plan&order=-start_time";
    /**
     * Each per-type record URL adds one child_content_type to the query of URL_GET_ALL_RECORD,
     * keeping content_type=plan and the same order.
     */
    public static final String URL_GET_SURVEY_RECORD = "notification/task/?child_content_type=survey&content_type=plan&order=-start_time";
    public static final String URL_GET_NOTICE_RECORD = "notification/task/?child_content_type=notice&content_type=plan&order=-start_time";
    public static final String URL_GET_MOBILETASK_RECORD = "notification/task/?child_content_type=mobiletask&content_type=plan&order=-start_time";
    public static final String URL_GET_COURSE_RECORD = "notification/task/?child_content_type=course&content_type=plan&order=-start_time";

    //任务跳转
    public static final String URL_RECORD_DETAIL = "notification/task/process/detail/new/?task_id=";
    public static final String URL_SUPER_EXPORT_REPORT = "notification/task/process/export/";

    //统计详情
    public static final String URL_RECORD_CONTENT = "notification/task/new/";


    // 单个任务
    public static final String URL_SINGLE_TASK = "notification/learner/usertask/ongoing-plan/";

    // 获取分享外链URL
    public static final String URL_QUICK_START_SHARE_LINK = "wechat/share/user-share.html?";
    /**
     * URL_QUICK_START_SHARE_LINK ends in "?", so its parameters are appended with no separator.
     * This one already has share=1, so more parameters need "&".
     */
    public static final String URL_QUICK_START_SHARE = "statistic/dashboard/?share=1";

    // 分享链接
    public static final String URL_SHARE_LINK = "wechat/share/";

    // 公告
    public static final String URL_ACTION_NOTICE = "survey/notice/";
    // 快速注册
    public static final String URL_QUICK_REGISTER = "user/register/trial/";

    // 公告评论
    public static final String URL_ACT_NOTICE_GET_COMMENT = "survey/notice/comment/?";
    /**
     * Ends in "task=", so a task id is appended. URL_ACT_NOTICE_GET_COMMENT ends in a bare "?" and
     * takes a whole query string instead.
     */
    public static final String URL_ACT_NOTICE_ADD_COMMENT = "survey/notice/comment/?task=";

    // 公告点赞
    public static final String URL_ACT_NOTICE_PRAISE = "survey/notice/praise/";

    // 新闻列表
    public static final String URL_NEWS_LIST = "news/mobile/?order=-create_time&category=";


    // 新闻头条
    public static final String URL_NEWS_HEAD = "news/mobile/?is_headliner=1&count=5";


    // 资讯点赞
    public static final String URL_NEWS_PRAISE = "news/praise/";

    // 新闻详情与评论
    public static final String URL_NEWS_DETAIL = "news/";
    /**
     * The news id goes after "news="; URL_NEWS_DETAIL is the bare "news/" prefix that this and
     * URL_NEWS_PRAISE share.
     */
    public static final String URL_NEWS_COMMENT = "news/comment/?news=";

    // 培训新闻分类
    public static final String URL_NEWS_CATEGORY = "course/category/?content_type=news&count=1000";

    // 大盘图
    public static final String URL_GEI_GRAPH = "statistic/tei/?start=";
    // 大盘信息
    public static final String URL_GEI_INFO = "statistic/gei/";

    // 计划任务分类
    public static final String URL_TASK_CATEGORY = "course/category/?content_type=plan&count=1000";

    // 计划任务的分类设置
    public static final String URL_SHUNFENG_TASK_CATEGORY = "course/shunfeng/plan/category/?content_type=plan&count=1000";

    // 公告任务的分类设置
    public static final String URL_SHUNFENG_NOTICE_TASK_CATEGORY = "course/shunfeng/plan/youhuo/category/?content_type=plan&count=100000000";

    // 新增分类
    public static final String URL_ADD_CATEGORY = "course/category/";

    // 获取dashboard电话号码
    public static final String URL_DASHBOARD_GET_PHONE = "company/profile/?service_phone";

    // 创建计划任务
    public static final String URL_CREATE_PLANTASK_STEP1 = "mobile/mobiletask/";
    public static final String URL_CREATE_PLANTASK_STEP2 = "course/plan/";
    public static final String URL_CREATE_PLANTASK_STEP3 = "notification/task/";
    /**
     * Equals URL_CREATE_PLANTASK_STEP3 with "send/" added.
     */
    public static final String URL_CREATE_PLANTASK_STEP4 = "notification/task/send/";

    // 提交用户任务
    public static final String URL_SUBMIT_RATIO = "notification/user-task/";

    public static final String URL_GOOD_PLANTASK = "mobile/learner/mobiletask/";

    /**
     * Same notification/task/ path as URL_CREATE_PLANTASK_STEP3 with a fixed filter. It uses the
     * same content_type and child_content_type pair as URL_GET_MOBILETASK_RECORD, without its
     * order parameter.
     */
    public static final String URL_PLAN_TASK = "notification/task/?content_type=plan&child_content_type=mobiletask";

    public static final String URL_PLAN_TASK_DETAIL = "notification/mobiletaskdetail/";

    /**
     * Same string as URL_SUBMIT_MATERIAL, and the bare path that the URL_MATRIAL_* queries add
     * their parameters to.
     */
    public static final String URL_SUBMIT_PLANTASK_STEP1 = "material/";
    public static final String URL_SUBMIT_PLANTASK_STEP2 = "mobile/mobiletaskwork/";

    // 作品评论
    public static final String URL_PLANTASK_COMMENT = "mobile/mobiletaskworkreview/";

    // 提交素材
    public static final String URL_SUBMIT_MATERIAL = "material/";

    // 邀请成员
    public static final String URL_INVITE_MEMBER = "user/invite/";

    /*****************************************************************
     *                  智聊新增接口
     *****************************************************************/
    // 发现
    public static final String URL_ZHILIAO_FIND = "social/plane/";

    // 我关注的
    public static final String URL_ZHILIAO_MINE = "social/plane/relation/";

    // 新消息数
    public static final String URL_ZHILIAO_COUNT = "social/plane/parking-apron/new-message/";

}
