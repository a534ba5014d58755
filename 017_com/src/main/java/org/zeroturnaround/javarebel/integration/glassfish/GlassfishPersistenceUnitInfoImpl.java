/*
 * Makes a persistence-unit class implement JrPersistenceUnitInfo by adding buildWatcher,
 * getRebelClasses and getRootWithFile, which hand the unit's root URL to PersistenceUnitInfoUtil.
 * It also adds isWebInfClasses and rewrites getAbsolutePuRootFile so that the File it builds is
 * swapped for a matching rebel.xml classpath source. _getJarFiles is then rewritten to build that
 * File itself instead of calling getAbsolutePuRootFile, so jar scanning still sees the deployed
 * location. The three helper classes are looked up once by name and cached in static fields, and
 * their names are written into the generated source.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

@SuppressWarnings("unused")
public class GlassfishPersistenceUnitInfoImpl extends JavassistClassBytecodeProcessor {

  /**
   * The steps must run in this order: the interface and package imports come first, and
   * isWebInfClasses must exist on cc before getAbsolutePuRootFile is instrumented, because the
   * injected code calls it by its simple name.
   */
  public void process(
          ClassPool classPool, 
          ClassLoader loader,
          final CtClass cc
  ) throws Exception {
    // implement methods of JrPersistenceUnitInfo
    //
    cc.addInterface(classPool.get(
            (jrPersistenceUnitInfoClass != null
             ? jrPersistenceUnitInfoClass 
             : (jrPersistenceUnitInfoClass = GlassfishPersistenceUnitInfoImpl.
                 classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.JrPersistenceUnitInfo"))
            ).getName()
    ));
    // The generated bodies below use simple names (File, URL, Set, RebelSource, LoggerFactory,
    // RebelXmlIntegrationFactory), which compile only because of these imports.
    classPool.importPackage("java.io");
    classPool.importPackage("java.net");
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    // The return type is written as the fully qualified Watcher name taken from the cached class,
    // so no import is needed for it.
    final String buildWatcherBody = "public "
        + (watcherClass != null
                 ? watcherClass 
                 : (watcherClass = GlassfishPersistenceUnitInfoImpl.
                     classForName("org.zeroturnaround.javarebel.watcher.Watcher"))
                 ).getName()
        + " buildWatcher() {"
        + "  return "
        + (persistenceUnitInfoUtilClass != null
                 ? persistenceUnitInfoUtilClass 
                 : (persistenceUnitInfoUtilClass = GlassfishPersistenceUnitInfoImpl.
                     classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.PersistenceUnitInfoUtil"))
                 ).getName()
        + ".buildWatcher(getPersistenceUnitRootUrl());"
        + "}";
    cc.addMethod(CtMethod.make(buildWatcherBody, cc));
    final String getRebelClassesBody = "public Set getRebelClasses() {"
        + "  return "
        + (persistenceUnitInfoUtilClass != null
                 ? persistenceUnitInfoUtilClass 
                 : (persistenceUnitInfoUtilClass = GlassfishPersistenceUnitInfoImpl.
                     classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.PersistenceUnitInfoUtil"))
                 ).getName()
        + ".getRebelClasses(getPersistenceUnitRootUrl());"
        + "}";
    cc.addMethod(CtMethod.make(getRebelClassesBody, cc));

    final String getRootWithFileBodyEclipseLink = "public URL getRootWithFile(URL root, String file) {"
        + "  return "
        + (persistenceUnitInfoUtilClass != null
                 ? persistenceUnitInfoUtilClass 
                 : (persistenceUnitInfoUtilClass = GlassfishPersistenceUnitInfoImpl.
                     classForName("org.zeroturnaround.jrebel.integration.global.eclipselink.PersistenceUnitInfoUtil"))
                 ).getName()
        + ".getRootWithFile(root, file);"
        + "}";
    cc.addMethod(CtMethod.make(getRootWithFileBodyEclipseLink, cc));
    
    // The check matches a directory named "classes" whose parent is named "WEB-INF". For example,
    // /app/WEB-INF/classes gives true, while /app/target/classes and a bare "classes" with no
    // parent give false.
    final String isWebInfClassesBody = "public boolean isWebInfClasses(RebelSource source) {"+
      "  return source.getFile() != null && source.getFile().getParentFile() != null "+
      "     && source.getFile().getName().equals(\"classes\") && "+
      "     source.getFile().getParentFile().getName().equals(\"WEB-INF\");"+
      "}";
    cc.addMethod(CtNewMethod.make(isWebInfClassesBody, cc));

    cc.getDeclaredMethod("getAbsolutePuRootFile")
      .instrument(new ExprEditor() {
        public void edit(NewExpr expr) throws CannotCompileException {
          if (expr.getClassName().equals("java.io.File")) {
            // The original File is built first. The rebel sources for that path then decide the
            // result. Null or empty sources keep the original. A single source always replaces it.
            // With several, the first WEB-INF/classes source wins, and if none matches, the
            // original is kept.
            expr.replace(
              "$_ = $proceed($$);"+
              "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($_);"+
              "if (sources != null) {"+
              "  if (sources.length == 1) {"+
              "    File replaced = sources[0].getFile();"+
              "    LoggerFactory.getLogger(\"GlassFish\").info(\"GlassfishPersistenceUnitInfoImpl Replace \" + $_ + \" with \" + replaced);"+
              "    $_ = replaced;"+
              "  } else if (sources.length > 1) {" +
              "       for (int i = 0; i < sources.length; i++) {" +
              "      if (isWebInfClasses(sources[i])) {" +
              "        File replaced = sources[i].getFile();" +
              "        LoggerFactory.getLogger(\"GlassFish\").info(\"GlassfishPersistenceUnitInfoImpl Replace \" + $_ + \" with \" + replaced + \" chosen from \" + sources.length + \" rebel sources.\");" +
              "        $_ = replaced;"+
              "        break;"+
              "      }" +
              "    }" +
              "  }"+
              "}");

          } // if
        } // edit()
    });

    // _getJarFiles would otherwise pick up the replacement made above, so its call to
    // getAbsolutePuRootFile is inlined as a fresh File over the application location.
    cc.getDeclaredMethod("_getJarFiles")
      .instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getAbsolutePuRootFile".equals(m.getMethodName())) {
            // The class has two field layouts. When providerContainerContractInfo is declared, the
            // application location comes from that object and the root from
            // getAbsolutePuRootWithinApplication; otherwise the applicationLocation field and
            // getAbsolutePuRoot are used. In both cases '/' becomes File.separatorChar.
            if (JavassistUtil.hasDeclaredField(cc, "providerContainerContractInfo")) {
              m.replace(
                "$_ = new File("+
                "    providerContainerContractInfo.getApplicationLocation(),"+
                "    getAbsolutePuRootWithinApplication().replace('/', File.separatorChar));");
            } else {
              m.replace(
                "$_ = new File(applicationLocation, getAbsolutePuRoot().replace('/', File.separatorChar));");
            }
          } // if
        } // edit()
    });
  } // process()
  
  ////    JavaRebel stuff

  static Class jrPersistenceUnitInfoClass;
  static Class watcherClass;
  static Class persistenceUnitInfoUtilClass;
  /**
   * Loads a class by name. A missing class becomes a NoClassDefFoundError with the
   * ClassNotFoundException as its cause, so callers need no checked-exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

} // GlassfishPersistenceUnitInfoImpl
