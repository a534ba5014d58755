package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrRestServlet;
import org.apache.wink.server.internal.WinkHelper;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches Wink's RestServlet: before each request it rebuilds its request processor (deployment
 * configuration, application and registries) when a reload was asked for on its servlet context
 * since it last did so.
 */
public class RestServletCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.wink.server.internal");

    ctClass.addInterface(cp.get(JrRestServlet.class.getName()));
    ctClass.addField(CtField.make("private int jrReloadGeneration;", ctClass));

    // A failed rebuild is logged and the old processor keeps serving.
    ctClass.addMethod(CtNewMethod.make(
        "public void checkAndReload() {" +
        "  int generation = " + WinkHelper.class.getName() + ".getReloadGeneration(getServletContext());" +
        "  if (generation != jrReloadGeneration) {" +
        "    jrReloadGeneration = generation;" +
        "    LoggerFactory.getLogger(\"Apache-Wink\").info(\"Reloading Wink application of servlet {}\", getServletName());" +
        "    try {" +
        "      storeRequestProcessorOnServletContext(createRequestProcessor());" +
        "    } catch (Exception e) {" +
        "      LoggerFactory.getLogger(\"Apache-Wink\").error(e);" +
        "    }" +
        "  }" +
        "}", ctClass));

    // A reload asked for before init finished is already seen by that init.
    ctClass.getDeclaredMethod("init").insertAfter(
        "jrReloadGeneration = " + WinkHelper.class.getName() + ".getReloadGeneration(getServletContext());");
    ctClass.getDeclaredMethod("service").insertBefore("checkAndReload();");
  }
}
