/*
 * Rewrites BaseClassLoaderDomain's export lookups for classes and resources so that both walk
 * every registered loader's exported delegate. Each lookup checks the global cache and blacklist
 * first. The class lookup is generated in one of two forms, depending on whether the
 * ClassCacheItem class can be found in the pool. A successful lookup is cached when the policies
 * allow it. A name found nowhere is blacklisted when they allow that instead.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderDomainCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("org.jboss.classloader.spi");
    cp.importPackage("org.jboss.classloader.spi.base");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    // The global class cache holds ClassCacheItem wrappers only when that class is present
    boolean has40 = true;
    // A NotFoundException from the pool is the only signal used to choose the older cache layout.
    try {
      cp.get("org.jboss.classloader.spi.base.BaseClassLoaderDomain$ClassCacheItem");     
    } 
    catch (NotFoundException ex) {
      has40 = false;
    }

    // The BaseClassLoader parameter is not used by the new body. Only the name $2 decides the
    // result.
    CtMethod m2 = ctClass.getDeclaredMethod(
      "findLoaderInExports", 
      cp.get(new String[] { "org.jboss.classloader.spi.base.BaseClassLoader", 
      String.class.getName(), 
      boolean.class.getName() }));

    // A hit in the class cache returns the stored loader; otherwise a blacklisted name returns
    // null. canCache and canBlackList stay true only while every policy visited so far allows
    // them. For example, if loader A is cacheable and loader B is not, a class found in A is
    // cached, but one found in B is not. The name is blacklisted only when no loader had it and
    // all policies allowed blacklisting.
    m2.setBody(
      "{" +
      (has40 
      ? "   BaseClassLoaderDomain$ClassCacheItem item = (BaseClassLoaderDomain$ClassCacheItem) globalClassCache.get($2);   if (item != null) {     Loader loader = item.loader;     if (loader != null) {        return loader;     }   }" 
      : "   Loader loader = (Loader) globalClassCache.get($2);   if (loader != null) {      return loader;   }") + 

      "   if (globalClassBlackList.containsKey($2)) {" + 

      "      return null;" + 
      "   }" + 
      "   boolean canCache = true;" + 
      "   boolean canBlackList = true;" + 
      "   for (Iterator i = classLoaders.iterator(); i.hasNext();) {" + 
      "      ClassLoaderInformation info = (ClassLoaderInformation) i.next();" + 
      "       BaseDelegateLoader exported = info.getExported();" + 
      "      BaseClassLoaderPolicy loaderPolicy = exported.getPolicy();" + 
      "      if (loaderPolicy == null || loaderPolicy.isCacheable() == false)" + 
      "         canCache = false;" + 
      "      if (loaderPolicy == null || loaderPolicy.isBlackListable() == false)" + 
      "         canBlackList = false;" + 
      "      if (exported.getResource($2) != null) {" + 
      "         if (canCache) {" + 
      "            globalClassCache.put($2, " + 
      (has40 
      ? "new BaseClassLoaderDomain$ClassCacheItem($0, (Loader) exported)" 
      : "exported") + ");" + 
      "         }" + 
      "         return exported;" + 
      "      }" + 
      "   }" + 
      "   if (canBlackList) {" + 
      "      globalClassBlackList.put($2, $2);" + 
      "   }" + 
      "   return null;" + 
      "}");

    // Looked up by the same parameter types as findLoaderInExports.
    m2 = ctClass.getDeclaredMethod(
      "getResourceFromExports", 
      cp.get(new String[] { "org.jboss.classloader.spi.base.BaseClassLoader", 
      String.class.getName(), 
      boolean.class.getName() }));

    // A blacklisted name returns null without visiting any loader. Otherwise the loaders are asked
    // in iteration order. The first non-null URL is returned, and cached if every policy seen so
    // far is cacheable. The caching and blacklisting rules are the same as for classes.
    m2.setBody(
      "{   URL result = globalResourceCache.get($2);   if (globalResourceBlackList.containsKey($2)) {      return null;   }   boolean canCache = true;   boolean canBlackList = true;   for (Iterator i = classLoaders.iterator(); i.hasNext();) {      ClassLoaderInformation info = (ClassLoaderInformation) i.next();      BaseDelegateLoader loader = info.getExported();      BaseClassLoaderPolicy loaderPolicy = loader.getPolicy();      if (loaderPolicy == null || loaderPolicy.isCacheable() == false)         canCache = false;      if (loaderPolicy == null || loaderPolicy.isBlackListable() == false)         canBlackList = false;      result = loader.getResource($2);      if (result != null) {         if (canCache) {            globalResourceCache.put($2, result);         }         return result;      }   }   if (canBlackList) {      globalResourceBlackList.put($2, $2);   }   return null;}");
  }
}
