/*
 * Instruments the Felix framework class so that startBundle takes the global lock before calling
 * resolveBundleRevision, and releases it afterwards. A logger field and the helper
 * jrGetGlobalLockEarly are added first, because the replacement code injected into startBundle
 * calls both.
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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FelixCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.lang.reflect");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.apache.felix.framework");
    classPool.importPackage("org.osgi.framework.Bundle");

    // A per-instance logger named "Felix", used by the helper and by the wrapped call.
    ctClass.addField(CtField.make(""
        + "private Logger jrLog = LoggerFactory.getLogger(\"Felix\");"
        , ctClass));

    // Deadlock protection: acquire the global lock before resolving the bundle revision,
    // releasing and re-acquiring the bundle lock up to 10 times if needed
    CtMethod jrGetGlobalLockEarly = CtNewMethod.make(""
        + "private boolean jrGetGlobalLockEarly(BundleImpl b) {"
        + "  boolean success = acquireGlobalLock();"
        + "  int count = 0;"
        + "  while (!success && ++count <= 10) {"
        + "    jrLog.info(\"Deadlock protection activated, felix failed to acquire global lock. Will try again. Bundle: {}\", b);"
        + "    releaseBundleLock(b);"
        + "    try { Thread.sleep(1000L); } catch (InterruptedException ex) { }"
        + "    try {      "
        + "      acquireBundleLock(b, 255);"
        + "      success = acquireGlobalLock();"
        + "    } catch (IllegalStateException ex) {"
        + "      if (count == 10) {"
        + "        throw ex;"
        + "      }"
        + "    }"
        + "  }"
        + "  if (count > 0) {"
        + "    jrLog.info(\"Deadlock recovery finished, success? : {} Bundle: {}\", String.valueOf(success), b);"
        + "  }"
        + "  return success;"
        + "}"
        , ctClass);
    // Trace of the helper: if the first acquireGlobalLock fails, count runs from 1 to 10. Each
    // pass releases the bundle lock, sleeps 1000 ms, re-acquires the bundle lock with 255 and
    // retries the global lock. That makes at most ten retries, about ten seconds. An
    // IllegalStateException from a retry is swallowed except on the tenth, where it is rethrown.
    // The result says whether the global lock is held.
    ctClass.addMethod(jrGetGlobalLockEarly);


    CtMethod startBundle = ctClass.getDeclaredMethod("startBundle");
    // Copies parameter 1 into a local named jrBundle. Inside a MethodCall replacement, $1 means
    // the call's own argument, so the enclosing method's parameter must be reachable by name.
    JavassistUtil.addLocalForParameter(startBundle, 1, "jrBundle");
    startBundle.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall method) throws CannotCompileException {
        // The original call runs with any throwable caught and held. The global lock is released
        // only if it was acquired, and then the throwable is rethrown. Rethrowing before the
        // release would leave the global lock held.
        if (method.getMethodName().equals("resolveBundleRevision")) {
          method.replace(""
              + "boolean success = jrGetGlobalLockEarly(jrBundle);"
              + "Throwable tw = null;"
              + "try {"
              + "  $_ = $proceed($$);"
              + "} catch (Throwable t) {"
              + "  jrLog.error(\"Deadlock recovery failed with exception. Bundle: \" + jrBundle, t);"
              + "  tw = t;"
              + "}"
              + "if (success) {"
              + "  releaseGlobalLock();"
              + "}"
              + "if (tw != null) {"
              + "  throw tw;"
              + "}");
        }
      }
    });
  }

}
