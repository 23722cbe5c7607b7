/*
 * Serializable record of one video download, with public fields read and written directly and five
 * string constants for status values.
 */
package com.ralrano.modules;

import java.io.Serializable;

public class DownloadItem implements Serializable{

	/**
	 * Fixed so earlier serialized items keep deserializing while the fields stay compatible.
	 */
	private static final long serialVersionUID = 2176700709481331964L;
	public String fvid;
	public String videoUrl;
	public String title;
	public String status;
	public String pic;
	/**是否可以获取视频封面*/
	public boolean getPic = true; 
	
	public int retryCount=0;
	
	
	public static final String STAUTS_COMPLETE = "complete";
	public static final String STATUS_DOWNLOADING = "downloading";
	public static final String STATUS_PAUSE = "pause";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_CONNECT = "connect";
	
	public int percent;
	public long readcount;
	public long filesize;
	public long completeSize;
}
