/*
 * Carries one chat message's fields between storage and the chat lists: the other party's number,
 * the text, type and status codes, direction, seen flag, receipt id, time and contact name. Every
 * field has a getter and all but contactName a setter; no field is checked or derived here.
 */
package com.lanvazo.aviv.utils;

/**
 * One chat message, as stored in the chat database and shown in the chat lists.
 */
public class IMEvent {

	private int id;
	private String remotePartyNumber;
	private String chatContent;
	private int chatType;
	/**
	 * setIsIncoming and setIsSeen pair with the getters isIncoming() and isSeen(), which keep the
	 * flag's name without a get prefix.
	 */
	private boolean isIncoming;
	private boolean isSeen;
	private String receiptId;
	private int chatStatus;
	/**
	 * Stored as a long; where it counts milliseconds, IMUtils.getDateTime turns it into the chat
	 * date text.
	 */
	private long dateTime;
	private String contactName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRemotePartyNumber() {
		return remotePartyNumber;
	}

	public void setRemotePartyNumber(String remotePartyNumber) {
		this.remotePartyNumber = remotePartyNumber;
	}

	public String getChatContent() {
		return chatContent;
	}

	public void setChatContent(String chatContent) {
		this.chatContent = chatContent;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public boolean isIncoming() {
		return isIncoming;
	}

	public void setIsIncoming(boolean isIncoming) {
		this.isIncoming = isIncoming;
	}

	public boolean isSeen() {
		return isSeen;
	}

	public void setIsSeen(boolean isSeen) {
		this.isSeen = isSeen;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public int getChatStatus() {
		return chatStatus;
	}

	public void setChatStatus(int chatStatus) {
		this.chatStatus = chatStatus;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	public String getContactName() {
		return contactName;
	}
}
