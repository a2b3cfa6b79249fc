/*
 * Message kinds with the integer codes stored in the TYPE column. parse maps a stored code back to
 * its constant, and any unlisted code, such as 7, gives UNKNOWN.
 */
package com.dordarel.nata.clientsmessages;

public enum ClientMessageType {

    UNKNOWN(0),
    SMS_MESSAGE_AUTO(1),
    SMS_MESSAGE_MANUAL(2),
    WHATSAPP_MESSAGE_AUTO(3),
    WHATSAPP_MESSAGE_MANUAL(4);

    private int val;

    ClientMessageType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public static ClientMessageType parse(int val) {
        for (ClientMessageType v : ClientMessageType.values()) {
            if (v.val == val) {
                return v;
            }
        }
        return UNKNOWN;
    }

}
