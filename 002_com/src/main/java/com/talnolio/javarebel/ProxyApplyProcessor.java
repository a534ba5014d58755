/*
 * Adds a static jrDefineClass0 method to Proxy. It also rewrites the processed class's apply
 * method so that ProxyAccessEditor's replacement code can read the interface array from a
 * jrInterfaces local.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProxyApplyProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String proxyClassName = "java.lang.reflect.Proxy";

  public ProxyApplyProcessor() {
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtClass proxy = cp.get(proxyClassName);

    StringBuilder sb = new StringBuilder();
    sb.append("public static Class jrDefineClass0(ClassLoader loader, String name, byte[] b, int off, int len) {");
    sb.append("  return null;");
    sb.append("}");

    // The method goes onto the Proxy CtClass taken from cp, not onto ct, so the
    // Proxy#jrDefineClass0 call that ProxyAccessEditor writes resolves against it.
    proxy.addMethod(CtMethod.make(sb.toString(), proxy));


    CtMethod method = ct.getDeclaredMethod("apply");
    // The local is declared and assigned before instrument because the replacement code refers to
    // jrInterfaces.
    method.addLocalVariable("jrInterfaces", cp.get(Class[].class.getName()));
    method.insertBefore("jrInterfaces = $2;");
    method.instrument(new ProxyAccessEditor(this));
  }
}
