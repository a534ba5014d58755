/*
 * Base for named, observable settings persisted in a Properties object. Each option keeps a
 * current value beside a fixed default. setValue fires listeners only on a real change. saveIn
 * writes the toString of a non-default value and removes the key otherwise, and each subclass's
 * loadFrom parses that text back, so a saved default reloads as the default. The static factories
 * build the concrete subclasses with the current value starting equal to the default.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.File;
import java.util.LinkedList;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public abstract class Option<T> implements IOption<T> {

  private T value;
  protected final String name;
  private final T defaultValue;
  private LinkedList<IValueChangedListener<T>> listeners = new LinkedList<IValueChangedListener<T>>();

  protected Option(String name, T value, T defaultValue) {
    this.name = name;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  public static Option<Boolean> boolWithDefault(String name, Boolean defaultValue) {
    return new BooleanOption(name, defaultValue, defaultValue);
  }

  public static Option<Integer> intWithDefault(String name, Integer defaultValue) {
    return new IntegerOption(name, defaultValue, defaultValue);
  }

  public static Option<String> stringWithDefault(String name, String defaultValue) {
    return new StringOption(name, defaultValue, defaultValue);
  }

  /**
   * With no default, isDefault is true only while the value is null.
   */
  public static Option<File> file(String name) {
    return new FileOption(name, null, null);
  }

  public static Option<File> fileWithDefault(String name, File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue);
  }

  /**
   * Unlike saveIn, the key is never removed: a default or null value writes the default's text.
   */
  public static Option<File> fileWithDefaultForceSave(String name, final File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue) {
      public void saveIn(Properties props) {
        // Force saving of value even if it's the default value
        if (!isDefault() && getValue() != null) {
          props.put(name, getValue().toString());
        } else {
          props.put(name, getDefaultValue().toString());
        }
      }
    };
  }

  public static <T> ReadOnlyOption<T> readOnly(T value) {
    return new ReadOnlyOption<T>(value);
  }

  /**
   * Two nulls count as default; otherwise equals decides, so a value of 5 against a default of 5
   * is default.
   */
  public boolean isDefault() {
    return (this.value == null && defaultValue == null)
      || (this.value != null && this.value.equals(defaultValue));
  }

  public T getValue() {
    return value;
  }

  public T getValueOrDefault() {
    return value != null ? value : defaultValue;
  }

  public void setValue(@Nullable T value) {
    T oldValue = this.value;
    this.value = value;
    // Null to null or equal values skip notification; any other change, including setting null
    // over a value, notifies.
    if ((oldValue == null && value != null) ||
      (oldValue != null && !oldValue.equals(value))) {
      notifyListeners();
    }
  }

  public String getName() {
    return name;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  public void notifyListeners() {
    for (IValueChangedListener<T> listener : listeners) {
      // Each listener is isolated: a failure is logged and the remaining listeners are still
      // notified.
      try {
        listener.valueChanged(this);
      } catch (Exception e) {
        RebelLog.log(e);
      }
    }
  }

  public void saveIn(Properties props) {
    if (!isDefault() && value != null) {
      props.put(name, value.toString());
    } else {
      props.remove(name);
    }
  }

  public abstract void loadFrom(Properties props);

}
