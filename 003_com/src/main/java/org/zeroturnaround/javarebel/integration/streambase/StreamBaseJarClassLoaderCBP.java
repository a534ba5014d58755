/*
 * Adds to the generic find-class processing of a jar-based class loader. After the superclass
 * step, addJar and removeJar are made to call reinitializeClassLoader on the loader after they
 * run. When the class declares no findResource, its getResourceAsStream is removed and a
 * findResource is generated. The generated method serves replaced resources from the integration
 * and otherwise searches the loader's jars.
 */
package org.zeroturnaround.javarebel.integration.streambase;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class StreamBaseJarClassLoaderCBP extends FindClassClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      super.process(cp, cl, ctClass);
      reinitializeClassLoader(cp, ctClass);
      resourceProviding(cp, ctClass);
   }

   private void reinitializeClassLoader(ClassPool cp, CtClass ctClass) throws CannotCompileException {
      cp.importPackage("org.zeroturnaround.javarebel");

      // adding jar library
      try {
         // A missing addJar is logged and processing goes on, so the removeJar hook and the
         // resource step still run.
         CtMethod addJarMethod = ctClass.getDeclaredMethod("addJar");
         // insertAfter code runs on normal return, so a call that throws does not reinitialize the
         // loader.
         addJarMethod.insertAfter(
               "{" +
                     "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
               "}");
      } catch (NotFoundException nfe) {
         LoggerFactory.getInstance().error(nfe);
      }
      
      // removing jar library
      try {
         CtMethod removeJarMethod = ctClass.getDeclaredMethod("removeJar");
          removeJarMethod.insertAfter(
               "{" +
               "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
               "}");
      } catch (NotFoundException nfe) {
         LoggerFactory.getInstance().error(nfe);
      }

   }

  private void resourceProviding(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.jar");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.streambase");
    cp.importPackage("com.streambase.sb.util");

    try {
      // This lookup only probes for an existing findResource. When one exists, the class is left
      // unchanged.
      ctClass.getDeclaredMethod("findResource");
    } catch (NotFoundException e) {
      // no findResource: drop getResourceAsStream and add a findResource
      try {
        // Once the declared getResourceAsStream is removed, stream lookups fall back to the
        // inherited implementation.
        ctClass.removeMethod(ctClass.getDeclaredMethod("getResourceAsStream"));
      } catch (NotFoundException e1) {
        LoggerFactory.getInstance().error(e1);
      }
      // The generated method checks replaced resources first and then walks the values of jars. It
      // returns the URL for the first jar that holds the entry, so with duplicate names the map's
      // iteration order decides the winner, and null comes back when no jar matches.
      CtMethod findResourceMethod =
            CtNewMethod.make(
                  "protected URL findResource(String name) {" +
                  "  Integration integration = IntegrationFactory.getInstance();" +
                  "  if (integration.isResourceReplaced($0, $1))" +
                  "    return integration.findResource($0, $1);" +
                  "  Msg.debug2(\"find findResource: {0}\", new Object[] { name });" +

                  "  Iterator i = this.jars.values().iterator();" +
                  "  while (i.hasNext()) {" +
                  "    JarFile jf = (JarFile)i.next();" +
                  "    JarEntry je = jf.getJarEntry(name);" +
                  "    if (je != null) {" +
                  "      return JarUtil.toURL(jf, je);" +
                  "    }" +
                  "  }" +
                  "  return null;" +
                  "}", ctClass);
          ctClass.addMethod(findResourceMethod);
          System.out.println("aaaaa");
    }
  }
}
