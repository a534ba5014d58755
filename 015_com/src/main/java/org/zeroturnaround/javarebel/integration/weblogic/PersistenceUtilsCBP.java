package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This class serves as a patcher for the PersistenceUtils class. We want to 
 * get rebel specific source paths and add them to the original array of 
 * persistence classloading roots.
 */
public class PersistenceUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage( "java.io" );
    cp.importPackage( "java.net" );
    try {
      // $_ is the original array and $1 is the first argument. When $3 is true, rebel files are
      // made canonical. With 2 original roots and 3 rebel URLs, the result holds 5 files, and the
      // rebel ones sit at indexes 2 to 4. A null or empty rebel URL array leaves the result
      // unchanged.
      ctClass.getDeclaredMethod( "getApplicationRoots" ).insertAfter(
          "URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs($1);" +
          "if (rebelUrls != null && rebelUrls.length > 0) {" +
          "  File[] origFiles = $_;" +
          "  File[] newFiles = new File[origFiles.length + rebelUrls.length];" +
          "  System.arraycopy(origFiles, 0, newFiles, 0, origFiles.length);" +
          "  for (int i = 0; i < rebelUrls.length; i++) {" +
          "    File f = new File(rebelUrls[i].getFile());" +
          "    if ($3) {" +
          "      newFiles[origFiles.length + i] = f.getCanonicalFile();" +
          "    } else {" +
          "      newFiles[origFiles.length + i] = f;" + 
          "    }" +
          "  }" +
          "  $_ = newFiles;" +
          "}"
      );
    } catch ( NotFoundException e ) {
      // Nothing to patch if the method does not exist
    }
  }
}
