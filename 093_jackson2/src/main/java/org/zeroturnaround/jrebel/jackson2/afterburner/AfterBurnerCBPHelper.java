/*
 * Makes an Afterburner generator class carry a "base class changed" flag. It adds the
 * JrAfterBurnerGenerator interface, a boolean field and its setter and getter, each compiled from
 * Java source by Javassist.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class AfterBurnerCBPHelper {
  /**
   * Implements {@link JrAfterBurnerGenerator} on target generator
   */
  public static void implementJrAfterBurnerGenerator(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The interface is added by name, so the two methods below must match its signatures exactly.
    ctClass.addInterface(cp.get(JrAfterBurnerGenerator.class.getName()));
    // Defaults to false, so a generator whose setter is never called behaves as if its base class
    // had not changed.
    ctClass.addField(CtField.make("private boolean hasBaseClassChanged = false;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setBaseClassChanged(boolean changed) {" +
        "  this.hasBaseClassChanged = changed;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean hasBaseClassChanged() {" +
        "  return this.hasBaseClassChanged;" +
        "}", ctClass));
  }
}
