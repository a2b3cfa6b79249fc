/*
 * Serializable envelope that carries a title and a list of ManualMessageContent in an Intent
 * bundle to ManualMessagesActivity, which reads it under MESSAGE_LIST_KEY.
 */
package com.dordarel.nata.manualmessages;

import java.io.Serializable;
import java.util.ArrayList;

public class ManualMessagesData implements Serializable {

    private String title;
    private ArrayList<ManualMessageContent> messageContentList;

    /**
     * Wraps a single message in a new one-element list.
     */
    public ManualMessagesData(String title, ManualMessageContent manualMessageContent) {
        this.title = title;
        messageContentList = new ArrayList<>();
        messageContentList.add(manualMessageContent);
    }

    public ManualMessagesData(String title, ArrayList<ManualMessageContent> manualMessageContentList) {
        this.title = title;
        // Keeps the caller's list itself, not a copy.
        messageContentList = manualMessageContentList;
    }

    /**
     * Package-private, so only this package reads the list.
     */
    ArrayList<ManualMessageContent> getMessageContentList() {
        return messageContentList;
    }

    public String getTitle() {
        return title;
    }

}
