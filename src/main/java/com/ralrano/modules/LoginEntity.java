/*
 * Parcelable snapshot of a signed-in user, carrying identity, contact, company and session fields
 * between Android components. writeToParcel, readFromParcel and toString all list the sixteen
 * fields in one fixed order (province, ue_id, phone, u_id, account_name, icon, city, nick_name,
 * approved_status, company_id, real_name, token, role, company_name, gender, email). The private
 * Parcel constructor simply calls readFromParcel. Every String getter turns null into an empty
 * string, while int getters return the raw value, which is 0 when never set.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户登录信息实体
 */
public class LoginEntity implements Parcelable{
    private String icon;
    private String nick_name;
    private int u_id;
    private String account_name; //用户名字

	private String real_name;
	private String token;
	private String role; 
	private String company_name;
	private int gender;
	
	private String phone;
	private String email;
	
	private String city;
	private String province;
	
	private int ue_id;
	
	public String getProvince() {
		// Null becomes an empty string so callers can concatenate or compare without a null check;
		// the stored field itself stays null.
		return province == null ? "" : province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	
	public int getUe_id() {
		return ue_id;
	}
	public void setUe_id(int ue_id) {
		this.ue_id = ue_id;
	}
	
	public String getPhone() {
		return phone == null ? "" : phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public int getU_id() {
		return u_id;
	}
	public void setU_id(int u_id) {
		this.u_id = u_id;
	}
	public String getAccount_name() {
		return account_name == null ? "" : account_name;
	}
	public void setAccount_name(String account_name) {
		this.account_name = account_name;
	}
	public String getIcon() {
		return icon == null ? "" : icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getCity() {
		return city == null ? "" : city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	public String getNick_name() {
		return nick_name == null ? "" : nick_name;
	}
	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}
	/**
	 * Declared mid-class but still part of the parcel and toString order, between nick_name and
	 * real_name.
	 */
	private int approved_status;
	private int company_id;

	public int getApproved_status() {
		return approved_status;
	}
	public void setApproved_status(int approved_status) {
		this.approved_status = approved_status;
	}
	public int getCompany_id() {
		return company_id;
	}
	public void setCompany_id(int company_id) {
		this.company_id = company_id;
	}
	public String getReal_name() {
		return real_name == null ? "" : real_name;
	}
	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}
	public String getToken() {
		return token == null ? "" : token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getRole() {
		return role == null ? "" : role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getCompany_name() {
		return company_name == null ? "" : company_name;
	}
	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public String getEmail() {
		return email == null ? "" : email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public LoginEntity() {

	}

	/**
	 * Delegates to readFromParcel so the constructor and the in-place refresh cannot drift apart
	 * in field order.
	 */
	private LoginEntity(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public String toString() {
		// Appends raw fields rather than getters, so an unset String prints as null here, not as
		// an empty string; each entry ends with a comma and newline, the last one included.
		StringBuilder builder = new StringBuilder();
		builder.append("province=" + province).append(",\n");
		builder.append("ue_id=" + ue_id).append(",\n");
		builder.append("phone=" + phone).append(",\n");
		builder.append("u_id=" + u_id).append(",\n");
		builder.append("account_name=" + account_name).append(",\n");
		builder.append("icon=" + icon).append(",\n");
		builder.append("city=" + city).append(",\n");
		builder.append("nick_name=" + nick_name).append(",\n");
		builder.append("approved_status=" + approved_status).append(",\n");
		builder.append("company_id=" + company_id).append(",\n");
		builder.append("real_name=" + real_name).append(",\n");
		builder.append("token=" + token).append(",\n");
		builder.append("role=" + role).append(",\n");
		builder.append("company_name=" + company_name).append(",\n");
		builder.append("gender=" + gender).append(",\n");
		builder.append("email=" + email).append(",\n");
		
		
		return builder.toString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read types and order exactly as writeToParcel writes them: a Parcel has no field names,
	 * so swapping two reads, e.g. ue_id and u_id, silently exchanges their values, and pairing a
	 * readInt with a writeString misaligns everything after it.
	 */
	public void readFromParcel(Parcel in) {
		this.province = in.readString();
		this.ue_id = in.readInt();
		this.phone = in.readString();
		this.u_id = in.readInt();
		this.account_name = in.readString();
		this.icon = in.readString();
		this.city = in.readString();
		this.nick_name = in.readString();
		this.approved_status = in.readInt();
		this.company_id = in.readInt();
		this.real_name = in.readString();
		this.token = in.readString();
		this.role = in.readString();
		this.company_name = in.readString();
		this.gender = in.readInt();
		this.email = in.readString();
		
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// Any new field has to be added here and in readFromParcel at the same position, or the
		// fields after it will be read wrongly.
		out.writeString(this.province);
		out.writeInt(this.ue_id);
		out.writeString(this.phone);
		out.writeInt(this.u_id);
		out.writeString(this.account_name);
		out.writeString(this.icon);
		out.writeString(this.city);
		out.writeString(this.nick_name);
		out.writeInt(this.approved_status);
		out.writeInt(this.company_id);
		out.writeString(this.real_name);
		out.writeString(this.token);
		out.writeString(this.role);
		out.writeString(this.company_name);
		out.writeInt(this.gender);
		out.writeString(this.email);
		

	}

	public static final Parcelable.Creator<LoginEntity> CREATOR = new Parcelable.Creator<LoginEntity>() {
		@Override
		public LoginEntity[] newArray(int size) {
			return new LoginEntity[size];
		}

		@Override
		public LoginEntity createFromParcel(Parcel source) {
			// Builds a fresh entity through the private constructor, which fills it via
			// readFromParcel.
			LoginEntity person = new LoginEntity(source);
			return person;
		}
	};

}
