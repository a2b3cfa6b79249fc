/*
 * Serializable value describing one prepared message: the client it is for, the phone number to
 * send to, the text shown in the list row, the message body, and whether the row text is
 * right-to-left. The constructor sets every field and there are no setters.
 */
package com.dordarel.nata.manualmessages;

import java.io.Serializable;

/**
 * Implements Serializable because instances travel inside ManualMessagesData through an Intent
 * bundle.
 */
public class ManualMessageContent implements Serializable {

    private long clientId;
    private String phoneNumber;
    private String display;
    private String content;
    private boolean rtl;

    public ManualMessageContent(long clientId, String phoneNumber, String display, String content, boolean rtl) {
        this.clientId = clientId;
        this.phoneNumber = phoneNumber;
        this.display = display;
        this.content = content;
        this.rtl = rtl;
    }

    public long getClientId() {
        return clientId;
    }

    public String getContent() {
        return content;
    }

    public String getDisplay() {
        return display;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isRTL() {
        return rtl;
    }

}
