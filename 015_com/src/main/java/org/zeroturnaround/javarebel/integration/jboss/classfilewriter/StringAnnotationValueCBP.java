/*
 * Rewrites every constructor of the processed class so each addStringEntry call is replaced with
 * addUtf8Entry on the same receiver with the same first argument. The constructor then keeps a
 * UTF8 constant rather than a string constant.
 */
package org.zeroturnaround.javarebel.integration.jboss.classfilewriter;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StringAnnotationValueCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addStringEntry".equals(m.getMethodName())) {
            // Any method named addStringEntry is matched regardless of declaring class, and $_
            // takes whatever addUtf8Entry returns.
            m.replace("{" +
                    "  $_ = $0.addUtf8Entry($1);" +
                    "}");
          }
        }
      });
    }
  }
}
