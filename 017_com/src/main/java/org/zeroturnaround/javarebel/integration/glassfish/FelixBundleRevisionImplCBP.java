/*
 * Instruments a Felix bundle revision class so that it acts as a ClassResourceSource and its local
 * resource lookups honour resources replaced through the integration. It adds the interface and
 * three methods that wrap getResourceLocal and getResourcesLocal results as Resource objects. It
 * also adds a stub __getClassLoader to BundleWiringImpl so that the injected m_wiring calls
 * compile.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixBundleRevisionImplCBP extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader loader, CtClass cc)
    throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    addClassResourceSource(cp, cc);

    processResourceFinders(cp, cc);
  }

  private void addClassResourceSource(ClassPool cp, CtClass cc)
    throws NotFoundException, CannotCompileException
  {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cc.addInterface(cp.get("org.zeroturnaround.javarebel.ClassResourceSource"));

    // Class lookup is delegated to ResourceUtil, with this object cast to ResourceSource.
    cc.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" + 
      "  return ResourceUtil.getClassResource((ResourceSource) this, className);" + 
      "}", cc));
    // A null URL from getResourceLocal yields null rather than a Resource.
    cc.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" + 
      "  URL url = getResourceLocal(name);" + 
      "  if (url == null)" + 
      "    return null;" + 
      "  return ResourceUtil.asResource(url);" + 
      "}", cc));
    // Returns null when either the enumeration or its URL array is null; otherwise each URL is
    // wrapped in order, so two URLs give a two-element array.
    cc.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
      "  Enumeration en = getResourcesLocal(name);" +
      "  if (en == null)" + 
      "    return null;" + 
      "  URL[] urls = ResourceUtil.toURLs(en);" +
      "  if (urls == null)" + 
      "    return null;" + 
      "  Resource[] result = new Resource[urls.length];" +
      "  for (int i = 0; i < urls.length; i++)" + 
      "    result[i] = ResourceUtil.asResource(urls[i]);" +
      "  return result;" + 
      "}", cc));
  }

  private void processResourceFinders(ClassPool cp, CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    CtClass wiringClass = cp.get("org.apache.felix.framework.BundleWiringImpl");
    // This stub returns null in the class pool's copy and is here only so that
    // m_wiring.__getClassLoader() in the hooks below resolves at compile time.
    wiringClass.addMethod(CtNewMethod.make(
      "public ClassLoader __getClassLoader() {" + 
      "  return null;" + 
      "}", wiringClass));

    CtMethod getResourceLocal = cc.getDeclaredMethod("getResourceLocal");
    // Skipped when m_wiring is null; otherwise a name the integration reports as replaced
    // short-circuits to its findResource against the wiring's loader, and any other name continues
    // into the original method.
    getResourceLocal.insertBefore(
      "{" +
      "  if (m_wiring != null) {" +
      "    ClassLoader cl = m_wiring.__getClassLoader();" +
      "    Integration integration = IntegrationFactory.getInstance();" +
      "    if (integration.isResourceReplaced(cl, $1))" + 
      "      return integration.findResource(cl, $1);" +
      "  }" +
      "}");

    CtMethod getResourcesLocal = cc.getDeclaredMethod("getResourcesLocal");
    // The same check for the multi-result lookup, returning the integration's findResources
    // result.
    getResourcesLocal.insertBefore(
      "{" +
      "  if (m_wiring != null) {" +
      "    ClassLoader cl = m_wiring.__getClassLoader();" +
      "    Integration integration = IntegrationFactory.getInstance();" +
      "    if (integration.isResourceReplaced(cl, $1))" +
      "      return integration.findResources(cl, $1);" +
      "  }" +
      "}");
  }
}
