/*
 * Plain holder for one feed item: a picture string and title.
 */
package com.ralrano.modules;

/* 
 首页信息流实体
 */

public class FocusModule {
	public String android_pic;
	public String title;
}
