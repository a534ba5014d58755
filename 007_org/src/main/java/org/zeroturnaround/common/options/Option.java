package org.zeroturnaround.common.options;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named configuration value.
 */
public class Option<T> implements IOption<T> {

  protected final String name;
  private final T defaultValue;
  private volatile T value;
  private final List<IValueChangedListener<T>> listeners = new CopyOnWriteArrayList<IValueChangedListener<T>>();

  public Option(String name, T value, T defaultValue) {
    this.name = name;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public T getValue() {
    return value;
  }

  public T getValueOrDefault() {
    T v = value;
    return v != null ? v : defaultValue;
  }

  public boolean isDefault() {
    T v = value;
    return v == null ? defaultValue == null : v.equals(defaultValue);
  }

  public void setValue(T value) {
    T oldValue = this.value;
    this.value = value;
    if (oldValue == null ? value != null : !oldValue.equals(value)) {
      for (IValueChangedListener<T> listener : listeners) {
        listener.valueChanged(this);
      }
    }
  }

  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  public String toString() {
    return name + "=" + getValueOrDefault();
  }
}
