/*
 * Keeps the Server that create() returns in a new volatile field and rewrites getServer() to
 * return that field.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServerFactoryBeanCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // An existing server field means nothing is added, since adding a second field by that name
    // would fail.
    if (JavassistUtil.hasDeclaredField(ctClass, "server"))
      return;

    ctClass.addField(CtField.make("private volatile org.apache.cxf.endpoint.Server server;", ctClass));

    ctClass.getDeclaredMethod("getServer").setBody("{ return server; }");
    // $_ is create's return value, so each call overwrites the stored server with the newest one.
    ctClass.getDeclaredMethod("create").insertAfter("this.server = $_;");
  }
}
