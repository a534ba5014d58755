// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.wm.RegisterToolWindowTaskBuilder (newer than
// openapi 7.0.3, a Kotlin builder seen from Java); the IDE provides the real one. How a tool window registered in code
// looks.
package com.intellij.openapi.wm;

import javax.swing.Icon;

public final class RegisterToolWindowTaskBuilder {

  public ToolWindowAnchor anchor = ToolWindowAnchor.BOTTOM;
  public boolean canCloseContent = true;
  public boolean sideTool = false;
  public Icon icon;
}
