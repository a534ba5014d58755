package com.talnolio.jrebel.conf.bus.agent;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A group of the agent's settings (name to value) whose screens are told when the whole group is
 * replaced.
 */
public class PropertyGroup extends Properties {

  private static final long serialVersionUID = 1L;

  private final transient List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }

  /**
   * Replaces all values with the other group's and tells the listeners.
   */
  public void readValuesFrom(Properties other) {
    clear();
    putAll(other);
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : listeners) {
      listener.stateChanged(event);
    }
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getProperty(name);
    return value == null ? defaultValue : Boolean.valueOf(value);
  }
}
