/*
 * Turns a generator class into a JrFastClassGenerator that can rebuild its output on demand.
 * Reload checks and dependencies both come from its type field. jrGetNewBytes runs a fresh
 * generator through the same strategy. jrRegisterProxy records generated classes in a static
 * listener. The source embeds the class's own name and the declared type of the superclass's
 * strategy field, so both are read before any method is added.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FastClassGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    String name = ctClass.getName();
    // The declared type is needed so the generate call can cast jrGetStrategy's Object result back
    // to it.
    String strategyType = ctClass.getSuperclass().getDeclaredField("strategy").getType().getName();
    ctClass.addInterface(cp.get(JrFastClassGenerator.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        "protected boolean __isReloadable() {" +
            "  return ReloaderFactory.getInstance().isReloadableClass(type);" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Class[] jrFindDependentClasses() {" +
            "  return new Class[] { type };" +
            "}", ctClass));

    // The fresh generator copies type and class loader from this one and takes the requested class
    // name before generate runs, leaving this generator untouched.
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] jrGetNewBytes(String className) throws Exception {" +
            "  " + name + " gen = new " + name + "();" +
            "  gen.setType(type);" +
            "  gen.setClassLoader(getClassLoader());" +
            "  gen.jrSetClassName(className);" +
            "  return ((" + strategyType + ") gen.jrGetStrategy()).generate(gen);" +
            "}", ctClass));

    // The listener tracks the proxies made by this generator class for their primary type.
    ctClass.addField(CtField.make(
        "private static final " + FastClassProxyEventListener.class.getName() + " __jrProxyListener = new "
            + FastClassProxyEventListener.class.getName() + "(" + name + ".class);", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrRegisterProxy(Class proxy) {" +
            "  __jrProxyListener.registerProxy(type, proxy);" +
            "}", ctClass));
  }

}
