/*
 * Rewrites bytecode of an MX4J MBean repository class so reads of its m_map field run under the
 * instance's monitor. process visits every method that ct.getMethods() returns. Methods named
 * iterator get a variant that also copies the map into a new HashMap while the lock is held. All
 * other methods get a plain locked read.
 */
package org.zeroturnaround.javarebel.integration.mx4j;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultMBeanRepositoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ct) throws Exception {
    CtMethod[] ctMethods = ct.getMethods();
    for (int i = 0; i < ctMethods.length; i++) {
      // Name matching alone picks the variant, so each method called iterator gets the copying
      // rewrite, whatever its signature.
      if (ctMethods[i].getName().equals("iterator"))
        patchIterator(ctMethods[i]);
      else
        patch(ctMethods[i]);
    }
    LoggerFactory.getLogger("MX4J").trace("MX4J patched.");
  }

  private void patch(final CtMethod method) {
    try {
      method.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if ("m_map".equals(f.getFieldName()) && f.isReader()) {
            // $proceed($$) performs the original field read and $_ receives its value, so the
            // monitor covers only fetching the reference.
            f.replace("synchronized (this) {  $_ = $proceed($$);}");
            LoggerFactory.getLogger("MX4J").trace("Patched '{}'", method.getName());
          }
        }
      });
    } catch (Exception ce) {
      // A failed rewrite is logged as a warning rather than thrown, so the loop in process goes on
      // with the remaining methods.
      LoggerFactory.getLogger("MX4J").warn("Can't patch MX4J method '{}'. {}", method.getName(), ce.getMessage());
    }
  }

  private void patchIterator(final CtMethod method) {
    try {
      method.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if ("m_map".equals(f.getFieldName()) && f.isReader()) {
            // The copy is taken inside the lock, so the caller's iteration later runs over that
            // snapshot instead of the shared map. If m_map is not a Map, this snippet fails to
            // compile and the catch below logs it.
            f.replace("synchronized (this) {  $_ = new java.util.HashMap($proceed($$));}");
            LoggerFactory.getLogger("MX4J").trace("Patched '{}'", method.getName());
          }
        }
      });
    } catch (Exception ce) {
      LoggerFactory.getLogger("MX4J").warn("Can't patch MX4J method '{}'. {}", method.getName(), ce.getMessage());
    }
  }
}
