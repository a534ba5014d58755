/*
 * Patches a servlet-context handler class so that _getResource first asks a RebelResourceLookup
 * built from the bundle's rebel.xml resources. The class's own lookup runs only when neither
 * injected check finds a URL.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.jasper.RebelResourceLookup;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspServletContextInvocationHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use the short names URL and
    // RebelResourceLookup.
    cp.importPackage(java.net.URL.class.getName());
    cp.importPackage(RebelResourceLookup.class.getName());

    // The field is final, so it can only be assigned in the constructors below.
    ctClass.addField(CtField.make(
        "private final RebelResourceLookup jrLookup;", ctClass));

    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "jrLookup = new RebelResourceLookup(_bundle.getResources(\"rebel.xml\"));");
    // $1 is the requested path. For "/index.jsp", this tries "/index.jsp" and then
    // "/META-INF/resources/index.jsp" before the original body runs.
    ctClass.getDeclaredMethod("_getResource").insertBefore(
      "URL rebel = jrLookup.getResource($1);" +
      "if (rebel != null) {" +
      "  return rebel;" +
      "}" +
      "URL metainfRebel = jrLookup.getResource(\"/META-INF/resources\" + $1);" +
      "if (metainfRebel != null) {" +
      "  return metainfRebel;" +
      "}" );
  }

}
