/*
 * A class adapter that hands every visit on to the wrapped class visitor while keeping a reference
 * to the runtime.
 */
package com.talnolio.javarebel;

class ForwardingVisitor extends ClassAdapter {
  
  private final RebelRuntime runtime;
  
  ForwardingVisitor(RebelRuntime runtime, ClassVisitor classVisitor){    
    super(classVisitor);
    this.runtime = runtime;
  }
}
