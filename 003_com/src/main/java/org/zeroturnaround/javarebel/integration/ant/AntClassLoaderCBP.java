/*
 * Rewrites the bytecode of Ant's class loader through Javassist so that it cooperates with the
 * reloading integration. process makes the class implement ClassResourceSource and registers each
 * instance once its construction finishes. findClassInComponents is changed to look in loaded and
 * reloadable classes first. getResource, getResourceAsStream and findResources are changed to
 * prefer resources the integration reports as replaced. It then adds getClassResource,
 * getLocalResource and getLocalResources and replaces the body of loadResource. The package
 * imports must come first, because every inserted snippet uses short names such as
 * IntegrationFactory, URL, Vector and ResourceUtil.
 */
package org.zeroturnaround.javarebel.integration.ant;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AntClassLoaderCBP extends JavassistClassBytecodeProcessor {
  /**
   * Class objects cached lazily by class$ on first use; process needs only their names for class
   * pool lookups.
   */
  static Class class$org$zeroturnaround$javarebel$ClassResourceSource;
  static Class class$java$lang$String;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    cp.importPackage("java.io"); //$NON-NLS-1$
    cp.importPackage("java.net"); //$NON-NLS-1$
    cp.importPackage("java.util"); //$NON-NLS-1$
    cp.importPackage("org.zeroturnaround.javarebel"); //$NON-NLS-1$
    cp.importPackage("org.zeroturnaround.javarebel.integration.util"); //$NON-NLS-1$
    // importAntPackages is protected, so a subclass may override it to import other packages; the
    // short names CollectionUtils and AntClassLoader$ResourceEnumeration in the snippets resolve
    // through these imports.
    importAntPackages(cp);
    ct.addInterface(cp.get((class$org$zeroturnaround$javarebel$ClassResourceSource == null ? (class$org$zeroturnaround$javarebel$ClassResourceSource = class$("org.zeroturnaround.javarebel.ClassResourceSource")) : class$org$zeroturnaround$javarebel$ClassResourceSource).getName())); //$NON-NLS-1$
    CtConstructor[] cts = ct.getDeclaredConstructors();
    // Only constructors that call super receive the call, not those delegating to this(...), so
    // each instance registers once, after its superclass is set up.
    for (int i = 0; i < cts.length; i++) {
      if (cts[i].callsSuper()) {
        cts[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);"); //$NON-NLS-1$
      }
    }

    CtMethod cm = ct.getDeclaredMethod("findClassInComponents", cp.get(new String[]{(class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String).getName()})); //$NON-NLS-1$
    // Inserted at the method start: an already loaded class is returned first, then a reloadable
    // one from the integration; Ant's own component search runs only when both are null.
    cm.insertBefore("{  Class result = findLoadedClass($1);  if (result != null)    return result;  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);  if (result != null)    return result;}"); //$NON-NLS-1$

    // Use Ant's own empty enumeration when that class is available, otherwise an empty Vector's enumeration.
    final String emptyEnum;
    if (cp.getOrNull("org.apache.tools.ant.CollectionUtils$EmptyEnumeration") != null) {
      emptyEnum = "new CollectionUtils$EmptyEnumeration()";
    } else {
      emptyEnum = "(new Vector()).elements()";
    }
    
    final CtMethod getResourceCM = ct.getDeclaredMethod("getResource", cp.get(new String[]{(class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String).getName()})); //$NON-NLS-1$
    // The name argument is copied into the local __name at entry, because inside the replaced call
    // below $1 would refer to that call's own arguments, and elements() has none.
    getResourceCM.addLocalVariable("__name", cp.get((class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String).getName())); //$NON-NLS-1$
    getResourceCM.insertBefore("__name = $1;"); //$NON-NLS-1$
    getResourceCM.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall e) throws CannotCompileException {
        // Each call named elements in getResource is replaced. For a replaced resource, a URL from
        // the integration is returned directly, and otherwise an empty enumeration stands in as
        // the result. For any other resource the original call runs through $proceed.
        if ("elements".equals(e.getMethodName())) { //$NON-NLS-1$
          e.replace("{  Integration integration = IntegrationFactory.getInstance();  if (integration.isResourceReplaced(this, __name)) {    URL url = integration.findResource(this, __name);    if (url != null)      return url;    $_ = " + emptyEnum + ";" + //$NON-NLS-1$
            "  }" + //$NON-NLS-1$
            "  else {" + //$NON-NLS-1$
            "    $_ = $proceed($$);" + //$NON-NLS-1$
            "  }" + //$NON-NLS-1$
            "}"); //$NON-NLS-1$
        }
      }
    });
    CtMethod cm2 = ct.getDeclaredMethod("getResourceAsStream"); //$NON-NLS-1$
    // For a replaced resource with a URL, findResource is called a second time and its stream
    // returned; in every other case the original body runs.
    cm2.insertBefore("Integration integration = IntegrationFactory.getInstance();if (integration.isResourceReplaced($0, $1)) {  URL resource = integration.findResource($0, $1);  if (resource != null) {    return integration.findResource($0, $1).openStream();  }}"); //$NON-NLS-1$
    
    // The two-argument findResources is tried first; if it is not found, the one-argument form
    // gets the same FindResourcesEditor.
    try {
      CtMethod m = ct.getMethod("findResources", "(Ljava/lang/String;Z)Ljava/util/Enumeration;");
      m.instrument(new FindResourcesEditor());
    } catch (NotFoundException e) {
      CtMethod m = ct.getMethod("findResources", "(Ljava/lang/String;)Ljava/util/Enumeration;");
      m.instrument(new FindResourcesEditor());
    }
    
    cm = CtNewMethod.make("public Resource getClassResource(String className) {  return ResourceUtil.getClassResource(this, className);}", ct); //$NON-NLS-1$ //$NON-NLS-2$
    ct.addMethod(cm);
    
    // Walks pathComponents in order and wraps the first URL getResourceURL finds; returns null
    // when no component has the name.
    cm = CtNewMethod.make("public Resource getLocalResource(String name) {  Enumeration e = this.pathComponents.elements();  while (e.hasMoreElements()) {    File pathComponent = (File)e.nextElement();    URL url = getResourceURL(pathComponent, name);    if (url != null) {      return ResourceUtil.asResource(url);    }  }  return null;}", ct); //$NON-NLS-1$
    ct.addMethod(cm);
    
    cm = CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(new AntClassLoader$ResourceEnumeration(this, name));}", ct); //$NON-NLS-1$
    ct.addMethod(cm);
    
    cm = ct.getDeclaredMethod("loadResource"); //$NON-NLS-1$
    // The original body of loadResource is discarded, so loading goes through getLocalResource and
    // returns null when nothing is found.
    cm.setBody("{  Resource r = getLocalResource($1);  if (r == null)    return null;  return ResourceUtil.asRawInputStream(r.toURL());}"); //$NON-NLS-1$
  }


  protected void importAntPackages(ClassPool cp) {
    cp.importPackage("org.apache.tools.ant"); //$NON-NLS-1$
    cp.importPackage("org.apache.tools.ant.util"); //$NON-NLS-1$
  }

  /**
   * A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException attached as
   * its cause.
   */
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
    }
  }
}
