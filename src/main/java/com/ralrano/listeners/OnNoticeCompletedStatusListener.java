/*
 * Callback receiving an array of parsed notices when notice data changes.
 */
package com.ralrano.listeners;

import com.ralrano.utils.JSONParser;

public interface OnNoticeCompletedStatusListener {
	
	void onNoticeDataChanged(JSONParser.Notice[] notices);
}
