package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <p>
 *  Patches JMockit's <code>getClassfile</code> so that instead of retransforming
 *  the class it uses the current class bytes found via the class's resource,
 *  when they can be read.
 * </p>
 * 
 *
 */
public class CachedClassfilesProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    try {

      // Only the getClassfile(Class) overload is patched.
      CtMethod getClassfileMethod = cc.getDeclaredMethod("getClassfile", new CtClass[] {classPool.getCtClass(Class.class.getName())});
      getClassfileMethod.instrument(new RetransformClassEditor(this));

    } catch (NotFoundException nfe) {
      // If that overload is absent, an info line is logged and the class loads unpatched.
      RebelLogger.getInstance("jmockit").info("Error patching CachedClassfiles");
    }

  }

  public static byte[] getBytes(Class<?> clazz) {
    try {
      // Builds an absolute resource path: a stripped name of a.b.C gives /a/b/C.class.
      String path = "/" + MethodNames.stripMethodSuffix(clazz.getName()).replace('.', '/') + ".class";
      InputStream cis = clazz.getResourceAsStream(path);
      return FileUtil4.getBytesAndClose(new BufferedInputStream(cis));
    } catch (RuntimeException rte) {
      return null;
    }

  }

}
