/*
 * Describes one local image or video file with its folder, paths and an optional description. It
 * is written to and read from a Parcel field by field, so lists of these can travel in Intent
 * extras between screens.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地图片/视频文件实体. Parcelable so selections can be passed between screens
 * ("selected_media", "video").
 */
public class SDCardChildBean implements Parcelable {
    /**
     * 0 is an image, 1 is a video.
     */
    private int type;
    /**
     * Only the directory name, not the full path; SDCardGroupBean groups files by this same value.
     */
    private String folder; // parent directory name
    private String realPath;
    /**
     * Null for images.
     */
    private String thumbPath; // saved video frame
    private String audioPath;
    private String description;

    /**
     * The public no-argument constructor lets callers build a bean field by field through its
     * setters.
     */
    public SDCardChildBean() {
    }

    /**
     * Read order must mirror writeToParcel.
     */
    private SDCardChildBean(Parcel in) {
        // Each read must match the write at the same position: type first, then the five strings.
        this.type = in.readInt();
        this.folder = in.readString();
        this.realPath = in.readString();
        this.thumbPath = in.readString();
        this.audioPath = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null, so unset paths survive the round trip as null.
        out.writeInt(type);
        out.writeString(folder);
        out.writeString(realPath);
        out.writeString(thumbPath);
        out.writeString(audioPath);
        out.writeString(description);
    }

    /**
     * Android finds the unparceling factory through this public static field, which must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<SDCardChildBean> CREATOR = new Parcelable.Creator<SDCardChildBean>() {
        @Override
        public SDCardChildBean[] newArray(int size) {
            // The array slots start as null; the framework fills them afterwards.
            return new SDCardChildBean[size];
        }

        @Override
        public SDCardChildBean createFromParcel(Parcel source) {
            return new SDCardChildBean(source);
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
