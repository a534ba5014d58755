package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CtBehavior;

/**
 * Selects the methods and constructors that get a call handler.
 */
public interface BehaviorSelector {
  boolean isHandlerApplied(CtBehavior behavior);
}
