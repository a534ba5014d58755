/*
 * Makes a filtering class loader a ClassResourceSource and lets the integration serve reloadable
 * classes through it. Constructors register the instance, and findClass consults loaded and
 * reloadable classes first. The three resource methods added here always return null, and
 * makePatterns logs its filter list and extends it. patchMakePatterns is static so that
 * GenericClassLoaderCBP applies the same makePatterns change.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FilteringClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public FilteringClassLoaderCBP() {}
  
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));
    
    CtConstructor[] cc = ctClass.getConstructors();
    for (int i = 0; i < cc.length; i++) {
      // Registration is added only to constructors that call super, so an instance built through a
      // this(...) chain registers once. The loader is passed as both arguments.
      if (cc[i].callsSuper())
        cc[i].insertAfter("  IntegrationFactory.getInstance().registerClassLoader(this, this);");
    }
    // Under the loader's lock, an already-loaded class is returned first, then the integration's
    // reloadable class; only when both are null does the original findClass body run.
    ctClass.getDeclaredMethod("findClass", pool.get(new String[] { String.class.getName() })).insertBefore("{ synchronized ($0) {    Class result =      findLoadedClass($1);    if (result != null)      return result;    result =       IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;}}");
    // The added ClassResourceSource methods return null, so this loader offers no class or local
    // resources of its own to the integration.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return null;}", ctClass));
    patchMakePatterns(ctClass.getDeclaredMethod("makePatterns"));
  }
  
  static void patchMakePatterns(CtMethod m) throws CannotCompileException {
    // Runs only for a non-null, non-empty list. The filters are logged first. Then, for each of
    // four framework packages in both "x." and "x.*" form, a matching integration prefix is
    // appended to a fresh ArrayList copy, and the caller's collection is left untouched. For
    // example, a list holding "org.springframework.*" gains
    // "org.zeroturnaround.javarebel.integration.spring.*" in the copy that the original body then
    // reads as $1.
    m.insertBefore("if ($1 != null && !$1.isEmpty()) {  StringBuffer sb = new StringBuffer(\"Making \" + $1.size() + \" class loader filters for a FilteringClassLoader:\");  for (Iterator it = $1.iterator(); it.hasNext(); ) {    sb.append(\" \");    sb.append(it.next());  }  LoggerFactory.getLogger(\"WebLogic\").info(sb.toString());  if($1.contains(\"com.sun.faces.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.\");  }  if ($1.contains(\"com.sun.faces.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.*\");  }  if($1.contains(\"org.springframework.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.\");  }  if ($1.contains(\"org.springframework.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.*\");  }  if($1.contains(\"org.eclipse.persistence.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.\");  }  if ($1.contains(\"org.eclipse.persistence.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.*\");  }  if ($1.contains(\"org.glassfish.jersey.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.jersey2.\");  }  if ($1.contains(\"org.glassfish.jersey.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.jersey2.*\");  }}");
  }
}
