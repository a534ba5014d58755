// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.engine.evaluation.DefaultCodeFragmentFactory
// (not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.debugger.engine.evaluation;

import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.PsiElement;

public abstract class DefaultCodeFragmentFactory implements CodeFragmentFactory {

  public static DefaultCodeFragmentFactory getInstance() {
    for (CodeFragmentFactory factory : Extensions.getExtensions(EXTENSION_POINT_NAME)) {
      if (factory instanceof DefaultCodeFragmentFactory) {
        return (DefaultCodeFragmentFactory) factory;
      }
    }
    return null;
  }

  public abstract JavaCodeFragment createCodeFragment(TextWithImports item, PsiElement context, Project project);

  public abstract JavaCodeFragment createPresentationCodeFragment(TextWithImports item, PsiElement context, Project project);
}
