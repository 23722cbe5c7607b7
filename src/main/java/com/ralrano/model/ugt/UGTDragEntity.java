/*
 * Serializable holder for a single UGTRightFragment, the item type listed and reordered by
 * UGTDragAdapter.
 */
package com.ralrano.model.ugt;

import java.io.Serializable;

public class UGTDragEntity implements Serializable {
	private static final long serialVersionUID = -224093797916108817L;
	
	private UGTRightFragment fragment;

	public UGTRightFragment getFragment() {
		return fragment;
	}

	public void setFragment(UGTRightFragment fragment) {
		this.fragment = fragment;
	}
	
}
