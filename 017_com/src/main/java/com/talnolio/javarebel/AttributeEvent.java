/*
 * Event for one named attribute and its value on an AttributeHolder, built on the holder event.
 */
package com.talnolio.javarebel;

public class AttributeEvent extends AttributeHolderEvent {

  private String name;
  private Object value;

  public AttributeEvent (EventSource source, AttributeHolder req, String name, Object value) {
    super (source, req);
    this.name = name;
    this.value = value;
  }
}
