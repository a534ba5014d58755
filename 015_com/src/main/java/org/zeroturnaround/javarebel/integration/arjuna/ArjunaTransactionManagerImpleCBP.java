/*
 * Patches the suspend method of the class it is given so that suspend returns null without running
 * its body while com.arjuna.ats.internal.jts.ORBManager reports it is not initialised. The patch
 * is applied only when that ORBManager class is visible in the class pool, and the caching policy
 * keys on the same class name.
 */
package org.zeroturnaround.javarebel.integration.arjuna;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class ArjunaTransactionManagerImpleCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // Without ORBManager in the pool the inserted code could not compile against it, so the class
    // is left unchanged.
    if (cp.getOrNull("com.arjuna.ats.internal.jts.ORBManager") == null) {
      return;
    }

    try {
      CtMethod method = ct.getDeclaredMethod("suspend");
      // The inserted return null compiles only if suspend returns a reference type; a compile
      // failure ends up in the catch below.
      method.insertBefore("if (!com.arjuna.ats.internal.jts.ORBManager.isInitialised()) { return null;}");
    } catch (CannotCompileException cce) {
      // Only compile errors are caught and logged; a missing suspend method makes
      // getDeclaredMethod throw NotFoundException out of process.
      LoggerFactory.getInstance().warn("Error occurred while fixing suspend() in TransactionManagerImple. " + cce.getMessage());
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keys cached output on the ORBManager class, the same class the check in process looks up.
    return CachingPolicy.keyOnClasses(cp, "com.arjuna.ats.internal.jts.ORBManager");
  }

}
