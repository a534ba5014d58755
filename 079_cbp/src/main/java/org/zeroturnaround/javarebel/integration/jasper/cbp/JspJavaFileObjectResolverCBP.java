/*
 * Uses Javassist to rewrite the class's getJavaFileObject method so that each getProtocol call
 * inside it returns "bundle" where the real call returned "file". Any other protocol value passes
 * through unchanged.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes getJavaFileObject see a "file" protocol as "bundle".
 */
public class JspJavaFileObjectResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(	ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    // If the class does not declare this method, Javassist throws here and the exception leaves
    // process.
    CtMethod m = ctClass.getDeclaredMethod("getJavaFileObject");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Calls are matched by method name only. $proceed($$) makes the original call with the
        // same arguments, and $_ holds its result. For example, "file" becomes "bundle", while
        // "jar" or null stays as it is.
        if("getProtocol".equals(m.getMethodName()))
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  if(\"file\".equals($_))" +
            "    $_ = \"bundle\";"+
            "}");
      }
    });
  }

}
