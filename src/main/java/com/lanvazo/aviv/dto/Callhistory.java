/*
 * Mutable record of one call: an id, start and end times, duration, call type, remote number and
 * caller name, each exposed through getters and setters that do no checking. Times and duration
 * are kept as plain strings, and duration is stored on its own rather than worked out from start
 * and end.
 */
package com.lanvazo.aviv.dto;

public class Callhistory {
    /**
     * String codes for calltype; nothing in the class checks that a stored value is one of them.
     */
    public static final String MISSED_CALL = "1";
    public static final String RECEIVED_CALL = "2";
    public static final String DIALED_CALL = "3";
    /**
     * Defaults to 0 until setId is called.
     */
    private int id;
    private String starttime;
    private String endtime;
    private String duration;
    private String calltype;
    private String remotePartyNumber;
    private String caller_name;

    public String getCalltype() {
        return calltype;
    }

    public void setCalltype(String calltype) {
        this.calltype = calltype;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getRemotePartyNumber() {
        return remotePartyNumber;
    }

    public void setRemotePartyNumber(String remotePartyNumber) {
        this.remotePartyNumber = remotePartyNumber;
    }

    public String getCaller_name() {
        return caller_name;
    }

    public void setCaller_name(String caller_name) {
        this.caller_name = caller_name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
