/*
 * Adds reload handling to a method body: onCodeStart emits a check at the start of the code that
 * jumps to startLabel when the call must be redirected, and onBeforeMaxs emits, at startLabel, the
 * redirecting call that ends by jumping back to endLabel, where the original body continues.
 */
package com.talnolio.javarebel;

class MethodBodyRewriter extends MethodRewriteAdapter {

  private final Label startLabel = new Label();
  private final Label endLabel = new Label();
  private final boolean skipBody;
  private final boolean reloadOnly;
  private final ChangeListener2 method;
  private final MethodKind kind;

  MethodBodyRewriter(ReloadableClassRewriter context, MethodVisitor mv, ChangeListener2 method) {
    super(mv, context);
    this.method = method;
    reloadOnly = FeatureSettings.shouldRedefineClass() &&
        ReloadState.beforeReload() && context.getOriginalName().equals(context.getInternalName());
    skipBody = !JRebelBootstrap.forwardEnabled || context.hasRebelReload();
    kind = method.isStatic() ? MethodKind.STATICMETHOD
            : (context.isJava8Class() && context.isInterface()) ? MethodKind.DEFAULTINSTANCEMETHOD
            : MethodKind.INSTANCEMETHOD;
  }

  @Override
  protected void onCodeStart() {
    if (reloadOnly) {
      // With reloadOnly the method index is pushed and popped at once, leaving the stack
      // unchanged, and neither check nor redirect code is emitted.
      visitIntInsn(17, method.index); // SIPUSH
      visitInsn(87); // POP
    } else if (!skipBody) {
      MethodRedirectEmitter.emitReloadCheck(mv, kind, context.getInternalName(), method.getDescriptor(), startLabel, endLabel);
    }
  }

  @Override
  protected void onBeforeMaxs() {
    if (reloadOnly || skipBody) return;

    MethodRedirectEmitter.emitUpdateMethod(mv, kind, context.getInternalName(), method.getName(),
      method.getDescriptor(), method.index, startLabel, endLabel);
  }
}
