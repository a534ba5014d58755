package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The bean archive builder of a directory remembers that directory and the rebel.xml directories that
 * it maps to, so that the archive can rescan them.
 */
public class FileSystemBeanArchiveHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod handleMethod = JavassistUtil.getFirstExistingMethod(ctClass, "handle");
    if (handleMethod != null) {
      handleMethod.insertAfter("if ($_ != null) {"
          + "  java.io.File jrFile = new java.io.File($1);"
          + "  if (jrFile.isDirectory()) {"
          + "    org.jboss.weld.WebAppBeanArchiveScannerUtil.scanFile(jrFile, org.jboss.weld.WebAppBeanArchiveScannerUtil.getRebelPaths(jrFile), $_);"
          + "  }"
          + "}");
    }
  }
}
