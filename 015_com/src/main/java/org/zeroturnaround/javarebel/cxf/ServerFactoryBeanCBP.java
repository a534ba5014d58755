/*
 * Adds a volatile server field to the class, stores each create result in it and makes getServer
 * return it. A class that already declares server is skipped.
 */
package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {
    if (JavassistUtil.hasDeclaredField(ct, "server")) {
      return;
    }

    ct.addField(CtField.make("private volatile org.apache.cxf.endpoint.Server server;", ct));
    ct.getDeclaredMethod("getServer").setBody("{ return server; }");
    // $_ is create's return value, so the field holds the server from the most recent create call.
    ct.getDeclaredMethod("create").insertAfter("this.server = $_;");
  }
}
