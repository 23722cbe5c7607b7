/*
 * Parcelable triple of a material type code, an id string and a JSON string, carried whole between
 * Android components with no parsing of the JSON here. writeToParcel, the private constructor and
 * readFromParcel all use the order int, String, String.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class SuperMatrialEntity implements Parcelable{
	private int    matrialType;
	private String matrialId;
	/**
	 * Held as raw text; nothing in this class checks that it is valid JSON.
	 */
	private String matrialJson;
	
	public SuperMatrialEntity(){
    	
    }
	
	private SuperMatrialEntity(Parcel in) {
		this.matrialType = in.readInt();
		this.matrialId = in.readString();
		this.matrialJson = in.readString();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.matrialType);
		out.writeString(this.matrialId);
		out.writeString(this.matrialJson);
	}

	public static final Parcelable.Creator<SuperMatrialEntity> CREATOR = new Parcelable.Creator<SuperMatrialEntity>() {
		@Override
		public SuperMatrialEntity[] newArray(int size) {
			return new SuperMatrialEntity[size];
		}

		@Override
		public SuperMatrialEntity createFromParcel(Parcel source) {
			SuperMatrialEntity person = new SuperMatrialEntity(source);
			return person;
		}

	};

	/**
	 * Refills an existing instance; must stay in the same order as both writeToParcel and the
	 * private constructor.
	 */
	public void readFromParcel(Parcel in) {
		this.matrialType = in.readInt();
		this.matrialId = in.readString();
		this.matrialJson = in.readString();
	}
	
	public int getMatrialType() {
		return matrialType;
	}

	public void setMatrialType(int matrialType) {
		this.matrialType = matrialType;
	}

	public String getMatrialId() {
		return matrialId;
	}

	public void setMatrialId(String matrialId) {
		this.matrialId = matrialId;
	}

	public String getMatrialJson() {
		return matrialJson;
	}

	public void setMatrialJson(String matrialJson) {
		this.matrialJson = matrialJson;
	}


}
