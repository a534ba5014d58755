// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.IdeTooltipManager (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;

import java.awt.Color;

public abstract class IdeTooltipManager {

  public static IdeTooltipManager getInstance() {
    return ApplicationManager.getApplication().getComponent(IdeTooltipManager.class);
  }

  public abstract Color getTextForeground(boolean awtTooltip);

  public abstract Color getLinkForeground(boolean awtTooltip);
}
