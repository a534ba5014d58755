package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.ClassBytecodeProcessorWrapper;

/**
 * Destructible classbytecodeprocessor adapter, that binds the processor to the classloader.
 */
class ClassLoaderLocalUtil$DestructibleClassBytecodeProcessorAdapter implements ClassBytecodeProcessor, ClassBytecodeProcessorWrapper {
  /** The delegate itself. */
  private final ClassBytecodeProcessor cbp;
  /** The attachment of the classloader this processor is bound to. */
  private final ClassLoaderLocalUtil$LoaderAttachment la;
  /** Cached text identity for debugging. */
  private final String identity;

  /**
   * Keeps the attachment strongly, so it stays reachable for as long as this adapter is
   * registered.
   */
  public ClassLoaderLocalUtil$DestructibleClassBytecodeProcessorAdapter(ClassBytecodeProcessor delegate, ClassLoaderLocalUtil$LoaderAttachment la) {
    this.cbp = delegate;
    this.la = la;
    identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(delegate) + "]";
  }

  @Override
  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    // Deregistration happens lazily, on the first process call after the loader's destruction;
    // that class passes through with its bytecode unchanged.
    if (la.destroyed) {
      //the bound classloader is gone, unregister this processor
      IntegrationFactory.getInstance().removeIntegrationProcessor(this);
      return bytecode;
    }
    else {
      return cbp.process(loader, className, bytecode);
    }
  }

  @Override
  public int priority() {
    return cbp.priority();
  }

  @Override
  public String toString() {
    return identity;
  }

  @Override
  public ClassBytecodeProcessor getDelegate() {
    return cbp;
  }
}
