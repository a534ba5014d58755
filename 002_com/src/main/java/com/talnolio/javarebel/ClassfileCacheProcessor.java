/*
 * Instruments getClassfile(Class) so that, through RetransformCallEditor, each retransformClass
 * call inside it first tries the class's own .class resource bytes from getBytes. The original
 * call runs only when getBytes returns null.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Makes getClassfile read class bytes from the class resource instead of retransforming when possible.
 */
public class ClassfileCacheProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    try {
      cc.getDeclaredMethod("getClassfile", new CtClass[]{pool.getCtClass("java.lang.Class")}).instrument(new RetransformCallEditor(this));
    } catch (NotFoundException e) {
      // A missing getClassfile(Class) is only logged, and the class stays unchanged.
      Logger2.getLogger("jmockit").info("Error patching CachedClassfiles");
    }
  }

  /**
   * Returns the bytes of clazz's .class resource, or null when reading fails with a
   * RuntimeException.
   */
  public static byte[] getBytes(Class<?> clazz) {

    try {
      // The name is normalized, then dots become slashes, so a.b.C maps to /a/b/C.class. The
      // leading slash makes the path absolute instead of relative to clazz's package.
      InputStream is = clazz.getResourceAsStream("/" + NameUtil.normalize(clazz.getName()).replace('.', '/') + ".class");
      return IoUtil.getBytesAndClose(new BufferedInputStream(is));
    } catch (RuntimeException e) {
      return null;
    }
  }

}
