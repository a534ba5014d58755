/*
 * Source event that pairs a key with a value of any type for a resource context; it has no
 * setters, so both stay as constructed.
 */
package com.talnolio.javarebel;

public class NamedValue2 extends SourceEvent {

  private String key;
  private Object value;

  public NamedValue2(ResourceContext context, String key, Object value) {
    super(context);
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

}
