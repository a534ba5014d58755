/*
 * Records one deferred agent start, with its class, method and argument, so the given transformer
 * can run it later. loadAgent wraps any Throwable from that start in a RuntimeException, and
 * toString renders Class.method(arg) for logs.
 */
package com.talnolio.jrebelbase.reorder;

final class DelayedAgent {

  private final String className;
  private final String methodName;
  private final String argument;
  private final JRebelTransformer agent;

  DelayedAgent(String className, String methodName, String argument, JRebelTransformer agent) {
    this.className = className;
    this.methodName = methodName;
    this.argument = argument;
    this.agent = agent;
  }

  void loadAgent() {
    try {
      agent._jrLoadClassAndStartAgent(className, methodName, argument);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  JRebelTransformer getAgent() {
    return agent;
  }

  @Override
  public String toString() {
    return className + "." + methodName + "(" + argument + ")";
  }
}
