/*
 * Instruments getClassLoader so each URLClassLoader it constructs is handed to
 * ConfigurationFactory's addExcludeFilter right after construction, before the method uses it
 * further. Other object creations in the method are left as they are.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GlassfishWsOptionsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // A class without getClassLoader raises NotFoundException, which is caught so the class loads
    // unchanged; a CannotCompileException from the edit still propagates.
    try {
      ctClass.getDeclaredMethod("getClassLoader").instrument(new ExprEditor() {
        public void edit(NewExpr m) throws CannotCompileException {
          if("java.net.URLClassLoader".equals(m.getClassName())) {
            m.replace("{\n"+
                  "$_ = $proceed($$);\n"+
                  "ConfigurationFactory.getInstance().addExcludeFilter($_);\n"+
                  "}");
          }
        }
      });
    } catch (NotFoundException e) {
      /* not needed */
    }
  }

}
