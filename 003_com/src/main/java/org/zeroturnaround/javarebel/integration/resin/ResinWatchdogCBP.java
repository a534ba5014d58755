/*
 * Extends the watchdog process patch to record the child JVM started in run. Two fields are added,
 * and each exec call inside run is wrapped to keep the returned Process and, when its output
 * stream is a Resin WriteStream, that stream as well.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Modifies Resin's watchdog.
 */
public class ResinWatchdogCBP extends WatchdogProcessCBP {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // The parent processor's changes are applied first, before the fields and the call rewrite
    // below.
    super.process(cp, loader, clazz);

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("com.caucho.vfs");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    String processName = "__process";
    {
      CtField field = CtField.make("private java.lang.Process " + processName + ";", clazz);
      clazz.addField(field);
    }

    String jvmOutName = "__jvmOut";
    {
      CtField field = CtField.make("private com.caucho.vfs.WriteStream " + jvmOutName + ";", clazz);
      clazz.addField(field);
    }

    CtMethod run = clazz.getDeclaredMethod("run");
    run.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("exec".equals(m.getMethodName())) {
          // $proceed($$) performs the original exec with its arguments. The Process is stored and
          // assigned to $_, so the caller still receives it. Failures from getOutputStream or the
          // cast are logged rather than thrown, so starting the child is not interrupted.
          m.replace(
              "{ " + processName + " = $proceed($$);"
            + "try {"
            + "  OutputStream os = " + processName + ".getOutputStream();"
            + "  if (os instanceof WriteStream)"
            + "    " + jvmOutName + " = (WriteStream) os;"
            + "} catch (Exception e) { LoggerFactory.getInstance().error(e); } $_ = " + processName + "; }");
        }
      }

    });

  }

}
