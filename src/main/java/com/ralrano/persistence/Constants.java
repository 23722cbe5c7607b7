/*
 * Gathers the keys and codes shared across the app: preference and extra key strings, request
 * codes, small int sets for themes, modules and media categories, and paths under external
 * storage. Nested interfaces group the keys by feature. Their fields are implicitly public static
 * final with literal values, so they are compile-time constants. Only SDCARD_DIR, the two folder
 * paths and EXAM_SURVEY_CACHE_KEY are computed. They are computed once, when Constants is first
 * initialized, which calls Environment, AppConfig and Preferences at that moment.
 */
package com.ralrano.persistence;

import android.os.Environment;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

public class Constants {
	/**
	 * These strings are key names, not stored values. A reader must use the same constant the
	 * writer used, since only the string value links the two.
	 */
	public static final String APP_VERSION_CODE = "app_version_code";
	public static final String IS_FIRST_LOGIN = "is_first_login";
	public static final String NEED_EDIT_PASSWORD = "need_change_password";//需要修改密码可忽略
	public static final String IS_FIRST_START_SUPER = "is_first_start_super";
	
	public static final String HAS_MORE_PLANTASK = "has_more_plantask";
	
	public static final String DO_TOKEN_EXPIRED = "do_token_expired";
	
	public static final String SHOW_SHORTCUT_ALERT = "show_shortcut_alert";//是否已重置快捷登陆界面

	// Encryption key
	public final static String KEY_TRIM = "YOUR_ENCRYPTION_KEY";

	
	/**
	 * These ints reuse small values: PDF equals GROUP (1) and VIDEO equals USER (0), so an int
	 * alone does not show which kind it is. The surrounding code has to make that clear.
	 */
	public static final int NONE = -1;
	public static final int USER = 0;
	public static final int GROUP = 1;
	public static final int PLANTASK = 2;
	public static final int HTML = 3;
	public static final int PDF = 1;
	public static final int VIDEO = 0;
	
	/**
	 * The request codes here are 0 to 9, 16, 17 and 18, and no two are equal. A new code that
	 * reuses one of these values could not be told apart from the existing one.
	 */
	public static final int MENU_REQUEST_CODE = 0;
	public static final int ZXING_REQUEST_CODE = 1;
	public static final int VIDEO_REQUEST_CODE = 2;
	public static final int PDF_REQUEST_CODE = 3;
	public static final int MATRIAL_REQUEST_CODE = 4;
	public static final int PLANTASK_REQUEST_CODE = 5;
	
	
	public static final int TYPE_REQUEST_CODE = 6;
	public static final int ADD_MEMBER_REQUEST_CODE = 9;
	public static final int APPEND_MEMBER_REQUEST_CODE = 16;
	
	public static final int TITLE_REQUEST_CODE = 7;
	public static final int DES_REQUEST_CODE = 8;
	public static final int PUBLISH_SUCCESS_REQUEST_CODE = 17;
	/**
	 * QA_TAB_DATA is a string key, even though it sits among the int request codes.
	 */
	public static final String QA_TAB_DATA = "qa_tab_data";
	
	public static final int QUICK_LOGIN_SUCCESS = 18;
	
	/**
	 * Read once at class initialization. getAbsolutePath gives no trailing slash, so both folders
	 * below start their suffix with one.
	 */
	public static final String SDCARD_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Public folder at the root of shared storage. It ends in a slash, so file names can be
	 * appended directly.
	 */
	public static final String GIKOO_PUBLIC_DIR = Constants.SDCARD_DIR
			+ "/RalraNo/";

	/**
	 * App-specific folder in the Android/data/<package>/files/ layout. The package part comes from
	 * AppConfig.getPackage() during class initialization, so AppConfig must be usable before
	 * Constants is first touched.
	 */
	public static final String GIKOO_PRIVATE_DIR = Constants.SDCARD_DIR
			+ "/Android/data/" + AppConfig.getPackage() + "/files/";
	
