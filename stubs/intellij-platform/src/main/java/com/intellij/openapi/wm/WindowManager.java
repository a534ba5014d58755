// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.wm.WindowManager in its newer form
// (findVisibleFrame, getAllProjectFrames) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.awt.Window;

import javax.swing.JFrame;

public abstract class WindowManager {

  public static WindowManager getInstance() {
    return (WindowManager) ApplicationManager.getApplication().getComponent(WindowManager.class);
  }

  public abstract void doNotSuggestAsParent(Window window);

  public abstract Window suggestParentWindow(Project project);

  public abstract StatusBar getStatusBar(Project project);

  public abstract JFrame getFrame(Project project);

  public abstract IdeFrame getIdeFrame(Project project);

  public abstract boolean isInsideScreenBounds(int x, int y, int width);

  public abstract boolean isInsideScreenBounds(int x, int y);

  public abstract IdeFrame[] getAllFrames();

  public abstract IdeFrame[] getAllProjectFrames();

  public abstract JFrame findVisibleFrame();
}
