/*
 * Inside searchMethods, each call named getReturnType is removed and each isAssignableFrom call is
 * replaced by emitIsAssignableFromAndNotReplacedByBridge; all other calls pass on.
 */
package com.talnolio.javarebel;

class SearchMethodsAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  SearchMethodsAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    // Removing getReturnType emits no instruction, so its receiver is left on the stack for the
    // replaced isAssignableFrom to use.
    if (!name.equals("getReturnType")) {
      if (name.equals("isAssignableFrom")) {
        ReflectionEmitter.emitIsAssignableFromAndNotReplacedByBridge(mv);
      } else {
        super.visitMethodInsn(opcode, cl, name, desc, itf);
      }
    }
  }
}
