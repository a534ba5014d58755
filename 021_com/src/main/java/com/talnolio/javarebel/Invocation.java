package com.talnolio.javarebel;

/**
 * Holds an invoker together with the target and the arguments to call it with.
 */
public class Invocation {

  /** The invoker to call */
  public Invoker invoker;

  /** The target of the invocation */
  public Object target;

  /** The arguments to the invocation */
  public Object[] params;

  /**
   * The arguments array is stored as given, not copied.
   */
  public Invocation(Invoker invoker, Object target, Object[] params) {
    this.invoker = invoker;
    this.target = target;
    this.params = params;
  }

  public String toString() {
    // params prints as the array's identity string, not its elements.
    return "Invoker method " + invoker + " with target " + target + " and args " + params;
  }
}
