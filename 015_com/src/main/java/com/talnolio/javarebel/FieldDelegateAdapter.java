/*
 * Buffers a _jr$ accessor body in a CodeBlock, then at visitEnd looks for a leading SIPUSH/POP
 * marker. If the marker's value names an entry in the method table, a generated getter or setter
 * is sent to cv in place of the buffered code. Otherwise the buffered body is sent, with any
 * marker already removed.
 */
package com.talnolio.javarebel;

class FieldDelegateAdapter extends MethodAdapter {

  private final boolean useAltRewrite;
  private final CodeBlock cm = (CodeBlock) mv;
  private final MethodVisitor cv;
  private final String className;
  private final MethodTable methodTable;

  public FieldDelegateAdapter(MethodVisitor cv, String className, ClassDescriptor methodTable,
      boolean useAltRewrite, int access, String name, String desc, String signature,
      String[] exceptions) {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.cv = cv;
    this.useAltRewrite = useAltRewrite;
    this.className = className;
    this.methodTable = methodTable.getMethodTable();
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    int methodInfoId = StackConstantUtil.extractPoppedIntConstant(cm);
    if (methodInfoId != -1) {
      MethodInfo2 methodInfo = methodTable.get(methodInfoId);
      if (methodInfo != null) {
        CodeBlock cm = new CodeBlock();
        if (useAltRewrite) {
          FieldAccessorGenerator.emitSetterWithCheck(cm, className, methodInfo);
        } else {
          FieldAccessorGenerator.emitGetterWithCheck(cm, className, methodInfo);
        }
        cm.accept(cv);
        return;
      }
    }
    // this.cm is needed because the local cm above shadows the buffered field.
    this.cm.accept(cv);
  }
}
