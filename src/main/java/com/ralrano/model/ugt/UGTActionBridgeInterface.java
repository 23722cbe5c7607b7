/*
 * Two callbacks hand a UGTRightFragment or a Bitmap to the implementing host.
 */
package com.ralrano.model.ugt;

import android.graphics.Bitmap;

public interface UGTActionBridgeInterface {
	
    public void bridgeFragmentShow(UGTRightFragment fragment);
	
	public void bridgeImageShow(Bitmap bitmap);
	
}
