/*
 * Makes the processed class a ClassResourceSource backed by its own getResourceLocal and
 * getResourcesLocal. It also prefixes those two lookups so IntegrationFactory can answer for
 * resources it reports as replaced. The packages imported first let the injected snippets use
 * short names such as URL, Enumeration, IntegrationFactory and ResourceUtil. A placeholder
 * __getClassLoader is added to BundleWiringImpl in the same pool, so the prefixes, which call it
 * on m_wiring, can compile.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FelixBundleRevisionImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
      throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The methods added here call getResourceLocal and getResourcesLocal. The later prefixes
    // change those methods in place, so the added methods also see replaced resources.
    addClassResourceSource(pool, cc);

    processResourceFinders(pool, cc);
  }

  private void addPlaceholderMethodForClassLoaderGetter(ClassPool pool) throws CannotCompileException, NotFoundException {
    // placeholder getter on BundleWiringImpl, called by the injected resource lookups
    CtClass wiring = pool.get("org.apache.felix.framework.BundleWiringImpl");
    String body = 
        "public ClassLoader __getClassLoader() {"
      + "  return null;"
      + "}";
    CtMethod m = CtNewMethod.make(body, wiring);
    // The method is added to the pool's BundleWiringImpl, not to cc, and its body returns null.
    wiring.addMethod(m);
  }

  private void processResourceFinders(ClassPool pool, CtClass cc)
      throws CannotCompileException, NotFoundException {
    // This must run before the snippets below are compiled, since they call __getClassLoader.
    addPlaceholderMethodForClassLoaderGetter(pool);

    // Inject native resource, provided by IntegrationFactory.
    cc.getDeclaredMethod("getResourceLocal").insertBefore(
      "{" +
      "  if (m_wiring != null) {" +
      "    ClassLoader cl = m_wiring.__getClassLoader();" +
      "    Integration integration = IntegrationFactory.getInstance();" +
      "    if (integration.isResourceReplaced(cl, $1)) {" +
      "      return integration.findResource(cl, $1);" +
      "    }" +
      "  }" +
      "}");
    // Inject native resources, provided by IntegrationFactory.
    cc.getDeclaredMethod("getResourcesLocal").insertBefore(
      "{" +
      "  if (m_wiring != null) {" +
      "    ClassLoader cl = m_wiring.__getClassLoader();" +
      "    Integration integration = IntegrationFactory.getInstance();" +
      "    if (integration.isResourceReplaced(cl, $1)) {" +
      "      return integration.findResources(cl, $1);" +
      "    }" +
      "  }" +
      "}");
  }
  private void addClassResourceSource(ClassPool pool, CtClass cc)
      throws NotFoundException, CannotCompileException {
    cc.addInterface(pool.get("org.zeroturnaround.javarebel.ClassResourceSource"));

    String body;
    CtMethod m;
    // Delegates to ResourceUtil, passing this object as the source.
    body = "public Resource getClassResource(String className) {" +
      "  return ResourceUtil.getClassResource((ResourceSource) this, className);" +
      "}";
    m = CtNewMethod.make(body, cc);
    cc.addMethod(m);

    // A null URL from getResourceLocal gives null rather than a wrapped resource.
    body = "public Resource getLocalResource(String name) {" +
      "  URL url = getResourceLocal(name);" +
      "  if (url == null) return null;" +
      "  return ResourceUtil.asResource(url);" +
      "}";
    m = CtNewMethod.make(body, cc);
    cc.addMethod(m);

    // A null enumeration or a null URL array gives null. Otherwise each URL is wrapped in order,
    // so two URLs give a two-element array.
    body = "public Resource[] getLocalResources(String name) {" +
      "  Enumeration en = getResourcesLocal(name);" +
      "  if (en == null) return null;" +
      "  URL[] urls = ResourceUtil.toURLs(en);" +
      "  if (urls == null) return null;" +
      "  Resource[] result = new Resource[urls.length];" +
      "  for (int i = 0; i < urls.length; i++) {" +
      "    result[i] = ResourceUtil.asResource(urls[i]);" +
      "  }" +
      "  return result;" +
      "}";
    m = CtNewMethod.make(body, cc);
    cc.addMethod(m);
  }
}
