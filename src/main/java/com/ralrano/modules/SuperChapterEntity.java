/*
 * Parcelable description of one chapter entry: material id, type code, URL, title and an int
 * submit flag, passed between Android components through a Parcel. The private Parcel constructor,
 * readFromParcel and writeToParcel share one field order, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 目录实体
 */


public class SuperChapterEntity implements Parcelable{
		
	private String matrialId;
	private int chapterType;
	private String chapterUrl;
	private String chapterTitle;
	/**
	 * An int rather than a boolean, so it crosses the Parcel with writeInt and readInt; unset, it
	 * reads 0.
	 */
	private int shouldSubmit;
	
	public SuperChapterEntity(){
		
	}
	
	/**
	 * Reads String, int, String, String, int in that order to mirror writeToParcel; a shifted read
	 * would, for example, put chapterUrl into chapterTitle.
	 */
	private SuperChapterEntity(Parcel in){
		this.matrialId = in.readString();
		this.chapterType = in.readInt();
		this.chapterUrl = in.readString();
		this.chapterTitle = in.readString();
		this.shouldSubmit = in.readInt();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.matrialId);
		out.writeInt(this.chapterType);
		out.writeString(this.chapterUrl);
		out.writeString(this.chapterTitle);
		out.writeInt(this.shouldSubmit);
	}
	
	/**
	 * Duplicates the constructor's reads to refill an existing object, so any field change must be
	 * made in three places.
	 */
	public void readFromParcel(Parcel in) {
		this.matrialId = in.readString();
		this.chapterType = in.readInt();
		this.chapterUrl = in.readString();
		this.chapterTitle = in.readString();
		this.shouldSubmit = in.readInt();
	}
	
	public static final Parcelable.Creator<SuperChapterEntity> CREATOR = new Parcelable.Creator<SuperChapterEntity>() {
		@Override
		public SuperChapterEntity[] newArray(int size) {
			return new SuperChapterEntity[size];
		}

		@Override
		public SuperChapterEntity createFromParcel(Parcel source) {
			SuperChapterEntity person = new SuperChapterEntity(source);
			return person;
		}

	};
	public int getChapterType() {
		return chapterType;
	}

	public void setChapterType(int chapterType) {
		this.chapterType = chapterType;
	}

	public String getChapterUrl() {
		return chapterUrl;
	}

	public void setChapterUrl(String chapterUrl) {
		this.chapterUrl = chapterUrl;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public String getMatrialId() {
		return matrialId;
	}

	public void setMatrialId(String matrialId) {
		this.matrialId = matrialId;
	}

	public int getShouldSubmit() {
		return shouldSubmit;
	}

	public void setShouldSubmit(int shouldSubmit) {
		this.shouldSubmit = shouldSubmit;
	}
	
	

}
