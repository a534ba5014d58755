/*
 * Instruments a loaded class with Javassist so ZipFileTracker is told of open, ensure-open checks
 * and close on each instance, by injecting static calls that pass this into constructors and
 * methods.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ZipFileTracker;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ZipFileBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getConstructors();
    for (CtConstructor constructor : constructors) {
      // Constructors that delegate to this(...) are skipped, so each object reports its open once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("" + ZipFileTracker.class.getName() + ".handleOpen(this);");
      }
    }

    try {
      CtMethod ensureOpen = ctClass.getDeclaredMethod("ensureOpen");
      ensureOpen.insertBefore("" + ZipFileTracker.class.getName() + ".handleEnsureOpen(this);");
    } catch (NotFoundException e) {
      // Without ensureOpen the class gets no close or ensureOpenOrZipException hooks; constructor
      // hooks added above remain.
      return;
    }

    CtMethod close = ctClass.getDeclaredMethod("close");
    close.insertBefore("" + ZipFileTracker.class.getName() + ".handleClose(this);");

    // A missing ensureOpenOrZipException is ignored and processing ends normally.
    try {
      CtMethod ensureOpen = ctClass.getDeclaredMethod("ensureOpenOrZipException");
      ensureOpen.insertBefore("" + ZipFileTracker.class.getName() + ".handleEnsureOpen(this);");
    } catch (NotFoundException e) {
    }

  }

}
