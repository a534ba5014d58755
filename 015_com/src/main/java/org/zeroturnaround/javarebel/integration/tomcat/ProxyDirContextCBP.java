/*
 * Edits cacheLoad in a directory context proxy so that it neither loads resource content nor
 * stores entries in its own cache field. Calls named load are replaced by an empty block. A put
 * whose target is this.cache yields null without running, while a put on any other object
 * proceeds. A class with no cacheLoad is left as it is.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProxyDirContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {
    try {
      CtMethod migrate = ct.getDeclaredMethod("cacheLoad");
      migrate.instrument(new ExprEditor() {
        public void edit(MethodCall mc) throws CannotCompileException {
          if ("load".equals(mc.getMethodName())) {
            // The load call is dropped and nothing takes its place.
            mc.replace("{" +
                       "}");
          } else if ("put".equals(mc.getMethodName())) {
            // The check compares references with this.cache, so only puts into the proxy's own
            // cache are skipped.
            mc.replace("{  if ($0 == this.cache) {" +
                       "    $_ = null;" +
                       "  }" +
                       "  else {" +
                       "    $_ = $proceed($$);" +
                       "  }" +
                       "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // no cacheLoad method, nothing to instrument
    }
  }

}
