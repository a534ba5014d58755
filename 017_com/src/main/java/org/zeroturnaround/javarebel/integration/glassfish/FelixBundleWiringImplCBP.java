/*
 * Instruments Felix's bundle wiring class in four steps. Names under the two prefixes are
 * boot-delegated, and classes from those packages are removed from the call-stack context used in
 * dynamic-import searches. The loader is registered with the integration when getClassLoader
 * assigns m_classLoader, and a __getClassLoader getter exposes that field to the resource hooks
 * injected into the bundle revision class, which reach it through m_wiring.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixBundleWiringImplCBP extends JavassistClassBytecodeProcessor
{
  /**
   * Prefixes matched with startsWith in both the boot-delegation patch and the dynamic-import
   * patch.
   */
  private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE = "com.talnolio";

  public void process(ClassPool cp, ClassLoader loader, CtClass cc)
    throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    processBootDelegation(cc);
    processDynamicImports(cc);
    registerClassLoader(cc);
    addClassLoaderGetter(cc);
  }

  private void processBootDelegation(CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    CtMethod shouldBootDelegate = cc.getDeclaredMethod("shouldBootDelegate");
    // $1 is the name being tested; a match returns true before the original logic runs, so the
    // original delegation rules are never consulted for those names.
    shouldBootDelegate.insertBefore("{" +
      "  if ($1.startsWith(\"" + REBEL_ORG_PACKAGE + "\") " + 
      "  || $1.startsWith(\"" + REBEL_COM_PACKAGE + "\"))" + 
      "    return true;" + 
      "}");
  }

  private void processDynamicImports(CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    CtMethod searchDynamicImports = cc.getDeclaredMethod("searchDynamicImports");
    searchDynamicImports.instrument(new ExprEditor() {

      public void edit(MethodCall m)
        throws CannotCompileException
      {
        String methodName = m.getMethodName();
        if (methodName.equals("getClassContext")) {
          // Every getClassContext call inside searchDynamicImports is replaced by the real call
          // plus a filter that drops classes whose names start with either prefix. The original
          // array is kept when nothing was removed; for example, a five-class stack with two
          // matching classes yields a three-element array.
          m.replace(
            "{" + 
            "  Class[] classes = $proceed($$);" +
            "  List result = new ArrayList(classes.length);" + 
            "  for (int i = 0; i < classes.length; i++) {" + 
            "    String s = classes[i].getName();" + 
            "    if (s.startsWith(\"" + FelixBundleWiringImplCBP.REBEL_ORG_PACKAGE + "\") ||" + 
            "        s.startsWith(\"" + FelixBundleWiringImplCBP.REBEL_COM_PACKAGE + "\"))" + 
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

  private void registerClassLoader(CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    CtMethod getClassLoader = cc.getDeclaredMethod("getClassLoader");
    getClassLoader.instrument(new ExprEditor() {

      public void edit(FieldAccess f)
        throws CannotCompileException
      {
        // Only writes to m_classLoader are rewritten. After the assignment stores the new loader,
        // it is registered against m_revision as its ClassResourceSource and also as a modular
        // loader, but only when m_resolver is non-null. The cast needs m_revision's runtime class
        // to implement ClassResourceSource.
        if (f.isWriter() && "m_classLoader".equals(f.getFieldName()))
          f.replace("{" + 
            "  $_ = $proceed($$);" + 
            "  if (m_resolver != null) {" + 
            "    IntegrationFactory.getInstance().registerClassLoader(m_classLoader, (ClassResourceSource) m_revision);" + 
            "    IntegrationFactory.getInstance().registerModularClassLoader(m_classLoader);" +
            "  }" + 
            "}");
      }
    });
  }

  private void addClassLoaderGetter(CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    // Gives the revision hooks' m_wiring.__getClassLoader() calls this wiring's m_classLoader,
    // which is null until getClassLoader has assigned it.
    cc.addMethod(CtNewMethod.make(
      "public ClassLoader __getClassLoader() {" + 
      "  return m_classLoader;" + 
      "}", cc));
  }
}
