/*
 * Lets an instrumented container's initContext publish its servlet context to ServletContextHelper
 * for the current thread while the method runs. process rewrites every write to a field named
 * context inside initContext, then appends a call that clears the helper. The helper and
 * RebelServletContext classes are looked up by name on first use and cached in static fields; only
 * their names are spliced into the injected source.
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
  
  private static Class servletContextHelperClass = null;
  private static Class rebelServletContextClass = null;

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtMethod m = ct.getDeclaredMethod("initContext");
    m.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("context".equals(f.getFieldName()) && f.isWriter()) {
          // For a field write, $1 is the value being stored, so its servlet context is handed to
          // the helper before $proceed($1) performs the original assignment; a context of another
          // type is stored in the field but not published.
          f.replace(
              "{ " +
              " if ($1.getServletContext() instanceof " + getRebelServletContextClass().getName() + ") {" +
              "  " + getServletContextHelperClass().getName() + ".set((" + getRebelServletContextClass().getName() + ") $1.getServletContext());" +
              "  }" +
              "  $proceed($1);" +
              "}"
          );
        }
      }
    });
    // Passing true makes this a finally block, so the thread-local is reset to null whether
    // initContext returns or throws, and a later call on the same thread cannot see a stale
    // context.
    m.insertAfter(getServletContextHelperClass().getName() + ".set(null);", true);
  }
  
  static Class getServletContextHelperClass() {
    if (servletContextHelperClass == null) {
      servletContextHelperClass = classForName("org.zeroturnaround.javarebel.integration.gae.ServletContextHelper");
    }
    return servletContextHelperClass;
  }

  static Class getRebelServletContextClass() {
    if (rebelServletContextClass == null) {
      rebelServletContextClass = classForName("org.zeroturnaround.javarebel.RebelServletContext");
    }
    return rebelServletContextClass;
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
   * cause, so callers need not catch a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
