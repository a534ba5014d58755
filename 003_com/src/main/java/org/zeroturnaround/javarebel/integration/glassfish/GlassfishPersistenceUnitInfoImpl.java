/*
 * Makes a persistence unit info class implement JrPersistenceUnitInfo. It adds methods that
 * delegate to PersistenceUnitInfoUtil using the unit's root URL, plus a check for WEB-INF/classes
 * directories. getAbsolutePuRootFile is then changed so that its directory test also accepts such
 * a source. The package imports must be registered before the method sources are compiled, because
 * those sources name URL, Set and RebelSource without a package.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishPersistenceUnitInfoImpl extends JavassistClassBytecodeProcessor {

  static Class jrPersistenceUnitInfoClass;
  static Class watcherClass;
  static Class persistenceUnitInfoUtilClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Each helper class is looked up through Class.forName once and then cached in its static
    // field, so later uses reuse the stored Class.
    ctClass.addInterface(cp.get(((jrPersistenceUnitInfoClass != null) ? jrPersistenceUnitInfoClass : (jrPersistenceUnitInfoClass = GlassfishPersistenceUnitInfoImpl.classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.JrPersistenceUnitInfo"))).getName()));

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // buildWatcher, getRebelClasses and getRootWithFile each pass through to the matching static
    // method. The first two pass the unit's own getPersistenceUnitRootUrl() result.
    ctClass.addMethod(CtMethod.make("public " + ((watcherClass != null) ? watcherClass : (watcherClass = GlassfishPersistenceUnitInfoImpl.classForName("org.zeroturnaround.javarebel.watcher.Watcher"))).getName() + " buildWatcher() {"
          + "  return " + ((persistenceUnitInfoUtilClass != null) ? persistenceUnitInfoUtilClass : (persistenceUnitInfoUtilClass = GlassfishPersistenceUnitInfoImpl.classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.PersistenceUnitInfoUtil"))).getName() + ".buildWatcher(getPersistenceUnitRootUrl());"
          + "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Set getRebelClasses() {"
          + "  return " + ((persistenceUnitInfoUtilClass != null) ? persistenceUnitInfoUtilClass : (persistenceUnitInfoUtilClass = GlassfishPersistenceUnitInfoImpl.classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.PersistenceUnitInfoUtil"))).getName() + ".getRebelClasses(getPersistenceUnitRootUrl());"
        + "}", ctClass));

    ctClass.addMethod(CtMethod.make("public URL getRootWithFile(URL root, String file) {"
          + "  return " + ((persistenceUnitInfoUtilClass != null) ? persistenceUnitInfoUtilClass : (persistenceUnitInfoUtilClass = GlassfishPersistenceUnitInfoImpl.classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.PersistenceUnitInfoUtil"))).getName() + ".getRootWithFile(root, file);"
          + "}", ctClass));

    // True only for a file named classes whose parent is named WEB-INF. For example,
    // /app/WEB-INF/classes gives true and /app/classes gives false. A source with no file, or a
    // file with no parent, gives false before any name is read.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean isWebInfClasses(RebelSource source) { "
      + " return source.getFile() != null && source.getFile().getParentFile() != null && "
      + "     source.getFile().getName().equals(\"classes\") && source.getFile().getParentFile().getName().equals(\"WEB-INF\");"
      + "}", ctClass));

    ctClass.getDeclaredMethod("getAbsolutePuRootFile").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isDirectory".equals(m.getMethodName())) {
          // The short-circuit or means isWebInfClasses runs only when isDirectory returned false,
          // and it receives the object that isDirectory was called on.
          m.replace("{  $_ = $proceed($$) || isWebInfClasses($0); }");
        }
      }
    });
  }

  /**
   * A failed lookup surfaces as NoClassDefFoundError, with the ClassNotFoundException kept as its
   * cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
