/*
 * Edits a Jetty resource collection's list method. Its no-argument toArray calls are rerouted
 * through a fresh ArrayList so the result is a String[]. Any inner list calls that return null are
 * turned into empty String arrays.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JettyResourceCollectionCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazzz) throws Exception {
    pool.importPackage("java.util");

    CtMethod list = clazzz.getDeclaredMethod("list");

    list.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Only toArray() with no parameters is matched; toArray(T[]) calls already pass a typed
        // array and are left alone.
        if ("toArray".equals(mc.getMethodName()) && mc.getSignature().startsWith("()")) {
          mc.replace(
              "Object[] arr = $proceed($$);" +
              "List list = new ArrayList();" +
              "list.addAll(Arrays.asList(arr));" +
              "$_ = list.toArray(new String[0]);"
          );
        } else if ("list".equals(mc.getMethodName())) {
          // This matches any call named list in the method by name alone, whatever its declaring
          // class.
          mc.replace(
              "$_ = $proceed($$);" +
              "if ($_ == null) " +
              "  $_ = new String[0];"
          );
        }
      }
    });
  }
}
