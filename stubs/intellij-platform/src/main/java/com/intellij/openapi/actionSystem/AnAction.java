// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.AnAction in its newer form
// (getActionUpdateThread()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Here the action only
// keeps its presentation, shortcuts and flags.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnAction {

  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

  public static final String ourClientProperty = "AnAction.shortcutSet";

  private final Presentation templatePresentation = new Presentation();

  private ShortcutSet shortcutSet = new CustomShortcutSet(new Shortcut[0]);

  private boolean enabledInModalContext;

  private boolean defaultIcon = true;

  private boolean injectedContext;

  public AnAction() {
  }

  public AnAction(String text) {
    this(text, null, null);
  }

  public AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public final ShortcutSet getShortcutSet() {
    return shortcutSet;
  }

  @SuppressWarnings("unchecked")
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
    this.shortcutSet = shortcutSet;
    if (component != null) {
      List<AnAction> actions = (List<AnAction>) component.getClientProperty(ourClientProperty);
      if (actions == null) {
        actions = new ArrayList<AnAction>();
        component.putClientProperty(ourClientProperty, actions);
      }
      actions.add(this);
    }
  }

  @SuppressWarnings("unchecked")
  public final void unregisterCustomShortcutSet(JComponent component) {
    if (component != null) {
      List<AnAction> actions = (List<AnAction>) component.getClientProperty(ourClientProperty);
      if (actions != null) {
        actions.remove(this);
      }
    }
  }

  public final void copyFrom(AnAction sourceAction) {
    templatePresentation.copyFrom(sourceAction.getTemplatePresentation());
    copyShortcutFrom(sourceAction);
  }

  public final void copyShortcutFrom(AnAction sourceAction) {
    shortcutSet = sourceAction.shortcutSet;
  }

  public final boolean isEnabledInModalContext() {
    return enabledInModalContext;
  }

  protected final void setEnabledInModalContext(boolean enabledInModalContext) {
    this.enabledInModalContext = enabledInModalContext;
  }

  public boolean displayTextInToolbar() {
    return false;
  }

  public void update(AnActionEvent e) {
  }

  public void beforeActionPerformedUpdate(AnActionEvent e) {
    update(e);
  }

  /** The thread that update() runs on. */
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  public final Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public abstract void actionPerformed(AnActionEvent e);

  protected void setShortcutSet(ShortcutSet shortcutSet) {
    this.shortcutSet = shortcutSet;
  }

  public static String createTooltipText(String text, AnAction action) {
    return text;
  }

  public void setDefaultIcon(boolean defaultIcon) {
    this.defaultIcon = defaultIcon;
  }

  public boolean isDefaultIcon() {
    return defaultIcon;
  }

  public void setInjectedContext(boolean injectedContext) {
    this.injectedContext = injectedContext;
  }

  public boolean isInInjectedContext() {
    return injectedContext;
  }
}
