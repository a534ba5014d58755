/*
 * Rewrites a class's initContext method so that a helper holds the servlet context while that
 * method runs. Each write to a field named "context" inside initContext is replaced with code that
 * first passes the servlet context of the value being assigned to ServletContextHelper.set, and
 * then performs the original write. When the method ends, the helper is set back to null. Helper
 * class names are resolved on first use and kept in static fields.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyContainerServiceCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // If the target class has no initContext method, NotFoundException propagates out of process
    // and no instrumentation is applied.
    CtMethod m = ctClass.getDeclaredMethod("initContext");
    
    m.instrument(new ExprEditor() {
      public void edit(FieldAccess fa) throws CannotCompileException {
        // Only stores are replaced. Reads of the field and writes to fields with other names keep
        // their original bytecode.
        if ("context".equals(fa.getFieldName()) && fa.isWriter()) {
          // Class names come from the resolved Class objects, so a missing helper class fails here
          // with NoClassDefFoundError rather than when the inserted code compiles.
          String cls = (servletContextHelperClass == null ? servletContextHelperClass = lookupClass("org.zeroturnaround.javarebel.integration.gae.ServletContextHelper") : servletContextHelperClass).getName();
          String cls2 = (rebelServletContextClass == null ? rebelServletContextClass = lookupClass("org.zeroturnaround.javarebel.RebelServletContext") : rebelServletContextClass).getName();
          StringBuffer body = new StringBuffer();
          body.append("{  ");
          
          body.append(cls).append(".set(");
          body.append("    (").append(cls2).append(") $1.getServletContext());");
          
          // $proceed($1) performs the original store after the helper is set, so the field still
          // receives the assigned value.
          body.append("  $proceed($1);");
          body.append("}");
          
          fa.replace(body.toString());
        }
      }
    });
    
    String cls = (servletContextHelperClass == null ? servletContextHelperClass = lookupClass("org.zeroturnaround.javarebel.integration.gae.ServletContextHelper") : servletContextHelperClass).getName();
    // The true flag inserts the reset as a finally block, so the helper is cleared even when
    // initContext throws.
    m.insertAfter(cls + ".set(null);", true);
  }
  
  static Class servletContextHelperClass;
  static Class rebelServletContextClass;
  
  static Class lookupClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error that keeps the original exception
      // as its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
