/*
 * The builder receives a CheckClassAdapter that wraps a ClassWriter created from the same
 * ClassReader. Whatever the builder's visitors emit is checked and then written with frames
 * computed anew, while the input's frames are skipped on read. Any Throwable goes to
 * ClassPathUtil.logAndRethrow, and the result of that call is thrown.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Processor that runs the original bytecode of a class through the visitor chain of a builder.
 */
public class RebelBytecodeProcessor implements ClassBytecodeProcessor {
  
  private ClassVisitorBuilder builder;

  public RebelBytecodeProcessor(ClassVisitorBuilder builder) {
    this.builder = builder;
  }

  @Override
  public byte[] process(ClassLoader cl, String name, byte[] originalBytecode) {
    try {
      ClassReader cr = new ClassReader(originalBytecode);
      ClassWriter cv = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);
      ClassVisitor output = new CheckClassAdapter(cv, false);

      ClassVisitor subject = builder.build(output);
      cr.accept(subject, ClassReader.SKIP_FRAMES);
      return cv.toByteArray();
    } catch (Throwable t) {
      throw ClassPathUtil.logAndRethrow(t);
    }
  }

}
