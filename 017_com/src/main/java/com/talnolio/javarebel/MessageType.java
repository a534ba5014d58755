/*
 * Fixed set of two message kinds, track and identify, each carrying a lowercase value string
 * besides its enum name and order.
 */
package com.talnolio.javarebel;

public final class MessageType extends EnumBase {
  public static final MessageType TRACK = new MessageType("TRACK", 0, "track");
  public static final MessageType IDENTIFY = new MessageType("IDENTIFY", 1, "identify");
  
  private String value;
  private MessageType(final String enumName, final int enumOrder, String value) {
    super(enumName, enumOrder);
    this.value = value;
  }

  public String getValue() {
    return value;
  }
};
