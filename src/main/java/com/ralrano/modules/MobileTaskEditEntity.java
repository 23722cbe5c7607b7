/*
 * Wrapper holding a single SDCardChildBean reference, null until set, with a getter and setter.
 */
package com.ralrano.modules;

public class MobileTaskEditEntity{
	private SDCardChildBean sdcardChildBean;

	public SDCardChildBean getSdcardChildBean() {
		return sdcardChildBean;
	}

	public void setSdcardChildBean(SDCardChildBean sdcardChildBean) {
		this.sdcardChildBean = sdcardChildBean;
	}
	
}
