/*
 * Patches a change-aware class loader so that the integration's own classes and resources are
 * resolved through it, and so that an exact instance of the class reports itself up to date. The
 * three edits are independent, but upToDate, a loadClass overload and getResource must all exist,
 * or process throws NotFoundException.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ChangeAwareClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public ChangeAwareClassLoaderCBP() {}
  
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The name comparison makes only instances whose runtime class is exactly this class return
    // true; subclasses still run the original check.
    ctClass.getDeclaredMethod("upToDate").insertBefore("{  if (\"" + ctClass.getName() + "\".equals(getClass().getName()))    return true;}");
    
    // The (String, boolean) overload is preferred; the single-String loadClass is used only when
    // that overload is absent.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "loadClass", String.class, boolean.class);
    if (m == null)
      m = ctClass.getDeclaredMethod("loadClass", pool.get(new String[] { String.class.getName() }));
    m.instrument(new ExprEditor() {
      boolean first = true;
      
      public void edit(MethodCall c) throws CannotCompileException {
        // Only the first startsWith call is changed. $0 is the string it was called on, so a name
        // the integration counts as a system class also passes that prefix check.
        if ((first) && (c.getMethodName().equals("startsWith"))) {
          first = false;
          c.replace("$_ = $proceed($$) || MiscIntegrationFactory.getInstance().isRebelSystemClass($0);");
        }
      }
    });
    // For the integration's system resources, getSuperResource is tried first; when it returns
    // null, the original body still runs.
    ctClass.getDeclaredMethod("getResource").insertBefore("if (MiscIntegrationFactory.getInstance().isRebelSystemResource($1)) {  java.net.URL result = getSuperResource($1);  if (result != null)    return result;}");
  }
}
