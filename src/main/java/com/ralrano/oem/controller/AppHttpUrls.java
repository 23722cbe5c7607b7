/*
 * Holds the app's HTTP endpoint strings as public static final constants, grouped by feature, with
 * no methods or other state. Most are relative paths with no leading slash that must be joined to
 * an API base address before use. Some embed fixed query parameters and end in '=' or '?', so a
 * value or a whole query string still has to be appended. Three are full addresses built at class
 * initialization from AppConfig host getters, and two are absolute https addresses on a fixed
 * host.
 */
package com.ralrano.oem.controller;

/**
 * 有关app的所有http url
 */
public class AppHttpUrls {

    /*========================================================================================================*/
    //以下保存登陆、注册、社交网络相关URL
    // 登陆接口
    public final static String URL_LOGIN = "user/login/";
    /**
     * Built once, when the class is initialized, by concatenating AppConfig.getHost() with the
     * path; being static final, it keeps that host even if the domain is changed afterwards.
     */
    public final static String URL_REGISTER_SUBMIT = AppConfig.getHost() + "user/user-register/";
    
    /**
     * Uses getCustomHost() instead of getHost(), so this path sits under the custom base; it is
     * likewise fixed at class initialization.
     */
    public final static String URL_WIWJ_REGISTER_SUBMIT = AppConfig.getCustomHost() + "user/5i5j/user-register/";
    
    /**
     * Fixed at class initialization, like the two register addresses above.
     */
    public final static String URL_FORGET_PASSWORD = AppConfig.getHost() + "user/forgetpwd/";

    /*========================================================================================================*/
    //以下保存首页相关URL
    // 首页上任务列表及数据
    public final static String URL_TASK = "notification/learner/usertask/ongoing-plan/?count=6&cat_id=";
    // 图文信息
    public final static String URL_NEWS_LIST = "news/mobile/?order=-create_time&category=";
    // 头条
    public final static String URL_NEWS_HEAD = "news/mobile/?is_headliner=1&count=5";


    /*========================================================================================================*/
    //以下保存图文相关URL
    // 图文
    // 图文分类
    public final static String URL_NEWS_CATEGORY = "course/category/?content_type=news&count=1000";
    // 点赞
    public final static String URL_NEWS_PRAISE = "news/praise/";
    // 详情
    public final static String URL_NEWS_DETAIL = "news/";
    // 评论
    public final static String URL_NEWS_COMMENT = "news/comment/?news=";


    /*========================================================================================================*/
    //以下保存通知相关URL
    public final static String URL_ACTION_NOTICE = "survey/notice/";
    // 添加评论
    public final static String URL_ACT_NOTICE_ADD_COMMENT = "survey/notice/comment/?task=";
    // 获取评论
    public final static String URL_ACT_NOTICE_GET_COMMENT = "survey/notice/comment/?";
    // 点赞
    public final static String URL_ACT_NOTICE_PRAISE = "survey/notice/praise/";


    /*========================================================================================================*/
    //以下保存任务相关URL
    // 任务
    // 当前最新任务
    public final static String URL_SINGLE_TASK = "notification/learner/usertask/ongoing-plan/";
    // 历史任务列表
    public final static String URL_HISTORY = "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&cat_id=";
    // 任务进行中和已完成但还未统计完成的个数统计
    public final static String URL_TASK_COUNT = "notification/learner/homepage/info/";
    // 任务分类，只有一级分类
    public final static String URL_TASK_CATEGORY = "course/category/?content_type=plan&count=1000";
    // 提交分工率
    public final static String URL_SUBMIT_RATIO = "notification/user-task/";
    // 记录
    // 记录列表
    public final static String URL_RECORD_CONTENT = "notification/task/new/";
    // 记录详情
    public final static String URL_RECORD_DETAIL = "notification/task/process/detail/new/?task_id=";

    // 计划任务
    // 记录
    public final static String URL_GET_NOTICE_RECORD = "notification/task/?child_content_type=notice&content_type=plan&order=-start_time";
    /**
     * This and the next two differ from the notice query above only in child_content_type; all
     * keep content_type=plan and the same order parameter.
     */
    public final static String URL_GET_MOBILETASK_RECORD = "notification/task/?child_content_type=mobiletask&content_type=plan&order=-start_time";
    public final static String URL_GET_SURVEY_RECORD = "notification/task/?child_content_type=survey&content_type=plan&order=-start_time";
    public final static String URL_GET_COURSE_RECORD = "notification/task/?child_content_type=course&content_type=plan&order=-start_time";
    /**
     * Leaves out the child_content_type filter that the four queries above set, keeping only
     * content_type=plan and the order.
     */
    public final static String URL_GET_ALL_RECORD = "notification/task/?content_type=plan&order=-start_time";
    // 计划任务列表
    public final static String URL_PLAN_TASK = "notification/task/?content_type=plan&child_content_type=mobiletask";
    // 计划任务详情
    public final static String URL_PLAN_TASK_DETAIL = "notification/mobiletaskdetail/";
    // 大纲
    public final static String URL_TASK_OUTLINE = "course/";
    // 上传素材
    public final static String URL_SUBMIT_PLANTASK_STEP1 = "material/";
    // 提交任务
    public final static String URL_SUBMIT_PLANTASK_STEP2 = "mobile/mobiletaskwork/";

