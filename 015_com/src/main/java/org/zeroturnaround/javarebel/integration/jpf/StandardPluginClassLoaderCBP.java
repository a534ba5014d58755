/*
 * Rewrites a plugin class loader so it can serve JRebel resources: it implements
 * ClassResourceSource through three added resource methods, registers each instance with
 * IntegrationFactory when constructed and unregisters it before dispose runs. collectFilters is
 * edited so every map put is followed by a call to the added static helper __addRebelSources,
 * which stores the same filter under each rebel classpath directory mapped to that URL.
 * getClassBaseUrl is changed to return null for jrbytecode URLs.
 */
package org.zeroturnaround.javarebel.integration.jpf;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * StandardPluginClassLoaderCBP changes the classloader.
 * <ul>
 *  <li>Add interface org.zeroturnaround.javarebel.ClassResourceSource into every classloader.
 *  <li>Add methods getClassResource, getLocalResource and getLocalResources to this classloader.
 *  <li>Register every classloader to javarebel by IntegrationFactory.getInstance().registerClassLoader
 *  <li>Add rebel classpath sources to the filters collected in collectFilters
 *  <li>Make getClassBaseUrl return null for jrbytecode URLs
 * </ul>
 */
public class StandardPluginClassLoaderCBP
    extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Protocol of URLs that getClassBaseUrl is made to hide; it is compared with equals, so case
   * must match.
   */
  private static final String JRBYTECODE_PROTOCOL = "jrbytecode";

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short class names.
    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(pool.get("org.zeroturnaround.javarebel.ClassResourceSource"));

    CtConstructor ctConstructor[] = ctClass.getDeclaredConstructors();

    for (int i = 0; i < ctConstructor.length; i++) {
      // Only constructors that call super get the registration, so a constructor delegating to
      // this(...) does not register the same instance a second time.
      if (ctConstructor[i].callsSuper()) {
        ctConstructor[i].insertAfter("{ "
            + " IntegrationFactory.getInstance().registerClassLoader(this, this);"
            + "}");
      }
    }

    ctClass.getDeclaredMethod("dispose").insertBefore("{" + " IntegrationFactory.getInstance().unregisterClassLoader(this);" + "}");
    // Turns a dotted class name into a resource path, e.g. "a.b.C" becomes "a/b/C.class", looked
    // up through this loader's findResource.
    ctClass.addMethod(
        CtNewMethod.make("public Resource getClassResource(String className) { "
            + " return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));"
            + "}", ctClass));
    ctClass.addMethod(
        CtNewMethod.make("public Resource getLocalResource(String name) { "
            + " return ResourceUtil.asResource(super.findResource(name));"
            + "}", ctClass));
    ctClass.addMethod(
        CtNewMethod.make("public Resource[] getLocalResources(String name) { "
            + " return ResourceUtil.asResources(super.findResources(name));"
            + "}", ctClass));
    // A malformed URL string is swallowed and the helper returns without change, as it does when
    // no rebel sources are mapped; each source directory is put as its external URL form with the
    // same filter object.
    ctClass.addMethod(
        CtNewMethod.make("private static void __addRebelSources(Map map, String urlString, Object resourceFilter) { "
            + " URL u = null; "
            + " try { "
            + "   u = new URL(urlString); "
            + " } catch (Exception e) { "
            + " } "
            + " if (u == null) return; "
                + " RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u); "
            + " if (sources == null) return; "
            + " for (int i = 0; i < sources.length; i++) { "
            + "   RebelSource rs = sources[i]; "
            + "   String s = rs.getDir().toURI().toURL().toExternalForm(); "
            + "   map.put(s, resourceFilter); "
            + " } "
            + "}", ctClass));
    
    // Each put call inside collectFilters keeps its original result in $_, then passes the same
    // map ($0), the key cast to String and the filter value to __addRebelSources; a non-String key
    // would fail that cast.
    ctClass.getDeclaredMethod("collectFilters").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("put".equals(m.getMethodName())) {
          m.replace("{ "
              + " $_ = $proceed($$); "
              + " __addRebelSources($0, (String)$1, $2); "
              + "}");
        }
      }
    });
    // $_ is the value getClassBaseUrl is about to return; a non-null jrbytecode URL is replaced by
    // null, and other URLs pass through unchanged.
    ctClass.getDeclaredMethod("getClassBaseUrl").insertAfter(
        "{ "
        + "   if ($_ != null && \"" + JRBYTECODE_PROTOCOL + "\".equals($_.getProtocol()))"
        + "     $_= null; "
        + "}"
    );
  }

}
