/*
 * Opens and versions the cache file named in CacheConfig. Each CREATE_*_SQL string is built once
 * from those constants. onCreate runs all eight statements on a new file, and onUpgrade drops the
 * same eight tables and then calls onCreate, so a version change empties the cache instead of
 * migrating it. SQLiteOpenHelper picks which callback runs by comparing the version stored in the
 * file with CacheConfig.CACHE_DATABASE_VERSION when a database is first obtained from this helper.
 */
package com.ralrano.persistence;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库操作类
 *
 */
public class CacheDB extends SQLiteOpenHelper {

    private static final String TAG = "CacheDB";
    
    //创建表语句
    private static final String CREATE_T_SQL = "CREATE TABLE IF NOT EXISTS " +		
            CacheConfig.T_TABLE_NAME + "(" +
    CacheConfig.T_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.T_ACCOUNT_NAME + " TEXT," +
    CacheConfig.T_CATEGORY_AUTO +" TEXT," +
    CacheConfig.T_CATEGORY_CUSTOM + " TEXT," +
    CacheConfig.T_ID + " TEXT," +
    CacheConfig.T_TASK + " TEXT," +
    CacheConfig.T_TITLE + " TEXT," +
    CacheConfig.T_TYPE + " TEXT," +
    CacheConfig.T_URGENCY + " TEXT," +
    CacheConfig.T_STATUS + " TEXT," +
    CacheConfig.T_RATIO + " TEXT," +
    CacheConfig.T_CATEGORY + " TEXT," +
    CacheConfig.T_PLAN_SETTOP + " TEXT," +
    CacheConfig.T_LAST_UPDATE_TIME + " TEXT," +
    CacheConfig.T_CREATE_TIME + " TEXT," +
    CacheConfig.T_EXPIRED_TIME + " TEXT," +
    CacheConfig.T_RELEASE_TIME + " TEXT," +
    CacheConfig.T_PLAN_TYPE + " TEXT," +
    CacheConfig.T_ORDER_CONTROL + " TEXT," +
    CacheConfig.T_INVALID + " TEXT," +	
    CacheConfig.T_CONTENT + " BLOB," +
    CacheConfig.T_DEPENDS + " BLOB);";
    
    /**
     * Column order in these statements need not follow CacheConfig; only the names must match the
     * ones used when rows are read and written.
     */
    private static final String CREATE_D_SQL = "CREATE TABLE IF NOT EXISTS " +	
    CacheConfig.D_TABLE_NAME + "(" +
    CacheConfig.D_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.D_TASK_ID + " TEXT," +
    CacheConfig.D_COURSE_ID + " TEXT," +
    CacheConfig.D_ACCOUNT_NAME + " TEXT," +
    CacheConfig.D_JSON + " BLOB);";
    
    /**
     * r_table copies t_table's columns and adds search_key. It lacks category_auto,
     * category_custom, plan_type and depends, so code that copies rows between the two tables must
     * leave those out.
     */
    private static final String CREATE_R_SQL = "CREATE TABLE IF NOT EXISTS " +	
    CacheConfig.R_TABLE_NAME + "(" +
    CacheConfig.R_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.R_ACCOUNT_NAME + " TEXT," +
    CacheConfig.R_SEARCH_KEY + " TEXT," +
    CacheConfig.R_ID + " TEXT," +
    CacheConfig.R_TASK + " TEXT," +
    CacheConfig.R_TITLE + " TEXT," +
    CacheConfig.R_TYPE + " TEXT," +
    CacheConfig.R_URGENCY + " TEXT," +
    CacheConfig.R_STATUS + " TEXT," +
    CacheConfig.R_RATIO + " TEXT," +
    CacheConfig.R_CATEGORY + " TEXT," +
    CacheConfig.R_PLAN_SETTOP + " TEXT," +
    CacheConfig.R_LAST_UPDATE_TIME + " TEXT," +
    CacheConfig.R_CREATE_TIME + " TEXT," +
    CacheConfig.R_EXPIRED_TIME + " TEXT," +
    CacheConfig.R_ORDER_CONTROL + " TEXT," +
    CacheConfig.R_RELEASE_TIME + " TEXT," +	
    CacheConfig.R_INVALID + " TEXT," +		
    CacheConfig.R_CONTENT + " BLOB);";
    
