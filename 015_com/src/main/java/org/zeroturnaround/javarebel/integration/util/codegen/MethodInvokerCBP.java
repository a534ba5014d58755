package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * A processor that inserts calls of a handler, registered in the Accessor under getIdentifier().
 */
public interface MethodInvokerCBP extends ClassBytecodeProcessor {
  String getIdentifier();
}
