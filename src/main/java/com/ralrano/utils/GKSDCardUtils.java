/*
 * Reports whether external storage is mounted and has more than a fixed number of free megabytes.
 * The result comes either as one of three status codes or as a boolean.
 */
package com.ralrano.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class GKSDCardUtils {
	public static final int AVAILABLE = 0;
	public static final int NO_FREE_SIZE = 1;
	public static final int NO_EXIST_OR_READONLY = 2;
	
	// 最少几兆
    private static final long LIMIT_SIZE = 10;
    
    public static int checkSDCard(){
    	if(isSDCardExist()){
    		// Mount state is checked first, so the free-space query only runs against mounted
    		// storage.
    		if(hasFreeSize()){
    			return AVAILABLE;
    		}
    		return NO_FREE_SIZE;
    	}
    	
    	return NO_EXIST_OR_READONLY;
    }

    public static boolean isSDCardAvailable(){
    	return isSDCardExist() && hasFreeSize();
    }
    
    /**
     * 判断SD卡是否被挂载
     * 
     * @return
     */
    private static boolean isSDCardExist() {
        /**
         * 判断SDcard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
         */
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        return sdCardExist;
    }

    public static boolean hasFreeSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize(); // 获取单个数据块的大小(Byte)
        long freeBlocks = sf.getAvailableBlocks(); // 空闲的数据块的数量
        // Integer division truncates bytes to whole megabytes. So 10.9 MB counts as 10 and fails
        // the strict greater-than test, and at least 11 MB is needed to pass.
        long availableSpare = (freeBlocks * blockSize) / 1024 / 1024;
        if (availableSpare > LIMIT_SIZE) {
            return true;
        }
        return false;
    }

}
