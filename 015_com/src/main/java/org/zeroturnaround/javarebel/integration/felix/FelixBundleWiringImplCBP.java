/*
 * Rewrites the Felix bundle wiring class with Javassist in four steps. Its class loader is
 * registered with IntegrationFactory when assigned and unregistered on dispose. Names under the
 * two package prefixes are boot-delegated. Classes under those prefixes are removed from the
 * call-stack array that dynamic-import search inspects. A public getter for the loader is also
 * added. process imports java.util and org.zeroturnaround.javarebel first, because the injected
 * source strings use List, ArrayList and IntegrationFactory unqualified.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Registers the bundle wiring class loader with JRebel, boot-delegates JRebel packages
 * and hides JRebel classes from dynamic import lookups.
 */
public class FelixBundleWiringImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Prefixes are matched with startsWith, so every subpackage matches as well, for example
   * "org.zeroturnaround.foo".
   */
  private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE = "com.talnolio";

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Javassist compiles the injected strings against these pool imports. Without them, names such
    // as ArrayList or IntegrationFactory would fail with CannotCompileException.
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");

    registerClassLoader(ctClass);
    processBootDelegation(ctClass);
    processDynamicImports(ctClass);
    addClassLoaderGetter(ctClass);
  }

  /**
   * Instruments the first of the three method names that exists in the class. Registration only
   * happens when m_resolver is non-null, and it passes m_revision cast to ClassResourceSource.
   */
  private void registerClassLoader(CtClass ctClass) throws CannotCompileException, NotFoundException {

    // register the class loader whenever m_classLoader is assigned
    ExprEditor exprEditor = new ExprEditor() {

      @Override
      public void edit(FieldAccess field) throws CannotCompileException {
        // Only writes to m_classLoader are rewritten, not reads. $_ = $proceed($$) performs the
        // original assignment first, so the register call sees the new loader.
        if (field.isWriter() && "m_classLoader".equals(field.getFieldName())) {
          field.replace("{"
              + "  $_ = $proceed($$);"
              + "  if (m_resolver != null) {"
              + "    IntegrationFactory.getInstance().registerClassLoader(m_classLoader, (ClassResourceSource) m_revision);"
              + "  }"
              + "}");
        }
      }

    };
    JavassistUtil.getFirstExistingMethod(ctClass,
        "_getClassLoaderInternal",
        "getClassLoaderInternal",
        "getClassLoader"
    ).instrument(exprEditor);

    // unregister from the dispose method
    try {
      // insertBefore runs the unregister before dispose's own body changes anything. A class
      // without dispose is left alone through the NotFoundException catch.
      ctClass.getDeclaredMethod("dispose")
          .insertBefore("{"
              + "  IntegrationFactory.getInstance().unregisterClassLoader(m_classLoader);"
              + "}");
    } catch (NotFoundException e) {
      // dispose() is optional
    }
  }

  /**
   * $1 is the requested name. Matching names return true before Felix's own rules run. Names that
   * isPluginPackage reports as plugin packages fall through to the original logic.
   */
  private void processBootDelegation(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // boot-delegate JRebel packages, except plugin packages
    ctClass.getDeclaredMethod("shouldBootDelegate")
        .insertBefore("{"
            + "  if (($1.startsWith(\"" + REBEL_ORG_PACKAGE + "\") || $1.startsWith(\"" + REBEL_COM_PACKAGE + "\")) &&"
            + "       !MiscIntegrationFactory.getInstance().isPluginPackage($1))"
            + "    return true;"
            + "}");
  }

  /**
   * Every getClassContext call in searchDynamicImports gets a filtered copy. For example, [A,
   * org.zeroturnaround.X, B] becomes [A, B]. When nothing is removed, the original array is
   * returned without copying.
   */
  private void processDynamicImports(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // skip org.zeroturnaround packages from dynamic imports
    ctClass.getDeclaredMethod("searchDynamicImports")
        .instrument(new ExprEditor() {

          @Override
          public void edit(MethodCall method) throws CannotCompileException {
            if (method.getMethodName().equals("getClassContext")) {
              method.replace("{"
                  + "  Class[] classes = $proceed($$);"
                  + "  List result = new ArrayList(classes.length);"
                  + "  for (int i = 0; i < classes.length; i++) {"
                  + "    String s = classes[i].getName();"
                  + "    if (s.startsWith(\"" + REBEL_ORG_PACKAGE + "\") || s.startsWith(\"" + REBEL_COM_PACKAGE + "\"))"
                  + "      continue;"
                  + "    result.add(classes[i]);"
                  + "  }"
                  + "  if (classes.length == result.size()) $_ = classes;"
                  + "  else $_ = (Class[]) result.toArray(new Class[0]);"
                  + "}");
            }
          }

        });
  }

  /**
   * Gives code outside the class a public way to read m_classLoader directly.
   */
  private void addClassLoaderGetter(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // expose m_classLoader through a public getter
    ctClass.addMethod(CtNewMethod.make(""
        + "public ClassLoader __getClassLoader() {"
        + "  return m_classLoader;"
        + "}", ctClass));
  }

}
