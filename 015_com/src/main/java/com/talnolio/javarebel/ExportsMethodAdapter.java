/*
 * Emits bytecode into a builder's build method that adds four package exports when the builder's
 * name field equals "java.base".
 */
package com.talnolio.javarebel;

class ExportsMethodAdapter extends ExitInsnAdapter {

  final BuilderClassAdapter builder;

  ExportsMethodAdapter(BuilderClassAdapter builder, MethodVisitor mv) {
    super(mv);
    this.builder = builder;
  }

  @Override
  protected void onCodeVisited() {
    // for the "java.base" module, the jrebelbase packages are exported as well
    Label l0 = new Label();
    // The sequence loads this, reads the String field name, compares it with "java.base" and jumps
    // to l0 when they differ. Otherwise each exports call returns the builder, which becomes the
    // receiver of the next call. The last builder is popped, so the stack ends as it began.
    visitVarInsn(25, 0);
    visitFieldInsn(180, builder.className, "name", "Ljava/lang/String;");
    visitLdcInsn("java.base");
    visitMethodInsn(
      182,
      "java/lang/String",
      "equals",
      "(Ljava/lang/Object;)Z",
      false);
    visitJumpInsn(153, l0);
    visitVarInsn(25, 0);
    visitLdcInsn("com.talnolio.jrebelbase");
    String desc = "(Ljava/lang/String;)L" + builder.className + ";";
    visitMethodInsn(182, builder.className, "exports", desc, false);
    visitLdcInsn("com.talnolio.jrebelbase.facade");
    visitMethodInsn(182, builder.className, "exports", desc, false);
    visitLdcInsn("com.talnolio.jrebelbase.reflection");
    visitMethodInsn(182, builder.className, "exports", desc, false);
    visitLdcInsn("com.talnolio.jrebelbase.reorder");
    visitMethodInsn(182, builder.className, "exports", desc, false);
    visitInsn(87);
    visitLabel(l0);

  }
}
