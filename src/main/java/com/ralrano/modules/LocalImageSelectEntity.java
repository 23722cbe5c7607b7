/*
 * Parcelable holder for a chosen image's local path, remote address and an int thumbnail flag, so
 * it can pass between Android components through a Parcel. writeToParcel, the private Parcel
 * constructor used by CREATOR, and readFromParcel all walk the same order: local string, remote
 * string, then the int.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中图片实体
 */
public class LocalImageSelectEntity implements Parcelable {
    private String localImageUrl;
    private String remoteImageUrl;
    private int    isThumbnail;
	public LocalImageSelectEntity() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
	 * value into the wrong field.
	 */
	private LocalImageSelectEntity(Parcel in) {
		this.localImageUrl = in.readString();
		this.remoteImageUrl = in.readString();
		this.isThumbnail = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(localImageUrl);
		out.writeString(remoteImageUrl);
		out.writeInt(isThumbnail);
	}

	public static final Parcelable.Creator<LocalImageSelectEntity> CREATOR = new Parcelable.Creator<LocalImageSelectEntity>() {
		@Override
		public LocalImageSelectEntity[] newArray(int size) {
			return new LocalImageSelectEntity[size];
		}

		@Override
		public LocalImageSelectEntity createFromParcel(Parcel source) {
			LocalImageSelectEntity person = new LocalImageSelectEntity(source);
			return person;
		}

	};

	/**
	 * Repeats the constructor's read order to refill an existing instance; keep it in step with
	 * writeToParcel.
	 */
	public void readFromParcel(Parcel in) {
		this.localImageUrl = in.readString();
		this.remoteImageUrl = in.readString();
		this.isThumbnail = in.readInt();
	}

	public String getLocalImageUrl() {
		return localImageUrl;
	}

	public void setLocalImageUrl(String imageUrl) {
		this.localImageUrl = imageUrl;
	}

	public String getRemoteImageUrl() {
		return remoteImageUrl;
	}

	public void setRemoteImageUrl(String remoteImageUrl) {
		this.remoteImageUrl = remoteImageUrl;
	}

	public int getIsThumbnail() {
		return isThumbnail;
	}

	public void setIsThumbnail(int isThumbnail) {
		this.isThumbnail = isThumbnail;
	}

}
