/*
 * Holds the application, name, property map and change set for one reload event; the change set
 * stays null until setChangeSet is called.
 */
package com.talnolio.javarebel;

import java.util.Map;

/**
 * Information related to reloading context.
 */
public class PluginContextImpl implements PluginContext {

  private final Activation application;

  private final String label;

  private final String name;

  private final Map properties;

  private ChangeSet2 changeSet;

  public PluginContextImpl(Activation application, String label, String name, Map properties) {
    this.application = application;
    this.label = label;
    this.name = name;
    this.properties = properties;
  }

  public Activation getApplication() {
    return application;
  }

  public String getName() {
    return name;
  }

  /**
   * A Long is returned as it is and a String is parsed, so "5000" gives 5000 and a non-numeric
   * string throws NumberFormatException. Any other value, or a missing key, returns defaultValue.
   */
  public long getLongProperty(String name, long defaultValue) {
    Object value = properties.get(name);
    if (value instanceof Long) {
      return ((Long) value).longValue();
    } else if (value instanceof String) {
      return Long.parseLong((String) value);
    } else {
      return defaultValue;
    }
  }

  public ChangeSet2 getChangeSet() {
    return changeSet;
  }

  public void setChangeSet(ChangeSet2 changeSet) {
    this.changeSet = changeSet;
  }

}
