/*
 * Inside getMostSpecific, each call named getReturnType is removed and each isAssignableFrom call
 * is replaced by emitIsAssignableFromAndNotReplacedByBridge; all other calls pass on.
 */
package com.talnolio.javarebel;

class MostSpecificMethodAdapter extends ReturnOpcodeAdapter {
  final MostSpecificClassAdapter owner;
  
  MostSpecificMethodAdapter(MostSpecificClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    // Dropping getReturnType emits nothing, so its receiver stays on the stack where the returned
    // Class would have been.
    if (!name.equals("getReturnType")) {
      if (name.equals("isAssignableFrom")) {
        ReflectionEmitter.emitIsAssignableFromAndNotReplacedByBridge(mv);
      } else {
        super.visitMethodInsn(opcode, cl, name, desc, itf);
      }
    }
  }
}
