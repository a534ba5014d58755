/*
 * Patches the Hybris widget class loader so reloaded classes and resources are served before its
 * own lookups. Each instance gets a jr_resourcePrefix field, filled by the patched constructors
 * from their second argument. The resource methods prepend this prefix to the requested name when
 * asking the integration whether a resource is replaced. findClass is redirected only when the
 * prefix is empty. Missing resource methods are skipped, while a missing findClass or
 * getResourceURL makes process throw.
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

@SuppressWarnings("restriction")
public class WidgetClassLoaderCBP extends JavassistClassBytecodeProcessor {
  static Class stringClass;
  
  public WidgetClassLoaderCBP() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");

    // The field starts empty, so lookups made before a constructor sets it, and loaders whose
    // second argument has no prefix, use the bare name.
    CtField resourcePrefixField = CtField.make("private String jr_resourcePrefix = \"\";", cc);
    cc.addField(resourcePrefixField);

    patchFindClass(cc);
    patchFindResource(cp, cc);
    patchFindResources(cp, cc);
    patchGetResourceAsStream(cp, cc);
    patchConstructors(cc);
    patchGetResourceURL(cc);
  }

  private void patchFindClass(CtClass cc) throws CannotCompileException, NotFoundException {
    // getMethod also finds an inherited findClass, matched by its String-to-Class descriptor.
    CtMethod findClassMethod = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // Within the loader's lock, an already loaded class is returned first, then a reloadable one;
    // if both are null, the original body runs.
    findClassMethod.insertBefore("" + //
      "if (\"\".equals(jr_resourcePrefix)) {" + //
      "   synchronized ($0) {" + //
      "    Class result =" + //
      "      findLoadedClass($1);" + //
      "    if (result != null)" + //
      "      return result;" + //
      "    result =" + //
      "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" + //
      "    if (result != null)" + //
      "      return result;" + //
      "  }" + //
      "}" + //
      "");
  }

  private void patchFindResource(ClassPool cp, CtClass cc) throws CannotCompileException {
    try {
      CtMethod findResourceMethod = cc.getDeclaredMethod("findResource", new CtClass[] {cp.get(stringClass().getName())});
      // Example: with prefix "widgets/", a request for "a/b.xml" is checked and served as
      // "widgets/a/b.xml". If that resource is not replaced, the original method runs.
      findResourceMethod.insertBefore("" + //
        "Integration integration = IntegrationFactory.getInstance();" + //
        "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" + //
        "    return integration.findResource($0, jr_resourcePrefix + $1);" + //
        "}" + //
        "");
    } catch (NotFoundException e) {
      // ignore
    }
  }

  private void patchFindResources(ClassPool cp, CtClass cc) throws CannotCompileException {
    try {
      CtMethod findResourcesMethod = cc.getDeclaredMethod("findResources", new CtClass[] {cp.get(stringClass().getName())});
      findResourcesMethod.insertBefore("" + //
        "Integration integration = IntegrationFactory.getInstance();" + //
        "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" + //
        "  return integration.findResources($0, jr_resourcePrefix + $1);" + //
        "}" + //
        "");
    } catch (NotFoundException e) {
      // ignore
    }
  }

  private void patchGetResourceAsStream(ClassPool cp, CtClass cc) throws CannotCompileException {
    try {
      CtMethod getResourceAsStreamMethod = cc.getDeclaredMethod("getResourceAsStream", new CtClass[] {cp.get(stringClass().getName())});
      // If the replaced resource's URL is null or fails to open, the warning is logged and the
      // original method body still runs.
      getResourceAsStreamMethod.insertBefore("" + //
        "Integration integration = IntegrationFactory.getInstance();" + //
        "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" + //
        "  java.net.URL rebelResource = integration.findRebelResource($0, jr_resourcePrefix + $1);" + //
        "  if (rebelResource != null) {" + //
        "    try {" + //
        "      return rebelResource.openStream();" + //
        "    } catch (java.io.IOException e) {" + //
        "      LoggerFactory.getLogger(\"Hybris\").warn(\"Failed to open InputStream for rebel resource: \", e);" + //
        "    }" + //
        "  }" + //
        "}" + //
        "");
    } catch (NotFoundException e) {
      // ignore
    }
  }

  private void patchConstructors(CtClass cc) throws CannotCompileException {
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super are patched, so a constructor delegating through
      // this(...) does not register the same loader twice.
      if (constructors[i].callsSuper()) {
        // This runs after the constructor body, so the prefix is set before registration. The
        // prefix gets a trailing slash, so "widgets" becomes "widgets/".
        constructors[i].insertAfter("" + //
          "if ($2 != null && $2.getPrefix() != null) {" + //
          "  jr_resourcePrefix = $2.getPrefix() + \"/\";" + //
          "}" + //
          "IntegrationFactory.getInstance().registerClassLoader($0, new WidgetFindResourceClassResourceSource($0, jr_resourcePrefix));" + //
          "");
      }
    }
  }

  private void patchGetResourceURL(CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod getResourceUrlMethod = cc.getDeclaredMethod("getResourceURL");
    // Any name ending in rebel.xml, such as "ui/rebel.xml", is looked up as the bare "rebel.xml".
    getResourceUrlMethod.insertBefore("if ($1.endsWith(\"rebel.xml\")) {  $1 = \"rebel.xml\";}");
  }

  static Class stringClass() {
    // Lazily resolves and caches String on the first call; the resource patches use its name to
    // find the single-String overloads.
    return (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
  }
  
  // loads a class, turning ClassNotFoundException into NoClassDefFoundError
  static Class classForName(String n) {
    try {
      try {
        return Class.forName(n);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      // As in RegistryCBP, any Throwable, including the NoClassDefFoundError above, is rethrown
      // unchecked.
      throw sneakyThrow(t);
    }
  }
  
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
