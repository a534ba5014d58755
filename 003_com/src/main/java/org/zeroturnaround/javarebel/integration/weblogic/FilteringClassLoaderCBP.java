/*
 * Rewrites a filtering class loader's bytecode with Javassist so that the loader registers itself
 * with the integration, checks reloadable classes before its own lookup, and widens its package
 * filters. process first imports packages so that the injected source strings compile with short
 * names. It then adds the ClassResourceSource interface and extends the constructors and
 * findClass. Next it adds three stub resource methods. Last, it puts logging and filter additions
 * at the front of makePatterns.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FilteringClassLoaderCBP  extends JavassistClassBytecodeProcessor {

  /**
   * Cached Class for ClassResourceSource, filled by class$ on first use and used only for its
   * name.
   */
  static Class class$org$zeroturnaround$javarebel$ClassResourceSource;

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
  throws Exception {
    // These imports must come before the edits below, because the injected source names
    // IntegrationFactory, Resource, LoggerFactory, Iterator and ArrayList without their packages.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(((class$org$zeroturnaround$javarebel$ClassResourceSource == null ? (class$org$zeroturnaround$javarebel$ClassResourceSource = FilteringClassLoaderCBP.class$("org.zeroturnaround.javarebel.ClassResourceSource")) : class$org$zeroturnaround$javarebel$ClassResourceSource)).getName()));
    CtConstructor[] constrs = ctClass.getConstructors();
    for (int i = 0; i < constrs.length; i++) {
      // Only constructors that call super get the registration, so a constructor that delegates
      // through this(...) does not register the loader a second time.
      if (constrs[i].callsSuper())
        constrs[i].insertAfter("  IntegrationFactory.getInstance().registerClassLoader(this, this);");
    }
    // The injected block holds the loader's monitor and returns a class that is already loaded, or
    // else the integration's reloadable version; the original findClass body runs only when both
    // are null.
    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("{ synchronized ($0) {    Class result =      findLoadedClass($1);    if (result != null)      return result;    result =       IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;}}");
    // These three methods implement the interface added above, and each one returns null.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return null;}", ctClass));
    // $1 is the filter pattern list; a null or empty list skips the whole block, including the log
    // line. For each listed package prefix, in both its dotted form and its ".*" form, the list is
    // first copied into a new ArrayList and then the matching integration package is appended, so
    // the caller's list is never changed. For example, ["org.springframework.*"] becomes a copy
    // that also ends with "org.zeroturnaround.javarebel.integration.spring.*".
    ctClass.getDeclaredMethod("makePatterns").insertBefore("if ($1 != null && !$1.isEmpty()) {  StringBuffer sb = new StringBuffer(\"Making \" + $1.size() + \" class loader filters for a FilteringClassLoader:\");  for (Iterator it = $1.iterator(); it.hasNext(); ) {    sb.append(\" \");    sb.append(it.next());  }  LoggerFactory.getLogger(\"WebLogic\").info(sb.toString());  if($1.contains(\"com.sun.faces.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.\");  }  if ($1.contains(\"com.sun.faces.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.*\");  }  if($1.contains(\"org.springframework.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.\");  }  if ($1.contains(\"org.springframework.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.*\");  }  if($1.contains(\"org.eclipse.persistence.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.\");  }  if ($1.contains(\"org.eclipse.persistence.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.*\");  }}");
  }

  /**
   * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, keeping
   * the original as its cause.
   */
  static  Class class$(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
