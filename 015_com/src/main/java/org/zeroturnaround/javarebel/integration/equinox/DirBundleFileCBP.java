/*
 * Gives the bundle-file class a one-argument File constructor when it lacks one. The new
 * constructor delegates to the two-argument form with false.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import java.io.File;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DirBundleFileCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.io");

    try {
      // The lookup only probes for the constructor. NotFoundException is the signal to add it.
      cc.getDeclaredConstructor(cp.get(new String[] {
          File.class.getName()
      }));
    }
    catch (NotFoundException e) {
      // Add one argument constructor if it does not exist already.
      cc.addConstructor(CtNewConstructor.make(" public DirBundleFile(File basefile) throws IOException {" +
          "         this(basefile, false);" +
          "}", cc));
    }
  }

}
