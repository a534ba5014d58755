/*
 * Rewrites findClass in an inner class of a delegating loader. Each getResourcesAsStream call
 * there is fed a URI worked out from the call's target object instead of its original arguments. A
 * target of the outer class's ClassData type gives its url field. Any other target is named
 * through its getName method and resolved through DCPatches.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishDelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.net");

    String className = ctClass.getName();

    // outer class of the processed inner class
    int pos = className.indexOf('$');
    // The name must contain '$', since indexOf otherwise returns -1 and substring throws. For
    // example, "p.Outer$Inner" yields "p.Outer" and the ClassData name "p.Outer$ClassData".
    String dcClassName = className.substring(0, pos);

    final String classDataClassName = dcClassName + "$ClassData";
    ctClass.getDeclaredMethod("findClass")
        .instrument(
        new ExprEditor() {
          public void edit(MethodCall methodCall) throws CannotCompileException {
            if ("getResourcesAsStream".equals(methodCall.getMethodName())) {
              // Both branches read values reflectively: the public url field for ClassData
              // targets, and getName plus DCPatches for others. IntegrationUtil.getURI converts
              // each URL to a URI. The original method is then called with only that URI. The
              // local references are set to null after use.
              methodCall
                  .replace("URI uri;"
                      + "{"
                      + "  if ($0 instanceof " + classDataClassName + ") {"
                      + "    URL url = (URL) " + classDataClassName + ".class.getField(\"url\").get($0);"
                      + "    uri = IntegrationUtil.getURI(url);"
                      + "  } else {"
                      + "    String name = (String) $0.getClass()"
                      + "       .getMethod(\"getName\", new Class[0]).invoke($0, new Object[0]);"
                      + "    URL url = (URL) DCPatches.getDC($0).getClassData(name);"
                      + "    uri = IntegrationUtil.getURI(url);"
                      + "    url = null;"
                      + "  }"
                      + "  $_ = $proceed(uri);"
                      + "  uri = null;"
                      + "}"
                  );
            }
          }

        });
  }

}
