package org.zeroturnaround.common.options;

/**
 * A configuration value with a default and listeners of its changes.
 */
public interface IOption<T> {

  T getDefaultValue();

  T getValue();

  void setValue(T value);

  boolean isDefault();

  T getValueOrDefault();

  void addValueChangedListener(IValueChangedListener<T> listener);

  void removeValueChangedListener(IValueChangedListener<T> listener);

}
