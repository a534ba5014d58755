/*
 * Patches the loadClass method so that a two-argument error call inside it rethrows its second
 * argument when MiscIntegrationFactory reports it as internal, and otherwise makes the original
 * call. The imported packages let the snippet name MiscIntegrationFactory without qualification.
 */
package org.zeroturnaround.javarebel.integration.sling;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassLoaderFacadeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  static final Logger log = LoggerFactory.getLogger("Sling");

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.talnolio.javarebel.util");

    // getDeclaredMethod throws NotFoundException when loadClass is absent, and that exception
    // escapes process; the editor visits every method call in the body.
    ctClass.getDeclaredMethod("loadClass").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          // Only the name and parameter count are checked, so any method called error with two
          // parameters qualifies; getMethod can throw NotFoundException, which is caught below and
          // leaves that call unchanged.
          if ("error".equals(m.getMethodName())
              && m.getMethod().getParameterTypes().length == 2) {
            String replacement = "{"
                + "  if (MiscIntegrationFactory.getInstance().isInternalException($2)) {"
                + "    throw $2;"
                + "  }"
                + "  $proceed($$);"
                + "}";
            m.replace(replacement);
          }
        } catch (NotFoundException e) {
          // this should not happen
          log.error("Failed to patch Sling ClassLoaderFacade. JRebel internal exceptions will not be rethrown.");
        }
      }
    });

  }

}
