/*
 * Presents another option through a two-way conversion: reads pass the underlying value through
 * apply, writes pass through unapply, and default state is delegated. The constructor subscribes
 * to the underlying option, so every change there is re-announced to this option's own listeners
 * with this object as the source.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import java.util.LinkedList;

public abstract class ComputedOption<A, B> implements IOption<A>, IValueChangedListener<B> {

  private IOption<B> underlying;
  private LinkedList<IValueChangedListener<?>> listeners = new LinkedList<IValueChangedListener<?>>();

  public ComputedOption(IOption<B> underlying) {
    this.underlying = underlying;
    underlying.addValueChangedListener(this);
  }

  public abstract A apply(B value);

  public abstract B unapply(A value);

  public A getDefaultValue() {
    return apply(underlying.getDefaultValue());
  }

  public A getValue() {
    return apply(underlying.getValue());
  }

  /**
   * The null check runs on the converted value, so a null that apply returns is replaced by the
   * converted default.
   */
  public A getValueOrDefault() {
    A value = getValue();
    return value != null ? value : getDefaultValue();
  }

  public void setValue(A value) {
    underlying.setValue(unapply(value));
  }

  public boolean isDefault() {
    return underlying.isDefault();
  }

  public void addValueChangedListener(IValueChangedListener<A> listener) {
    listeners.add(listener);
  }

  public void removeValueChangedListener(IValueChangedListener<A> listener) {
    listeners.remove(listener);
  }

  public void valueChanged(IOption<B> option) {
    for (Object listener : listeners) {
      ((IValueChangedListener) listener).valueChanged(this);
    }
  }

}
