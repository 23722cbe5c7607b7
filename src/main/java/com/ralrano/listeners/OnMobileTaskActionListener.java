/*
 * Callbacks for task-edit media actions: picture picks arrive as a list of entities, while video,
 * camera and pure-color picks arrive as one entity. Crops arrive as a path, and audio recording
 * signals start, completion or error without data.
 */
package com.ralrano.listeners;

import com.ralrano.modules.MobileTaskEditEntity;

import java.util.List;

public interface OnMobileTaskActionListener {
    public void onPictureChooseCallback(List<MobileTaskEditEntity> taskEntities);
    public void onVideoCallback(MobileTaskEditEntity taskEntity);
    public void onRecordAudioStart();
    public void onRecordAudioCompleted();
    public void onRecordAudioError();
    public void onCameraCallback(MobileTaskEditEntity taskEntity);
    public void onPictureCropCallback(String cropPath);
    public void onTransparentClickListener();
    public void onPureColorChooseCallback(MobileTaskEditEntity taskEntity);
}
