/*
 * Mutable bean holding one contact's name, photo URL, primary number, identifier and two boolean
 * flags, each read and written through a plain getter and setter that does no checking.
 */
package com.lanvazo.aviv.dto;

public class AllContacts {

    private String contactName;
    private String photo_url;
    /**
     * Starts false until setHaveJoy is called; its getter is isHaveJoy.
     */
    private boolean haveJoy;
    private String primaryNumber;
    private String contactId;
    private boolean isFav;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public boolean isHaveJoy() {
        return haveJoy;
    }

    public void setHaveJoy(boolean haveJoy) {
        this.haveJoy = haveJoy;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public boolean isFav() {
        return isFav;
    }

    /**
     * Writes the isFav field that isFav() returns; like haveJoy, it starts false.
     */
    public void setIsFav(boolean favStatus) {
        isFav = favStatus;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }
}
