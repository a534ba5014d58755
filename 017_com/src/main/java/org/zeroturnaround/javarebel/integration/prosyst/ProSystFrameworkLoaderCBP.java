/*
 * Changes a framework loader so that class names under the integration's own package prefixes are
 * always delegated to the boot loader, and so that getOwnResource no longer prints stack traces.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystFrameworkLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod ctMethod = ctClass.getDeclaredMethod("fromBootDelegation");
    // The name may use slashes or dots; converting to dots lets both forms match. A null name
    // falls through to the original check.
    ctMethod.insertBefore(
        "if ($1 != null) {" +
            "  String s = $1.replace('/', '.');" +
            "  if (s.startsWith(\"com.talnolio\") || s.startsWith(\"org.zeroturnaround\")) {" +
            "    return true;" +
            "  }" +
            "}");

    ctMethod = ctClass.getDeclaredMethod("getOwnResource");
    ctMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every printStackTrace call in getOwnResource, on any receiver, becomes an empty block;
        // the surrounding handling is otherwise unchanged.
        if ("printStackTrace".equals(m.getMethodName()))
          m.replace("{}");
      }
    });
  }

}
