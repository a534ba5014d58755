// Compile-only stand-in for the IntelliJ platform class com.intellij.psi.JavaPsiFacade (newer than openapi 7.0.3); the
// IDE provides the real one.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public abstract class JavaPsiFacade {

  public static JavaPsiFacade getInstance(Project project) {
    return project.getComponent(JavaPsiFacade.class);
  }

  public abstract PsiElementFactory getElementFactory();
}
