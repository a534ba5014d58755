/*
 * Instruments each declared method of the class so that, after a method reads a field named
 * unresolvedBundles, the next remove call on a List type in that method is rewritten to remove
 * from a LinkedList copy, then clear the original list and refill it from the copy. The editor's
 * field member links the two callbacks: the field read arms it and the rewrite disarms it, and a
 * new editor per method keeps an armed flag from carrying into the next method. A
 * NotFoundException while checking a call is logged under "Equinox" and that call is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResolverImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, final CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    final CtClass ctList = classPool.get(List.class.getName());
    CtMethod[] methods = ctClass.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      methods[i].instrument(new ExprEditor() {

        String field = null;

        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.isReader() && "unresolvedBundles".equals(f.getFieldName())) {
            field = f.getFieldName();
          }
        }

        public void edit(MethodCall m) throws CannotCompileException {
          try {
            // For a list [a, b, c] and remove(b): indexOf gives 1, the copy becomes [a, c], the
            // original is cleared and refilled to [a, c], and $_ gets the copy's result; when
            // indexOf gives -1 the original call runs unchanged.
            if (field != null && "remove".equals(m.getMethodName()) && m.getMethod().getDeclaringClass().subtypeOf(ctList)) {
              // when the element is present, remove it from a copy and refill the list from that copy
              m.replace("{" +
                "  int i = $0.indexOf($1);" +
                "  if (i != -1) {" +
                "    LinkedList n = new LinkedList($0);" +
                "    $_ = n.remove($1);" +
                "    $0.clear();" +
                "    $0.addAll(n);" +
                "  } else {" +
                "    $_ = $proceed($$);" +
                "  }}");
              // Disarming means only the first matching remove after each read is rewritten; a
              // later remove needs another read of the field first.
              field = null;
            }
          }
          catch (NotFoundException e) {
            LoggerFactory.getLogger("Equinox").error(
              "Lookup failed for " + ctClass.getName() + "." + m.getMethodName() + " : " + e.getMessage(), e
            );
          }
        }

      });
    }
  }
}
