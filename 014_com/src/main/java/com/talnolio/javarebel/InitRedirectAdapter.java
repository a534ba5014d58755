package com.talnolio.javarebel;

/**
 * Buffers a whole constructor as a tree. At visitEnd, code can then be added at both ends before
 * the constructor is replayed to the delegate.
 */
class InitRedirectAdapter extends DelegatingMethodVisitor {

  private final CodeBlock node;
  private final MethodVisitor delegate;
  private final String className;
  private final MethodInfos poolAccess;
  private final String desc;
  private final String superName;

  public InitRedirectAdapter(MethodVisitor mv, final String className, String superName, LambdaRegistry classInfo,
      int access, String name, String desc, String signature, String[] exceptions) {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.node = (CodeBlock) this.mv;
    this.delegate = mv;
    this.className = className;
    this.superName = superName;
    this.poolAccess = classInfo.getClassInfo2();
    this.desc = desc;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    int constant = ConstantIntExtractor.extractIntConstant(node);
    if (constant != -1) {
      ChangeListener2 method = poolAccess.getMethod(constant);
      if (method != null) {
        Label end = new Label();
        CodeBlock cv1 = new CodeBlock();
        MethodRedirectEmitter.emitClassReloadCheck(cv1, className, end);
        // The reload check is appended and the redirect is prepended. Both use the same end label,
        // so they must share this one Label instance.
        node.instructions.add(cv1.instructions);
        CodeBlock cv2 = new CodeBlock();
        MethodRedirectEmitter.emitConstructorRedirect(cv2, desc, className, superName, method, end);
        node.instructions.insert(cv2.instructions);
      }
    }
    // The buffered constructor is always forwarded, whether or not it was changed.
    node.accept(delegate);
  }
}
