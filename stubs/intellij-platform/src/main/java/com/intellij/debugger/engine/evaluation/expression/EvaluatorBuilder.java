// Compile-only stand-in for the IntelliJ platform interface
// com.intellij.debugger.engine.evaluation.expression.EvaluatorBuilder (not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.debugger.engine.evaluation.expression;

public interface EvaluatorBuilder {
}
