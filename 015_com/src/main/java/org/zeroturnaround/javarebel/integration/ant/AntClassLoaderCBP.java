/*
 * Rewrites Ant's class loader with Javassist so that classes and resources can be served by the
 * integration before the loader's own path lookup. Constructors register each instance, and class
 * lookup first asks for a reloadable class. getResource, getResourceAsStream and findResources
 * check isResourceReplaced and substitute the integration's answer when it is true. Added methods
 * make the loader a ClassResourceSource, and loadResource is rebuilt on top of the added
 * getLocalResource. Which empty enumeration the injected code uses depends on whether
 * CollectionUtils$EmptyEnumeration exists, and the caching policy keys on that same class.
 */
package org.zeroturnaround.javarebel.integration.ant;

import java.util.Vector;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AntClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The package imports must come first, because the source strings compiled below use short names
   * such as IntegrationFactory, URL, Resource and File, which Javassist resolves only through
   * imported packages.
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Ant's own packages are imported through a protected hook, so a subclass can supply a
    // different package set for the Ant types named in the injected code.
    importAntPackages(cp);

    // Implement ClassResourceSource
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    // Register with manager
    CtConstructor[] ctConsts = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConsts.length; i++) {
      // Only constructors that call super are patched; a constructor that delegates through
      // this(...) still reaches one of them, so each instance is registered exactly once.
      if (ctConsts[i].callsSuper()) {
        ctConsts[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

	// Do not use existising compiled versions of classes of matching names
    ctClass.getDeclaredMethod("findClassInComponents", cp.get(new String[] {String.class.getName()}))
      .insertBefore("{  Class result = findLoadedClass($1);  if (result != null)    return result;  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);  if (result != null)    return result;}");

    // Return modified resources: elements()/iterator() and getUrl()
    final String emptyEnumerationCode;
    // When CollectionUtils$EmptyEnumeration is visible in the pool, the injected code constructs
    // it; otherwise an empty Vector's elements() gives an equally empty Enumeration without
    // referring to that class.
    if (cp.getOrNull("org.apache.tools.ant.CollectionUtils$EmptyEnumeration") != null) {
      emptyEnumerationCode = "new CollectionUtils$EmptyEnumeration()";
    } else {
      emptyEnumerationCode = "(new Vector()).elements()";
    }
    CtMethod method = ctClass.getDeclaredMethod("getResource", cp.get(new String[] {String.class.getName()}));
    // The argument is copied into the new local __name at method entry because, inside the call
    // replacements below, $1 means the replaced call's first argument, not getResource's.
    method.addLocalVariable("__name", cp.get(String.class.getName()));
    method.insertBefore("__name = $1;");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // For a replaced resource, a URL found by the integration is returned from getResource
        // itself, and otherwise the call yields an empty iterator or enumeration, so the original
        // search loop finds nothing. Names that are not replaced proceed with the original call.
        if ("elements".equals(m.getMethodName()) || "iterator".equals(m.getMethodName())) {
          m.replace(
            "{  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced(this, __name)) {" +
            "    URL url = integration.findResource(this, __name);" +
            "    if (url != null)" +
            "      return url;" +
            "    $_ = " + ("iterator".equals(m.getMethodName()) ? "Collections.EMPTY_LIST.iterator()" : emptyEnumerationCode) + ";" +
            "  }" +
            "  else {" +
            "    $_ = $proceed($$);" +
            "  }}");
        }                                                                                                                    
        else if ("getUrl".equals(m.getMethodName())) {
          // For replaced resources getUrl yields the integration's URL, which may be null, instead
          // of searching the path component.
          m.replace(
            "{  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced(this, __name)) {" +
            "    $_ = integration.findResource(this, __name);" +
            "  }" +
            "  else {" +
            "    $_ = $proceed($$);" +
            "  }}");
        }         
      }
    });

    // getResourceAsStream()
    ctClass.getDeclaredMethod("getResourceAsStream").insertBefore(
      "Integration integration = IntegrationFactory.getInstance();" + 
      "if (integration.isResourceReplaced($0, $1)) {" +
      "  URL resource = integration.findResource($0, $1);" +
      "  if (resource != null) {" +
      "    return integration.findResource($0, $1).openStream();" +
      "  }" +
      "}");

    // findResources(String, boolean) is tried first; if only findResources(String) is declared,
    // getDeclaredMethod throws NotFoundException and the one-argument form gets the same editor.
    try {
      ctClass.getDeclaredMethod("findResources", new CtClass[] { cp.get(String.class.getName()), CtClass.booleanType }).instrument(new FindResourcesEditor());
    } catch (NotFoundException e) {
      ctClass.getDeclaredMethod("findResources", cp.get(new String[] {String.class.getName()})).instrument(new FindResourcesEditor());
    }
    // getClassResource, required by ClassResourceSource, delegates to ResourceUtil with this
    // loader.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
      "  return ResourceUtil.getClassResource(this, className);" +
      "}", ctClass));

    CtField pathComponents = ctClass.getDeclaredField("pathComponents");
    // The generated loop walks pathComponents with an Enumeration when the field is declared as a
    // Vector and with an Iterator otherwise, matching the declared type. Both versions return the
    // first component for which getResourceURL gives a URL, or null.
    if (Vector.class.getName().equals(pathComponents.getType().getName())) {
      ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  Enumeration e = this.pathComponents.elements();" +
        "  while (e.hasMoreElements()) {" +
        "    File pathComponent = (File) e.nextElement();" +
        "    URL url = getResourceURL(pathComponent, name);" +
        "    if (url != null) {" +
        "      return ResourceUtil.asResource(url);" +
        "    }" +
        "  }" +
        "  return null;" +
        "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
          "  Iterator i = this.pathComponents.iterator();" +
          "  while (i.hasNext()) {" +
          "    File pathComponent = (File) i.next();" +
          "    URL url = getResourceURL(pathComponent, name);" +
          "    if (url != null) {" +
          "      return ResourceUtil.asResource(url);" +
          "    }" +
          "  }" +
          "  return null;" +
          "}", ctClass));
    }

    // This new ResourceEnumeration is not redirected, because FindResourcesEditor was applied only
    // to findResources.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
      "  return ResourceUtil.asResources(new AntClassLoader$ResourceEnumeration(this, name));" +
      "}", ctClass));                                                                          

    // The original body of loadResource is discarded; it now reads through getLocalResource, so
    // only this loader's path components are searched, and a miss returns null.
    ctClass.getDeclaredMethod("loadResource").setBody("{" +
      "  Resource r = getLocalResource($1);" +
      "  if (r == null)" +
      "    return null;" +
      "  return ResourceUtil.asRawInputStream(r.toURL());" +
      "}");

  }

  protected void importAntPackages(ClassPool cp) {
    cp.importPackage("org.apache.tools.ant");
    cp.importPackage("org.apache.tools.ant.util");
  }

  /**
   * The cache key is CollectionUtils$EmptyEnumeration, the one class whose presence changes the
   * generated code.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
    return CachingPolicy.keyOnClasses(cp, "org.apache.tools.ant.CollectionUtils$EmptyEnumeration");
  }

  /**
   * Rewrites each construction of AntClassLoader$ResourceEnumeration. Here $2 is that
   * constructor's second argument, the resource name, so replaced names get the integration's
   * enumeration instead of one over the path.
   */
  static class FindResourcesEditor extends ExprEditor {
    public void edit(NewExpr m) throws CannotCompileException {

      if (m.getClassName().endsWith("AntClassLoader$ResourceEnumeration")) {
        m.replace(
          "{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced(this, $2))" +
          "    $_ = integration.findResources(this, $2);" +
          "  else" +
          "    $_ = $proceed($$);" +
          "}"
        );
      }
    }
  }

}
