// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.ActionGroup in its newer form
// (the text, description and icon constructor) that replaces the openapi 7.0.3 one; the IDE provides the real one.
// Members as in 7.0.3.
package com.intellij.openapi.actionSystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {

  public static final String PROP_POPUP = "popup";

  private boolean myPopup;
  private final PropertyChangeSupport myChangeSupport = new PropertyChangeSupport(this);

  public ActionGroup() {
    this(null, false);
  }

  public ActionGroup(String shortName, boolean popup) {
    super(shortName);
    setPopup(popup);
  }

  public ActionGroup(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public final void actionPerformed(AnActionEvent e) {
  }

  public final boolean isPopup() {
    return myPopup;
  }

  public final void setPopup(boolean popup) {
    boolean oldPopup = myPopup;
    myPopup = popup;
    firePropertyChange(PROP_POPUP, oldPopup ? Boolean.TRUE : Boolean.FALSE, myPopup ? Boolean.TRUE : Boolean.FALSE);
  }

  public final void addPropertyChangeListener(PropertyChangeListener listener) {
    myChangeSupport.addPropertyChangeListener(listener);
  }

  public final void removePropertyChangeListener(PropertyChangeListener listener) {
    myChangeSupport.removePropertyChangeListener(listener);
  }

  protected final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    myChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  public abstract AnAction[] getChildren(AnActionEvent e);
}
