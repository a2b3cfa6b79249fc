/*
 * Holds one reminder as a bean: a public no-arg constructor plus a getter and setter for each
 * field. A package-private constructor fills every field except id. toString prints the runtime
 * class name and then each field on its own line.
 */
package com.dordarel.nata.reminder;

public class ReminderData {
    private String id;
    private String email;
    private int type;
    private long clientId;
    private String from;
    private String to;
    private String text;
    private long time;

    public ReminderData() {
    }

    /**
     * The id stays null until setId is called; type comes before email here, unlike the field
     * order.
     */
    ReminderData(int type, String email, long clientId, String from, String to, String text, long time) {
        this.type = type;
        this.email = email;
        this.clientId = clientId;
        this.from = from;
        this.to = to;
        this.text = text;
        this.time = time;
    }

    /**
     * Protected so subclasses can extend the listing. Each line reads name = 'value', so a null
     * prints as 'null' and type 2 prints as type = '2'.
     */
    protected String getFieldsFoToString() {
        return "id = '" + id + "'\n" +
                "email = '" + email + "'\n" +
                "type = '" + type + "'\n" +
                "clientId = '" + clientId + "'\n" +
                "from = '" + from + "'\n" +
                "to = '" + to + "'\n" +
                "text = '" + text + "'\n" +
                "time = '" + time + "'\n";
    }

    @Override
    public String toString() {
        // getClass() gives the runtime class, so a subclass prints its own name.
        return getClass().getSimpleName() + ":\n" + getFieldsFoToString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
