package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

class ConstructorAdapter extends InstructionHookAdapter {
  final ConstructorClass outer;

  ConstructorAdapter(ConstructorClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  /**
   * Runs at every exit. Before boot it does nothing. After boot, this is passed as a ClassLoader
   * to checkAndRegisterCustomClassLoader.
   */
  protected void onExitInsn(int opcode) {
    // if boot phase is over - look for new classloader
    Label nextIf = new Label();
    visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
    visitJumpInsn(Opcodes.IFEQ, nextIf);

    // check and register the class loader being constructed
    visitVarInsn(Opcodes.ALOAD, 0);
    visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RUNTIME_OWNER, "checkAndRegisterCustomClassLoader", "(Ljava/lang/ClassLoader;)V");

    visitLabel(nextIf);
    super.onExitInsn(opcode);
  }

}
