/*
 * Inside forName, converts the ClassLoader argument with emitGetOriginClassLoader just before the
 * call to forNameImpl or forName0.
 */
package com.talnolio.javarebel;

class ForNameAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  ForNameAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    if ((name.equals("forNameImpl") || name.equals("forName0")) && desc.endsWith("Ljava/lang/ClassLoader;)Ljava/lang/Class;")) {
      // Here the loader is the last argument, so it is on top of the stack when the emitter runs.
      ClassReflectionForwarding.emitGetOriginClassLoader(mv);
    } else if (name.equals("forName0") && desc.endsWith("Ljava/lang/ClassLoader;Ljava/lang/Class;)Ljava/lang/Class;")) {
      // This variant has a Class argument after the loader. SWAP brings the loader to the top, and
      // the second SWAP restores the order; this works because both are single-slot references.
      mv.visitInsn(Opcodes.SWAP);
      ClassReflectionForwarding.emitGetOriginClassLoader(mv);
      mv.visitInsn(Opcodes.SWAP);
    }
    super.visitMethodInsn(opcode, cl, name, desc, itf);
  }
}
