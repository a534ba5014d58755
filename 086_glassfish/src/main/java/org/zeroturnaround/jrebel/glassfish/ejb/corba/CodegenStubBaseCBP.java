/*
 * Rewrites a stub base class with Javassist so that each instance becomes a class-event listener.
 * Every constructor, once its body completes, registers the instance with the reloader for its own
 * runtime class. The added onClassEvent then re-runs initialize with the stub's classData and
 * handler fields, so the stub rebuilds its state after a reload.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CodegenStubBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    clazz.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = clazz.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter puts the registration at the end of each constructor, and getClass() keys the
      // listener on the concrete subclass rather than this base class.
      constructors[i].insertAfter(
          "ReloaderFactory.getInstance().addClassReloadListener(getClass(), this);"
      );
    }
    clazz.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return PRIORITY_CORE - 95;" +
        "}", clazz));
    clazz.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-CodegenStubBase\");" +
        "  if (log.isTraceEnabled())" +
        "    log.trace(\"Reinitializing \" + MiscUtil.identityToString(this));" +
        "  initialize(classData, handler);" +
        "}", clazz));
  }

}
