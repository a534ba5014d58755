/*
 * Callback receiving the Property whose value has changed.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

public interface IPropertyChangedListener {

  public void propertyChanged(Property changedProperty);

}
