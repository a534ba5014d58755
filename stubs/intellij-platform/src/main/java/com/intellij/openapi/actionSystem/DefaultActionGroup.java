// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.DefaultActionGroup in its
// newer form (addAll(Collection), getChildActionsOrStubs()) that replaces the openapi 7.0.3 one; the IDE provides the
// real one. Members as in 7.0.3: a list of child actions, placed by their constraints.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {

  private final List<AnAction> children = new ArrayList<AnAction>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(String shortName, boolean popup) {
    super(shortName, popup);
  }

  public final void add(AnAction action, ActionManager actionManager) {
    add(action, Constraints.LAST, actionManager);
  }

  public final void add(AnAction action) {
    add(action, Constraints.LAST);
  }

  public final void addSeparator() {
    add(Separator.getInstance());
  }

  public final void add(AnAction action, Constraints constraint) {
    add(action, constraint, ActionManager.getInstance());
  }

  public final synchronized void add(AnAction action, Constraints constraint, ActionManager actionManager) {
    if (children.contains(action)) {
      throw new IllegalArgumentException("cannot add an action twice: " + action);
    }
    int index = children.size();
    if (constraint.myAnchor == Anchor.FIRST) {
      index = 0;
    }
    else if (constraint.myAnchor == Anchor.BEFORE || constraint.myAnchor == Anchor.AFTER) {
      for (int i = 0; i < children.size(); i++) {
        if (constraint.myRelativeToActionId != null
            && constraint.myRelativeToActionId.equals(actionManager.getId(children.get(i)))) {
          index = constraint.myAnchor == Anchor.BEFORE ? i : i + 1;
          break;
        }
      }
    }
    children.add(index, action);
  }

  public final synchronized void remove(AnAction action) {
    children.remove(action);
  }

  public final synchronized void removeAll() {
    children.clear();
  }

  public final synchronized AnAction[] getChildren(AnActionEvent e) {
    return children.toArray(new AnAction[children.size()]);
  }

  public final synchronized int getChildrenCount() {
    return children.size();
  }

  public final AnAction[] getChildActionsOrStubs(AnActionEvent e) {
    return getChildActionsOrStubs();
  }

  public final synchronized AnAction[] getChildActionsOrStubs() {
    return children.toArray(new AnAction[children.size()]);
  }

  public final void addAll(ActionGroup group) {
    for (AnAction action : group.getChildren(null)) {
      add(action);
    }
  }

  public final void addAll(Collection<? extends AnAction> actionList) {
    for (AnAction action : actionList) {
      add(action);
    }
  }

  public final void addAll(AnAction... actions) {
    for (AnAction action : actions) {
      add(action);
    }
  }
}
