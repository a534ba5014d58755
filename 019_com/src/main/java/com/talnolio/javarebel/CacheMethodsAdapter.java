/*
 * Emits code that loads local 1, runs it through a filter chosen by the visited method's name, and
 * stores the result back into local 1.
 */
package com.talnolio.javarebel;

class CacheMethodsAdapter extends InstructionHookAdapter {
  final String methodName;
  final ReflectionClass outer;

  CacheMethodsAdapter(ReflectionClass outerClass, MethodVisitor mw, String methodName) {
    super(mw);
    this.outer = outerClass;
    this.methodName = methodName;
  }

  protected void afterVisitCode() {
    // The three names are distinct, so at most one filter is emitted. If methodName matches none
    // of them, the loaded value stays on the stack unchanged and the ASTORE writes it back as it
    // was.
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    if (methodName.equals("cacheMethods"))
      FilterMethodEmitter.emitFilterReloadMethods(mv);

    if (methodName.equals("cacheFields"))
      FilterMethodEmitter.emitFilterReloadFields(mv);

    if (methodName.equals("cacheConstructors"))
      FilterMethodEmitter.emitFilterConstructors(mv);
    mv.visitVarInsn(Opcodes.ASTORE, 1);
  }
}
