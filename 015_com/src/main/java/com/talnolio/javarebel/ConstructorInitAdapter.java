package com.talnolio.javarebel;

/**
 * Buffers a constructor body and rewrites it in visitEnd. Without a field table, only the
 * constructor's own this/super call is guarded. With one, a SIPUSH/POP marker id selects the
 * FieldInfo that drives the redirect code.
 */
class ConstructorInitAdapter extends MethodAdapter {

  private final MethodVisitor cv;
  private final CodeBlock mp = (CodeBlock) mv;
  private final FieldTable fi;
  private final String ownerName, superName, methodDesc;
  /**
   * Records whether the body carries stack map frames, so emitReturnGuard knows whether to emit
   * frames for its own code.
   */
  private boolean hasFrames;

  public ConstructorInitAdapter(MethodVisitor cv, String ownerName, String superName,
      ClassDescriptor fields, int access, String name, String desc, String signature,
      String[] exceptions) {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.cv = cv;
    this.ownerName = ownerName;
    this.superName = superName;
    this.fi = fields == null ? null : fields.getFieldTable();
    this.methodDesc = desc;
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    super.visitFrame(type, nLocal, local, nStack, stack);
    this.hasFrames = true;
  }


  @Override
  public void visitEnd() {
    super.visitEnd();
    Label notGenerated = new Label();
    // This path is taken when the adapter is built from ReloadClassVisitor, which passes null for
    // fields and superName.
    if (fi == null) {
      if (ReloadSettings.rewriteConstructors()) {
        rewriteConstructorCalls(notGenerated);
      }
    } else {
      int fieldInfoId = StackConstantUtil.extractPoppedIntConstant(mp);
      // No marker, or an id with no FieldInfo, leaves the body unchanged apart from the removed
      // marker.
      if (fieldInfoId != -1) {
        FieldInfo fieldInfo = fi.get(fieldInfoId);
        if (fieldInfo != null) {
          if (ReloadSettings.rewriteConstructors()) {
            rewriteConstructorCalls(notGenerated);
          }
          CodeBlock cm = new CodeBlock();
          // notGenerated is shared: the prepended jump targets it and the appended redirect code
          // places it, so both must use the same Label.
          MethodRedirectEmitter.emitIsRelJump(cm, ownerName, notGenerated);
          mp.instructions.insert(cm.instructions);
          CodeBlock cGen = new CodeBlock();
          MethodRedirectEmitter.emitNewInstanceRedirect(cGen, methodDesc, ownerName, superName,
              fieldInfo, notGenerated);
          mp.instructions.add(cGen.instructions);
        }
      }
    }
    mp.accept(cv);
  }

  /*
   * Finds the constructor's own <init> call by skipping the <init> calls that
   * belong to "new" instructions.
   */
  private void rewriteConstructorCalls(Label notGenerated) {
    // 187 is NEW and 183 INVOKESPECIAL. Each NEW opens one pending <init>, and a matching
    // INVOKESPECIAL with none pending is the constructor's own call. Example: super(new A()) gives
    // NEW A, then A.<init> (count 1 to 0), then the super <init> at count 0, which gets the guard.
    // Any <init> call lowers a pending count; only calls whose owner passes matchesOwner get code.
    int newCount = 0;
    for (int i = 0; i < mp.instructions.size(); i++) {
      Instruction in = mp.instructions.get(i);
      if (in.getOpcode() == 187) {
        newCount++;
      } else if (in.getOpcode() == 183) {
        MethodInsn ms = (MethodInsn) in;
        if ((newCount > 0 && "<init>".equals(ms.name)) || MethodNames.matchesOwner(ms.owner)) {
          if (newCount == 0) {
            CodeBlock cm = new CodeBlock();
            if (fi == null) {
              MethodRedirectEmitter.emitReturnGuard(cm, ownerName, methodDesc, this.hasFrames);
            } else {
              MethodRedirectEmitter.emitGetClassIsRel(cm, ownerName, notGenerated);
            }
            // The loop keeps going, so every qualifying call at count 0 gets the inserted code,
            // not just the first.
            mp.instructions.insert(in, cm.instructions);
          } else {
            newCount--;
          }
        }
      }
    }
  }
}
