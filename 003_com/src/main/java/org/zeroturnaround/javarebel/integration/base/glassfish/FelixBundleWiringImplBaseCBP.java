/*
 * Uses Javassist to rewrite the Felix bundle wiring class used by GlassFish, so that the
 * integration learns about its class loaders and the classes under the two package prefixes below
 * stay hidden from bundles. process first imports java.util and org.zeroturnaround.javarebel into
 * the pool, because the injected snippets name List, ArrayList, Integration and IntegrationFactory
 * by simple name. It then applies four edits to the same class: registering loaders returned by
 * getClassLoader calls, boot-delegating the prefixes, filtering the prefixes out of the class
 * context in searchDynamicImports, and adding a __getClassLoader accessor.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Instruments the Felix bundle wiring used by GlassFish.
 */
public class FelixBundleWiringImplBaseCBP extends JavassistClassBytecodeProcessor {
  /**
   * Class-name prefixes matched with startsWith in the injected shouldBootDelegate code.
   * GetClassContextEditor writes the same two prefixes as literals.
   */
  private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE = "com.talnolio";

  public void process(ClassPool cp,
                      ClassLoader cl,
                      CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    // The imports must come first because Javassist compiles each snippet when it is inserted, not
    // later.
    registerClassLoader(ctClass);
    processBootDelegation(ctClass);
    processDynamicImports(ctClass);
    addClassLoaderGetter(ctClass);
  }

  /**
   * Every call named getClassLoader inside the target method is wrapped, whatever class declares
   * it. $proceed($$) makes the original call with its arguments, and $_ is the value the
   * expression yields. A non-null loader is registered with a FindResourceClassResourceSource
   * wrapping it. A null loader is passed through unregistered.
   */
  private void registerClassLoader(CtClass ctClass) throws CannotCompileException, NotFoundException {
    final ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getClassLoader")) {
          m.replace("{ $_ = $proceed($$);"
              + " if ($_ != null) {"
              + "   Integration integration = IntegrationFactory.getInstance();"
              + "   integration.registerClassLoader($_, new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($_));"
              + " }}");
        }
      }
    };
    try {
      ctClass.getDeclaredMethod("getClassLoaderInternal").instrument(editor);
    } catch (NotFoundException e) {
      // Fallback for classes that have no getClassLoaderInternal. If getClassLoader is missing
      // too, NotFoundException leaves process.
      ctClass.getDeclaredMethod("getClassLoader").instrument(editor);
    }
  }

  /**
   * Boot-delegates the JRebel packages.
   */
  private void processBootDelegation(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Runs before the original body, and $1 is the name argument. For example, a name starting
    // with "org.zeroturnaround." returns true at once, while "java.util.List" falls through to the
    // original logic.
    ctClass.getDeclaredMethod("shouldBootDelegate").insertBefore("{"
        + "  if ($1.startsWith(\"" + REBEL_ORG_PACKAGE + "\") "
        + "  || $1.startsWith(\"" + REBEL_COM_PACKAGE + "\")) "
        + "   return true;"
        + "}");
  }

  /**
   * Filters the JRebel classes out of the class context used by searchDynamicImports.
   */
  private void processDynamicImports(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("searchDynamicImports").instrument(new GetClassContextEditor(this));
  }

  private void addClassLoaderGetter(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The added method body compiles only if the class has an m_classLoader field that it can
    // read. Otherwise CannotCompileException propagates out of process.
    ctClass.addMethod(CtNewMethod.make("public ClassLoader __getClassLoader() { "
        + "return m_classLoader;}", ctClass));
  }
}
