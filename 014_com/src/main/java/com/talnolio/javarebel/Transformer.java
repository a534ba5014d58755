/*
 * Supplies the ClassVisitor that TransformingBytecodeProcessor feeds class bytes through, given
 * its writer.
 */
package com.talnolio.javarebel;

public interface Transformer {

  public ClassVisitor transform(ClassVisitor classWriter);
  
}
