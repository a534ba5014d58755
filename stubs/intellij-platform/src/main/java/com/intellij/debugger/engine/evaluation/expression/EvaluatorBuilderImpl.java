// Compile-only stand-in for the IntelliJ platform class
// com.intellij.debugger.engine.evaluation.expression.EvaluatorBuilderImpl (not in openapi 7.0.3); the IDE provides the real
// one.
package com.intellij.debugger.engine.evaluation.expression;

public class EvaluatorBuilderImpl implements EvaluatorBuilder {

  private static final EvaluatorBuilder ourInstance = new EvaluatorBuilderImpl();

  public static EvaluatorBuilder getInstance() {
    return ourInstance;
  }
}
