package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtMethod;

/**
 * A selector of methods only: constructors are never selected.
 */
public abstract class MethodSelector implements BehaviorSelector {
  public boolean isHandlerApplied(CtBehavior behavior) {
    return behavior instanceof CtMethod && isHandlerApplied((CtMethod) behavior);
  }

  public abstract boolean isHandlerApplied(CtMethod method);
}
