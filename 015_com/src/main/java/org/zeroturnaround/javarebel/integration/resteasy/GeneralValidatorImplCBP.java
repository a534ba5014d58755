/*
 * Wraps chosen calls inside three validator methods in a try/catch that swallows
 * ArrayIndexOutOfBoundsException, logs a warning under the RESTEasy logger and returns. Each outer
 * method is looked up by name and is skipped silently when the class does not declare it.
 */
package org.zeroturnaround.javarebel.integration.resteasy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GeneralValidatorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // Each pair names the method to instrument and the method whose calls inside it get wrapped.
    catchErrorsIn(ctClass, "validateAllParameters", "validateParameters");
    catchErrorsIn(ctClass, "validateReturnValue", "validateReturnValue");
    catchErrorsIn(ctClass, "validate", "validate");
  }

  private void catchErrorsIn(CtClass ctClass, final String methodName, final String callMethodName) throws CannotCompileException {
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);

      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Matching uses the call name only, so every call with that name inside the method is
          // wrapped, whatever class it targets. The outer method name is built into the warning
          // text.
          if (m.getMethodName().equals(callMethodName)) {
            m.replace(""
                + "try {"
                + "  $_ = $proceed($$);"
                + "} catch (ArrayIndexOutOfBoundsException ignore) {"
                + "  LoggerFactory.getLogger(\"RESTEasy\").warn(\"Ignored AIOOBE from hibernate validator (" + methodName + ").\");"
                + "  return;"
                + "}"
            );
          }
        };
      });

    } catch (NotFoundException e) {
    }
  }
}
