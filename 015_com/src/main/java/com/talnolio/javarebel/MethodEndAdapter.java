package com.talnolio.javarebel;

/**
 * Buffers the whole method in a CodeBlock so dispatch code can be placed in front of the body
 * before it is flushed to cv.
 */
final class MethodEndAdapter extends MethodAdapter {

  private final String ownerName, methodName, methodDesc;
  private final int access;
  private final CodeBlock mp = (CodeBlock) mv;
  private final MethodVisitor cv;
  private final boolean isInterface;

  public MethodEndAdapter(MethodVisitor cv, int access, String name, String desc, String signature,
      String[] exceptions, String ownerName, boolean isInterface) {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.cv = cv;
    this.methodName = name;
    this.access = access;
    this.methodDesc = desc;
    this.ownerName = ownerName;
    this.isInterface = isInterface;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    int stack = 0;
    // Only a leading SIPUSH 0 / POP marker triggers the dispatch. With no marker (-1) or any other
    // value the body is left as is, though a non-zero marker is still removed.
    if (StackConstantUtil.extractPoppedIntConstant(mp) == 0) {
      CodeBlock cm = new CodeBlock();
      // a popped 0 marker requests the reload dispatch code
      stack =
          ReloadCheckAdapter.emitReloadCheck(cm, ownerName, access, methodName, methodDesc, stack,
              isInterface && !AccessFlags.isStatic(access) && AccessFlags.isPublic(access));
      mp.instructions.insert(cm.instructions);
      // maxStack becomes the larger of the body's own need and what emitReloadCheck returns.
      mp.maxStack = Math.max(mp.maxStack, stack);
    }
    mp.accept(cv);
  }
}
