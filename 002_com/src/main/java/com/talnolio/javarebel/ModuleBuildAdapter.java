package com.talnolio.javarebel;

import java.util.Map;

class ModuleBuildAdapter extends ReturnOpcodeAdapter {
  final ModuleClassAdapter owner;

  ModuleBuildAdapter(ModuleClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }

  @Override
  protected void onMethodStart() {
    // The package list is read when the class is transformed, and one branch is emitted per
    // package.
    Label endLabel = new Label();
    // if (!this.name.equals("java.base")) goto endLabel
    // else call this.exports(pkg) for each package not exported yet
    visitVarInsn(Opcodes.ALOAD, 0);
    visitFieldInsn(Opcodes.GETFIELD, owner.name, "name", ClassSetHolder.STRING_DESC);
    visitLdcInsn("java.base");
    visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, "equals", "(Ljava/lang/Object;)Z", false);
    // Jumps with nothing pushed, so the pop below runs only on the java.base path.
    visitJumpInsn(Opcodes.IFEQ, endLabel);

    // this
    visitVarInsn(Opcodes.ALOAD, 0);

    for (String pkg : ModuleClassAdapter2.EXPORTED_PACKAGES) {
      // if(!exports.containsKey(pkg))
      Label skip = new Label();
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitFieldInsn(Opcodes.GETFIELD, owner.name, "exports", TypeDescriptor.getDescriptor(Map.class));
      visitLdcInsn(pkg);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, TypeDescriptor.getInternalName(Map.class), "containsKey", "(Ljava/lang/Object;)Z",
          true);
      // do not override already exported packages
      mv.visitJumpInsn(Opcodes.IFNE, skip);

      // expect Module here

      // pkg
      visitLdcInsn(pkg);
      // Module.exports(pkg)
      visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner.name, "exports", "(Ljava/lang/String;)L" + owner.name + ";", false);

      // Both paths reach this point with exactly one Module on the stack: the original, or the one
      // exports returned.
      mv.visitLabel(skip);
      // expect Module here
    }

    // pop the Module
    visitInsn(Opcodes.POP);

    visitLabel(endLabel);

  }
}
