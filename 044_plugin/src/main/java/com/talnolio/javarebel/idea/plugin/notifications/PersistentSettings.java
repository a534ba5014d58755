/*
 * Holds notification on/off flags and integer counters keyed by string, with Class overloads that
 * use the class name as the key. A key counts as disabled whenever it is present in the disabled
 * map, whatever its Boolean value, and enabling a key removes it. The maps are also exposed
 * through bean-style getters and setters. Reversed reads the same map with the opposite meaning,
 * so a key stored in the map counts as enabled through it.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PersistentSettings {

  public Map<String, Boolean> disabled = new HashMap<String, Boolean>();

  public Map<String, Integer> numvals = new HashMap<String, Integer>();

  private Reversed reversed = new Reversed();

  /**
   * Missing keys read as 0, and the lookup does not store anything.
   */
  public Integer getNum(String key) {
    Integer i = numvals.get(key);
    return i != null ? i : 0;
  }

  public void setNum(String key, Integer val) {
    numvals.put(key, val);
  }

  public boolean isEnabled(@NotNull String key) {
    return !isDisabled(key);
  }

  public boolean isEnabled(@NotNull Class<?> clazz) {
    return isEnabled(clazz.getName());
  }

  public boolean isDisabled(@NotNull String key) {
    return disabled.containsKey(key);
  }

  public boolean isDisabled(@NotNull Class<?> clazz) {
    return isDisabled(clazz.getName());
  }

  /**
   * Only the writers are synchronized. Readers use the HashMap without taking the lock.
   */
  public synchronized void setDisabled(@NotNull String key) {
    disabled.put(key, true);
  }

  public void setDisabled(@NotNull Class<?> clazz) {
    setDisabled(clazz.getName());
  }

  public synchronized void setEnabled(@NotNull String key) {
    disabled.remove(key);
  }

  public void setEnabled(@NotNull Class<?> clazz) {
    setEnabled(clazz.getName());
  }

  public void set(@NotNull String key, boolean enabled) {
    if (enabled) {
      setEnabled(key);
    } else {
      setDisabled(key);
    }
  }

  public void set(@NotNull Class<?> clazz, boolean enabled) {
    set(clazz.getName(), enabled);
  }

  public Map<String, Boolean> getDisabled() {
    return disabled;
  }

  /**
   * Replaces the whole map with the instance passed in, so later changes made through that
   * reference show up here.
   */
  public void setDisabled(Map<String, Boolean> disabled) {
    this.disabled = disabled;
  }

  public Map<String, Integer> getNumvals() {
    return numvals;
  }

  public void setNumvals(Map<String, Integer> numvals) {
    this.numvals = numvals;
  }

  public Reversed reversed() {
    return reversed;
  }

  /**
   * Each method inverts the outer one. For example, Reversed.setEnabled(k) adds k to the disabled
   * map, and Reversed.isEnabled(k) is true only when k is present.
   */
  public class Reversed {
    public boolean isDisabled(@NotNull String key) {
      return !PersistentSettings.this.isDisabled(key);
    }

    public boolean isEnabled(@NotNull String key) {
      return !PersistentSettings.this.isEnabled(key);
    }

    /**
     * These methods lock the Reversed instance. The outer methods they call also take the outer
     * instance's lock.
     */
    public synchronized void setDisabled(@NotNull String key) {
      PersistentSettings.this.setEnabled(key);
    }

    public synchronized void setEnabled(@NotNull String key) {
      PersistentSettings.this.setDisabled(key);
    }

    public void set(@NotNull String key, boolean enabled) {
      PersistentSettings.this.set(key, !enabled);
    }
  }

}
