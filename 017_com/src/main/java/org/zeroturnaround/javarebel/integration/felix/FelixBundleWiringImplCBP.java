/*
 * Rewrites a Felix bundle wiring class with Javassist so that classes under org.zeroturnaround and
 * com.talnolio get special handling. process first sets the pool's imports, then patches
 * shouldBootDelegate, edits getClassContext calls inside searchDynamicImports, and adds a class
 * loader getter. The target class must declare both patched methods and an m_classLoader field, or
 * Javassist throws.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixBundleWiringImplCBP extends JavassistClassBytecodeProcessor {

  private static final String REBEL_ORG_PACKAGE="org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE="com.talnolio";

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {


    // The injected source names List and ArrayList unqualified and is compiled when inserted, so
    // these imports must be registered before the edits below.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    processBootDelegation(ctClass);
    processDynamicImports(ctClass);
    addClassLoaderGetter(ctClass);

  }

  private void processBootDelegation(CtClass ctClass) throws CannotCompileException, NotFoundException {

    CtMethod shouldBootDelegate=ctClass.getDeclaredMethod("shouldBootDelegate");

    // $1 is the method's first argument; names with either prefix return true at once, and all
    // others fall through to the original body.
    shouldBootDelegate.insertBefore("{" +
            "  if ($1.startsWith(\""+REBEL_ORG_PACKAGE+"\") " +
            "  || $1.startsWith(\""+REBEL_COM_PACKAGE+"\")) " +
            "   return true;" +
            "}");

  }


    private void processDynamicImports(CtClass ctClass) throws CannotCompileException, NotFoundException {

    CtMethod searchDynamicImports=ctClass.getDeclaredMethod("searchDynamicImports");

    searchDynamicImports.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getClassContext")) {

          // $proceed($$) runs the original call and classes from the two prefixes are dropped, so
          // [A, org.zeroturnaround.X, B] becomes [A, B]; when nothing is removed the original
          // array is reused as $_.
          m.replace("{" +
              "  Class[] classes = $proceed($$);" +
              "  List result = new ArrayList(classes.length);" +
              "  for (int i = 0; i < classes.length; i++) {" +
              "    String s = classes[i].getName();" +
              "    if (s.startsWith(\""+REBEL_ORG_PACKAGE+"\") || s.startsWith(\""+REBEL_COM_PACKAGE+"\"))" +
              "      continue;" +
              "    result.add(classes[i]);" +
              "  }" +
              "  if (classes.length == result.size()) $_ = classes;" +
              "  else $_ = (Class[]) result.toArray(new Class[0]);" +
              "}");
        }
      }

    });
  }

  private void addClassLoaderGetter(CtClass ctClass) throws CannotCompileException, NotFoundException {

      // m_classLoader is resolved against a field of the processed class itself.

      ctClass.addMethod(CtNewMethod.make("public ClassLoader __getClassLoader() {" +
                      "  return m_classLoader;" +
                      "}", ctClass));


  }
}
