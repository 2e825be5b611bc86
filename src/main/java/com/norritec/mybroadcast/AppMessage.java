package com.norritec.mybroadcast;

/**
 * A message sent inside the app by AppMessageSender, e.g. type "REFRESH" with name "CHAT".
 * Both fields are never null: they start empty and null is stored as empty.
 */
public class AppMessage {

    private String type = "";
    private String name = "";

    public AppMessage() {
    }

    public void setType(String type) {
        this.type = type == null ? "" : type;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }
}
