package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Drops the final modifier of the directory entry's fields, so that a rescan can reuse the entry for
 * a rebel.xml directory.
 */
public class FileSystemBeanArchiveHandlerDirectoryEntryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      }
    }
  }
}
