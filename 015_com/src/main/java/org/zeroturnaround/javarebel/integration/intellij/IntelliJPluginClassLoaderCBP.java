/*
 * Edits only loadClassInsideSelf of the plugin class loader, through an ExprEditor that rewrites
 * two kinds of expressions. That method must exist, or getDeclaredMethod throws NotFoundException
 * and the class is not processed.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets internal exceptions pass through plugin class loading unwrapped and looks up
 * reloadable classes before the class path is searched.
 */
public class IntelliJPluginClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader original, CtClass ct) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    ct.getDeclaredMethod("loadClassInsideSelf").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Matches any constructed class whose name ends in PluginException. $2 is that
        // constructor's second argument, and it is thrown as is when the integration marks it
        // internal, so the wrapper is never built.
        if (e.getClassName().endsWith("PluginException")) {
          e.replace(
              "if (MiscIntegrationFactory.getInstance().isInternalException($2)) {" +
                  "  throw $2;" + 
                  "}" +
                  "$_ = $proceed($$);"
          );
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Here this is the loader, which is passed to findReloadableClass. The original
        // ClassPath.findClass runs only when no reloadable class is returned.
        if ("com.intellij.util.lang.ClassPath".equals(m.getClassName()) && "findClass".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  $_ = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
              "  if ($_ == null) {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}"
          );
        }
      }
    });
  }
}
