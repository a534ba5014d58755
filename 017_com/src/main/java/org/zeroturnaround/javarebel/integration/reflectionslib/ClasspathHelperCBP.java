/*
 * Instruments the reflections ClasspathHelper class in two ways. URL objects built in
 * getUrlsForCurrentClasspath are created through MiscUtil.makeURL, and a static initializer step
 * is appended that reports the detected reflections version.
 */
package org.zeroturnaround.javarebel.integration.reflectionslib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * org.reflections.util.ClasspathHelper CBP
 */
public class ClasspathHelperCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // getUrlsForCurrentClasspath
    CtMethod cm = JavassistUtil.getDeclaredMethod(ctClass, "getUrlsForCurrentClasspath");
    // The null check lets class versions without getUrlsForCurrentClasspath pass unchanged while
    // still getting the version report.
    if (cm != null) {
      cm.instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr newExpr) throws CannotCompileException {
          if ("java.net.URL".equals(newExpr.getClassName())) {
            // Every new URL(...) expression is swapped for MiscUtil.makeURL with the same
            // constructor arguments. $w boxes them where needed, and the result is assigned in
            // place of the new object.
            newExpr.replace("{ $_ = MiscUtil.makeURL(($w) $$); }");
          }
        }
      });
    }
    StringBuffer sb = new StringBuffer();
    sb.append("new VersionStats(\"reflections\", ");
    sb.append(" new MajorMinorOnlyFrameworkVersion(");
    sb.append("    new MavenVersionDetector(" + ctClass.getName() + ".class, \"org.reflections\", \"reflections\")");
    sb.append("  )");
    sb.append(").report();");
    // The report runs once, after the class's existing static initialization. It passes the
    // processed class itself so MavenVersionDetector can locate the org.reflections artifact.
    CBPs.process(cp, ctClass).insertAfterClinit(sb.toString());
  }

}
