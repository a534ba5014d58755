/*
 * Changes an EJB home's initialize method, but only when the EJB runtime probe succeeds; otherwise
 * the class is unchanged. Every assignment to ejbConfigData inside initialize is removed, so the
 * field keeps whatever value it held before initialize ran.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJSHomeCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!WebsphereUtil.hasEJBRuntime(cp)) {
      log.log("EJB runtime not present, looks like it's WAS 7 or earlier");
      return;
    }

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The method is looked up by name alone, so if initialize is not declared, NotFoundException
    // leaves process.
    CtMethod ctMethod = ctClass.getDeclaredMethod("initialize");
    ctMethod.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only writes are matched, so reads of ejbConfigData inside initialize still run
        // unchanged.
        if (f.getFieldName().equals("ejbConfigData") && f.isWriter()) {
          f.replace("");
        }
      }
    });
  }
}
