package org.zeroturnaround.javarebel;

/**
 * Processes the bytecode of a class before it is defined.
 *
 * @see Integration#addIntegrationProcessor(String, ClassBytecodeProcessor)
 */
public interface ClassBytecodeProcessor {

  /**
   * Each implementation overrides this form or the one with the module; either delegates to the
   * other.
   *
   * @param loader the class loader defining the class
   * @param className name of the class
   * @param bytecode the class bytes
   * @return the processed class bytes
   */
  default byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return process(null, loader, className, bytecode);
  }

  /**
   * @param module the module of the class (a java.lang.Module where the runtime has modules)
   */
  default byte[] process(Object module, ClassLoader loader, String className, byte[] bytecode) {
    return process(loader, className, bytecode);
  }

  /**
   * Processors with a higher priority run first.
   */
  default int priority() {
    return 0;
  }
}
