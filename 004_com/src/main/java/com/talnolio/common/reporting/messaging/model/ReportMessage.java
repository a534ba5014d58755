/*
 * Base for report messages. Subclasses supply the id, event name and method, and fill the
 * properties through addValue.
 */
package com.talnolio.common.reporting.messaging.model;

import java.util.HashMap;
import java.util.Map;

public abstract class ReportMessage {
  public static final String EMPTY = "UNKNOWN";

  private Map<String, Object> values;

  public abstract String getId();

  public abstract String getName();

  public abstract METHOD getMethod();

  protected abstract void fillValues();

  /**
   * Builds the map once, on the first call, by running fillValues. Later calls return the same
   * map. addValue needs values to be set, which happens only here.
   */
  public final Map<String, Object> getProperties() {
    if (values == null) {
      values = new HashMap<String, Object>();
      fillValues();
    }
    return values;
  }

  protected void addValue(String key, Object value) {
    values.put(key, value);
  }

  public enum METHOD {
    TRACK("track"),
    IDENTIFY("identify");

    private String method;

    METHOD(String method) {
      this.method = method;
    }

    public String getMethod() {
      return method;
    }
  }
}
