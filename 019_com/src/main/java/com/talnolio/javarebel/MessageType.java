/*
 * Each constant's value is the path segment that SegmentMessageSender appends to its API URL.
 */
package com.talnolio.javarebel;

public enum MessageType {
    TRACK("track"), IDENTIFY("identify");

    private String value;

    private MessageType(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
