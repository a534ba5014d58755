/*
 * Holds one delayed agent init call, with its class, method, options and hook, so it can be
 * replayed later through the hook.
 */
package com.talnolio.jrebelbase.reorder;

final class InstrumentationInitInvocation {
  
  final String className; 
  final String methodName; 
  final String optionsString;
  final AgentHook agent;
  
  public InstrumentationInitInvocation(String className, String methodName, String optionsString, AgentHook preInst) {
    this.className = className; 
    this.methodName = methodName; 
    this.optionsString = optionsString;
    this.agent = preInst;
  }
  
  /**
   * Any Throwable from the hook is rethrown wrapped in a RuntimeException, because this method
   * declares no checked exceptions.
   */
  public void startAgent() {
    try {
      agent._jrloadClassAndStartAgent(className, methodName, optionsString);
    } catch (Throwable throwable) {
      throw new RuntimeException(throwable);
    }
  }
  
  @Override
  public String toString() {
    return "InstrumentationInitInvocation [classname=" + className + ", methodname=" + methodName
        + ", optionsString=" + optionsString + "]";
  }
}
