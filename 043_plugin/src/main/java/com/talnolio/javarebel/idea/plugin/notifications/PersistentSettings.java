/*
 * Holds named on/off flags and named integer values, and this object is what
 * PersistentSettingsManager saves and reloads. A key counts as disabled whenever it is present in
 * the disabled map, and the Boolean stored with it is not consulted. The Class overloads use the
 * class's fully qualified name as the key. Reversed reads and writes the same map with every
 * answer flipped, so flags that default to off can share it.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PersistentSettings {

  private static final String KEY_LOG_LEVEL = "rebel.idea.log.level";

  /**
   * Enabling removes the key rather than storing false, so any entry, even one mapped to false,
   * reads as disabled.
   */
  public Map<String, Boolean> disabled = new HashMap<String, Boolean>();
  public Map<String, Integer> numvals = new HashMap<String, Integer>();
  private Reversed reversed = new Reversed();

  public PersistentSettings() {
  }

  public Integer getNum(String key) {
    Integer value = numvals.get(key);
    // A key that was never set reads as 0 here, while getLogLevel returns null for the same case.
    return value != null ? value : 0;
  }

  public void setNum(String key, Integer val) {
    numvals.put(key, val);
  }

  public boolean isEnabled(final @NotNull String key) {
    return !isDisabled(key);
  }

  public boolean isEnabled(final @NotNull Class<?> clazz) {
    return isEnabled(clazz.getName());
  }

  public boolean isDisabled(final @NotNull String key) {
    return disabled.containsKey(key);
  }

  public boolean isDisabled(final @NotNull Class<?> clazz) {
    return isDisabled(clazz.getName());
  }

  public synchronized void setDisabled(final @NotNull String key) {
    disabled.put(key, true);
  }

  public void setDisabled(final @NotNull Class<?> clazz) {
    setDisabled(clazz.getName());
  }

  public synchronized void setEnabled(final @NotNull String key) {
    disabled.remove(key);
  }

  public void setEnabled(final @NotNull Class<?> clazz) {
    setEnabled(clazz.getName());
  }

  public void set(final @NotNull String key, final boolean enabled) {
    if (enabled) {
      setEnabled(key);
    } else {
      setDisabled(key);
    }
  }

  public void set(final @NotNull Class<?> clazz, final boolean enabled) {
    set(clazz.getName(), enabled);
  }

  public Map<String, Boolean> getDisabled() {
    return disabled;
  }

  /**
   * Swaps the whole map, as bean-style persistence does; Reversed keeps working because it always
   * reads through the outer instance.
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

  public Integer getLogLevel() {
    // Reads the map directly rather than through getNum, so the result is null, not 0, until a
    // level is stored.
    return numvals.get(KEY_LOG_LEVEL);
  }

  public void setLogLevel(int level) {
    setNum(KEY_LOG_LEVEL, level);
  }

  /**
   * For example, reversed().setEnabled("x") puts "x" into disabled, after which
   * reversed().isEnabled("x") is true and isEnabled("x") is false.
   */
  public class Reversed {

    public boolean isDisabled(final @NotNull String key) {
      return !PersistentSettings.this.isDisabled(key);
    }

    public boolean isEnabled(final @NotNull String key) {
      return !PersistentSettings.this.isEnabled(key);
    }

    public synchronized void setDisabled(final @NotNull String key) {
      PersistentSettings.this.setEnabled(key);
    }

    public synchronized void setEnabled(final @NotNull String key) {
      PersistentSettings.this.setDisabled(key);
    }

    public void set(@NotNull final String key, boolean enabled) {
      PersistentSettings.this.set(key, !enabled);
    }

  }


}
