/*
 * Contract for an observable setting with a current and a default value, implemented by stored,
 * computed and read-only options.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

public interface IOption<T> {

  public T getDefaultValue();

  public T getValue();

  public void setValue(T value);

  public boolean isDefault();

  public void addValueChangedListener(IValueChangedListener<T> listener);

  public void removeValueChangedListener(IValueChangedListener<T> listener);

  public T getValueOrDefault();

}
