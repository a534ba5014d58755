/*
 * Rewrites every constructor of the processed class so each addClassEntry call becomes an
 * addUtf8Entry call on the same receiver, storing a type descriptor string instead of a class
 * entry.
 */
package org.zeroturnaround.javarebel.integration.jboss.classfilewriter;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassAnnotationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addClassEntry".equals(m.getMethodName())) {
            // The dotted name becomes a descriptor, so java.lang.String turns into
            // Ljava/lang/String;. Any method named addClassEntry is matched, whatever its
            // declaring class.
            m.replace("{" +
                    "  $_ = $0.addUtf8Entry(\"L\" + $1.replace('.', '/') + \";\");" +
                    "}");
          }
        }
      });
    }
  }
}
