/*
 * Stops the getResource method from adding to or putting into collections, unless the integration
 * reports resources as replaced for this loader. In that case the original add or put call runs;
 * otherwise the call is skipped and yields false or null. Also unregisters the loader at the start
 * of destroy when that method exists.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MultiParentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    CtMethod getResource = cc.getDeclaredMethod("getResource");
    // Inside an edited call, $0 means the call's receiver, so the loader itself is saved in this
    // local variable at method entry for the replacement code to use.
    getResource.addLocalVariable("_this", pool.get(ClassLoader.class.getName()));
    getResource.insertBefore("_this = $0;");
    getResource.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("add".equals(methodName)) {
          // The check passes null as the resource name; the false and null defaults keep the
          // expression typed when the call is skipped.
          m.replace("$_ = false;"
            + "if (IntegrationFactory.getInstance().isResourceReplaced(_this, null)) {"
            + "  $_ = $proceed($$);}");
        } else if ("put".equals(methodName)) {
          m.replace("$_ = null;" + "if (IntegrationFactory.getInstance().isResourceReplaced(_this, null)) {"
            + "  $_ = $proceed($$);}");
        }
      }
    });

    try {
      CtMethod destroy = cc.getDeclaredMethod("destroy");
      destroy.insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");
    } catch (NotFoundException e) {}

  }
}
