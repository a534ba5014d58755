/*
 * Changes processException in the plugin manager so that its disablePlugin calls can no longer
 * disable the plugin with the id "JRebelPlugin".
 */
package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PluginManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader original, CtClass ct) throws Exception {

    // Never disable the JRebel plugin when processing an exception
    ct.getDeclaredMethod("processException").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("disablePlugin".equals(m.getMethodName())) {
          // The short-circuit && skips the original call for that id and yields false. Any other
          // id runs disablePlugin and keeps its result.
          m.replace("$_ = !\"JRebelPlugin\".equals($1) && $proceed($$);");
        }
      }
    });
  }
}
