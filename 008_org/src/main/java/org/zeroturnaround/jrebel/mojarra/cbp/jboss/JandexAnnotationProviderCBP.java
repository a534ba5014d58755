/*
 * Rewrites an annotation provider class with Javassist so that its annotation lookups go through a
 * shared JrAnnotationMapHelper. process imports java.util and com.sun.faces.config. It then
 * instruments the constructors in the WildFly or the JBoss 7 style, and finally replaces
 * getAnnotatedClasses so that it reads from the helper. In constructors that call super, the first
 * fetched annotation map is stored in the helper, and later constructions reuse it.
 */
package org.zeroturnaround.jrebel.mojarra.cbp.jboss;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class JandexAnnotationProviderCBP extends JavassistClassBytecodeProcessor {

  // selects between the WildFly and the JBoss 7 constructor instrumentation
  private final boolean isWildFly;

  public JandexAnnotationProviderCBP(boolean isWildFly) {
    this.isWildFly = isWildFly;
  }

  public void process(ClassPool cp, final ClassLoader classLoader, CtClass ctClass) throws Exception {
    // nothing to do when annotation scanning is disabled
    if (!MojarraPlugin.ANNOTATION_SCAN) {
      return;
    }
    // These imports let the injected source strings name Map and classes from these packages
    // unqualified; Javassist compiles those strings against the pool's imports.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");
    if (isWildFly) {
      processWildFly(cp, classLoader, ctClass);
    } else {
      processJBoss7(cp, classLoader, ctClass);
    }
    // The new body drops the original lookup logic and returns the helper's annotations for the
    // argument. The helper is obtained through the inherited sc field.
    ctClass.getDeclaredMethod("getAnnotatedClasses").setBody("{"
        + "  JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance(super.sc);"
        + "  return helper.getAnnotations($1);"
        + "}");
  }

  private void processWildFly(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super(...) are edited; constructors that delegate to this(...)
      // are skipped.
      if (constructor.callsSuper()) {
        constructor.instrument(new ExprEditor() {
          @Override
          public void edit(final MethodCall m) throws CannotCompileException {
            // store the annotation map on first lookup, reuse it afterwards
            if (m.getMethodName().equals("get")) {
              // Every call named get inside the constructor matches, whatever its declaring class.
              // The helper is keyed by the call's first argument ($1), $proceed($$) runs the
              // original call, and the result is cast to Map for storing.
              m.replace("JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance($1);"
                + "if (!helper.isInitialized()) {"
                + "  $_ = $proceed($$);"
                + "  helper.setAnnotations((Map)$_);"
                + "} else {"
                + "  $_ = helper.getAnnotations();"
                + "}"
              );
            }
          }
        });
      }
    }
  }

  public void processJBoss7(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      if (constructor.callsSuper()) {
        constructor.instrument(new ExprEditor() {
          @Override
          public void edit(final MethodCall m) throws CannotCompileException {
            // store the annotation map on first lookup, reuse it afterwards
            if (m.getMethodName().equals("getAttribute")) {
              // Unlike the WildFly variant, the helper here is keyed by the call target ($0), the
              // object that getAttribute is invoked on.
              m.replace("JrAnnotationMapHelper helper = JrAnnotationMapHelper.getInstance($0);"
                + "if (!helper.isInitialized()) {"
                + "  $_ = $proceed($$);"
                + "  helper.setAnnotations((Map)$_);"
                + "} else {"
                + "  $_ = helper.getAnnotations();"
                + "}"
              );
            }
          }
        });
      }
    }

  }
}
