/*
 * Parcelable triple of a member type code, an id string and a JSON string, moved as one object
 * between Android components. The private constructor used by CREATOR and readFromParcel both read
 * int, String, String, matching writeToParcel's write order.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class SuperMemberEntity implements Parcelable {
    private int memberType;
	private String memberId;
	/**
	 * Stored and parcelled as plain text; this class never parses it.
	 */
	private String memberJson;
	
	public SuperMemberEntity(){
    	
    }
	
	private SuperMemberEntity(Parcel in) {
		this.memberType = in.readInt();
		this.memberId = in.readString();
		this.memberJson = in.readString();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.memberType);
		out.writeString(this.memberId);
		out.writeString(this.memberJson);
	}

	public static final Parcelable.Creator<SuperMemberEntity> CREATOR = new Parcelable.Creator<SuperMemberEntity>() {
		@Override
		public SuperMemberEntity[] newArray(int size) {
			return new SuperMemberEntity[size];
		}

		@Override
		public SuperMemberEntity createFromParcel(Parcel source) {
			SuperMemberEntity person = new SuperMemberEntity(source);
			return person;
		}

	};

	/**
	 * Refreshes an existing object from a Parcel; a change to field order here has to be repeated
	 * in writeToParcel and the constructor.
	 */
	public void readFromParcel(Parcel in) {
		this.memberType = in.readInt();
		this.memberId = in.readString();
		this.memberJson = in.readString();
	}
	
	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberJson() {
		return memberJson;
	}

	public void setMemberJson(String memberJson) {
		this.memberJson = memberJson;
	}

}
