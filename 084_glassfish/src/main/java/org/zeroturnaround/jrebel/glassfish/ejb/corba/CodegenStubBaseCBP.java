/*
 * Makes each instance of the processed stub class register itself from every constructor as a
 * class reload listener for its own runtime class. When a class event arrives, onClassEvent logs
 * at trace level and calls initialize again with the instance's existing classData and handler
 * fields.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CodegenStubBaseCBP extends JavassistClassBytecodeProcessor {

  @Override()
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface supplies priority and onClassEvent, which are added below;
    // addClassReloadListener receives this, so the class must implement it.
    ctClass.addInterface(cp.get(org.zeroturnaround.javarebel.ClassEventListener.class.getName()));
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    // The registration runs at the end of every declared constructor, so each instance registers
    // whichever constructor builds it.
    for (int i = 0; i < cs.length; i++)
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getClass(), this);");
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                         "return 100;" +
                                         "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                         "  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-CodegenStubBase\");" +
                                         "  if (log.isTraceEnabled())" +
                                         "    log.trace(\"Reinitializing \" + MiscUtil.identityToString(this));" +
                                         "  initialize(classData, handler);" +
                                         "}",
      ctClass));
  }

}