	/**
	 * Not final. It is built once, when Constants initializes, from the ue_id preference as it
	 * stands at that moment. For example, if the preference holds 42 then, the key is the prefix
	 * followed by 42. A later change of user does not update it unless code reassigns this field.
	 */
	public static String EXAM_SURVEY_CACHE_KEY = "gk_exam_or_survey_cache_" + Preferences.getString(UserInfo.UE_ID, "");

	
	/**
	 * A nested type named Intent means the simple name Intent inside Constants, and in any file
	 * that imports Constants.Intent, refers to this interface rather than android.content.Intent.
	 */
	public interface Intent {
		public static final String DATA = "data";
		public static final String DATA2 = "data2";
	}

	/**
	 * Most fields here are key names. TYPE_TEST through TYPE_QUIZ hold values instead, and
	 * LOAD_PDF is the only int in the group.
	 */
	public interface Addition {
		public static final String CLOSE_OTHER_ACTIVITY = "close_other_activity";
		public static final String TASK_ID = "task_id";
		public static final String QUESTION_ENTITY = "question_entity";
		public static final String EXAM_RESULT = "exam_result";
		public static final String EXAM_SCORE = "exam_score";
		public static final String EXAM_IF_PASSED = "exam_if_passed";
		public static final String EXAM_TIME = "exam_time";
		public static final String EXAM_TYPE = "exam_type";
		public static final String EXAM_ID = "exam_id";
		/**
		 * The string value is usertask_id, not the constant's name, so both sender and receiver
		 * must go through this constant.
		 */
		public static final String EXAM_TASK_ID = "usertask_id";
		public static final String UPDATE_SLIDER = "update_slider";
		public static final String SERVICE_ITEM = "service_item";
		public static final String LEFT_ABANDON_TIME = "left_abandon_time";
		public static final String LEFT_SPEND_TIME = "left_spend_time";
		public static final String APPLY_SYSTEM_ID = "apply_system_id";
		// 从历史浏览和收藏进入
		public static final String APPLY_FROM_HISTORY = "apply_from_history";
		public static final String VIDEO_SHARE_ENTITY = "video_share_entity";
		public static final String VIDEO_SHARE_ABLE = "video_share_able";
		public static final String TYPE_TEST = "test";
		public static final String TYPE_ANSWER = "answer";
		public static final String TYPE_SURVEY = "survey";
		public static final String TYPE_QUIZ = "quzi";
		public static final String DESCRIPTION = "description";
		// 预览去答案（考试或调研）
		public static final String PREVIEW_TOPIC_NO_ANSWER = "preview_without_answer";
		public static final String COURSE_NAME = "course_name";
		public static final String COURSE_ID = "course_id";
		public static final String PLAYEDTIME = "playedtime";
		public static final String TASK_IS_FIRE = "task_is_fire";
		/** 成绩单 课程id */
		public static final String LIVE_COURSE_ID = "live_course_id";
		/** 成绩单 根任务id */
		public static final String TASK_ROOT_ID = "task_root_id";
		/** 成绩单 是否是直播视频转化率为false所以显示成绩 */
		public static final String LIVE_COURSE_RATIO_FALSE = "live_course_ratio_false";
		/** 加载PDF */
		public static final int LOAD_PDF = 0;
	}

	public interface Settings {
		public static final String MY_ALARM_ID = "my_alarm_id";
		public static final String CAN_PUSH = "can_push";
		public static final String CAN_ALARM = "can_alarm";
		public static final String CAN_DOWNLOAD = "can_download";
		public static final String THEME_ID = "theme_id";
	}
	
	public interface News {
		public static final String NEWS_ID = "news_id";
		public static final String NEWS_RE_START = "news_re_start";
		public static final String NEWS_COMMENT_COUNT = "news_comment_count";
	}

