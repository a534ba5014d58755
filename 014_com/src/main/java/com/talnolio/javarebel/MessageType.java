/*
 * Two message kinds. Each carries the lowercase string that SegmentMessageSender adds to its API
 * URL as the endpoint path.
 */
package com.talnolio.javarebel;

public enum MessageType {
  TRACK("track"), 
  IDENTIFY("identify");
  
  private String value;
  
  MessageType(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }
}
