/*
 * Holds one contact's name and every phone number found for it; the class declares only setters,
 * so nothing in the class itself reads the values back.
 */
package com.lanvazo.aviv.utils;

/**
 * A phone contact as read from the device (CommonUtils.readContacts).
 */
public class Contact {

	private String contactName;
	private String[] contactNumbers;

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactNumbers(String[] contactNumbers) {
		this.contactNumbers = contactNumbers;
	}
}
