/*
 * Holds the SQLite file name, the schema version and every cache table and column name as string
 * constants, which CacheDB joins into its CREATE and DROP statements. Each name here must
 * therefore match the schema built there. Every table is keyed by an autoincrement _id. Five of
 * the eight tables also carry an account_name column, so rows for several accounts can share one
 * file.
 */
package com.ralrano.persistence;

/**
 * 数据库相关字段和表名定义
 *
 */
public class CacheConfig {
	
	//数据库名
	public static final String CACHE_DATABASE_NAME = "gikoo_cache.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call CacheDB.onUpgrade on the next open, which
	 * drops and recreates every table below. Because the CREATE statements use IF NOT EXISTS, an
	 * existing install never gets a new or renamed column unless this number changes.
	 */
	public static final int CACHE_DATABASE_VERSION = 11;

	//t_table表相关字段
	public static final String T_TABLE_NAME = "t_table";
	/**
	 * SQLite fills _id itself; the separate id column holds the item's own identifier as TEXT with
	 * no unique constraint, so the same id can appear in several rows.
	 */
	public static final String T_AUTO_ID = "_id";
	public static final String T_ACCOUNT_NAME = "account_name"; //帐号
	public static final String T_CATEGORY_AUTO = "category_auto"; //系统分类
	public static final String T_CATEGORY_CUSTOM = "category_custom"; //本地分类
	public static final String T_CATEGORY = "category"; //任务版块
	public static final String T_ID = "id";//任务栏目ID
	public static final String T_TASK = "task";//任务模块
	public static final String T_TITLE = "title";//栏目名称
	public static final String T_TYPE = "type"; //栏目类型
	public static final String T_PLAN_SETTOP = "plan_settop";//计划置顶
	public static final String T_PLAN_TYPE = "plan_type";//计划展现类型
	public static final String T_URGENCY = "urgency";//置顶
	public static final String T_STATUS = "status";//状态
	public static final String T_RATIO = "ratio";//已学习比例
	public static final String T_LAST_UPDATE_TIME = "last_update_time";//更新时间
	public static final String T_CREATE_TIME = "create_time";//创建时间
	public static final String T_EXPIRED_TIME = "expired_time";//到期时间
	public static final String T_RELEASE_TIME = "release_time";//发布时间
	public static final String T_ORDER_CONTROL = "order_control";//顺序查看
	public static final String T_INVALID = "invalid";//是否有效
	/**
	 * content and depends are the only BLOB columns in t_table; the rest, including the times and
	 * ratio, are TEXT, so SQLite compares and sorts them as strings.
	 */
	public static final String T_CONTENT = "content";//内容	
	public static final String T_DEPENDS = "depends";//依赖
	
	//d_table表相关字段
	public static final String D_TABLE_NAME = "d_table";
	public static final String D_AUTO_ID = "_id";
	public static final String D_ACCOUNT_NAME = "account_name"; //帐号
	/**
	 * The task id is stored in a column named plain id, the same name T_ID and R_ID use in their
	 * own tables.
	 */
	public static final String D_TASK_ID = "id";
	public static final String D_COURSE_ID = "course_id";
	public static final String D_JSON = "json";
	
	//r_table表相关字段
	public static final String R_TABLE_NAME = "r_table";
	public static final String R_AUTO_ID = "_id";
	public static final String R_ACCOUNT_NAME = "account_name"; //帐号
	public static final String R_SEARCH_KEY = "search_key";//搜索的关键字或标签或指定分类的标识
	public static final String R_ID = "id";//任务ID
	public static final String R_TASK = "task";//任务模块
	public static final String R_TITLE = "title";//栏目名称
	public static final String R_TYPE = "type";//栏目类型
	public static final String R_URGENCY = "urgency";//状态
	public static final String R_STATUS = "status";//已加入还是克加入状态
	public static final String R_RATIO = "ratio";//已学习比例
	public static final String R_CATEGORY = "category";//类型
	public static final String R_PLAN_SETTOP = "plan_settop";//计划置顶
	public static final String R_LAST_UPDATE_TIME = "last_update_time";//更新时间
	public static final String R_CREATE_TIME = "create_time";//创建时间
	public static final String R_EXPIRED_TIME = "expired_time";//到期时间
	public static final String R_RELEASE_TIME = "release_time";//发布时间
	public static final String R_ORDER_CONTROL = "order_control";//顺序查看
	public static final String R_INVALID = "invalid";//是否有效
	public static final String R_CONTENT = "content";//内容
	
	//n_table表相关字段
	public static final String N_TABLE_NAME = "n_table";
	public static final String N_AUTO_ID = "_id";
	public static final String N_ACCOUNT_NAME = "account_name"; //帐号
	public static final String N_JSON = "json";	
	
	//nd_table表相关字段
	public static final String ND_TABLE_NAME = "nd_table";
	public static final String ND_AUTO_ID = "_id";
	public static final String ND_ACCOUNT_NAME = "account_name"; //帐号
	public static final String ND_ID = "id";
	public static final String ND_JSON = "json";
	
	//u_table表相关字段
	public static final String U_TABLE_NAME = "u_table";
	public static final String U_AUTO_ID = "_id";
	/**
	 * u_table has neither an account_name nor a ue_id column, so its rows can be told apart only
	 * by id.
	 */
	public static final String U_ID = "id";
	public static final String U_JSON = "json";
	
	//e_table表相关字段
	public static final String E_TABLE_NAME = "e_table";
	public static final String E_AUTO_ID = "_id";
	/**
	 * save_time is a TEXT column, although ExamCacheModel keeps the save time as a long.
	 */
	public static final String E_SAVE_TIME = "save_time";
	public static final String E_RESULT_ID = "result_id";
	public static final String E_EXAM_TYPE = "exam_type";
	public static final String E_CONTENT = "content";
	
	//历史浏览/收藏
	public static final String HISTORY_FAVORITE_TABLE = "history_favorite_table";
	/**
	 * This table is keyed by ue_id rather than account_name.
	 */
	public static final String HISTORY_FAVORITE_UE_ID = "ue_id";// 浏览属主id
	// 任务类型
	public static final String HISTORY_FAVORITE_TASK = "task"; 
	public static final String HISTORY_FAVORITE_JSON = "json";
	public static final String HISTORY_FAVORITE_ID = "_id";
}
