/*
 * Holds one media item as a Serializable so it can travel in an intent or bundle, with MEDIA_INFO
 * usable as the key. Type tells an image from a video, and the entry carries its main path, an
 * optional video thumbnail and an audio path with duration.
 */
package com.ralrano.model.ugt;

import java.io.Serializable;

public class UGTMediaInfo implements Serializable {
	
	public static final String MEDIA_INFO = "ugt_media_info";
	/**
	 * Values meant for the type field, though setType accepts any int.
	 */
	public static final int IMAGE = 0;
	public static final int VIDEO = 1;
	/**序列化版本号**/
	private static final long serialVersionUID = -1766068931734461063L;
	
	private int type;
	private String imageOrVideoPath;
	private String videoThumbPath;
	private String audioPath;
	private int audioDuration;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getImageOrVideoPath() {
		return imageOrVideoPath;
	}
	public void setImageOrVideoPath(String imageOrVideoPath) {
		this.imageOrVideoPath = imageOrVideoPath;
	}
	public String getVideoThumbPath() {
		return videoThumbPath;
	}
	public void setVideoThumbPath(String videoThumbPath) {
		this.videoThumbPath = videoThumbPath;
	}
	public String getAudioPath() {
		return audioPath;
	}
	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}
	public int getAudioDuration() {
		return audioDuration;
	}
	public void setAudioDuration(int audioDuration) {
		this.audioDuration = audioDuration;
	}

}
