// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.wm.ToolWindowManager in its newer form
// (registerToolWindow with a builder) that replaces the openapi 7.0.3 one; the IDE provides the real one as a component
// of each project. Members as in 7.0.3.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;

import java.awt.Component;

import javax.swing.JComponent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class ToolWindowManager {

  public static ToolWindowManager getInstance(Project project) {
    return project.getComponent(ToolWindowManager.class);
  }

  public abstract ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor);

  public abstract ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor, Disposable parentDisposable);

  public abstract ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor);

  public abstract ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor, Disposable parentDisposable);

  /** Registers a tool window that the builder describes. */
  public ToolWindow registerToolWindow(String id, Function1<? super RegisterToolWindowTaskBuilder, Unit> builder) {
    RegisterToolWindowTaskBuilder task = new RegisterToolWindowTaskBuilder();
    builder.invoke(task);
    ToolWindow toolWindow = registerToolWindow(id, task.canCloseContent, task.anchor);
    if (toolWindow != null && task.icon != null) {
      toolWindow.setIcon(task.icon);
    }
    return toolWindow;
  }

  public abstract void unregisterToolWindow(String id);

  public abstract void activateEditorComponent();

  public abstract boolean isEditorComponentActive();

  public abstract String[] getToolWindowIds();

  public abstract String getActiveToolWindowId();

  public abstract ToolWindow getToolWindow(String id);

  public abstract void invokeLater(Runnable runnable);

  public abstract ActionCallback requestFocus(Component component, boolean forced);

  public abstract ActionCallback requestFocus(ActionCallback.Runnable command, boolean forced);
}
