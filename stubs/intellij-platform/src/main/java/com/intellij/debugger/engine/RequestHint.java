// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.engine.RequestHint (not in openapi 7.0.3);
// the IDE provides the real one.
package com.intellij.debugger.engine;

public abstract class RequestHint {

  public interface SmartStepFilter {
  }
}
