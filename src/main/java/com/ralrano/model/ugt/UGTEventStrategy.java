/*
 * Singleton holding the click handlers for a UGTRightFragment's controls, each receiving that
 * fragment. The empty and init camera, text and audio handlers only show a short toast through the
 * fragment's activity; every other handler has an empty body. getInstance always returns the one
 * instance made in the static block, typed for UGTRightFragment.
 */
package com.ralrano.model.ugt;

import android.widget.Toast;

public class UGTEventStrategy<T extends UGTRightFragment> {
	
	/**
	 * Private, so the instance built in the static block stays the only one.
	 */
	private UGTEventStrategy() {
		
	}
	
    private static UGTEventStrategy<UGTRightFragment> instance;
    
    static {
		instance = new UGTEventStrategy<UGTRightFragment>();
	}
    
    public static UGTEventStrategy<UGTRightFragment> getInstance() {
		return instance;
	}

    public void onEmptyCameraClick(T base) {
    	// Uses base.getActivity() as the toast context, so the fragment must be attached to an
    	// activity when a toasting handler is called.
    	Toast.makeText(base.getActivity(), "图片", Toast.LENGTH_SHORT).show();
    }
    
    public void onEmptyTextClick(T base) {
    	Toast.makeText(base.getActivity(), "文本", Toast.LENGTH_SHORT).show();
    }
    
    public void onEmptyAudioClick(T base) {
    	Toast.makeText(base.getActivity(), "录音", Toast.LENGTH_SHORT).show();
    }
    
    public void onInitCameraClick(T base) {
    	Toast.makeText(base.getActivity(), "图片", Toast.LENGTH_SHORT).show();
    }

    public void onInitTextClick(T base) {
    	Toast.makeText(base.getActivity(), "文本", Toast.LENGTH_SHORT).show();
    }

    public void onInitAudioClick(T base) {
    	Toast.makeText(base.getActivity(), "录音", Toast.LENGTH_SHORT).show();
    }
	
	public void onFocusRecycleClick(T base) {
		
	}
	
	public void onFocusCropClick(T base) {
    	
    }
    
    public void onFocusCompleteClick(T base) {
    	
    }
    
    public void onCropCancelClick(T base) {
    	
    }
    
    public void onCropCompleteClick(T base) {
    	
    }
    
    public void onTextCancelClick(T base) {
    	
    }
    
    public void onTextSmallSizeChecked(T base) {
    	
    }
    
    public void onTextMiddleSizeChecked(T base) {
    	
    }
    
    public void onTextLargeSizeChecked(T base) {
    	
    }
    
    public void onAudioRecycleClick(T base) {
    	
    }
    
    public void onAudioActionClick(T base, UGTRightFragment.AudioStatus status) {
    	
    }
    
    public void onVideoRecycleClick(T base) {
    	
    }
    
    public void onVideoPlayClick(T base) {
    	
    }

}
