// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.application.ApplicationInfo in its newer form
// (getBuild()) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public abstract class ApplicationInfo {

  public static ApplicationInfo getInstance() {
    return ApplicationManager.getApplication().getComponent(ApplicationInfo.class);
  }

  public abstract BuildNumber getBuild();

  public abstract String getMajorVersion();

  public abstract String getMinorVersion();

  public abstract String getVersionName();
}
