package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Same rewrite as PropertyBundleCtorAdapter2, but it takes the class loader from a Module argument
 * and guards every matching call, not just the last one.
 */
class ModuleBundleCtorAdapter extends DelegatingMethodVisitor implements Opcodes {

  /**
   * One (start, end) pair per rewritten call; the end label also starts that call's handler.
   */
  private final List<Map.Entry<Label, Label>> entries = new ArrayList<>();

  /** The method's own handlers, held back so that the guards, which lie inside them, come first. */
  private final List<Runnable> ownHandlers = new ArrayList<>();

  public ModuleBundleCtorAdapter(MethodVisitor emitter) {
    super(emitter);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    ownHandlers.add(() -> super.visitTryCatchBlock(start, end, handler, type));
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    for (Map.Entry<Label, Label> e : entries) {
      // Catch-all handlers (null type) that clear the context and rethrow. They go before the
      // method's own handlers, since the JVM takes the first entry that covers the call.
      mv.visitTryCatchBlock(e.getKey(), e.getValue(), e.getValue(), null);
    }
    for (Runnable h : ownHandlers) {
      h.run();
    }
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name)
        && "(Ljava/io/InputStream;)V".equals(desc)) {

      Label tryStart = new Label();
      Label tryEnd = new Label();
      Label catchEnd = new Label();
      Label startupDoneLabel = new Label();
      InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, startupDoneLabel);
      mv.visitLabel(tryStart);

      // Expects slot 1 to hold the Module, slot 2 the bundle name and slot 3 the locale.
      mv.visitVarInsn(ALOAD, 1); // load module arg
      // This loader may be null; attach() ignores bundles whose context loader is null.
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Module", "getClassLoader", "()Ljava/lang/ClassLoader;", false); // invoke get classloader
      mv.visitVarInsn(ALOAD, 2); // load bundle name arg
      mv.visitVarInsn(ALOAD, 3); // load locale arg
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext",
          "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V", false);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
      // The normal path skips the handler and the plain call.
      mv.visitJumpInsn(GOTO, catchEnd);
      mv.visitLabel(tryEnd);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
      mv.visitInsn(ATHROW);
      mv.visitLabel(startupDoneLabel);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitLabel(catchEnd);

      entries.add(new AbstractMap.SimpleEntry<Label, Label>(tryStart, tryEnd));
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }
}
