package org.zeroturnaround.jrebel.client.config;

/**
 * The agent log levels that the IDE settings offer, stored as the rebel.log property.
 */
public enum LogLevel {
  OFF("false"), DEBUG("true"), TRACE("trace");

  public final String propertyValue;

  LogLevel(String propertyValue) {
    this.propertyValue = propertyValue;
  }

  /**
   * "trace" gives TRACE, "true" or "debug" DEBUG, anything else (null included) OFF.
   */
  public static LogLevel fromPropertyValue(String value) {
    if (value == null) {
      return OFF;
    }
    String v = value.trim();
    if (TRACE.propertyValue.equalsIgnoreCase(v)) {
      return TRACE;
    }
    if (DEBUG.propertyValue.equalsIgnoreCase(v) || "debug".equalsIgnoreCase(v)) {
      return DEBUG;
    }
    return OFF;
  }
}
