/*
 * Fixed-value option whose setValue always throws. Only forceSetValue changes the value, and it
 * notifies listeners even when the value is unchanged. The value also serves as its default, so
 * isDefault is always true.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.util.LinkedList;

public class ReadOnlyOption<T> implements IOption<T> {

  private T value;
  private LinkedList<IValueChangedListener<?>> listeners = new LinkedList<IValueChangedListener<?>>();

  public ReadOnlyOption(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  /**
   * There is no separate default, so this is just the value.
   */
  public T getValueOrDefault() {
    return value;
  }

  public void setValue(T value) {
    throw new UnsupportedOperationException();
  }

  public void forceSetValue(T value) {
    this.value = value;
    notifyListeners();
  }

  public boolean isDefault() {
    return true;
  }

  public T getDefaultValue() {
    return value;
  }

  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  public void notifyListeners() {
    for (Object listener : listeners) {
      try {
        ((IValueChangedListener) listener).valueChanged(this);
      } catch (Exception e) {
        // A failing listener is logged and the others still run.
        RebelLog.log(e);
      }
    }
  }

}
