/*
 * Adds to the processed class a set of descriptor visitors and two methods over it.
 * jrSaveValidator records a visitor only when its class name ends with Validator. jrRevalidate
 * replays every recorded visitor, in first-saved order, through the class's own visit method. The
 * set field is transient, so both methods recreate it when it is null, and both touch it only
 * while holding a lock on the set.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RootDeploymentDescriptorCBP extends JavassistClassBytecodeProcessor {

  /**
   * The revalidation copies the set into an array while holding the lock and then visits outside
   * it, so visitors saved during a visit don't change the running loop. An empty set only logs a
   * message. The contains() check before add keeps a repeated visitor from being logged as newly
   * saved.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Import packages to allow short class names
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    // The injected source uses short names such as DescriptorVisitor, Logger and LinkedHashSet.
    // These imports let the pool resolve them, so they must come before the make calls below.
    cp.importPackage("org.glassfish.deployment.common");

    // add a field to store the validators that visited this descriptor
    ctClass.addField(CtField.make("private transient Set __validators = new LinkedHashSet();", ctClass));

    // revalidates the descriptor
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRevalidate() {" +
        "Logger log = LoggerFactory.getLogger(\"GlassFish-RootDeploymentDescriptor\");" +
        "log.info(\"Revalidating descriptor for bundle: {}\", getName());" +
        "if (__validators == null)  __validators = new LinkedHashSet();" +
        "Object[] validators;" +
        "synchronized(__validators) {" +
          "validators = __validators.toArray();" +
        "}" +
        "if (validators.length == 0) {" +
          "log.info(\"No validators saved!\");" +
        "} else {" +
          "for (int i = 0; i < validators.length; i++) {" +
            "DescriptorVisitor validator = (DescriptorVisitor) validators[i];" +
            "log.info(\"Running: {}\", validator);" +
            "visit(validator);" +
          "}" +
        "}" +
      "}"
    , ctClass));

    // saves description validator
    ctClass.addMethod(CtNewMethod.make(
      "public void jrSaveValidator(DescriptorVisitor visitor) {" +
        "Logger log = LoggerFactory.getLogger(\"GlassFish-RootDeploymentDescriptor\");" +
        // only visitors whose class name has the Validator suffix are saved
        "if (!visitor.getClass().getName().endsWith(\"Validator\")) {" +
          "log.info(\"Not a validator, skip saving: \" + visitor + \", bundle: \" + getName());" +
          "return;" +
        "}" +
        "if (__validators == null)  __validators = new LinkedHashSet();" +
        "synchronized(__validators) {" +
          "if (!__validators.contains(visitor)) {" +
            "__validators.add(visitor);" +
            "log.info(\"Saved validator \" + __validators.size() + \": \" + visitor + \", bundle: \" + getName());" +
          "}" +
        "}" +
      "}"
    , ctClass));
  }

}
