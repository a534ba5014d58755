/*
 * Patches a widget class loader so that resources and classes can come from rebel sources under a
 * per-instance resource prefix. A new jr_resourcePrefix field is filled by the constructors from
 * the second argument's getPrefix plus a slash, and it stays empty when there is no prefix. The
 * three resource lookups prepend that prefix and ask the integration for a replacement first.
 * findClass takes a loaded-or-reloadable shortcut only while the prefix is empty, and
 * getResourceURL folds any path ending in rebel.xml to plain rebel.xml. The constructors also
 * register the loader with a WidgetFindResourceClassResourceSource that strips the same prefix.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WidgetClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /****************************************************************************
   ***
   ***     Class processing
   ***
   ****************************************************************************/

  public void process(
          ClassPool pool,
          ClassLoader loader,
          CtClass cc
  ) throws Exception {

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    pool.importPackage("org.zeroturnaround.javarebel.integration.hybris");
    
    // The field must be added before the patches below, because every injected body reads or
    // writes jr_resourcePrefix.
    CtField fltResourcePrefixField = 
      CtField.make("private String jr_resourcePrefix = \"\";", cc);
    
    cc.addField(fltResourcePrefixField);
    
    patchFindClass(cc);
    patchFindResource(pool, cc);
    patchFindResources(pool, cc);
    patchGetResourceAsStream(pool, cc);
    patchConstructors(cc);
    patchGetResourceURL(cc);
  } // process()
  
  /**
   * Patch findClass to return loaded or reloadable classes first when no resource prefix is set.
   */
  private void patchFindClass(CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod cm = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // The shortcut applies only to loaders with no prefix. It first returns an already loaded
    // class and then a reloadable one, holding the loader's lock. If both are null, the original
    // findClass body runs.
    cm.insertBefore(
                "if (\"\".equals(jr_resourcePrefix)) {" +
                "   synchronized ($0) {" +
                "    Class result = " +
                "      findLoadedClass($1);" +
                "    if (result != null)" +
                "      return result;" +
                "    result = " +
                "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "    if (result != null)" +
                "      return result;" +
                "  }" +
                "}");
  }
  
  /**
   * Patch findResource (signature: (String) return URL) to return replaced resources under the resource prefix.
   */
  private void patchFindResource(ClassPool pool, CtClass cc) throws CannotCompileException {
    try {
      CtMethod findResourceMethod = cc.getDeclaredMethod("findResource", pool.get(new String[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()}));
      // For example, with prefix "mywidget/" a request for "a/b.xml" is checked as
      // "mywidget/a/b.xml". When that resource is not replaced, the original findResource runs
      // unchanged. A class without a findResource(String) method is skipped silently.
      findResourceMethod.insertBefore(
                "Integration integration = IntegrationFactory.getInstance();" +
                "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" +
                "    return integration.findResource($0, jr_resourcePrefix + $1);" +
                "}");
    } catch (NotFoundException e) {
      // ignored
    }
  }
  
  /**
   * Patch findResources (signature: (String) return Enumeration<URL>) to return replaced resources under the resource prefix.
   */
  private void patchFindResources(ClassPool pool, CtClass cc) throws CannotCompileException {
    try {
      // The same prefix rule as findResource applies here, but all matching replaced URLs are
      // returned as an Enumeration.
      CtMethod findResourceMethod = cc.getDeclaredMethod("findResources", pool.get(new String[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()}));
      findResourceMethod.insertBefore(
        "Integration integration = IntegrationFactory.getInstance();" +
        "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" +
        "  return integration.findResources($0, jr_resourcePrefix + $1);" +
        "}");
    } catch (NotFoundException e) {
      // ignored
    }
  }
  
  /**
   * Patch getResourceAsStream (signature: (String) return InputStream) to open replaced resources under the resource prefix.
   */
  private void patchGetResourceAsStream(ClassPool pool, CtClass cc) throws CannotCompileException {
    try {
      CtMethod findResourceMethod = cc.getDeclaredMethod("getResourceAsStream", pool.get(new String[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()}));
      // If the resource is replaced but no URL is found, or openStream throws, the warning is
      // logged and control falls through to the original getResourceAsStream.
      findResourceMethod.insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" +
          "  java.net.URL rebelResource = integration.findRebelResource($0, jr_resourcePrefix + $1);" + 
          "  if (rebelResource != null) {" +
          "    try {" +
          "      return rebelResource.openStream();" + 
          "    } catch (java.io.IOException e) {" + 
          "      LoggerFactory.getLogger(\"Hybris\").warn(\"Failed to open InputStream for rebel resource: \", e);" + 
          "    }" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // ignored
    }
  }
  
  /**
   * Patch constructors: register classloader and extract resourcePrefix
   */
  private void patchConstructors(CtClass cc) throws CannotCompileException {
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super are patched. Constructors that delegate to another
      // constructor of the class are skipped, so each instance sets the prefix and registers once.
      if (constructors[i].callsSuper()) {
        // $2 is the constructor's second parameter. For example, a prefix "mywidget" gives
        // jr_resourcePrefix "mywidget/", while a null argument or a null prefix keeps "".
        // Registration happens after the prefix is set, so the resource source gets the final
        // value.
        constructors[i].insertAfter(
            "if ($2 != null && $2.getPrefix() != null) {" +
            "  jr_resourcePrefix = $2.getPrefix() + \"/\";" +
            "}" +
            "IntegrationFactory.getInstance().registerClassLoader($0, new WidgetFindResourceClassResourceSource($0, jr_resourcePrefix));");
      }
    }
  }
  
  /**
   * Patch getResourceURL to map any path ending with rebel.xml to rebel.xml
   */
  private void patchGetResourceURL(CtClass cc) throws CannotCompileException {
    try {
      CtMethod findResourceMethod = cc.getDeclaredMethod("getResourceURL");
      // The method is found by name only and its first argument is rewritten, so both
      // "config/rebel.xml" and "x-rebel.xml" become "rebel.xml".
      findResourceMethod.insertBefore(
          "if ($1.endsWith(\"rebel.xml\")) {" +
          "  $1 = \"rebel.xml\";" +
          "}");
    } catch (NotFoundException e) {
      // ignored
    }
  }
  
  /**
   * Cached java.lang.String class
   */
  static Class stringClass;
  /**
   * Loads a class by name, turning ClassNotFoundException into a NoClassDefFoundError with the
   * original exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
} // WidgetClassLoaderCBP
