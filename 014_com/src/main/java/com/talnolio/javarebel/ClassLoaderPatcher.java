/*
 * Javassist processor that rewrites ClassLoader itself. checkCerts gets an empty body, and
 * defineClass(String, byte[], int, int, ProtectionDomain) is wrapped with calls into
 * ClassTransformer that act only once BootState.booted is true. checkCerts and checkPackageSigners
 * are skipped when absent, but a missing defineClass overload throws out of process.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassLoaderPatcher extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // patch checkCerts
    try {
      CtMethod method = ctClass.getDeclaredMethod("checkCerts");
      method.setBody("{" +
                      "  return;" +
                      "}");
    } catch (NotFoundException e) {
      // checkCerts may be absent
    }

    // patch defineClass(String, byte[], int, int, ProtectionDomain)
    CtMethod method = ctClass.getDeclaredMethod("defineClass", pool.get(
        new String[] {
            String.class.getName(),
            "[B",
            Integer.TYPE.getName(),
            Integer.TYPE.getName(),
            ProtectionDomain.class.getName()
        } ));
    // The byte array is replaced by the result of ClassTransformer.transform, which gets this
    // loader and all original arguments. Offset and length become 0 and the new length because the
    // returned array holds just the class. A non-null class from beforeDefineClass is returned
    // without defining anything.
    method.insertBefore(
          "if (" + BootState.class.getName() + ".booted) {" +
            "  $2 = " + ClassTransformer.class.getName() + ".transform($0, $$);" +
            "  $3 = 0;" +
            "  $4 = $2.length;" +
            "  Class c = " + ClassTransformer.class.getName() + ".beforeDefineClass($0, $1, $2, $5);" +
            "  if (c != null)" +
            "    return c;" +
            "}");

    // $_ is the Class that defineClass returned; it is passed on with this loader and the
    // requested name.
    method.insertAfter(
          "if (" + BootState.class.getName() + ".booted) {" +
            "  " + ClassTransformer.class.getName() + ".afterDefineClass($_, $0, $1);" +
            "}");

    try {
      CtClass[] paramTypes = {
        pool.get(String.class.getName()),
        pool.get(String.class.getName()),
        pool.get(Certificate[].class.getName())
      };
      method = ctClass.getDeclaredMethod("checkPackageSigners", paramTypes);
      // When booted and RecursionGuard.isActive is true for the second String argument, the signer
      // check returns at once.
      method.insertBefore(
        "if (" + BootState.class.getName() + ".booted && " + RecursionGuard.class.getName() + ".isActive($2)) {" +
          "  return;" +
          "}");
    } catch (NotFoundException e) {
      // checkPackageSigners may be absent
    }
  }
}
