/*
 * Immutable outcome of one SMS send attempt. The one-argument constructor records a failure with
 * its reason and a message count of 0. The two-argument constructor records a success with the
 * response text and the reported message count.
 */
package com.dordarel.nata.broadcastreceiver;

public class NataSmsSendStatus {
    private final boolean isSent;
    private final String status;
    private final int messageCount;

    NataSmsSendStatus(String status) {
        this.isSent = false;
        this.status = status;
        this.messageCount = 0;
    }

    NataSmsSendStatus(String status, int messageCount) {
        this.isSent = true;
        this.status = status;
        this.messageCount = messageCount;
    }

    @Override
    public String toString() {
        return (isSent ? "SMS Sent" : "SMS NOT Sent") + ": " + status;
    }

    int getMessageCount() { return messageCount; }

    boolean isSent() { return isSent; }

    public String getStatus() {
        return status;
    }
}
