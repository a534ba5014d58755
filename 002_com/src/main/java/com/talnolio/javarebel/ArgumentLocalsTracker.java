/*
 * Holds back local-variable entries for argument slots, meaning indexes below the count given to
 * the constructor. At visitMaxs it re-emits them with a range covering the whole body, from a
 * label placed at visitCode to one placed just before the maxs. Entries for other slots pass
 * through unchanged.
 */
package com.talnolio.javarebel;

class ArgumentLocalsTracker extends DelegatingMethodVisitor implements Opcodes {

  private final int argumentCount;
  private final LocalVariableInfo[] argumentInfos;
  private Label startLabel;

  public ArgumentLocalsTracker(MethodVisitor mv, int args) {
    super(mv);
    this.argumentCount = args;
    argumentInfos = new LocalVariableInfo[args];
  }

  @Override
  public void visitCode() {
    super.visitCode();
    startLabel = new Label();
    mv.visitLabel(startLabel);
  }

  @Override
  public void visitMaxs(int stack, int locals) {
    // argument locals are emitted spanning the whole method body
    if (startLabel != null) {
      Label endLabel = new Label();
      mv.visitLabel(endLabel);

      for (int index = 0; index < argumentCount; ++index) {
        LocalVariableInfo info = argumentInfos[index];
        // Argument slots that never received an entry are skipped.
        if (info != null) {
          super.visitLocalVariable(
              info.name,
              info.desc,
              info.signature,
              startLabel,
              endLabel,
              index);
        }
      }
    }

    super.visitMaxs(stack, locals);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    if (index < argumentCount) {
      // Only name, type and signature are kept and the original range is dropped. A later entry
      // for the same slot replaces the earlier one.
      argumentInfos[index] = new LocalVariableInfo(name, desc, signature, null, null, index);
    } else {
      super.visitLocalVariable(name, desc, signature, start, end, index);
    }
  }
}
