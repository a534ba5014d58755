/*
 * Adapts a ClassTransformer to the ClassBytecodeProcessor callback. Each call parses the original
 * bytes, runs them through the visitor chain the transformer builds around a fresh writer, and
 * returns what that writer produced.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BytecodeTransformProcessor implements ClassBytecodeProcessor {

  private ClassTransformer transformer;

  public BytecodeTransformProcessor(ClassTransformer transformer) {
    this.transformer = transformer;
  }

  public byte[] process(ClassLoader cl, String className, byte[] original) {
    // Any Throwable, checked or not, leaves this method as an unchecked exception.
    try {
      ByteSource source = new ByteSource(original);
      // A new writer is created on each call, so separate calls share no buffer state.
      ClassByteWriter writer = new ClassByteWriter(1);
      ClassVisitor transform = transformer.create(writer);
      source.accept(transform, 4);
      return writer.toBytes();
    }
    catch (Throwable t) {
      throw AgentLocator.toUnchecked(t);
    }
  }

}
