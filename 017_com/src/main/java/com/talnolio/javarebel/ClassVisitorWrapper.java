package com.talnolio.javarebel;

/**
 * Its result receives the parsed class ahead of validation and writing.
 */
public interface ClassVisitorWrapper {
  
  /**
   * Wraps the delegate with a ClassVisitor if so desired. The delegate may also be returned as it is.
   * 
   * @return wrapped ClassVisitor
   */
  ClassVisitor transform(ClassVisitor delegate);

}
