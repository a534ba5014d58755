/*
 * Buffers a method body in a CodeBlock and, at visitEnd, looks for a leading SIPUSH marker that
 * indexes a method in the class's method info. When the method is found, the body gains a reload
 * check and an update-method block before the whole method is forwarded to the delegate.
 */
package com.talnolio.javarebel;

class ReloadMethodDispatchAdapter extends DelegatingMethodVisitor {

  private final CodeBlock node;
  private final MethodVisitor delegate;
  private final MethodKind methodKind;
  private final String owner;
  private final MethodInfos poolAccess;
  private final String desc;

  public ReloadMethodDispatchAdapter(MethodVisitor mv, String name, LambdaRegistry classInfo, 
      boolean itf, int access, String name2, String desc, String signature,
      String[] exceptions) {
    super(new CodeBlock(access, name2, desc, signature, exceptions));
    this.node = (CodeBlock) this.mv;
    this.delegate = mv;
    this.owner = name;
    this.poolAccess = classInfo.getClassInfo2();
    this.desc = desc;
    // Static wins over the interface flag, so a static interface method is STATICMETHOD, not
    // DEFAULTINSTANCEMETHOD.
    methodKind = AccessFlags.isStatic(access) ? MethodKind.STATICMETHOD
        : itf ? MethodKind.DEFAULTINSTANCEMETHOD : MethodKind.INSTANCEMETHOD ;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    int constant = ConstantIntExtractor.extractIntConstant(node);
    if (constant != -1) {
      ChangeListener2 method = poolAccess.getMethod(constant);
      if (method != null) {
        Label invokeCurrent = new Label();
        Label endLabel = new Label();
        // Both blocks share invokeCurrent and endLabel, so jumps in one reach labels placed by the
        // other; the check is added to the list and the update block is inserted into it.
        CodeBlock insert2 = new CodeBlock();
            MethodRedirectEmitter.emitReloadCheck(insert2, methodKind, owner, desc, invokeCurrent, endLabel);
        node.instructions.add(insert2.instructions);
        CodeBlock insert = new CodeBlock();
        MethodRedirectEmitter.emitUpdateMethod(insert, methodKind, owner, method.getName(), desc, method.index, 
                                               invokeCurrent, endLabel);
        node.instructions.insert(insert.instructions);
      }
    }
    node.accept(delegate);
  }

}
