/*
 * Buffers a _jr$ accessor body in a CodeBlock and, at visitEnd, looks for a leading SIPUSH marker
 * that indexes a field in the class info; when the field is found, it writes a generated state
 * getter or setter in place of the body.
 */
package com.talnolio.javarebel;

class ReloadMethodAdapter extends DelegatingMethodVisitor {

  private final CodeBlock node;
  private final MethodVisitor delegate;
  private final boolean invertFlag;
  private final String owner;
  private final ClassInfo poolAccess;

  public ReloadMethodAdapter(MethodVisitor mv, String name, LambdaRegistry classInfo, boolean useInstanceMode, int access,
      String name2, String desc, String signature, String[] exceptions) {
    super(new CodeBlock(access, name2, desc, signature, exceptions));
    this.node = (CodeBlock) this.mv;
    this.delegate = mv;
    this.invertFlag = useInstanceMode;
    this.owner = name;
    this.poolAccess = classInfo.getClassInfo();
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    int constant = ConstantIntExtractor.extractIntConstant(node);
    if (constant != -1) {
      FieldInfo method = poolAccess.getField(constant);
      // An unknown index falls through, and the body is forwarded without the marker pair already
      // removed.
      if (method != null) {
        CodeBlock bridge = new CodeBlock();
        if (invertFlag) {
          BridgeMethodEmitter.emitStateSetter(bridge, owner, method);
        } else {
          BridgeMethodEmitter.emitStateGetter(bridge, owner, method);
        }
        bridge.accept(delegate);
        // Returns here so the buffered original is not also forwarded.
        return;
      }
    }
    node.accept(delegate);
  }

}
