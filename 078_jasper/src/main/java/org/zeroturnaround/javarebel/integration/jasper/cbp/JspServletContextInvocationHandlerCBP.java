/*
 * Patches the portal's servlet context invocation handler so that its resource lookups check
 * rebel.xml directories first. Each instance gets a RebelResourceLookup built from the rebel.xml
 * resources of its _bundle. Its _getResource then tries the requested path, then the same path
 * under /META-INF/resources. It reaches its own body only when neither maps to an existing file.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.jasper.RebelResourceLookup;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspServletContextInvocationHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
          throws Exception {

    cp.importPackage(URL.class.getName());
    cp.importPackage(RebelResourceLookup.class.getName());

    // The field is assigned after the leaf constructors, so it is built once per instance after
    // the constructor body has run.
    ctClass.addField(CtField.make(
            "private final RebelResourceLookup jrLookup;", ctClass));

    CBPs.process(cp, ctClass).insertAfterLeafCtors(
            "jrLookup = new RebelResourceLookup(_bundle.getResources(\"rebel.xml\"));");

    ctClass.getDeclaredMethod("_getResource").insertBefore(
            "URL rebel = jrLookup.getResource($1);" +
                    "if (rebel != null) {" +
                    "  return rebel;" +
                    "}" +
                    "URL metainfRebel = jrLookup.getResource(\"/META-INF/resources\" + $1);" +
                    "if (metainfRebel != null) {" +
                    "  return metainfRebel;" +
                    "}"
    );


  }

}
