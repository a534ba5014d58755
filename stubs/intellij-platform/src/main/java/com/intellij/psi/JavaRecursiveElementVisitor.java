// Compile-only stand-in for the IntelliJ platform class com.intellij.psi.JavaRecursiveElementVisitor (newer than openapi
// 7.0.3, where PsiRecursiveElementVisitor visits Java elements); the IDE provides the real one.
package com.intellij.psi;

public abstract class JavaRecursiveElementVisitor extends PsiRecursiveElementVisitor {
}