	/**
	 * TASK_ID and TASK_IS_FIRE hold the same strings as Addition.TASK_ID and
	 * Addition.TASK_IS_FIRE, so a value stored under one can be read with the other. SERIESTITLE's
	 * value is plain title.
	 */
	public interface Video {
		public static final String USER_TASK_ID = "user_task_id";
		public static final String NOTICE_ID = "notice_id";
		public static final String CURRENT_RATIO = "current_ratio";
		public static final String VIDEO_URL = "video_url";
		public static final String SERIESTITLE = "title";
		public static final String LOCAL = "local";
		public static final String NETWORK = "network";
		public static final String PLAY_TYPE = "play_type";
		// share.json Json对象
		public static final String SHARE_ABLE = "share_able";
		// task.json Json对象
		public static final String COLLECT = "collect_json";
		// 是否加密视频
		public static final String SHOULD_ENCRYPT_VIDEO = "should_encrypt_video";
		public static final String SAVE_HISTORY_PLAY = "save_history_play";
		public static final String UPDATE_RATIO_ABLE = "update_ratio_able";
		// 纯音频服务器返回字段名
		public static final String IS_ONLY_MP3 = "only_mp3";
		// 纯音频跳转视频自动横屏参数
		public static final String BIG_COVER = "big_cover";
		/** 课程任务标志 */
        public static final String TASK_ID = "task_id";
        /** 课程顶踩点击任务标志 */
        public static final String TASK_IS_FIRE = "task_is_fire";
	}

	/** 学院管理员权限 */
	public interface UserPermisson {
		/** 课程创建权限 */
		public static final String CREAT_COURSE_PERMISSON = "creat_course_permisson";
		/** 考试设计权限 */
		public static final String CREAT_EXAM_PERMISSON = "creat_exam_permisson";
		/** 调研设计权限 */
		public static final String CREAT_SURVEY_PERMISSON = "creat_survey_permisson";
		/** 手机任务制作权限 */
		public static final String CREAT_MOBILETASK_PERMISSON = "creat_mobiletask_permisson";
		/** 公告创建权限 */
		public static final String CREAT_NOTICE_PERMISSON = "creat_notice_permisson";
		/** 轻应用创建权限 */
		public static final String CREAT_LIGHTAPP_PERMISSON = "creat_lightapp_permisson";
		/** 成员查看权限 */
		public static final String CHECK_MEMBER_PERMISSON = "check_member_permisson";
		/** 上报查看权限 */
		public static final String CHECK_REPORT_PERMISSON = "check_repord_permisson";
		/** 群组查看权限 */
		public static final String CHECK_GROUP_PERMISSON = "check_group_permisson";
		/** 个人发布权限 */
		public static final String CREAT_PERMISSON = "creat_permisson";
		/** 答疑查看权限 */
		public static final String CHECK_QUESTION_PERMISSON = "check_question_permisson";
		/** 资源查看权限 */
		public static final String CHECK_MATERIAL_PERMISSON = "check_material_permisson";
		/** 仪表盘查看权限 */
		public static final String CHECK_DASHBORD_PERMISSON = "check_dashboard_permisson";
		/** 选择机构提问权限 */
		public static final String ASK_SELECTORG_PERMISSON = "ask_selectorg_permisson";
		/** 学院管理员权限 */
		public static final String ADMIN_PERMISSON = "admin_permisson";
	}

	/**
	 * Theme ids run 0 to 2 with no gaps; a stored id outside that range matches none of them.
	 */
	public interface Theme {
		public static final int THEME_DEFAULT = 0;
		public static final int THEME_XUANZANG = 1;
		public static final int THEME_PURE = 2;
	}

