/*
 * Patches injectInstance(Object, String, boolean) so that a missing current invocation does not
 * stop injection while a "weld-beforeRequest" monitor is active.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.InheritableMonitorUtil;

public class InjectionManagerImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // This logger instance field is used only by the snippet that replaces getCurrentInvocation.
    ctClass.addField(CtField.make("Logger jrLogger = LoggerFactory.getLogger(\"Glassfish-InjectionManagerImpl\");", ctClass));

    CtClass[] params = { cp.get(Object.class.getName()),cp.get(String.class.getName()), CtClass.booleanType};
    CtMethod m = ctClass.getDeclaredMethod("injectInstance", params);
    // Every getCurrentInvocation call inside injectInstance is replaced, but the original call
    // still runs. A null result is swapped for a fresh ComponentInvocation only while
    // InheritableMonitorUtil reports the "weld-beforeRequest" monitor active; otherwise the null
    // is kept.
    m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getCurrentInvocation")) {
            m.replace(
                "$_ = $proceed($$);" +
                "if ($_ == null) {" +
                "  if (" + InheritableMonitorUtil.class.getName() + ".isActive(\"weld-beforeRequest\")) {" +
                "    jrLogger.info(\"Null invocation context, artificially creating one\");" +
                "    $_ = new org.glassfish.api.invocation.ComponentInvocation();" +
                "  }" +
                "}"
            );
          }
      }
    });
  }
}
