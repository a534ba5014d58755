/*
 * Instruments getClassfile(Class) so that RetransformClassEditor rewrites its retransformClass
 * calls; the rewritten calls read the class bytes through getBytes below. If that method is
 * missing, an error is logged and the class is left unpatched.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class CachedClassfileProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtClass clsarg = cp.getCtClass("java.lang.Class");
      CtMethod m = ctClass.getDeclaredMethod("getClassfile", new CtClass[] { clsarg });
      m.instrument(new RetransformClassEditor(this));
    } catch (NotFoundException e) {
      Logger2.getLogger("jmockit").error("Error patching CachedClassfiles");
    }
  }

  public static byte[] getBytes(Class<?> clasz) {
    try {
      // After MethodNames.stripMethodSuffix, a name such as a.b.C becomes "/a/b/C.class". The
      // leading slash makes getResourceAsStream resolve the path from the root instead of relative
      // to the class's package.
      String clsfile = "/" + MethodNames.stripMethodSuffix(clasz.getName()).replace('.', '/') + ".class";
      InputStream is = clasz.getResourceAsStream(clsfile);
      BufferedInputStream bis = new BufferedInputStream(is);
      return IoUtil.getBytesAndClose(bis);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