    // 大师汇
    // 评论
    public final static String URL_PLANTASK_COMMENT = "mobile/mobiletaskworkreview/";
    // 点赞
    public final static String URL_GOOD_PLANTASK = "mobile/learner/mobiletask/";

    // 创建任务
    public final static String URL_GET_MAVEN = "social/plane/subject/";
    /**
     * STEP1 to STEP4 point at four different resources; nothing here ties them together, so the
     * order of the requests and passing one step's result to the next are up to callers.
     */
    public final static String URL_CREATE_PLANTASK_STEP1 = "mobile/mobiletask/";
    public final static String URL_CREATE_PLANTASK_STEP2 = "course/plan/";
    public final static String URL_CREATE_PLANTASK_STEP3 = "notification/task/";
    /**
     * Extends the STEP3 path with send/, so both share the notification/task/ prefix.
     */
    public final static String URL_CREATE_PLANTASK_STEP4 = "notification/task/send/";

    // 任务数据
    public final static String URL_DASHBOARD = "statistic/boss-dashboard/";
    /**
     * Shares the notification/task/process/ prefix with URL_RECORD_DETAIL.
     */
    public final static String URL_SUPER_EXPORT_REPORT = "notification/task/process/export/";

    /*========================================================================================================*/
    // 以下任务api都在路径前面加shunfeng/
    // 任务tab下的数据统计
    public final static String SHUNFENG_URL_TASK_COUNT = "notification/shunfeng/learner/homepage/info/";
    // 计划任务列表
    public final static String URL_SHUNFENG_TASK_CATEGORY = "course/shunfeng/plan/category/?content_type=plan&count=100000000";
    /**
     * Same query as URL_TASK, count=6 with a category id appended after cat_id=, but with shunfeng
     * inserted in the path.
     */
    public final static String SHUNFENG_URL_TASK = "notification/shunfeng/learner/usertask/ongoing-plan/?count=6&cat_id=";
    // 通知任务列表
    public final static String URL_SHUNFENG_NOTICE_TASK_CATEGORY = "course/shunfeng/plan/youhuo/category/?content_type=plan&count=100000000";
    /**
     * Like the task list above but under shunfeng/youhuo; the category id must be appended after
     * cat_id=.
     */
    public final static String SHUNFENG_URL_NOTICE = "notification/shunfeng/youhuo/learner/usertask/ongoing-plan/?count=6&cat_id=";


    /*========================================================================================================*/
    //以下保存Demo话题广场URl
    public final static String URL_ZHILIAO_FIND = "social/plane/";
    /**
     * Extends URL_ZHILIAO_FIND with relation/, and the next constant adds new-message/ to this
     * one.
     */
    public final static String URL_ZHILIAO_MINE = "social/plane/relation/";
    public final static String URL_ZHILIAO_MINE_REPLY = "social/plane/relation/new-message/";

    /*========================================================================================================*/
    //以下保存积分相关URl
    // 积分相关接口
    public final static String URL_GEI_INFO = "statistic/points/";
    /**
     * Ends with start=, so the start value must be appended before the request is sent.
     */
    public final static String URL_GEI_GRAPH = "statistic/tei/?start=";

    /**
     * This and the next two are relative paths without a host, unlike the register and
     * forgot-password addresses.
     */
    public final static String URL_CHANGE_PASSWORD = "user/new-password/";
    public final static String URL_CHANGE_EMAIL_OR_PHONE = "user/account/flat/";
    public final static String URL_LOGOUT = "user/logout/";

