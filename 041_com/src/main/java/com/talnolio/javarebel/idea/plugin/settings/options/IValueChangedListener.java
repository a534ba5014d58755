/*
 * Callback receiving the option whose value changed.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

public interface IValueChangedListener<T> {

  public void valueChanged(IOption<T> option);

}
