/*
 * Rewrites the toClass(String, boolean, ClassLoader) method of the processed class so that each of
 * its catch clauses first rethrows certain LinkageErrors unchanged. Javassist calls the anonymous
 * ExprEditor's edit(Handler) once per exception handler in that method, and insertBefore puts the
 * check at the start of that handler, where $1 is the caught exception.
 */
package org.zeroturnaround.javarebel.integration.serp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SerpStringsCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    CtMethod toClass = JavassistUtil.getDeclaredMethod(ctClass, "toClass", String.class, boolean.class, ClassLoader.class);

    // A null result means the class declares no such method, and the class is left untouched.
    if (toClass != null) {
      toClass.instrument(new ExprEditor() {
        public void edit(Handler h) throws CannotCompileException {
          // avoiding wrapping of our own LinkageErrors
          h.insertBefore("if ($1 instanceof LinkageError && $1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))"
              + "  throw $1;");
        }
      });
    }

  }

}
