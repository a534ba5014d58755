package com.talnolio.javarebel;

/**
 * Second guard callback of SelectorProxyStrategy.delegateMethod. At the shared label it passes the
 * receiver and all arguments to the accessor's __init__ and returns the result.
 */
class InitDelegateEmitter
implements VisitorCallback {
  final int access;
  final String name;
  final String desc;
  final Label label;
  final SelectorProxyStrategy parent;
  
  InitDelegateEmitter(SelectorProxyStrategy parent, int access, String name, String desc, Label label) {
    this.parent = parent;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.label = label;
  }
  
  public void accept(MethodVisitor mw) {
    this.parent.instrumenter.emitLabelJump(mw, 65531);
    CodeEmitter mv = new CodeEmitter(mw, this.access, this.name, this.desc);
    mw.visitLabel(this.label);
    mv.loadThis();
    mv.loadArgs();
    // The accessor descriptor is the original one with the owner type inserted as the first
    // parameter, so (ILjava/lang/String;)V in class p/C becomes (Lp/C;ILjava/lang/String;)V.
    TypeDescriptor[] oldParamTypes = TypeDescriptor.getArgumentTypes(this.desc);
    TypeDescriptor[] newParamTypes = new TypeDescriptor[oldParamTypes.length + 1];
    System.arraycopy(oldParamTypes, 0, newParamTypes, 1, oldParamTypes.length);
    newParamTypes[0] = TypeDescriptor.getObjectType(this.parent.instrumenter.internalName);
    
    String childDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(this.desc), newParamTypes);
    mv.visitMethodInsn(185, this.parent.instrumenter.accessorName, "__init__", childDesc, true);
    mv.returnValue();
  }
}