	/**
	 * These are key names for the signed-in user's data. UE_ID is also read at class load to build
	 * EXAM_SURVEY_CACHE_KEY above.
	 */
	public interface UserInfo {
		public static final String U_ID = "u_id";
		public static final String NICK_NAME = "nick_name";
		public static final String REAL_NAME = "real_name";
		public static final String EMAIL = "email";
		public static final String PASSWORD = "password";
		public static final String ICON = "icon";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ROLE = "role";
		public static final String GENDER = "gender";
		public static final String PHONE = "phone";
		public static final String DEVICE_ID = "device_id";
		public static final String USERNAME = "username";
		public static final String ADMIN = "admin";
		public static final String TOKEN = "token";
		public static final String UE_ID = "ue_id";
		public static final String COMPANYFLAG = "company_flag";
		public static final String COMPANY_ID = "company_id";
		public static final String COMPANY_NAME = "company_name";
		public static final String CAN_PLAN = "can_plan";
		public static final String DOMAIN = "domain";
		public static final String RES_DOMAIN = "res_domain";
		public static final String LAST_ACCESS_TIME = "last_access_time";
		public static final String CITY = "city";
		public static final String PROVINCE = "province";
		public static final String GEI_SCORE = "gei_score_count";
		public static final String HAS_QUICKSTART = "has_quickstart";
		public static final String ROLE_ID = "role_id";
		public static final String KOOKO_ACCESS_TOKEN = "kooko_access_token";
		/**学院机构名称*/
		public static final String USER_ORG_NAME = "user_org_name";
		/** 判断印度用户 */
		public static final String USER_IS_INDIA="user_is_india";
	}

	/**
	 * Module indexes run from 0 to 7 with no gaps. Each one has an AUTH_ROLE_* key and an
	 * AUTH_COMPANY_* key in Auth, matched only by name.
	 */
	public interface Module {
		/** 任务模块 */
		public static final int MODULE_TASK = 0;
		/** 历史模块 */
		public static final int MODULE_HISTORY = 1;
		/** 资讯模块 */
		public static final int MODULE_NEWS = 2;
		/** 资料模块 */
		public static final int MODULE_ZHILIAO = 3;
		/** 缓存模块 */
		public static final int MODULE_OFFLINE = 4;
		/** 笔记模块 */
		public static final int MODULE_NOTE = 5;
		/** 在线答疑 */
		public static final int MODULE_CHAT = 6;
		/**课程管理*/
		public static final int MODULE_COURSE = 7;
		
	}
	
	/**
	 * Categories start at 1, not 0. CATEGAORY_PDF (4) differs from the top-level PDF (1), so the
	 * two sets of values cannot be mixed.
	 */
	public interface Category {
		// 不加密视频
		public static final int CATEGORY_VIDEO = 1;
		public static final int CATEGORY_AUDIO = 2;
		public static final int CATEGORY_PICTURE = 3;
		public static final int CATEGAORY_PDF = 4;
	}
	
	/**
	 * The role keys and the company keys form two parallel sets of eight, one key per Module
	 * entry, plus an id key for each set. The two config keys at the end stand apart from both
	 * sets.
	 */
	public interface Auth {
		public static final String AUTH_ROLE_ID = "auth_role_id";
		public static final String AUTH_ROLE_TASK = "auth_role_task";
		public static final String AUTH_ROLE_HISTORY = "auth_role_history";
		public static final String AUTH_ROLE_NEWS = "auth_role_news";
		public static final String AUTH_ROLE_ZHILIAO = "auth_role_zhiliao";
		public static final String AUTH_ROLE_OFFLINE = "auth_role_offline";
		public static final String AUTH_ROLE_NOTE = "auth_role_note";
		public static final String AUTH_ROLE_CHAT= "auth_role_chat";
		public static final String AUTH_ROLE_COURSE= "auth_role_course";
		
		public static final String AUTH_COMPANY_ID = "auth_company_id";
		public static final String AUTH_COMPANY_TASK = "auth_company_task";
		public static final String AUTH_COMPANY_HISTORY = "auth_company_history";
		public static final String AUTH_COMPANY_NEWS = "auth_company_news";
		public static final String AUTH_COMPANY_ZHILIAO = "auth_company_zhiliao";
		public static final String AUTH_COMPANY_OFFLINE = "auth_company_offline";
		public static final String AUTH_COMPANY_NOTE = "auth_company_note";
		public static final String AUTH_COMPANY_CHAT= "auth_company_chat";
		public static final String AUTH_COMPANY_COURSE= "auth_company_course";

		public static final String AUTH_CONFIG_VERSION = "auth_config_version";
		public static final String AUTH_CONFIG_PREF_NAME = "auth_config_pref_name";
	}
}
