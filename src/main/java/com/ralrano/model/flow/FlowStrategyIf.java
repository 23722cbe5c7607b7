/*
 * Declares one check: whether the launch splash image should appear.
 */
package com.ralrano.model.flow;

public interface FlowStrategyIf {

	/** 
	 * 是否需要显示启动页面 
	 */
	public boolean ifShowBootImage();
	
}