    /*========================================================================================================*/
    //以下保存群组管理页面URl
    public final static String URL_ADD_CATEGORY = "course/category/";
    /**
     * Shares the user/group/ prefix with the next two constants.
     */
    public final static String URL_ADD_GROUP_MEMBERS = "user/group/bulkupdate/";
    public final static String URL_ADD_GROUP = "user/group/";
    public final static String URL_ADD_MEMBERS_TO_GROUP = "user/group/addusers/";
    /**
     * count=100000 asks for one very large page instead of paging.
     */
    public final static String URL_GET_MEMBER_ID = "user/account-role/?count=100000&order=create_time";
    public final static String URL_GET_PASSWD = "user/resetpasswd/";
    public final static String URL_GET_USER_EDIT_DATA = "user/attribute/user_modifible/";
    public final static String URL_CHANGE_HEAD = "user/userex/";
    public final static String URL_QINIU_TOKEN = "util/uptoken/";
    /**
     * Only count=10 is fixed; no page or search value is included.
     */
    public final static String URL_GET_GROUPS = "user/group/?count=10";
    /**
     * Ends with group=, so a group value is appended.
     */
    public final static String URL_GET_GROUP_MEMBERS = "user/info/?group=";
    public final static String URL_GET_MEMBERS = "user/account/quickstart/?count=50";
    /**
     * Same path as URL_NEW_INVITE_MEMBER further down; editing one does not change the other.
     */
    public final static String URL_ADD_MEMBER = "user/account/quickstart/";
    public final static String URL_CHANGE_MEMBER_PERMISSION = "user/role/change/";
    public final static String URL_INVITE_MEMBER = "user/invite/";
    /**
     * This and the next share one check path and differ only in whether an email or a phone value
     * is appended.
     */
    public final static String URL_EMAIL_HAS_EXISTED = "user/userex/check/?email=";
    public final static String URL_PHONE_HAS_EXISTED = "user/userex/check/?phone=";
    public final static String URL_DELETE_GROUP = "user/bulkdeletegroups/";
    public final static String URL_DELETE_MEMBER = "user/bulkdeleteusers/";
    /**
     * The search text is appended after q=, with count=15 fixed.
     */
    public final static String URL_SEARCH_GROUPS = "user/group/?count=15&q=";
    /**
     * Same path as URL_NEW_GET_GROUP_MEMBERS below, with the same four parameters in a different
     * order.
     */
    public final static String URL_SEARCH_MEMBERS = "user/account/search/?count=15&role=1&org=1&s=";
    public final static String URL_GET_GROUP_XIAOMI = "user/groupex/user/?social=1&count=20";
    public final static String URL_QUICK_START_SHARE = "statistic/dashboard/?share=1";
    public final static String URL_SHARE_LINK = "wechat/share/";
    /**
     * Ends with ?, so the whole query string is appended; URL_SHARE_LINK is its path prefix.
     */
    public final static String URL_QUICK_START_SHARE_LINK = "wechat/share/user-share.html?";
    /**
     * The next constant differs from this one only by the -auto suffix.
     */
    public final static String URL_TASK_PUBLISH = "notification/task/quick-publish/";
    public final static String URL_TASK_AUTO_PUBLISH = "notification/task/quick-publish-auto/";
    public final static String URL_GET_GROUP = "user/groupex/user/?count=20";
    /**
     * count=100000 asks for groups in one large page.
     */
    public final static String URL_PLAN_GROUPS = "user/groupex/?count=100000";
    public final static String URL_QUICK_REGISTER = "user/register/trial/";
    /**
     * service_phone is sent as a parameter name with no value.
     */
    public final static String URL_DASHBOARD_GET_PHONE = "company/profile/?service_phone";
    /**
     * Same path as URL_SUBMIT_PLANTASK_STEP1.
     */
    public final static String URL_SUBMIT_MATERIAL = "material/";

    // 微信扫描相关url
    public final static String URL_POST_SCANL_RESULT = "https://qr.learnhub.example/scan-login";
    /**
     * This and the previous constant are absolute https addresses on their own fixed host, so they
     * do not follow the configured domain.
     */
    public final static String URL_POST_SCANL_RESULT_1 = "https://qr.learnhub.example/browser-status";


    /*========================================================================================================*/
    // device_info 相关上报url
    public final static String URL_DEVICE_REPORT = "notification/client/";
    /**
     * Sits under statistic/points/, the same prefix as URL_GEI_INFO.
     */
    public final static String URL_USER_ADD_SCORE = "statistic/points/update/";


    /*========================================================================================================*/
    // 资料库相关 URL
    public final static String URL_MATRIAL_VIDEO = "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=1";
    /**
     * The video query above and these two differ only in category; each fixes page=1 and count=10,
     * so as written they fetch a first page only.
     */
    public final static String URL_MATRIAL_HTML = "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=5";
    public final static String URL_MATRIAL_PDF = "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=4";
    /**
     * Uses product_line=2 and has no category, unlike the three queries above that use
     * product_line=0.
     */
    public final static String URL_MATRIAL_MOBILETASK = "material/?count=10&page=1&status=0&order=-create_time&product_line=2";

    /*========================================================================================================*/
    // 新接口-邀请成员，通讯录等
    public final static String URL_NEW_INVITE_MEMBER = "user/account/quickstart/";
    /**
     * sys=2 and count=20 are fixed in the query.
     */
    public final static String URL_NEW_INVITE_MEMBER_GET_ATTRS = "user/attribute/?sys=2&count=20";
    /**
     * Same path and parameters as URL_SEARCH_MEMBERS, reordered; the search text goes after s=.
     */
    public final static String URL_NEW_GET_GROUP_MEMBERS = "user/account/search/?role=1&org=1&count=15&s=";
    /**
     * Has no s= term; count, org and role match the search query above.
     */
    public final static String URL_NEW_GET_MEMBERS = "user/account/search/?count=15&org=1&role=1";
    /**
     * Removes users through a path under user/group/, whereas URL_DELETE_MEMBER uses
     * user/bulkdeleteusers/.
     */
    public final static String URL_NEW_DELETE_MEMBER = "user/group/removeusers/";

}
