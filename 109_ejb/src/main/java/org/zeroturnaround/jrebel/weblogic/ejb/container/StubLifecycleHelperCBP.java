/*
 * Makes the processed class a class event listener. Each constructor that calls super registers
 * the new instance for reload events on the class held in its clazz field and its hierarchy. When
 * such an event arrives, the listener logs it. If the stub's servlet context implements
 * JrWebAppServletContext, it then hands the changed class to that context's jrReinitialize.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StubLifecycleHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.servlet.internal");

    // The added interface requires priority() and onClassEvent(int, Class), and both are generated
    // below.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] cc = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cc.length; i++) {
      CtConstructor constructor = cc[i];
      // Constructors that delegate through this(...) report false and are skipped, so each
      // instance registers once, in the super-calling constructor at the end of the chain.
      if (constructor.callsSuper()) {
        // insertAfter code runs at the constructor's normal return, after clazz has been set. $0
        // is the new instance, passed through WeakUtil.weakCEL rather than registered directly.
        constructor.insertAfter("{"
            + "ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, WeakUtil.weakCEL($0));"
            + "}");
      }
    }

    // Returns a value 200 above the default, which orders this listener relative to others
    // registered at default priority.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {return PRIORITY_DEFAULT + 200;}", ctClass));

    // JrWebAppServletContext is written by its full name because its package is not imported into
    // the pool. The instanceof check skips contexts whose class was not instrumented.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void onClassEvent(int eventType, Class klass) {"
                    + "Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-WebAppServletContext\");"
                    + "log.log(\"Servlet class changed: \" + clazz + \" (\" + klass + \")\");"
                    + "if (stub.getServletContext() instanceof "
                    + JrWebAppServletContext.class.getName()
                    + ") {"
                    + "  (("
                    + JrWebAppServletContext.class.getName()
                    + ") stub.getServletContext()).jrReinitialize(klass);"
                    + "}}", ctClass));
  }

}
