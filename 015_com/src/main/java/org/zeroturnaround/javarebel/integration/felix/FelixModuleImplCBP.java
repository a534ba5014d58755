/*
 * Instruments the Felix module implementation. Names under the two package prefixes are
 * boot-delegated, and classes under them are hidden from the stack used for dynamic imports. The
 * class is made to implement ClassResourceSource with three methods built on getResourceLocal and
 * getResourcesLocal. Replaced resources short-circuit those two local lookups. Because the added
 * getLocalResource and getLocalResources call the instrumented lookups at run time, replacement
 * applies to them too.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FelixModuleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Matched with startsWith, so every subpackage of either prefix matches.
   */
  private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE = "com.talnolio";

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Unqualified names in the injected code, such as List, ArrayList and IntegrationFactory,
    // resolve through these imports.
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");

    processBootDelegation(ctClass);
    processDynamicImports(ctClass);
    addClassResourceSource(classPool, ctClass);
    processResourceFinders(ctClass);
  }

  private void processResourceFinders(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // When the integration reports the name as replaced for m_classLoader, its resource is
    // returned instead of the module's own.
    ctClass.getDeclaredMethod("getResourceLocal")
        .insertBefore("{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced(m_classLoader, $1))"
            + "    return integration.findResource(m_classLoader, $1);"
            + "}");
    // The plural lookup follows the same check but returns findResources, so every matching
    // location comes from the integration.
    ctClass.getDeclaredMethod("getResourcesLocal")
        .insertBefore("{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced(m_classLoader, $1))"
            + "    return integration.findResources(m_classLoader, $1);"
            + "}");
  }

  /**
   * Unlike the bundle wiring processor, there is no plugin-package exception here. Any name under
   * either prefix returns true.
   */
  private void processBootDelegation(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // boot-delegate JRebel packages
    ctClass.getDeclaredMethod("shouldBootDelegate")
        .insertBefore("{"
            + "  if ($1.startsWith(\"" + REBEL_ORG_PACKAGE + "\") "
            + "  || $1.startsWith(\"" + REBEL_COM_PACKAGE + "\"))"
            + "    return true;"
            + "}");
  }

  /**
   * For example, the stack [A, com.talnolio.Y, B] becomes [A, B]. When nothing matches, the
   * original array is kept.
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
   * Adds the interface first and then its three methods. Each method is compiled against the
   * class, with java.net, java.util and the util package imported for URL, Enumeration and
   * ResourceUtil.
   */
  private void addClassResourceSource(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    classPool.importPackage("java.net");
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Implement ClassResourceSource

    ctClass.addInterface(classPool.get("org.zeroturnaround.javarebel.ClassResourceSource"));

    // Looks up the class's resource through ResourceUtil, passing this module as the source.
    ctClass.addMethod(CtNewMethod.make(""
        + "public Resource getClassResource(String className) {"
        + "  return ResourceUtil.getClassResource((ResourceSource) this, className);"
        + "}", ctClass));

    // A null URL yields null rather than a wrapped Resource.
    ctClass.addMethod(CtNewMethod.make(""
        + "public Resource getLocalResource(String name) {"
        + "  URL url = getResourceLocal(name);"
        + "  if (url == null)"
        + "    return null;"
        + "  return ResourceUtil.asResource(url);"
        + "}", ctClass));

    // Returns null when the enumeration or the converted array is null. Otherwise it returns one
    // Resource per URL, in order; for example, two URLs give an array of length 2.
    ctClass.addMethod(CtNewMethod.make(""
        + "public Resource[] getLocalResources(String name) {"
        + "  Enumeration en = getResourcesLocal(name);"
        + "  if (en == null)"
        + "    return null;"
        + "  URL[] urls = ResourceUtil.toURLs(en);"
        + "  if (urls == null)"
        + "    return null;"
        + "  Resource[] result = new Resource[urls.length];"
        + "  for (int i = 0; i < urls.length; i++)"
        + "    result[i] = ResourceUtil.asResource(urls[i]);"
        + "  return result;"
        + "}", ctClass));
  }

}