    /**
     * n_table has no key besides account_name, so its rows can be picked out only by account.
     */
    private static final String CREATE_N_SQL = "CREATE TABLE IF NOT EXISTS " +		
    CacheConfig.N_TABLE_NAME + "(" +
    CacheConfig.N_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.N_ACCOUNT_NAME + " TEXT," +
    CacheConfig.N_JSON + " BLOB);";

    /**
     * Like n_table, but with an id column, so its rows can be picked out by account and id.
     */
    private static final String CREATE_ND_SQL = "CREATE TABLE IF NOT EXISTS " +	
    CacheConfig.ND_TABLE_NAME + "(" +
    CacheConfig.ND_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.ND_ID + " TEXT," +	
    CacheConfig.ND_ACCOUNT_NAME + " TEXT," +	
    CacheConfig.ND_JSON + " BLOB);";	

    /**
     * u_table rows carry no account, only an id and a JSON blob.
     */
    private static final String CREATE_U_SQL = "CREATE TABLE IF NOT EXISTS " +		
    CacheConfig.U_TABLE_NAME + "(" +
    CacheConfig.U_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.U_ID + " TEXT," +
    CacheConfig.U_JSON + " BLOB);";
    
    /**
     * These columns match ExamCacheModel's fields. The long save time goes into a TEXT column, so
     * SQLite stores it as text.
     */
    private static final String CREATE_E_SQL = "CREATE TABLE IF NOT EXISTS " +		
    CacheConfig.E_TABLE_NAME + "(" +
    CacheConfig.E_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    CacheConfig.E_SAVE_TIME + " TEXT," +
    CacheConfig.E_RESULT_ID + " TEXT," +
    CacheConfig.E_EXAM_TYPE + " TEXT," +
    CacheConfig.E_CONTENT + " BLOB);";
    
    /** 创建历史浏览/收藏 表 */
    private static final String CREATE_HISTORY_FAVORITE_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.HISTORY_FAVORITE_TABLE
            + "("
            + CacheConfig.HISTORY_FAVORITE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CacheConfig.HISTORY_FAVORITE_UE_ID
            + " TEXT,"
            + CacheConfig.HISTORY_FAVORITE_TASK
            + " TEXT,"
            + CacheConfig.HISTORY_FAVORITE_JSON
            + " BLOB);";
    
    /**
     * The file is not opened here. SQLiteOpenHelper opens it, and runs onCreate or onUpgrade, on
     * the first getReadableDatabase or getWritableDatabase call. Passing null as the factory gives
     * default cursors.
     */
    public CacheDB(Context context) {
        super(context, CacheConfig.CACHE_DATABASE_NAME, null, CacheConfig.CACHE_DATABASE_VERSION);
    }

    /**
     * IF NOT EXISTS in every statement lets onUpgrade call this method again after its drops
     * without raising a "table already exists" error, even for a table whose drop did not run.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All eight statements share one try block. If one throws SQLException, the statements
        // after it are skipped, the trace is printed, and onCreate returns normally, so the tables
        // after it are not created.
        try{
            db.execSQL(CREATE_T_SQL);
            db.execSQL(CREATE_D_SQL);
            db.execSQL(CREATE_R_SQL);
            db.execSQL(CREATE_N_SQL);
            db.execSQL(CREATE_ND_SQL);
            db.execSQL(CREATE_U_SQL);
            db.execSQL(CREATE_E_SQL);
            db.execSQL(CREATE_HISTORY_FAVORITE_SQL);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Cache Database has created.");
    }

    /**
     * oldVersion and newVersion are ignored. Every upgrade drops all eight tables and rebuilds
     * them empty. For example, a device at version 10 that opens with version 11 loses all of its
     * cached rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //删除旧版本
        try{
            // The drops run in the same order as the creates. IF EXISTS lets a table that was
            // never created be skipped without error. As in onCreate, one failure skips the
            // remaining drops.
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.T_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.D_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.R_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.N_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.ND_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.U_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.E_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.HISTORY_FAVORITE_TABLE);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Cache Database has been droped.");

        //重建表
        onCreate(db);
    }

}
