/*
 * Adds to the inherited find-class patch by rewriting findLoadedResource so it reads resources
 * through findResource.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Applies the generic find-class patch before the resource change.
    super.process(cp, loader, ctClass);
    
    CtMethod findLoadedResource = ctClass.getMethod("findLoadedResource", "(Ljava/lang/String;)Ljava/io/InputStream;");
    // The new body opens the URL that findResource gives for the name in $1; a missing resource or
    // an IOException yields null.
    findLoadedResource.setBody("" +
        "{" +
        "   java.net.URL url = findResource($1);" +
        "  try {" +
        "    return url != null ? url.openStream() : null;" +
        "  } catch (java.io.IOException e) {" +
        "    return null;" +
        "  }" +
    	  "}");
  }
}
