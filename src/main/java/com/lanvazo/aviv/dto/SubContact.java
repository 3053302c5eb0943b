/*
 * Hand-written bean for one phone number of a contact, linked to its parent by mainContactId, with
 * raw and mobile number strings, a number type and two flags. It has no equals or hashCode, so two
 * instances compare by identity.
 */
package com.lanvazo.aviv.dto;

public class SubContact {

	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	/**
	 * Bean introspection reads this getter as property joy, while setIsJoy below defines a setter
	 * for property isJoy.
	 */
	public boolean isJoy() {
		return isJoy;
	}
	public void setIsJoy(boolean isJoy) {
		this.isJoy = isJoy;
	}
	/**
	 * Same pairing as isJoy: the getter maps to valid, the setter to isValid.
	 */
	public boolean isValid() {
		return isValid;
	}
	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}
	public String getMainContactId() {
		return mainContactId;
	}
	public void setMainContactId(String mainContactId) {
		this.mainContactId = mainContactId;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getNumberType() {
		return numberType;
	}
	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}
	public String getRawNumber() {
		return rawNumber;
	}
	public void setRawNumber(String rawNumber) {
		this.rawNumber = rawNumber;
	}
	public String getSubContactId() {
		return subContactId;
	}
	public void setSubContactId(String subContactId) {
		this.subContactId = subContactId;
	}
	/**
	 * Fields not set stay null, and both boolean flags default to false.
	 */
	private String countryCode;
	private boolean isJoy;
	private boolean isValid;
	private String mainContactId;
	private String mobileNumber;
	private String numberType;
	private String rawNumber;
	private String subContactId;
}
