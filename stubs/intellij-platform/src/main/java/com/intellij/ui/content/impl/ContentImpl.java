// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.content.impl.ContentImpl (newer than openapi
// 7.0.3); the IDE provides the real one. A tab of a tool window: a component with its names, icon and actions, which
// tells its listeners when a property changes and runs its disposer when released.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.AlertIcon;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ContentImpl implements Content {

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  private final Map<Key<?>, Object> userData = new HashMap<Key<?>, Object>();

  private JComponent component;

  private JComponent preferredFocusableComponent;

  private Icon icon;

  private String displayName;

  private String tabName;

  private String toolwindowTitle;

  private String description;

  private Disposable disposer;

  private ContentManager manager;

  private boolean pinned;

  private final boolean pinnable;

  private boolean closeable = true;

  private ActionGroup actions;

  private String place;

  private JComponent actionsContextComponent;

  private AlertIcon alertIcon;

  public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
    this.component = component;
    this.displayName = displayName;
    this.pinnable = isPinnable;
  }

  public void setComponent(JComponent component) {
    JComponent old = this.component;
    this.component = component;
    changeSupport.firePropertyChange(PROP_COMPONENT, old, component);
  }

  public JComponent getComponent() {
    return component;
  }

  public void setPreferredFocusableComponent(JComponent component) {
    preferredFocusableComponent = component;
  }

  public JComponent getPreferredFocusableComponent() {
    return preferredFocusableComponent == null ? component : preferredFocusableComponent;
  }

  public void setIcon(Icon icon) {
    Icon old = this.icon;
    this.icon = icon;
    changeSupport.firePropertyChange(PROP_ICON, old, icon);
  }

  public Icon getIcon() {
    return icon;
  }

  public void setDisplayName(String displayName) {
    String old = this.displayName;
    this.displayName = displayName;
    changeSupport.firePropertyChange(PROP_DISPLAY_NAME, old, displayName);
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setTabName(String tabName) {
    this.tabName = tabName;
  }

  public String getTabName() {
    return tabName == null ? displayName : tabName;
  }

  public void setToolwindowTitle(String toolwindowTitle) {
    this.toolwindowTitle = toolwindowTitle;
  }

  public String getToolwindowTitle() {
    return toolwindowTitle == null ? displayName : toolwindowTitle;
  }

  public Disposable getDisposer() {
    return disposer;
  }

  public void setDisposer(Disposable disposer) {
    this.disposer = disposer;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    String old = this.description;
    this.description = description;
    changeSupport.firePropertyChange(PROP_DESCRIPTION, old, description);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  /** Set by the content manager that holds this content. */
  public void setManager(ContentManager manager) {
    this.manager = manager;
  }

  public ContentManager getManager() {
    return manager;
  }

  public boolean isSelected() {
    return manager != null && manager.isSelected(this);
  }

  public void release() {
    if (disposer != null) {
      disposer.dispose();
      disposer = null;
    }
    component = null;
    preferredFocusableComponent = null;
    manager = null;
  }

  public boolean isValid() {
    return manager != null;
  }

  public boolean isPinned() {
    return pinned;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinnable && pinned;
  }

  public boolean isPinnable() {
    return pinnable;
  }

  public boolean isCloseable() {
    return closeable;
  }

  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
  }

  public void setActions(ActionGroup actions, String place, JComponent contextComponent) {
    this.actions = actions;
    this.place = place;
    this.actionsContextComponent = contextComponent;
  }

  public ActionGroup getActions() {
    return actions;
  }

  public String getPlace() {
    return place;
  }

  public JComponent getActionsContextComponent() {
    return actionsContextComponent;
  }

  public void setAlertIcon(AlertIcon icon) {
    alertIcon = icon;
  }

  public AlertIcon getAlertIcon() {
    return alertIcon;
  }

  public void fireAlert() {
    changeSupport.firePropertyChange(PROP_ALERT, null, true);
  }

  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T) userData.get(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    userData.put(key, value);
  }

  public void dispose() {
    release();
  }
}
