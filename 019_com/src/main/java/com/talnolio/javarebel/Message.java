/*
 * Base for outgoing messages. getProperties creates the map on its first call, lets the subclass
 * fill it through putProperty, and returns the cached map on later calls. putProperty therefore
 * works only once the map exists, as it does during addProperties.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public abstract class Message {

  private Map<String, Object> properties;

  public abstract String getUserId();

  public abstract String getEventName();

  public abstract MessageType getType();

  protected abstract void addProperties();

  public final Map<String, Object> getProperties() {
    if (properties == null) {
      properties = new HashMap<String, Object>();
      addProperties();
    }
    return properties;
  }

  protected void putProperty(String name, Object value) {
    properties.put(name, value);
  }

}
