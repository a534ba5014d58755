/*
 * Rewrites any method named getProxyClass, whatever its descriptor, so that it calls the static
 * startLoading before its body and calls stopLoading before each ARETURN and before rethrowing any
 * throwable that leaves the body; other methods pass through unchanged.
 */
package com.talnolio.javarebel;

/**
 * Wraps getProxyClass in startLoading/stopLoading calls, also on the exceptional exit.
 */
public final class ProxyClassMethodAdapter extends MethodAdapter implements Opcodes {

  private String methodName;
  private Label startLabel = new Label();
  private Label endLabel = new Label();
  
  /**
   * Resolved by name on first use and reused afterwards; being static, it is shared by every
   * adapter instance.
   */
  private static Class cachedLoaderClass;

  public ProxyClassMethodAdapter(MethodVisitor emitter, String name, String desc) {
    super(emitter);
    methodName = name;
  }

  public final void visitCode() {
    super.visitCode();
    
    if (methodName.equals("getProxyClass")) {
      // A null type catches every throwable; the handler sits at endLabel, which visitMaxs places
      // after the whole body.
      emitter.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.t")) : cachedLoaderClass), "startLoading", "()V");
      emitter.visitLabel(startLabel);
    }
  }

  public final void visitInsn(int opcode) {
    if (methodName.equals("getProxyClass")) {
      // 176 is ARETURN; stopLoading takes and returns nothing, so the returned reference stays on
      // the stack for it.
      if (opcode == 176) {
        emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
          (cachedLoaderClass = loadClass("com.talnolio.javarebel.t")) : cachedLoaderClass), "stopLoading", "()V");
      }
    }
    super.visitInsn(opcode);
  }

  public final void visitMaxs(int maxStack, int maxLocals) {
    if (methodName.equals("getProxyClass")) {
      emitter.visitLabel(endLabel);
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.t")) : cachedLoaderClass), "stopLoading", "()V");
      // 191 is ATHROW: the caught throwable, left untouched by stopLoading, is rethrown.
      emitter.visitInsn(191);
    }
    super.visitMaxs(maxStack, maxLocals);
  } 

  /**
   * Turns a missing class into the unchecked NoClassDefFoundError, so the visitor methods need no
   * throws clause.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
