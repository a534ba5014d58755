/*
 * Edits ReflectionFactory's newFieldAccessor (applied by ReflectionFactoryProcessor) in two ways.
 * While the method is being edited, each constructed class named sun.reflect.Unsafe* is loaded
 * eagerly in the current JVM. Each ensureClassInitialized call is wrapped so that it is skipped
 * when the VM has booted and ActivityGuard2 is active.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;

class ReflectionFactoryEditor extends ExprEditor {
  /**
   * Computed once per editor; when Thread's superclass is VersionedBase, the preloading in
   * edit(NewExpr) is turned off.
   */
  final boolean skipSunReflectLoad = Thread.class.getSuperclass().equals(VersionedBase.class);
  final ReflectionFactoryProcessor owner;
  ReflectionFactoryEditor(ReflectionFactoryProcessor owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void edit(NewExpr e) throws CannotCompileException {
    // Preload the sun.reflect.Unsafe* accessor classes
    if (!skipSunReflectLoad &&
        e.getClassName().startsWith("sun.reflect.Unsafe")) {
      // Class.forName runs now, during instrumentation, not inside the rewritten method. A missing
      // class is ignored so the editing continues.
      try {
        LoggerFactory.getInstance().info("try to load {}", e.getClassName());
        Class.forName(e.getClassName());
      } catch (ClassNotFoundException ex) {
        // ignore
      }
    }
  }
  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Skip class initialization while booted and the guard is active
    if ("ensureClassInitialized".equals(m.getMethodName())) {
      // The call runs when the VM has not booted or the guard is inactive; only when both booted
      // and active is it dropped. The replacement assigns no $_, so it relies on the call
      // returning nothing.
      m.replace("if (!" + VmBooted.class.getName() + ".booted || !" + ActivityGuard2.class.getName() + ".isActive()) { " +
          " $proceed($$);" +
          "}"
          );
    }
  }
}
