/*
 * Holds named values in a local map that is created on the first write, and answers lookups from
 * that map first and then from a parent Parameters. A lookup returns null when neither has the
 * name. The typed getters build on getParameter and cast whatever it finds, using the caller's
 * default only when the lookup gives null. Reads and writes of the map and the parent are
 * synchronized on the instance.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.apache.commons.logging.Log;
import com.talnolio.bundled.org.apache.commons.logging.LogFactory;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Parameters stored locally that fall back to a parent parameter set for
 * names without a local value.
 */
public class ChainedParameters implements Parameters, Serializable, Cloneable {
  private static final Log log = LogFactory.getLog(ChainedParameters.class);
  private static ParametersProvider defaultProvider = new DefaultParametersProvider();
  private Parameters parent = null;
  private HashMap<String, Object> map = null;

  public static Parameters createDefault() {
    return defaultProvider.create();
  }

  public ChainedParameters(Parameters parent) {
    this.parent = parent;
  }

  public ChainedParameters() {
    // The parent here is a fresh set from the shared static default provider.
    this(createDefault());
  }

  public synchronized void setParent(Parameters parent) {
    this.parent = parent;
  }

  public synchronized Object getParameter(String name) {
    Object value = null;
    if (map != null) {
      value = map.get(name);
    }
    // A null stored locally counts as absent, so setParameter(name, null) lets the parent's value
    // show through again.
    if (value != null) {
      return value;
    }
    if (parent != null) {
      return parent.getParameter(name);
    }
    return null;
  }

  public synchronized void setParameter(String name, Object value) {
    if (map == null) {
      map = new HashMap<String, Object>();
    }
    map.put(name, value);
    if (log.isDebugEnabled()) {
      log.debug("Set parameter " + name + " = " + value);
    }
  }

  public long getLong(String name, long defaultValue) {
    Object value = getParameter(name);
    if (value == null) {
      return defaultValue;
    }
    // This is an unboxing cast, so a value of another type, such as an Integer stored under this
    // name, throws ClassCastException instead of returning the default.
    return (Long) value;
  }

  public int getInt(String name, int defaultValue) {
    Object value = getParameter(name);
    if (value == null) {
      return defaultValue;
    }
    return (Integer) value;
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    Object value = getParameter(name);
    if (value == null) {
      return defaultValue;
    }
    return (Boolean) value;
  }

  public boolean isEnabled(String name) {
    return getBoolean(name, false);
  }

  public boolean isDisabled(String name) {
    // Also true when the name is missing anywhere in the chain, because a missing name reads as
    // false.
    return !getBoolean(name, false);
  }

  @SuppressWarnings("unchecked")
  public Object clone() throws CloneNotSupportedException {
    ChainedParameters copy = (ChainedParameters) super.clone();
    if (map != null) {
      // HashMap.clone is shallow, so the copy gets its own map but shares the value objects and
      // the parent with this instance.
      copy.map = (HashMap<String, Object>) map.clone();
    }
    copy.setParent(parent);
    return copy;
  }
}
