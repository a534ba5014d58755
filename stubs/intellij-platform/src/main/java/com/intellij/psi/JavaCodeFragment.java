// Compile-only stand-in for the IntelliJ platform interface com.intellij.psi.JavaCodeFragment (newer than openapi 7.0.3,
// where PsiCodeFragment holds its members); the IDE provides the real one.
package com.intellij.psi;

public interface JavaCodeFragment extends PsiCodeFragment {
}
