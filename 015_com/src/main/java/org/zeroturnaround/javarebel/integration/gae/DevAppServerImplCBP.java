/*
 * Gives each server instance its own GAEHelper. The class gains the JrDevAppServerImpl interface,
 * a final jrHelper field and a jrGetHelper accessor. The field is set after the leaf constructors
 * from their first argument, which must be a File for the injected code to compile.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DevAppServerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    CBPs.process(pool, clazz)
        .importClass(GAEHelper.class)
        .addInterface(JrDevAppServerImpl.class)
        .addField("private final GAEHelper jrHelper;")
        .insertAfterLeafCtors("jrHelper = new GAEHelper($1);")
        .addMethod("public GAEHelper jrGetHelper() {"
            + "  return jrHelper;"
            + "}");
  }
}
