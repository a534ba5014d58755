/*
 * Makes a persistence-unit info class implement JrPersistenceUnitInfo by adding methods that
 * delegate to PersistenceUnitInfoUtil with the unit's root URL, plus a WEB-INF/classes test.
 * getAbsolutePuRootFile is rewritten so the File it builds may be swapped for a file from the
 * rebel class path sources. _getJarFiles is rewritten to build that File itself instead of calling
 * getAbsolutePuRootFile, so jar lookup does not go through the swap.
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
import org.zeroturnaround.javarebel.eclipselink.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.eclipselink.PersistenceUnitInfoUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class GlassfishPersistenceUnitInfoImpl extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * ctClass is final because the _getJarFiles editor reads it to check for a field.
   */
  public void process(ClassPool cp, ClassLoader ucl, final CtClass ctClass) throws Exception {
    // implement JrPersistenceUnitInfo
    ctClass.addInterface(cp.get(JrPersistenceUnitInfo.class.getName()));

    // These imports let the generated source use File, URL, Set and classes of
    // org.zeroturnaround.javarebel without full names.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addMethod(CtMethod.make(
        "public " + Watcher.class.getName() + " buildWatcher() {"
            + "  return " + PersistenceUnitInfoUtil.class.getName() + ".buildWatcher(getPersistenceUnitRootUrl());"
            + "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public Set getRebelClasses() {"
            + "  return " + PersistenceUnitInfoUtil.class.getName() + ".getRebelClasses(getPersistenceUnitRootUrl());"
            + "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public URL getRootWithFile(URL root, String file) {"
            + "  return " + PersistenceUnitInfoUtil.class.getName() + ".getRootWithFile(root, file);"
            + "}", ctClass));

    // Returns true only for a file named classes whose parent is named WEB-INF, such as
    // /app/WEB-INF/classes; the null checks return false for a source with no file or no parent.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isWebInfClasses(RebelSource source) {"
            + "  return source.getFile() != null && "
            + "     source.getFile().getParentFile() != null &&"
            + "     source.getFile().getName().equals(\"classes\") && "
            + "     source.getFile().getParentFile().getName().equals(\"WEB-INF\");"
            + "}", ctClass));

    CtMethod jarFilesMethod = ctClass.getDeclaredMethod("getAbsolutePuRootFile");
    jarFilesMethod.instrument(new ExprEditor() {
      public void edit(NewExpr ne) throws CannotCompileException {
        if(ne.getClassName().equals("java.io.File")) {
          // Each new File result is looked up in the rebel class path sources. A null or empty
          // array leaves it as is, and a single source replaces it outright. With several sources,
          // the first WEB-INF/classes source wins; for example, with three sources where the
          // second matches, the second is picked. If none match, the File stays.
          ne.replace("$_ = $proceed($$);" +
              "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($_);" +
              "if (sources != null) {" +
              "  if (sources.length == 1) {" +
              "    File replaced = sources[0].getFile();" +
              "    LoggerFactory.getLogger(\"GlassFish\").info(\"GlassfishPersistenceUnitInfoImpl Replace \" + $_ + \" with \" + replaced);" +
              "    $_ = replaced;" +
              "  } else if (sources.length > 1) {" +
              "    for (int i = 0; i < sources.length; i++) {" +
              "      if (isWebInfClasses(sources[i])) {" +
              "        File replaced = sources[i].getFile();" +
              "        LoggerFactory.getLogger(\"GlassFish\").info(\"GlassfishPersistenceUnitInfoImpl Replace \" + $_ + \" with \" + replaced + \" chosen from \" + sources.length + \" rebel sources.\");" +
              "        $_ = replaced;" +
              "        break;" +
              "      }" +
              "    }" +
              "  }" +
              "}");
        }
      }
    });

    jarFilesMethod = ctClass.getDeclaredMethod("_getJarFiles");
    jarFilesMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("getAbsolutePuRootFile".equals(m.getMethodName())) {
          // The field's presence selects the location: either providerContainerContractInfo's
          // application location with the path within the application, or the applicationLocation
          // field with getAbsolutePuRoot. '/' becomes File.separatorChar, so lib/x.jar becomes
          // lib\x.jar on Windows.
          if (JavassistUtil.hasDeclaredField(ctClass, "providerContainerContractInfo")) {
            m.replace(
                "$_ = new File(" +
                    "    providerContainerContractInfo.getApplicationLocation(),"+
                    "    getAbsolutePuRootWithinApplication().replace('/', File.separatorChar));"
            );
          } else {
            m.replace(
                "$_ = new File(applicationLocation, getAbsolutePuRoot().replace('/', File.separatorChar));"
            );
          }
        }
      }
    });
  }
}
