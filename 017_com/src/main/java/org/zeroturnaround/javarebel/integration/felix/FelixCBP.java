/*
 * Adds deadlock protection around the resolveBundleRevision call in startBundle by taking the
 * global lock before that call and releasing it afterwards. A logger field and a private helper,
 * jrGetGlobalLockEarly, are added to the class; the helper tries acquireGlobalLock once, and on
 * failure retries up to 10 times, each time releasing the bundle lock, sleeping one second,
 * retaking it with acquireBundleLock(b, 255) and trying the global lock again. An
 * IllegalStateException in a retry is swallowed except on the tenth, where it is rethrown.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FelixCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.lang.reflect");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.apache.felix.framework");
    classPool.importPackage("org.osgi.framework.Bundle");
    
    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Felix\");", ctClass));

    // add the deadlock protector method
    ctClass.addMethod(CtNewMethod.make(
      "private boolean jrGetGlobalLockEarly(BundleImpl b) {" + 
      "  boolean success = acquireGlobalLock();" +
      "  int count = 0;" +
      "  while (!success && ++count <= 10) {" +
      "    jrLog.info(\"Deadlock protection activated, felix failed to acquire global lock. Will try again. Bundle: {}\", b);" +
      "    releaseBundleLock(b);" +
      "    try { Thread.sleep(1000L); } catch (InterruptedException ex) { }" +
      "    try {    " +
      "      acquireBundleLock(b, 255);" +
      "      success = acquireGlobalLock();" +
      "    } catch (IllegalStateException ex) {" +
      "      if (count == 10) {" +
      "        throw ex;" +
      "      }" +
      "    }" +
      "  }" + 
      "  if (count > 0) {" +
      "    jrLog.info(\"Deadlock recovery finished, success? : {} Bundle: {}\", String.valueOf(success), b);" +
      "  }" +
      "  return success;" +
      "}" , ctClass));
    
    CtMethod startBundle = ctClass.getDeclaredMethod("startBundle");
    // Copies the parameter at index 1 into a local named jrBundle so the replacement source can
    // pass it to the helper, which takes a BundleImpl.
    JavassistUtil.addLocalForParameter(startBundle, 1, "jrBundle");
    
    startBundle.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches by method name alone. The original call runs even when the helper failed to get
        // the lock; a Throwable it raises is logged, the global lock is released only if the
        // helper took it, and then the Throwable is rethrown, so the lock is freed on both paths.
        if (m.getMethodName().equals("resolveBundleRevision")) {
          // we have startBundle here
          m.replace("boolean success = jrGetGlobalLockEarly(jrBundle);" +
                    "Throwable tw = null;" + 
                    "try {" +
                    "  $_ = $proceed($$);" + 
                    "} catch (Throwable t) {" +
                    "  jrLog.error(\"Deadlock recovery failed with exception. Bundle: \" + jrBundle, t);" +
                    "  tw = t;" +
                    "}" +
                    "if (success) {" +
                    "  releaseGlobalLock();" +
                    "}" +
                    "if (tw != null) {" +
                    "  throw tw;" +
                    "}");
        }
      }
    });
    

  }
}
