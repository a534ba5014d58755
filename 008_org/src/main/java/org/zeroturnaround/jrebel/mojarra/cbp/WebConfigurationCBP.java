/*
 * Forces the DevelopmentMode boolean parameter on in the web configuration, but only when that
 * enum constant exists. The override is appended to processBooleanParameters, so it runs after the
 * configured boolean values have been read.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebConfigurationCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("com.sun.faces.config");

    String fieldName = "DevelopmentMode";
    try {
      // This code will switch on development mode in Mojarra, what will
      // let revalidate JSF config after JavaRebel reloaded it.
      // First test if the DevelopmentMode parameter exists.
      CtClass initParamClass = cp.get("com.sun.faces.config.WebConfiguration$BooleanWebContextInitParameter");
      initParamClass.getDeclaredField(fieldName);
      CtMethod processBooleanParameters = ctClass.getDeclaredMethod("processBooleanParameters");

      // insertAfter places the override after the method's own processing, so true replaces
      // whatever value was configured.
      processBooleanParameters.insertAfter("overrideContextInitParameter(" +
              "WebConfiguration$BooleanWebContextInitParameter.DevelopmentMode, true);");

    } catch (NotFoundException e) {
      LOG.trace("Field '" + fieldName + " not found, looks like it's " +
              "JSF 2.0 or newer or some really old version of JSF 1.2");
    }
  }
}
